package com.w38s.g;

import java.io.Serializable;

/**
 * The delivery service chosen for a shipped transaction. Cost and etd are display strings from
 * the server.
 */
public class Courier implements Serializable {
    private String id;
    private String name;
    private String cost;
    private String etd;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getEtd() {
        return etd;
    }

    public void setEtd(String etd) {
        this.etd = etd;
    }
}
