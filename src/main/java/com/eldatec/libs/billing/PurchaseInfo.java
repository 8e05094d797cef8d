/*
 * Immutable value of one purchase: its sku, order id, token and subscription expiry time, all set
 * in the constructor.
 */
package com.eldatec.libs.billing;

/**
 * One purchase as the billing provider reports it; the short form carries no expiry.
 */
public class PurchaseInfo {

    private final String sku;
    private final String orderId;
    private final String token;
    private final long subscriptionExpireTime;

    public PurchaseInfo(String sku, String orderId, String token) {
        // The short form passes 0 as the expiry, so getSubscriptionExpireTime returns 0 for it.
        this(sku, orderId, token, false, 0L);
    }

    /**
     * The subscription flag is accepted but not stored; only the expiry time is kept.
     */
    public PurchaseInfo(String sku, String orderId, String token, boolean subscription, long subscriptionExpireTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.subscriptionExpireTime = subscriptionExpireTime;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }
}
