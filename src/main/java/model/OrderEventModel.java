package model;

import org.json.JSONObject;

/**
 * An in-app order an app reports with {@code TorleLia.trackOrder}.
 */
public class OrderEventModel {
    private String orderId;
    private double orderAmount;
    private String currency;
    private String orderStatus;
    private String productName;
    /** The app's own properties, sent as the event's custom properties. */
    private JSONObject customProperties;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public JSONObject getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(JSONObject customProperties) {
        this.customProperties = customProperties;
    }
}
