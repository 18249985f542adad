/*
 * Holds one sellable voucher as plain fields with getters and setters. The order form reads its
 * name, display price, product group, quantity bounds and voucher id. It is Serializable, so it
 * can be stored or passed as one value.
 */
package com.w38s.g;

import java.io.Serializable;

/**
 * One voucher as sold: the product_details results of api/get. The voucher id is the JSON "id";
 * productId is the product group (e.g. "pulsa") that keys the session's provider info.
 */
public class PpobProduct implements Serializable {
    /**
     * Sent as voucher_id when an order is posted.
     */
    private int voucherId;
    private String code;
    private String name;
    private String imageThumbnail;
    /**
     * The numeric price; priceStr is the server's display text, and neither setter updates the
     * other.
     */
    private int price;
    private String priceStr;
    private int shipping;
    private String shippingFrom;
    private int weight;
    /**
     * The order form treats a value below 1 as 1.
     */
    private int minQty;
    /**
     * The order form raises a value below the minimum up to the minimum, and shows its quantity
     * field only when this raw value is above 1.
     */
    private int maxQty;
    /**
     * Also passed to SessionManager.getProviderInfo to decide whether a customer id field is
     * shown.
     */
    private String productId;
    private int providerId;
    private String providerName;

    public int getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public int getShipping() {
        return shipping;
    }

    public void setShipping(int shipping) {
        this.shipping = shipping;
    }

    public String getShippingFrom() {
        return shippingFrom;
    }

    public void setShippingFrom(String shippingFrom) {
        this.shippingFrom = shippingFrom;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getMinQty() {
        return minQty;
    }

    public void setMinQty(int minQty) {
        this.minQty = minQty;
    }

    public int getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(int maxQty) {
        this.maxQty = maxQty;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }
}
