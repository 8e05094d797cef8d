/*
 * Wraps an app listener so that every callback reaches it on the main thread: each method captures
 * its arguments in a lambda and hands it to deliver, which either runs it at once or posts it to
 * the main looper.
 */
package com.eldatec.libs.billing.google;

import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.PurchaseInfo;

/** Hands each event to the listener on the main thread, whichever thread reports it. */
class ListenerWrapper implements BillingListener {

    private final BillingListener listener;
    /**
     * Bound to the main looper at construction, so the wrapper can be built on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ListenerWrapper(BillingListener listener) {
        this.listener = listener;
    }

    /**
     * On the main thread the event runs at once, before deliver returns; from any other thread it
     * is queued and runs later, and events posted from one thread arrive in the order they were
     * posted.
     */
    private void deliver(Runnable event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            event.run();
        } else {
            mainHandler.post(event);
        }
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        deliver(() -> listener.onProductsUpdateFinished(success));
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        deliver(() -> listener.onPurchasesUpdateFinished(success));
    }

    @Override
    public void onBillingStarted(boolean success) {
        deliver(() -> listener.onBillingStarted(success));
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
        deliver(() -> listener.onPurchaseFinished(purchaseInfo, result));
    }

    @Override
    public void onConsumeFinished(String sku, boolean success) {
        deliver(() -> listener.onConsumeFinished(sku, success));
    }

    @Override
    public void onCancelProduct(String sku) {
        deliver(() -> listener.onCancelProduct(sku));
    }

    @Override
    public void onRefundProduct(String sku) {
        deliver(() -> listener.onRefundProduct(sku));
    }

    @Override
    public void onException(Exception exception) {
        deliver(() -> listener.onException(exception));
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        deliver(() -> listener.onSubscriptionExpirationUpdated(purchaseInfo));
    }
}
