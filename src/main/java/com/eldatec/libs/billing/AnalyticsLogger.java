/*
 * Turns billing steps into analytics events through the given AnalyticsManager. Each public method
 * names one event and passes its parameters to send as alternating key/value strings; send builds
 * a fresh map for each event. The currency is state the caller sets once, checking with
 * hasCurrency, and it is added to every later event.
 */
package com.eldatec.libs.billing;

import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends what happens in billing as analytics events ("Billing" + what happened), with the
 * product, order and currency as parameters.
 */
public class AnalyticsLogger {

    private final AnalyticsManager analyticsManager;
    /**
     * Null until setCurrency is called; while it is null, no Currency parameter is sent.
     */
    private String currency;

    public AnalyticsLogger(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public boolean hasCurrency() {
        return currency != null;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Location carries the caller's extraData. The myFields map is added last, so it can overwrite
     * Product, Location or Currency.
     */
    public void logPurchaseRequested(String productId, String extraData, Map<String, String> myFields) {
        send("BillingPurchaseRequested", myFields, "Product", productId, "Location", extraData);
    }

    public void logPurchaseBusy(String productId, String extraData) {
        send("BillingPurchaseBusy", "Product", productId, "Location", extraData);
    }

    public void logInvalidProduct(String productId, String extraData) {
        send("BillingInvalidProduct", "Product", productId, "Location", extraData);
    }

    /**
     * Only product, order and state are sent; the token does not go into the event.
     */
    public void logPurchaseSuccess(String productId, String orderId, String token, String state) {
        send("BillingPurchaseSuccess", "Product", productId, "Order", orderId, "State", state);
    }

    public void logPurchaseCanceled(String productId) {
        send("BillingPurchaseCanceled", "Product", productId);
    }

    /**
     * The response code is sent as its decimal string, so 7 becomes "7".
     */
    public void logPurchaseFailure(String productId, int response, String message) {
        send("BillingPurchaseFailure", "Product", productId, "Response", String.valueOf(response), "Message", message);
    }

    public void logPurchaseCompleted(String productId, String orderId, Map<String, String> myFields) {
        send("BillingPurchaseCompleted", myFields, "Product", productId, "Order", orderId);
    }

    public void logVerificationSuccess(String productId, String orderId) {
        send("BillingVerificationSuccess", "Product", productId, "Order", orderId);
    }

    public void logVerificationFailure(String productId, String orderId) {
        send("BillingVerificationFailure", "Product", productId, "Order", orderId);
    }

    public void logVerificationError(String message) {
        send("BillingVerificationError", "Message", message);
    }

    public void logConsumeQueued(String productId) {
        send("BillingConsumeQueued", "Product", productId);
    }

    public void logConsumeSuccess(String productId) {
        send("BillingConsumeSuccess", "Product", productId);
    }

    public void logConsumeFailure(String productId, String message) {
        send("BillingConsumeFailure", "Product", productId, "Message", message);
    }

    public void logRestoreStarted() {
        send("BillingRestoreStarted");
    }

    public void logRestoreSuccess() {
        send("BillingRestoreSuccess");
    }

    public void logRestoreFailure(int response, String message) {
        send("BillingRestoreFailure", "Response", String.valueOf(response), "Message", message);
    }

    /**
     * The pairs-only form, sending no app fields.
     */
    private void send(String event, String... pairs) {
        send(event, null, pairs);
    }

    /** Sends the pairs given (null values left out), the currency once known, and the app's fields. */
    private void send(String event, Map<String, String> myFields, String... pairs) {
        Map<String, String> params = new HashMap<>();
        // Reads the array two at a time, and a trailing key with no value is dropped. Example:
        // ("Product", "gem", "Location", null) gives {Product=gem}, because a null value skips its
        // key.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                params.put(pairs[i], pairs[i + 1]);
            }
        }
        // Currency is put after the pairs, so it overwrites any pair keyed Currency.
        if (currency != null) {
            params.put("Currency", currency);
        }
        // App fields go in last and win any key clash; for example, a field Product=x replaces the
        // productId.
        if (myFields != null) {
            params.putAll(myFields);
        }
        analyticsManager.sendEvent(event, params);
    }
}
