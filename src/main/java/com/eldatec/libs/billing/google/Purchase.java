package com.eldatec.libs.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the receipt (JSON with orderId, productId, purchaseState and
 * purchaseToken) and the store's signature of it. Subscriptions are of item type "subs"; their
 * expiry time is known from verification.
 */
public class Purchase {

    final String orderId;
    final String token;
    final String originalJson;
    private final String itemType;
    private final String sku;
    private final int purchaseState;
    private final String signature;
    private long expirationTime;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        JSONObject receipt = new JSONObject(originalJson);
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
        this.orderId = receipt.optString("orderId");
        this.sku = receipt.optString("productId");
        this.purchaseState = receipt.optInt("purchaseState");
        this.token = receipt.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** 0 purchased, 1 canceled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isSubscription() {
        return "subs".equals(itemType);
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    /** The purchase token, which no other purchase shares. */
    public String getUniqueId() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase[" + sku + ", " + orderId + "]";
    }
}
