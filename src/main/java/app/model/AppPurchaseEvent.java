/*
 * Carries one payment: the order, amount and currency, the product details, and the pay status
 * with an optional fail reason. The constructor binds the event name to the application-purchase
 * type key, and every other field is a plain settable property.
 */
package app.model;

import app.event.TrackEventType;

/**
 * A first-time payment, sent once per check id.
 */
public class AppPurchaseEvent extends BaseEvent {
    private String orderId;
    /**
     * Reads 0.0 when never set, so it can't be told apart from an explicit zero amount.
     */
    private double payAmount;
    private String currency;
    private String payType;
    private String productId;
    private String productName;
    /**
     * Reads 0 when unset, and no lower bound is enforced, so a negative count is stored exactly as
     * given.
     */
    private int productCount;
    private String payStatus;
    /**
     * Nothing here links this field to payStatus: it is stored whatever status is set.
     */
    private String failReason;

    public AppPurchaseEvent() {
        super(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE.getKey());
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public double getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(double payAmount) {
        this.payAmount = payAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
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

    public int getProductCount() {
        return productCount;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
}
