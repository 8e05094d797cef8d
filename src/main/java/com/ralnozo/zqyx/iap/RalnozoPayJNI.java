/*
 * Declares the purchase-result callbacks and the player-id and receipt-payload queries;
 * RalnozoPayWrapper binds every member to a native method, so each call goes straight through to
 * native code.
 */
package com.ralnozo.zqyx.iap;

import com.eldatec.libs.billing.ProductInfo;

import java.util.Map;

public interface RalnozoPayJNI {
    void notifyProductsLoaded(ProductInfo[] products);
    void notifySubscriptionUpdate(String productId, int duration);
    void notifyPurchaseSuccess(String receipt, String productId, String orderId, boolean hasRealName);
    void notifyPurchaseFailure(String errorMessage);
    void notifyPurchaseCancelled(String error);
    void notifyUnavailablePurchase(String message);
    void notifyUnavailableRestore();

    Map<String, String> getReceiptPayload();
    
    String getCustomPlayerId();
}
