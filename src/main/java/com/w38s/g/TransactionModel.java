/*
 * Holds one row of a voucher's sold list as plain fields with getters and setters, showing who
 * bought and when.
 */
package com.w38s.g;

/**
 * One row of a voucher's sold list. isUser marks the signed-in user's own purchase.
 */
public class TransactionModel {
    private boolean user;
    private String name;
    private String phone;
    /**
     * Present only for products that take a customer id, and may be null otherwise.
     */
    private String customerId;
    /**
     * Display text from the server, not a parsed time.
     */
    private String date;

    public boolean isUser() {
        return user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
