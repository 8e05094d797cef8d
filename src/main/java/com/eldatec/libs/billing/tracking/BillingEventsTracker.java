/*
 * Forwards each billing event to the wrapped listener unchanged; only onPurchaseFinished does
 * more, recording a successful purchase as a paying user in the manager given through
 * setBillingManager before passing the event on.
 */
package com.eldatec.libs.billing.tracking;

import android.content.Context;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.PurchaseInfo;

/**
 * Stands between a provider and the app's listeners: every event goes on to them, and a
 * successful purchase also marks the user as paying in the manager.
 */
public class BillingEventsTracker implements BillingListener {

    private final BillingListener listener;
    /**
     * Null until setBillingManager is called; a successful purchase reported before then is passed
     * on but not recorded as paying.
     */
    private BillingManager billingManager;

    public BillingEventsTracker(Context context, BillingListener listener) {
        this.listener = listener;
    }

    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
        // Only SUCCESS sets the flag, and nothing here sets it back to false; the flag is set
        // before the listener runs, so the listener already sees the user as paying.
        if (result == PurchaseResult.SUCCESS && billingManager != null) {
            billingManager.setPayingUser(true);
        }
        listener.onPurchaseFinished(purchaseInfo, result);
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        listener.onProductsUpdateFinished(success);
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        listener.onPurchasesUpdateFinished(success);
    }

    @Override
    public void onBillingStarted(boolean success) {
        listener.onBillingStarted(success);
    }

    @Override
    public void onConsumeFinished(String sku, boolean success) {
        listener.onConsumeFinished(sku, success);
    }

    @Override
    public void onCancelProduct(String sku) {
        listener.onCancelProduct(sku);
    }

    @Override
    public void onRefundProduct(String sku) {
        listener.onRefundProduct(sku);
    }

    @Override
    public void onException(Exception exception) {
        listener.onException(exception);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        listener.onSubscriptionExpirationUpdated(purchaseInfo);
    }
}
