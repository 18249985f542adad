/*
 * Holds the text of one receipt as plain fields with getters and setters, in the order a receipt
 * reads: date, title, subtitle, body rows, serial label and value, footer.
 */
package com.w38s.g;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The receipt printed or shared for a transaction. Body rows are {label, value} pairs; a value
 * may hold the {HARGA} placeholder for the amount.
 */
public class Receipt implements Serializable {
    private String date;
    private String title;
    private String subtitle;
    /**
     * Null until setBody is called; the list is stored as given, not copied.
     */
    private ArrayList<String[]> body;
    /**
     * The caption shown before sn, kept separate so each product can name its serial differently.
     */
    private String snLabel;
    private String sn;
    private String footer;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public ArrayList<String[]> getBody() {
        return body;
    }

    public void setBody(ArrayList<String[]> body) {
        this.body = body;
    }

    public String getSnLabel() {
        return snLabel;
    }

    public void setSnLabel(String snLabel) {
        this.snLabel = snLabel;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
