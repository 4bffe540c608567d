/*
 * Carries an order's id, amount, currency, pay type and status, under the application-order type
 * key that the constructor sets.
 */
package app.model;

import app.event.TrackEventType;

/**
 * A first-time order, sent once per check id.
 */
public class AppOrderEvent extends BaseEvent {
    private String orderId;
    /**
     * A primitive double, so an unset amount reads 0.0; nothing here checks its sign.
     */
    private double payAmount;
    private String currency;
    private String payType;
    /**
     * Free text; no set of allowed values is enforced here.
     */
    private String status;

    public AppOrderEvent() {
        super(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_ORDER.getKey());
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
