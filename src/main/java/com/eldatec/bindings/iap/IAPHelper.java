/*
 * Connects native game code to BillingManager. The static JNI-suffixed methods forward to one
 * lazily created instance, and results go back through the native notify methods. Products are
 * registered into the lists that finishInit hands to the builder, and those lists are later used
 * to decide which purchases are reported. The flow is: billing start loads products, products load
 * purchases, and each purchase round either consumes one registered consumable or reports the
 * registered non-consumables. Listener callbacks and requests switch to the UI thread before
 * touching state, so the flags and the pending map are changed there.
 */
package com.eldatec.bindings.iap;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.eldatec.bindings.core.CoreActivity;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IAPHelper implements BillingListener {
    /**
     * Static and null until finishInit; getBillingManager returns whatever is currently set.
     */
    private static BillingManager billingManager;

    private static IAPHelper instance;

    private List<String> productsIds = new ArrayList<String>();
    private Set<String> consumableProductsIds = new HashSet<String>();

    /**
     * Set only by clearPurchases and never reset. Once true, every later purchase update goes to
     * cleanup instead of reporting purchases.
     */
    private boolean cleanup = false;

    /**
     * Becomes true only on a successful billing start with a built manager. Nearly every operation
     * checks it first.
     */
    private boolean billingStarted = false;

    /**
     * Purchases whose consumption is in flight, keyed by SKU, so onConsumeFinished can report the
     * full PurchaseInfo. A second purchase with the same SKU overwrites the first.
     */
    private Map<String, PurchaseInfo> pendingConsumablePurchases = new HashMap<String, PurchaseInfo>();

    public static BillingManager getBillingManager() {
        return billingManager;
    }

    private static void finishInitJNI(boolean isPayingUser, String googlePlayKey) {
        getInstance().finishInit(isPayingUser, googlePlayKey);
    }

    private void finishInit(boolean isPayingUser, String googlePlayKey) {
        // The payload and custom player id callbacks ask native code afresh each time the billing
        // library requests them.
        billingManager = BillingManager.init(CoreActivity.getInstance())
                .withDebug(CoreActivity.isDebug())
                .withProducts(productsIds)
                .withGoogle(googlePlayKey, productsIds)
                .withListener(this)
                .withPayloadBuilder(new PayloadBuilder() {
                    @Override
                    public Map<String, String> onPayloadRequested() {
                        return IAPHelper.this.getReceiptPayload();
                    }
                })
                .withCustomPlayerId(new CustomPlayerIdProvider() {
                    @Override
                    public String onCustomPlayerIdRequested() {
                        return IAPHelper.this.getCustomPlayerId();
                    }
                })
                .withAnalytics(AnalyticsManager.getInstance())
                .withPayingUser(isPayingUser)
                .build();


        CoreActivity.registerToActivityResult(new CoreActivity.ActivityResultCallback() {
            @Override
            public void call(int requestCode, int resultCode, Intent data) {
                // Every activity result is forwarded regardless of request code, but only once a
                // manager exists.
                if (billingManager != null) {
                    Log.d("IAP", "Handling activity result: " + requestCode + "/" + resultCode);
                    billingManager.handleActivityResult(requestCode, resultCode, data);
                }
            }
        });

        CoreActivity.registerToOnDestroy(new CoreActivity.Callback() {
            @Override
            public void call() {
                billingManager.onDestroy();
            }
        });


    }

    private static IAPHelper getInstance() {
        // Created on first use. All static entry points share this instance, so products
        // registered earlier are seen by finishInit.
        if (IAPHelper.instance == null) IAPHelper.instance = new IAPHelper();
        return IAPHelper.instance;
    }

    private static void registerProductJNI(String sku, boolean consumable) {
        getInstance().registerProduct(sku, consumable);
    }

    private void registerProduct(String sku, boolean consumable) {
        Log.d("IAP", "Registered product: " + sku + ".");

        // Registering a SKU twice adds it to the list twice, while the consumable set keeps a
        // single copy. Membership checks behave the same either way.
        productsIds.add(sku);

        if (consumable) consumableProductsIds.add(sku);
    }

    private static void requestPurchaseJNI(final String productId, final String location) {
        getInstance().requestPurchase(productId, location);
    }

    private void requestPurchase(final String productId, final String location) {
        Log.d("IAP", "Requested purchase: " + productId + " at " + location + ".");

        CoreActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before billing starts, or when billing is unavailable, native code is told the
                // purchase is unavailable and given the product id.
                if (billingStarted && billingManager.checkIfBillingIsAvailable()) {
                    billingManager.requestPurchase(productId, CoreActivity.getInstance(), location, Collections.<String, String>emptyMap());
                } else {
                    notifyUnavailablePurchase(productId);
                }
            }
        });
    }

    private static void requestSubscriptionJNI(final String productId, final String location) {
        getInstance().requestSubscription(productId, location);
    }

    private void requestSubscription(final String productId, final String location) {
        Log.d("IAP", "Requested subscription: " + productId + " at " + location + ".");
        CoreActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingStarted && billingManager.checkIfBillingIsAvailable()) {
                    billingManager.requestSubscription(productId, CoreActivity.getInstance(), location, Collections.<String, String>emptyMap());
                } else {
                    notifyUnavailablePurchase(productId);
                }
            }
        });
    }

    private static void requestDataJNI() {
        getInstance().requestData();
    }

    private void requestData() {
        Log.d("IAP", "Requested Billing data.");

        CoreActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike restore, a data request before billing has started is silently dropped.
                if (billingStarted) {
                    billingManager.updateProductsList();
                }
            }
        });
    }

    private static void restorePurchasesJNI() {
        getInstance().restorePurchases();
    }

    private void restorePurchases() {
        Log.d("IAP", "Restored purchases.");
        CoreActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingStarted) {
                    billingManager.updatePurchasesList();
                } else { // Purchases cannot be restored before billing has started
                    notifyUnavailableRestore();
                }
            }
        });
    }

    private static boolean isPayingUserJNI() {
        return getInstance().isPayingUser();
    }

    private boolean isPayingUser() {
        Log.d("IAP", "Is paying user.");
        // Short-circuits to false before start, so billingManager is never queried early.
        return billingStarted && billingManager.isPayingUser();
    }

    @Override
    public void onProductsUpdateFinished(final boolean success) {
        Log.d("IAP", "Finished updating products (" + (success ? "success" : "failure") + ")");

        CoreActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingStarted) {
                    List<ProductInfo> productsInfo = billingManager.getProductsList();
                    if (productsInfo != null) {
                        notifyProductsLoaded(productsInfo);
                    }

                    // Products loading always chains into a purchases refresh, which feeds
                    // onPurchasesUpdateFinished.
                    billingManager.updatePurchasesList();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdateFinished(final boolean success) {
        Log.d("IAP", "Finished updating purchases (" + (success ? "success" : "failure") + ")");

        CoreActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingStarted) {
                    List<PurchaseInfo> purchases = billingManager.getPurchases();
                    // A null list stops here. An empty list still reaches cleanup, which is what
                    // lets cleanup show its finished toast.
                    if (purchases == null) {
                        Log.d("IAP", "No pending purchases.");
                        return;
                    }

                    if (cleanup) {
                        cleanup(purchases);
                    } else {
                        // Only the first registered consumable is handled per round. Its consume
                        // finishes in onConsumeFinished, which refreshes purchases and lands back
                        // here. For example, with purchases [coins (consumable), noAds]: round one
                        // consumes coins and returns; round two runs once coins is no longer
                        // listed, and reports noAds.
                        for (PurchaseInfo purchase : purchases) {
                            if (isRegistered(purchase) && isConsumable(purchase)) {
                                Log.d("IAP", "Consuming pending purchase: " + purchase.getSku());
                                pendingConsumablePurchases.put(purchase.getSku(), purchase);
                                billingManager.consumeProduct(purchase.getSku());
                                return;
                            }
                        }
                        // Runs on every round that has no consumable left, so an owned
                        // non-consumable is reported again after each refresh.
                        for (PurchaseInfo purchase : purchases) {
                            if (isRegistered(purchase) && !isConsumable(purchase)) {
                                Log.d("IAP", "Notifying purchase: " + purchase.getSku());
                                notifyPurchaseSuccess(purchase);
                            }
                        }
                    }

                }
            }
        });
    }

    @Override
    public void onBillingStarted(final boolean success) {
        // Ignored once billing has started. A failed start leaves the flag false, so a later
        // successful callback can still start billing.
        if (!billingStarted) {
            Log.d("IAP", "Billing started (" + (success ? "success" : "failure") + ")");

            CoreActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success && billingManager != null) {
                        billingStarted = success;
                        billingManager.updateProductsList();
                    }
                }
            });
        }
    }

    @Override
    public void onPurchaseFinished(final PurchaseInfo purchaseInfo, final PurchaseResult result) {
        Log.d("IAP", "Purchase finished (" + purchaseInfo.getSku() + ") with result: " + result);

        CoreActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == PurchaseResult.SUCCESS) {
                    // Success is not reported directly. The purchases refresh reports it, which
                    // ensures consumables are consumed before native code hears of them.
                    billingManager.updatePurchasesList();
                } else {
                    notifyPurchaseFailure(result, purchaseInfo.getSku());
                }
            }
        });
    }

    @Override
    public void onConsumeFinished(final String sku, final boolean success) {
        Log.d("IAP", "Purchase consumed (" + sku + ") (" + (success ? "success" : "failure") + ")");

        CoreActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingStarted) {

                    if (success) {
                        // Only SKUs queued by onPurchasesUpdateFinished are found here. Consumes
                        // started by cleanup always take the not-found branch.
                        if (pendingConsumablePurchases.containsKey(sku)) {
                            PurchaseInfo purchaseInfo = pendingConsumablePurchases.get(sku);
                            pendingConsumablePurchases.remove(sku);
                            notifyPurchaseSuccess(purchaseInfo);
                        } else {
                            Log.d("IAP", "Could not find purchase related to " + sku);
                        }
                    }

                    // Always refreshes. After a failed consume, the purchase is still listed, so
                    // the next round queues it and consumes it again. During cleanup, this refresh
                    // drives the next consume.
                    billingManager.updatePurchasesList();
                }
            }
        });
    }

    @Override
    public void onCancelProduct(final String productId) {
        Log.d("IAP", "Cancelled product (" + productId + ")");

        CoreActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingStarted) {
                    notifyPurchaseCancelled(productId);
                }
            }
        });
    }

    @Override
    public void onRefundProduct(final String productId) {
    }

    @Override
    public void onException(Exception e) {
        Log.d("IAP", "Got billing exception", e);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        // Divides by 1000 before the int cast, for example 1,500,000,000,000 becomes
        // 1,500,000,000, which fits below the int limit of 2,147,483,647.
        notifySubscriptionUpdate(purchaseInfo.getSku(), (int) (purchaseInfo.getSubscriptionExpireTime() / 1000L));
    }

    private static void clearPurchasesJNI() {
        getInstance().clearPurchases();
    }

    // Consumes all existing purchases; only active in debug builds.
    private void clearPurchases() {
        // Only acts in debug builds after billing has started. Otherwise the call does nothing.
        if (billingStarted && CoreActivity.isDebug()) {
            Log.d("IAP", "Clearing debug purchases");

            cleanup = true;
            billingManager.updatePurchasesList();
        }
    }


    private static boolean isStartedJNI() {
        return getInstance().isStarted();
    }

    public boolean isStarted() {
        return billingStarted;
    }

    private void notifyProductsLoaded(List<ProductInfo> productsList) {
        if (productsList != null) {
            Log.d("IAP", "Notifying product list:");
            for (ProductInfo info : productsList) {
                Log.d("IAP", info.getName() + "/" + info.getSku() + "/" + info.getPrice());
            }
            // The array is sized to the list, so toArray fills this array rather than allocating a
            // new one.
            ProductInfo[] products = new ProductInfo[productsList.size()];
            notifyProductsLoaded(productsList.toArray(products));
        } else {
            Log.d("IAP", "WARN: got NULL products to notify loading.");
        }
    }

    private void notifyPurchaseSuccess(PurchaseInfo purchaseInfo) {
        if (purchaseInfo != null) {
            Log.d("IAP", "Notifying purchase success: " + purchaseInfo.getSku() + "/" + purchaseInfo.getOrderId());
            // The commit argument is always false on this path.
            notifyPurchaseSuccess(purchaseInfo.getSku(), purchaseInfo.getOrderId(), purchaseInfo.getToken(), false);
        } else {
            Log.d("IAP", "WARN: got NULL purchase to notify success.");
        }
    }

    private void notifyPurchaseFailure(PurchaseResult result, String productId) {
        if (result != null) {
            // An already-owned product is reported as an unavailable purchase with its product id
            // rather than as a failure. Result values not listed here report nothing.
            switch (result) {
                case USER_CANCELED:
                    notifyPurchaseFailure("Purchase failed (user canceled).");
                    break;
                case SKU_INVALID:
                    notifyPurchaseFailure("Purchase failed (invalid sku).");
                    break;
                case RECEIPT_INVALID:
                    notifyPurchaseFailure("Purchase failed (invalid receipt).");
                    break;
                case PRODUCT_ALREADY_OWNED:
                    notifyUnavailablePurchase(productId);
                    break;
                case FAILED:
                    notifyPurchaseFailure("Purchase failed (unknown reason).");
                    break;
                default:
                    break;
            }
        } else {
            Log.d("IAP", "WARN: got NULL purchase result to notify failure.");
        }
    }


    private boolean isConsumable(PurchaseInfo purchaseInfo) {
        return isConsumable(purchaseInfo.getSku());
    }

    private boolean isRegistered(PurchaseInfo purchaseInfo) {
        return isRegistered(purchaseInfo.getSku());
    }

    private boolean isConsumable(String sku) {
        return consumableProductsIds.contains(sku);
    }

    private boolean isRegistered(String sku) {
        return productsIds.contains(sku);
    }

    private void cleanup(List<PurchaseInfo> purchases) {
        // Consumes the first listed purchase, whether or not it is registered or consumable. Each
        // consume's refresh returns here, so three purchases take three rounds, and the fourth
        // round, with an empty list, shows the toast.
        if (purchases.isEmpty()) {
            Toast.makeText(CoreActivity.getInstance(), "Cleaned!", Toast.LENGTH_LONG).show();
        } else {
            billingManager.consumeProduct(purchases.get(0).getSku());
        }
    }

    /**
     * Native methods are implemented outside Java. The notify methods carry billing results back
     * to native code.
     */
    public native void notifyProductsLoaded(ProductInfo products[]);

    public native void notifyPurchaseSuccess(String sku, String orderId, String token, boolean commit);

    public native void notifyPurchaseCancelled(String sku);

    public native void notifyPurchaseFailure(String message);

    public native void notifySubscriptionUpdate(String sku, int expireDate);

    public native void notifyUnavailablePurchase(String errorMessage);

    public native void notifyUnavailableRestore();

    /**
     * Called each time the payload builder above is asked for a receipt payload.
     */
    public native Map<String, String> getReceiptPayload();

    public native String getCustomPlayerId();
}
