/*
 * The operations BillingManager calls on one store. They cover an availability check, purchase and
 * subscription flows, consumption, refreshing and reading the product and purchase lists, and
 * passing on activity results and destruction. The short requestPurchase and requestSubscription
 * forms take no extra data, app fields or old subscriptions.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Intent;

import com.eldatec.libs.billing.operations.ConsumeOperation;

import java.util.List;
import java.util.Map;

/** A billing provider (a store) as BillingManager drives it. Results go to its BillingListener. */
public interface BillingApi {

    boolean checkIfBillingIsAvailable();

    void requestPurchase(String productId, Activity activity);

    void requestPurchase(String productId, Activity activity, String extraData, Map<String, String> myFields);

    void requestSubscription(String productId, Activity activity);

    void requestSubscription(String productId, Activity activity, String extraData, Map<String, String> myFields, String[] oldSkus);

    void consumeProduct(ConsumeOperation operation);

    void updateProductsList();

    void updatePurchasesList();

    List<ProductInfo> getProductsList();

    List<PurchaseInfo> getPurchases();

    ProductInfo getProduct(String productId);

    PurchaseInfo getPurchase(String productId);

    /**
     * Takes the host activity's results, so that a purchase flow answered through an activity
     * result can finish.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
