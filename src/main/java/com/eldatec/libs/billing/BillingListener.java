/*
 * Callbacks a provider reports to: setup, list refreshes, a purchase outcome as a PurchaseResult,
 * consumption by sku, cancellations, refunds, exceptions and subscription expiry changes.
 */
package com.eldatec.libs.billing;

/** Receives the billing events of a provider. */
public interface BillingListener {

    /** How a purchase ended. */
    enum PurchaseResult {
        SUCCESS,
        FAILED,
        USER_CANCELED,
        SKU_INVALID,
        RECEIPT_INVALID,
        PRODUCT_ALREADY_OWNED
    }

    void onProductsUpdateFinished(boolean success);

    void onPurchasesUpdateFinished(boolean success);

    void onBillingStarted(boolean success);

    void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result);

    void onConsumeFinished(String sku, boolean success);

    void onCancelProduct(String sku);

    void onRefundProduct(String sku);

    void onException(Exception exception);

    void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo);
}
