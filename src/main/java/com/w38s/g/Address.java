/*
 * Holds one address of a shipment as plain fields with getters and setters. It is Serializable, as
 * is Transaction, which holds two of these, so a transaction can be serialized together with its
 * addresses.
 */
package com.w38s.g;

import java.io.Serializable;

/**
 * One end of a shipment: the seller's origin (province and city only) or the full recipient
 * address.
 */
public class Address implements Serializable {
    private String name;
    private String phone;
    private int provinceId;
    private String province;
    private int cityId;
    private String city;
    private String postalCode;
    /**
     * The street line only; province, city and postal code are kept in their own fields.
     */
    private String address;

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

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
