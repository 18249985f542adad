/*
 * Holds one transaction as plain fields with getters and setters, read by the details screen.
 * Product, payment, amount and status fields are display data from the server. The shipping fields
 * stay null for goods that are not shipped. Address and Courier are Serializable too, so a whole
 * transaction, shipping included, can be serialized as one value.
 */
package com.w38s.g;

import java.io.Serializable;

/**
 * One transaction as shown on the details screen. A non-null shippingFrom marks physical goods,
 * which also carry shippingTo, courier and the AWB number.
 */
public class Transaction implements Serializable {
    private int id;
    private String image;
    private String productId;
    private String productName;
    private int providerId;
    private String providerName;
    private int voucherId;
    private String voucherName;
    /**
     * Kept as text, unlike the int weight of PpobProduct, so it holds whatever the server sends
     * for display.
     */
    private String weight;
    private String paymentId;
    private String paymentLogo;
    private String paymentName;
    /**
     * Set only for products that take a customer id, and may be null otherwise.
     */
    private String customerId;
    private String phone;
    /**
     * The number of units ordered, as posted in the order form's quantity field.
     */
    private int quantity;
    /**
     * Display text, as is priceStr; this class does no arithmetic on amounts.
     */
    private String originalAmount;
    private String priceStr;
    private String date;
    /**
     * Status text for display; the flags below are set separately, and nothing in this class keeps
     * them in step with it or with one another.
     */
    private String status;
    private String sn;
    private String statusInfo;
    /**
     * Display text for the payment deadline, which matters while waitingPayment is set.
     */
    private String expiredTime;
    /**
     * Each flag is an independent boolean with no default other than false, so a transaction whose
     * flags were never set reads as none of these states.
     */
    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    private boolean refund;
    private boolean expired;
    private Address shippingFrom;
    /**
     * The recipient's full address, as opposed to the seller's origin in shippingFrom.
     */
    private Address shippingTo;
    /**
     * Chosen delivery service with its display cost and estimated time.
     */
    private Courier courier;
    /**
     * Tracking number from the courier, which may be null until the goods are handed over.
     */
    private String awbNumber;
    /**
     * Delivery progress text, separate from status, which describes the transaction itself.
     */
    private String deliveryStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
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

    public int getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public String getVoucherName() {
        return voucherName;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentLogo() {
        return paymentLogo;
    }

    public void setPaymentLogo(String paymentLogo) {
        this.paymentLogo = paymentLogo;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    public boolean isWaitingPayment() {
        return waitingPayment;
    }

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }

    public boolean isRefund() {
        return refund;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public Address getShippingFrom() {
        return shippingFrom;
    }

    public void setShippingFrom(Address shippingFrom) {
        this.shippingFrom = shippingFrom;
    }

    public Address getShippingTo() {
        return shippingTo;
    }

    public void setShippingTo(Address shippingTo) {
        this.shippingTo = shippingTo;
    }

    public Courier getCourier() {
        return courier;
    }

    public void setCourier(Courier courier) {
        this.courier = courier;
    }

    public String getAwbNumber() {
        return awbNumber;
    }

    public void setAwbNumber(String awbNumber) {
        this.awbNumber = awbNumber;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }
}
