/*
 * Stand-in for the project's own Amazon billing provider, which needs Amazon's in-app purchasing
 * SDK (not served; a billing service, not rebuilt here). Nothing in this build selects it: IAPHelper
 * calls only withGoogle. Amazon's store is not on this device, so billing does not start,
 * purchases fail and the lists stay empty.
 */
package com.eldatec.libs.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.billing.AnalyticsLogger;
import com.eldatec.libs.billing.BillingApi;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.operations.ConsumeOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AmazonBillingProvider implements BillingApi {

    private final BillingListener listener;

    public AmazonBillingProvider(Context context, List<String> products, AnalyticsLogger logger, BillingListener listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingStarted(false));
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        return false;
    }

    @Override
    public void requestPurchase(String productId, Activity activity) {
        listener.onPurchaseFinished(new PurchaseInfo(productId, null, null), BillingListener.PurchaseResult.FAILED);
    }

    @Override
    public void requestPurchase(String productId, Activity activity, String extraData, Map<String, String> myFields) {
        requestPurchase(productId, activity);
    }

    @Override
    public void requestSubscription(String productId, Activity activity) {
        requestPurchase(productId, activity);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String extraData, Map<String, String> myFields, String[] oldSkus) {
        requestPurchase(productId, activity);
    }

    @Override
    public void consumeProduct(ConsumeOperation operation) {
        listener.onConsumeFinished(operation.getProductId(), false);
    }

    @Override
    public void updateProductsList() {
        listener.onProductsUpdateFinished(false);
    }

    @Override
    public void updatePurchasesList() {
        listener.onPurchasesUpdateFinished(false);
    }

    @Override
    public List<ProductInfo> getProductsList() {
        return new ArrayList<>();
    }

    @Override
    public List<PurchaseInfo> getPurchases() {
        return new ArrayList<>();
    }

    @Override
    public ProductInfo getProduct(String productId) {
        return null;
    }

    @Override
    public PurchaseInfo getPurchase(String productId) {
        return null;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
    }
}
