/*
 * Implements BillingApi on top of a BillingClient: it sets the client up, queries products and
 * purchases, launches purchase and subscription flows, and consumes purchases, reporting each
 * outcome to a BillingListener and an AnalyticsLogger. A single operationInProgress flag
 * serializes the client's asynchronous calls: each entry point sets it before calling the client,
 * and each listener clears it and calls endAsyncOperation. Consume requests wait in a FIFO queue,
 * and one is drained after setup, after a restore and after each purchase or consume completes.
 * Purchases of products listed as verifiable are only reported and added to the purchase list
 * after ReceiptVerifier accepts them. Subscription expiry times, last validation times, a payload
 * hash and per-product cancel and refund flags persist in SharedPreferences.
 */
package com.eldatec.libs.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.eldatec.libs.billing.AnalyticsLogger;
import com.eldatec.libs.billing.BillingApi;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.billing.PurchaseRequest;
import com.eldatec.libs.billing.operations.ConsumeOperation;
import com.eldatec.libs.billing.operations.QueuedOperation;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBilling implements BillingApi {

  /**
   * Passed to both launch flows; handleActivityResult forwards an activity result to the client
   * only when its request code equals this value.
   */
  private static final int PURCHASE_REQUEST_CODE = 5621;
  private static final String PREFS_NAME = "com.topfreegames.billing";
  /**
   * Preference key for a JSON object that maps product id to the latest known subscription expiry
   * time in milliseconds.
   */
  private static final String PURCHASE_TIMES_KEY = "gbset";
  /**
   * Preference key for a JSON object that maps product id to the time of its last subscription
   * validation; shouldRevalidate reads it and saveLastValidationTime writes it.
   */
  private static final String LAST_VALIDATION_KEY = "gbslvt";
  private static final String PAYLOAD_HASH_KEY = "gbsp"; // Key of hashed payload used to invalidate LAST_VALIDATION_KEY cache when payload changes

  /**
   * Product ids sent with every inventory query; the constructor rejects null.
   */
  private final List<String> productIds;
  /**
   * Copied in the constructor; null means no product goes through receipt verification.
   */
  private final List<String> verifiableProductIds;
  private final BillingClient billingClient;
  private final BillingListener billingListener;
  private final AnalyticsLogger billingTracker;
  /**
   * Custom fields from the last purchase request for each product id. A new request for the same
   * product overwrites them, and they are removed and logged when that purchase completes.
   */
  private final Map<String, Map<String, String>> pendingPayloads;
  private final Handler mainHandler;
  /**
   * Holds only ConsumeOperation entries; processQueue throws on any other type.
   */
  private final Queue<QueuedOperation> operationQueue;
  private final SharedPreferences preferences;
  private final ReceiptVerifier receiptVerifier;
  private final boolean debugMode;

  /**
   * Backs getPurchases and getPurchase; a restore replaces it, and addPurchase and removePurchase
   * change it in place between restores.
   */
  private List<PurchaseInfo> purchases = new ArrayList<>();
  /**
   * Raw purchases from the last inventory, plus successful new purchases; findPurchase searches it
   * to pick what to consume.
   */
  private List<Purchase> googlePurchases;
  /**
   * Catalog rebuilt on every inventory query; requests for a product missing here are rejected as
   * invalid.
   */
  private List<ProductInfo> productsList;
  private PurchaseRequest pendingRequest;
  private PayloadBuilder payloadBuilder;
  /**
   * Product id of the current purchase or consume, reported on failure paths where no Purchase is
   * available.
   */
  private String pendingProductId = "";
  /**
   * True from the start of an asynchronous client call until its listener runs; every entry point
   * refuses or defers work while it is set.
   */
  private boolean operationInProgress;
  /**
   * Written only by the setup listener, so purchases, queries and consumes fail until setup
   * succeeds.
   */
  private boolean setupFinished;

  /**
   * Shared inventory handler: rebuilds productsList from skuDetailsMap and replaces
   * googlePurchases. It does not touch the busy flag, so each caller clears that itself.
   */
  private final BillingClient.InventoryListener productsUpdateListener = new BillingClient.InventoryListener() {
    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
      // A null inventory leaves the previous product and purchase lists in place.
      if (inv == null) {
        Logger.warn(GoogleBilling.this, "Can't update products: no inventory");
        return;
      }

      productsList = new ArrayList<>();
      List<String> skuList = new ArrayList<>(inv.skuDetailsMap.keySet());
      googlePurchases = inv.getAllPurchases();
      for (String sku : skuList) {
        SkuDetails details = inv.getSkuDetails(sku);
        ProductInfo prod = new ProductInfo(sku, details.getPrice(), String.valueOf(details.getPriceAmountMicros()), details.getTitle(), details.getCurrencyCode());
        productsList.add(prod);

        // Only the first product's currency is stored, because later iterations see hasCurrency()
        // as true.
        if (!billingTracker.hasCurrency()) {
          billingTracker.setCurrency(details.getCurrencyCode());
        }
      }

      Logger.log(GoogleBilling.this, "Product update finished; inventory=%s", inv);
    }
  };

  /**
   * Completion of updateProductsList. The busy flag is cleared before the listener is called, so
   * the listener can start another operation at once.
   */
  private final BillingClient.InventoryListener productsFetchListener = new BillingClient.InventoryListener() {
    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
      operationInProgress = false;
      billingClient.endAsyncOperation();
      productsUpdateListener.onQueryInventoryFinished(result, inv);

      if (result != null) {
        billingListener.onProductsUpdateFinished(result.isSuccess());
      }
    }
  };

  /**
   * Completion of a consume started by consumePurchase, both directly and after a reloaded
   * inventory.
   */
  private final BillingClient.ConsumeListener consumeListener = new BillingClient.ConsumeListener() {
    @Override
    public void onConsumeFinished(Purchase purchase, BillingResult result) {
      Logger.log(GoogleBilling.this, "Product consumed: %s", purchase);
      operationInProgress = false;
      billingClient.endAsyncOperation();

      // If the client gives no purchase or result, the failure is reported under pendingProductId,
      // which consumePurchase set before consuming.
      if (purchase != null && result != null) {
        if (result.isSuccess()) {
          // Removes the purchase from the verifier's record of verified purchases, which
          // isPurchaseValid consults on later restores.
          if (receiptVerifier != null && verifiableProductIds != null && verifiableProductIds.contains(purchase.getSku())) {
            receiptVerifier.removeVerifiedPurchase(purchase);
          }
          removePurchase(purchase.getOrderId(), purchase.getSku());
          billingTracker.logConsumeSuccess(purchase.getSku());
        } else {
          billingTracker.logConsumeFailure(purchase.getSku(), result.getMessage());
        }

        billingListener.onConsumeFinished(purchase.getSku(), result.isSuccess());
      } else {
        billingTracker.logConsumeFailure(pendingProductId, "Invalid purchase or result");
        billingListener.onConsumeFinished(pendingProductId, false);
      }
      // Starts the next queued consume only after the listener has been told the outcome.
      onOperationCompleted();
    }
  };

  /**
   * Completion of a purchase or subscription flow: it maps the client result to a PurchaseResult,
   * logs it, then either verifies the receipt or reports the outcome directly.
   */
  private final BillingClient.PurchaseFinishedListener purchaseListener = new BillingClient.PurchaseFinishedListener() {
    @Override
    public void onPurchaseFinished(BillingResult billingResult, Purchase purchase) {

      Logger.log(GoogleBilling.this, "Purchase finished: info=%s, result=%s", purchase, billingResult);
      operationInProgress = false;
      billingClient.endAsyncOperation();
      // A null result returns early, without notifying the listener or draining the queue.
      if (billingResult == null) {
        return ;
      }
      String productId;
      String stateStr = "?";
      // Without a Purchase, the product id comes from the pending request, which is cleared here,
      // or else is "undefined".
      if (purchase == null) {
        if (pendingRequest != null) {
          productId = pendingRequest.getProductId();
          pendingRequest = null;
        } else {
          productId = "undefined";
        }
      } else {
        productId = purchase.getSku();
        // Clearing both flags means a later restore that sees this product canceled or refunded
        // fires the callback again. Appending to googlePurchases lets a consume find the purchase
        // without another inventory query.
        if (billingResult.isSuccess()) {
          setCancelled(productId, false);
          setRefunded(productId, false);
          if (googlePurchases == null) {
            googlePurchases = new ArrayList<>();
          }
          googlePurchases.add(purchase);
        }
        // Only states 0, 1 and 2 get a label; any other state is logged as "?".
        switch (purchase.getPurchaseState()) {
          case 0:
            stateStr = "purchased";
            break;
          case 1:
            stateStr = "canceled";
            break;
          case 2:
            stateStr = "refunded";
            break;
        }
      }

      // Only responses 0, 4 and 7 map to a specific result; every other code stays FAILED. For
      // example, response 7 reports PRODUCT_ALREADY_OWNED with a PurchaseInfo built from
      // pendingProductId and null order and JSON.
      BillingListener.PurchaseResult result = BillingListener.PurchaseResult.FAILED;

      switch (billingResult.getResponse()){
        case 0:
          result =  BillingListener.PurchaseResult.SUCCESS;
          break;
        case 4:
          result = BillingListener.PurchaseResult.SKU_INVALID;
          break;
        case 7:
          result =  BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED;
          break;
      }

      // The tracker distinguishes three cases: success, response -1005 logged as a cancel, and any
      // other response logged as a failure with its code and message.
      if (billingResult.isSuccess()) {
        billingTracker.logPurchaseSuccess(productId, purchase.orderId, purchase.token, stateStr);
      } else if (billingResult.getResponse() == -1005) {
        billingTracker.logPurchaseCanceled(productId);
      } else {
        billingTracker.logPurchaseFailure(productId, billingResult.getResponse(), billingResult.getMessage());
      }

      if (result.equals(BillingListener.PurchaseResult.SUCCESS)) {
          if (verifiableProductIds != null && verifiableProductIds.contains(productId)) {
            final String verifiedProductId = productId;

            // Verification runs asynchronously: the listener gets SUCCESS only from onVerified.
            // onError reports just an exception, with no onPurchaseFinished call and no refresh.
            receiptVerifier.verify(purchase, new ReceiptVerifier.VerifyCallback() {
            @Override
            public void onVerified(Purchase originalPurchase) {
              billingTracker.logVerificationSuccess(originalPurchase.getSku(), originalPurchase.getOrderId());
              // The stored custom fields for this product are consumed here, so a second
              // completion for the same product logs null.
              billingTracker.logPurchaseCompleted(originalPurchase.getSku(), originalPurchase.getOrderId(), pendingPayloads.remove(originalPurchase.getSku()));

              PurchaseInfo purchaseInfo = new PurchaseInfo(
                      verifiedProductId,
                      originalPurchase.getOrderId(),
                      originalPurchase.getOriginalJson(),
                      originalPurchase.isSubscription(),
                      originalPurchase.getExpirationTime()
              );
              addPurchase(purchaseInfo);
              billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS);

              // The expiry is saved only when it is later than the stored one; getExpirationTime
              // returns 0 when nothing is stored, so the first positive expiry always counts as
              // newer.
              if (originalPurchase.isSubscription()) {
                long timestamp = getExpirationTime(verifiedProductId);
                if (originalPurchase.getExpirationTime() > timestamp) {
                  saveExpirationTime(verifiedProductId, originalPurchase.getExpirationTime());
                  billingListener.onSubscriptionExpirationUpdated(purchaseInfo);
                }
              }

              // Runs a silent restore (firing false) to rebuild the purchase list and cancel and
              // refund flags from a fresh inventory.
              refreshPurchases();
            }

            @Override
            public void onInvalid(Purchase originalPurchase) {
              PurchaseInfo purchaseInfo = new PurchaseInfo(
                      verifiedProductId,
                      originalPurchase.getOrderId(),
                      originalPurchase.getOriginalJson(),
                      originalPurchase.isSubscription(),
                      originalPurchase.getExpirationTime()
              );
              billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.RECEIPT_INVALID);
              billingTracker.logVerificationFailure(originalPurchase.getSku(), originalPurchase.getOrderId());

              refreshPurchases();
            }

            @Override
            public void onError(Exception exception) {
              billingTracker.logVerificationError(exception.getMessage());
              billingListener.onException(exception);
            }

          });
        } else {
          // Products that are not verifiable complete immediately, and their PurchaseInfo carries
          // no subscription or expiry data.
          billingTracker.logPurchaseCompleted(purchase.getSku(), purchase.getOrderId(), pendingPayloads.remove(productId));

          final PurchaseInfo purchaseInfo = new PurchaseInfo(
                  productId,
                  purchase.getOrderId(),
                  purchase.getOriginalJson()
          );
          addPurchase(purchaseInfo);
          billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS);
          refreshPurchases();
        }
      } else {
        // Non-success results are reported under pendingProductId rather than the productId
        // derived above.
        PurchaseInfo purchaseInfo = new PurchaseInfo(
                pendingProductId,
                null,
                null
        );
        billingListener.onPurchaseFinished(purchaseInfo, result);
      }

      // Runs while receipt verification may still be pending, because the verifier callbacks do
      // not use the busy flag.
      onOperationCompleted();
    }
  };

  /**
   * Only a non-null result changes state. On success, processQueue starts the first consume queued
   * before setup finished.
   */
  private final BillingClient.SetupListener setupListener = new BillingClient.SetupListener() {
    @Override
    public void onSetupFinished(BillingResult billingResult) {
      Logger.log(GoogleBilling.this, "Setup finished: %s", billingResult);

      if (billingResult != null) {

        setupFinished = billingResult.isSuccess();
        operationInProgress = false;
        billingClient.endAsyncOperation();
        billingListener.onBillingStarted(billingResult.isSuccess());
        if (setupFinished) {
          processQueue(true);
        }
      }
    }
  };

  /**
   * Rejects null productIds, publicKey and listener, and starts client setup right away;
   * setupFinished stays false until setupListener reports success.
   */
  public GoogleBilling(Context context, List<String> productIds, String publicKey, AnalyticsLogger tracker,
                       BillingListener listener, VerificationBackend verifier, List<String> verifiableProductIds,
                       String verifierPublicKey, CustomPlayerIdProvider playerIdProvider, boolean debugMode) {

    Logger.log(this, "Creating Google billing");
    if (productIds == null) {
      throw new IllegalArgumentException("Products cannot be null!");
    }
    if (publicKey == null) {
      throw new IllegalArgumentException("CP cannot be null!");
    }
    if (listener == null) {
      throw new IllegalArgumentException("Listener cannot be null!");
    }

    this.operationQueue = new LinkedList<>();
    this.productIds = productIds;
    this.productsList = new ArrayList<>();
    this.billingTracker = tracker;
    this.billingListener = new ListenerWrapper(listener);
    this.billingClient = new BillingClient(context, publicKey);
    billingClient.startSetup(setupListener);
    billingClient.enableDebugLogging(debugMode);
    // Copied so later changes to the caller's list do not change which products are verified.
    this.verifiableProductIds = verifiableProductIds == null ? null : new ArrayList<>(verifiableProductIds);
    this.pendingPayloads = new HashMap<>();
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    this.debugMode = debugMode;

    this.receiptVerifier = new ReceiptVerifier(context, verifier, verifierPublicKey, playerIdProvider, debugMode);
  }

  /**
   * Builds the restore handler. firing decides whether the listener hears about cancels, refunds
   * and completion: updatePurchasesList passes true and refreshPurchases passes false. Tracker
   * logging happens either way.
   */
  private BillingClient.InventoryListener createRestoreListener(final boolean firing) {
    return new BillingClient.InventoryListener() {
      @Override
      public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
        Logger.log(GoogleBilling.this, "Restoring inventory: inventory=%s, result=%s", inv, result);

        // Refreshes products and googlePurchases first, so a later consume sees this inventory.
        productsUpdateListener.onQueryInventoryFinished(result, inv);
        operationInProgress = false;
        billingClient.endAsyncOperation();
        if (result == null) {
          billingTracker.logRestoreFailure(0, "No result retrieved");
          return;
        }

        if (result.isSuccess()) {
          billingTracker.logRestoreSuccess();
        } else {
          billingTracker.logRestoreFailure(result.getResponse(), result.getMessage());
        }

        // With no inventory, the purchase list is kept, and the queue is not drained.
        if (inv == null) {
          if (firing) {
            billingListener.onPurchasesUpdateFinished(false);
          }
          return;
        }

        List<PurchaseInfo> tempPurchases = new ArrayList<>();
        List<String> skuList = new ArrayList<>(inv.skuDetailsMap.keySet());
        // Only products that appear in skuDetailsMap are scanned for purchases.
        for (int i = 0; i < skuList.size(); i++) {
          Purchase purchase = inv.getPurchase(skuList.get(i));
          // The stored expiry is copied onto subscription purchases before validation, because the
          // revalidation threshold in shouldRevalidate depends on it.
          if (purchase != null && purchase.isSubscription()) {
            purchase.setExpirationTime(getExpirationTime(purchase.getSku()));
          }
          // isPurchaseValid may start an asynchronous verification and return false. Such
          // purchases are left out of this list and added later by the verifier callback through
          // addPurchase.
          if (purchase != null && isPurchaseValid(purchase)) {
            String productId = purchase.getSku();
            switch (purchase.getPurchaseState()) {
              case 0:
                tempPurchases.add(new PurchaseInfo(productId, purchase.orderId, purchase.originalJson, purchase.isSubscription(), purchase.getExpirationTime()));
                setRefunded(productId, false);
                setCancelled(productId, false);
                break;
              case 1:
                // isCancelled and isRefunded return true when nothing is stored, so a callback
                // fires only for products whose flags were cleared by a purchase or an earlier
                // purchased state. For example, after a purchase the flags are false; a restore
                // seeing state 1 fires onCancelProduct once and sets both flags, and later
                // restores stay silent.
                if (!isCancelled(productId)) {
                  if (firing) {
                    billingListener.onCancelProduct(productId);
                  }
                  setRefunded(productId, true);
                  setCancelled(productId, true);
                }
                break;
              case 2:
                if (!isRefunded(productId)) {
                  if (firing) {
                    billingListener.onRefundProduct(productId);
                  }
                  setRefunded(productId, true);
                  setCancelled(productId, true);
                }
                break;
            }
          }
        }

        // The list is replaced as a whole, so entries added earlier by verifier callbacks remain
        // only if this inventory lists them as valid.
        purchases = tempPurchases;
        if (firing) {
          billingListener.onPurchasesUpdateFinished(result.isSuccess());
        }
        processQueue(true);
      }
    };
  };

  private void onOperationCompleted() {
    processQueue(false);
  }

  /**
   * Runs at most one operation per call and does nothing when the queue is empty or an operation
   * is running. Remaining entries wait for the next onOperationCompleted.
   */
  private void processQueue(boolean fired) {
    if (operationQueue.isEmpty()) {
      return;
    }
    if (operationInProgress) {
      Logger.log(this, "Cannot process queue: operation already in progress");
      return;
    }

    // The entry is removed before it runs, so one that consumePurchase rejects is not queued
    // again.
    QueuedOperation operation = operationQueue.poll();
    Logger.log(this, "Processing queue operation: %s", operation);

    if (operation instanceof ConsumeOperation) {
      consumePurchase(((ConsumeOperation) operation).getProductId());
    } else {
      throw new IllegalStateException("Unknown operation in queue: " + operation);
    }
  }

  @Override
  public void updateProductsList() {
    Logger.log(this, "Updating product list");
    try {
      // If an operation is already running or setup has not finished, the request fails
      // immediately without a query.
      if (!operationInProgress && setupFinished) {
        operationInProgress = true;
        billingClient.queryInventory(true, productIds, productsFetchListener);
      } else {
        billingListener.onProductsUpdateFinished(false);
      }
    } catch (Exception ex) {
      operationInProgress = false;
      billingListener.onProductsUpdateFinished(false);
      Logger.warn(this, ex);
    }
  }

  @Override
  public void requestPurchase(String productId, Activity activity) {
    requestPurchase(productId, activity, null, null);
  }

  /**
   * Launches only after setup, when idle, and for a product present in productsList. Before setup
   * the request fails without a tracker entry; busy or unknown products are logged before failing.
   */
  @Override
  public void requestPurchase(String productId, Activity activity, String extraData, Map<String, String> myFields) {
    Logger.log(this, "Requesting purchase; productId=" + productId);

    try {
      boolean canLaunch = false;

      if (setupFinished) {
        if (operationInProgress) {
          billingTracker.logPurchaseBusy(productId, extraData);
        } else if (productId == null || getProduct(productId) == null) {
          billingTracker.logInvalidProduct(productId, extraData);
        } else {
          canLaunch = true;
        }
      }

      if (canLaunch) {
        operationInProgress = true;
        pendingRequest = new PurchaseRequest(productId, extraData);
        pendingProductId = productId;
        billingClient.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, purchaseListener);
        // Stored after launching, so the fields are in place when purchaseListener later looks
        // them up; a null map is stored as null.
        pendingPayloads.put(productId, myFields);
        billingTracker.logPurchaseRequested(productId, extraData, myFields);
      } else {
        PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
        billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
      }
    } catch (Exception e) {
      Logger.warn(this, e);
      operationInProgress = false;
      PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
      billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
      billingTracker.logPurchaseFailure(productId, 0, e.getMessage());
    }
  }

  @Override
  public void requestSubscription(String productId, Activity activity) {
    requestSubscription(productId, activity, null, null, null);
  }

  /**
   * Uses the same gating as requestPurchase; oldSkus is passed unchanged to the subscription flow.
   */
  @Override
  public void requestSubscription(String productId, Activity activity, String extraData, Map<String, String> myFields, String[] oldSkus) {
    Logger.log(this, "Requesting subscription; productId=" + productId);

    try {
      boolean canLaunch = false;

      if (setupFinished) {
        if (operationInProgress) {
          billingTracker.logPurchaseBusy(productId, extraData);
        } else if (productId == null || getProduct(productId) == null) {
          billingTracker.logInvalidProduct(productId, extraData);
        } else {
          canLaunch = true;
        }
      }

      if (canLaunch) {
        operationInProgress = true;
        pendingRequest = new PurchaseRequest(productId, extraData);
        pendingProductId = productId;
        Logger.log(this, "Google billing launching purchase");
        billingClient.launchSubscriptionPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, oldSkus, purchaseListener);
        pendingPayloads.put(productId, myFields);
        billingTracker.logPurchaseRequested(productId, extraData, myFields);
      } else {
        PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
        billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
      }
    } catch (Exception e) {
      Logger.warn(this, e);
      operationInProgress = false;
      PurchaseInfo purchaseInfo = new PurchaseInfo(productId, null, null);
      billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
      billingTracker.logPurchaseFailure(productId, 0, e.getMessage());
    }
  }

  /**
   * Silent restore used after purchases. Off the main thread it reposts itself to the main looper;
   * while busy or before setup it retries every 1000 ms until it can start a query.
   */
  private void refreshPurchases() {
    Logger.log(this, "Updating purchases");

    if (Looper.getMainLooper() != Looper.myLooper()) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          refreshPurchases();
        }
      });
      return;
    }

    try {
      if (!operationInProgress && setupFinished) {
        operationInProgress = true;
        billingClient.queryInventory(true, productIds, createRestoreListener(false));
      } else {
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            refreshPurchases();
          }
        }, 1000);
      }
    } catch (Exception ex) {
      Logger.warn(this, ex);
      operationInProgress = false;
    }
  }

  /**
   * User-visible restore: it uses the firing listener, and if it cannot start, it reports false
   * and logs the failure.
   */
  @Override
  public void updatePurchasesList() {
    Logger.log(this, "Updating purchases");
    billingTracker.logRestoreStarted();

    try {
      if (!operationInProgress && setupFinished) {
        operationInProgress = true;
        billingClient.queryInventory(true, productIds, createRestoreListener(true));
      } else {
        billingTracker.logRestoreFailure(0, "Client not ready");
        billingListener.onPurchasesUpdateFinished(false);
      }
    } catch (Exception ex) {
      Logger.warn(this, ex);
      operationInProgress = false;
      billingTracker.logRestoreFailure(0, "Couldn't initiate restore: " + ex.getMessage());
      billingListener.onPurchasesUpdateFinished(false);
    }
  }

  /**
   * Enqueues and tries to drain at once; if another operation is running, the consume waits for
   * that operation's completion.
   */
  @Override
  public void consumeProduct(ConsumeOperation operation) {
    Logger.log(this, "Adding to queue: %s", operation);
    billingTracker.logConsumeQueued(operation.getProductId());
    operationQueue.add(operation);
    onOperationCompleted();
  }

  private void consumePurchase(final String productId) {
    Logger.log(this, "Consuming product; productId=%s", productId);

    // An empty id returns without notifying the listener or draining the queue.
    if (TextUtils.isEmpty(productId)) {
      Logger.warn(this, "Consuming product failed: empty product ID given");
      return;
    }

    // processQueue already checks the busy flag, so this mainly rejects consumes before setup. The
    // polled operation is reported as failed and dropped.
    if (operationInProgress || !setupFinished) {
      Logger.warn(this, "Consuming product failed: operation in progress or setup not completed");
      billingListener.onConsumeFinished(productId, false);
      return;
    }

    try {
      operationInProgress = true;
      pendingProductId = productId;
      Purchase purchase = null;

      if (googlePurchases != null) {
        purchase = findPurchase(productId);
      }

      // Only a known purchase in state 0 is consumed directly; otherwise the inventory is reloaded
      // and the lookup is tried once more.
      if (purchase != null && purchase.getPurchaseState() == 0) {
        billingClient.consume(purchase, consumeListener);
      } else {
        // The purchase is not known yet: reload the inventory and try again
        billingClient.queryInventory(true, productIds, new BillingClient.InventoryListener() {
          @Override
          public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            // The busy flag and the client's operation end here, so the retry below can start the
            // consume.
            operationInProgress = false;
            billingClient.endAsyncOperation();
            productsUpdateListener.onQueryInventoryFinished(result, inv);

            if (googlePurchases != null) {
              Purchase purchToConsume = findPurchase(productId);
              if (purchToConsume != null &&
                      purchToConsume.getPurchaseState() == 0) {

                try {
                  operationInProgress = true;
                  billingClient.consume(purchToConsume, consumeListener);
                } catch (Exception e) {
                  Logger.warn(GoogleBilling.this, e);
                  operationInProgress = false;
                  billingTracker.logConsumeFailure(productId, "Couldn't recover and initiate consume: " + e.getMessage());

                  // pendingProductId here equals productId, set before the query started.
                  billingListener.onConsumeFinished(pendingProductId, false);
                  onOperationCompleted();
                }
              } else {
                billingTracker.logConsumeFailure(productId, "Unknown or invalid purchase");
                billingListener.onConsumeFinished(pendingProductId, false);
                onOperationCompleted();
              }
            } else {
              billingTracker.logConsumeFailure(productId, "No purchases found");
              billingListener.onConsumeFinished(pendingProductId, false);
              onOperationCompleted();
            }
          }
        });
      }
    } catch (Exception ex) {
      Logger.warn(this, ex);

      operationInProgress = false;
      billingTracker.logConsumeFailure(productId, "Couldn't initiate consume: " + ex.getMessage());
      billingListener.onConsumeFinished(productId, false);
      onOperationCompleted();
    }
  }

  @Override
  public List<ProductInfo> getProductsList() {
    return productsList;
  }

  /**
   * Linear search of productsList by SKU; returns null for a null id or an unknown product.
   */
  @Override
  public ProductInfo getProduct(String productId) {
    Logger.log(this, "Retrieving product; productId=" + productId);

    if (productsList == null || productId == null) {
      return null;
    }

    for (int i = 0; i < productsList.size(); i++) {
      if (productId.equals(productsList.get(i).getSku())) {
        return productsList.get(i);
      }
    }

    return null;
  }

  /**
   * Returns the first purchase in googlePurchases whose SKU matches, or null.
   */
  private Purchase findPurchase(String productId){
    if(googlePurchases == null){
      return null;
    }

    Purchase purchToConsume = null;
    for (int i = 0; i < googlePurchases.size(); i++) {
      if (productId.equals(googlePurchases.get(i).getSku())) {
        purchToConsume = googlePurchases.get(i);
        break;
      }
    }
    return purchToConsume;
  }

  /**
   * Defaults to true when nothing is stored; see the restore listener for how this suppresses
   * callbacks.
   */
  private boolean isCancelled(String productId) {
    return preferences.getBoolean(productId + "Cancel", true);
  }

  private boolean isRefunded(String productId) {
    return preferences.getBoolean(productId + "Refund", true);
  }

  /**
   * apply() writes asynchronously; later reads in this process see the new value at once.
   */
  private void setRefunded(String productId, boolean bool) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(productId + "Refund", bool);
    editor.apply();
  }

  private void setCancelled(String productId, boolean bool) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(productId + "Cancel", bool);
    editor.apply();
  }

  /**
   * True only after successful setup and while no client operation is running.
   */
  @Override
  public boolean checkIfBillingIsAvailable() {
    return !operationInProgress && setupFinished;
  }

  /**
   * Exceptions from the client's result handling clear the busy flag and report a failed purchase
   * for pendingProductId.
   */
  @Override
  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.log(this, "handleActivityResult; requestCode=%d, resultCode=%d, data=%s", requestCode, resultCode, data);
    if (requestCode == PURCHASE_REQUEST_CODE) {
      try {
        billingClient.handleActivityResult(requestCode, resultCode, data);
      } catch (Exception ex) {
        operationInProgress = false;
        PurchaseInfo purchaseInfo = new PurchaseInfo(pendingProductId, null, null);
        billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
        Logger.warn(this, "Error handling result", ex);
      }
    }
  }

  /**
   * Returns the live list, which a later restore replaces.
   */
  @Override
  public List<PurchaseInfo> getPurchases() {
    return purchases;
  }

  @Override
  public void onDestroy() {
    receiptVerifier.release();
    billingClient.dispose();
  }

  /**
   * Returns the first entry with a matching SKU, or null.
   */
  @Override
  public PurchaseInfo getPurchase(String productId) {
    PurchaseInfo purchaseInfo = null;
    for (PurchaseInfo purch : purchases) {
      if (purch.getSku().equals(productId)) {
        purchaseInfo = purch;
        break;
      }
    }

    return purchaseInfo;
  }

  /**
   * Products that are not verifiable are always valid. Verifiable ones are valid only if the
   * verifier already holds a purchase with the same unique id; otherwise verification starts and
   * this returns false. Subscriptions also get a revalidation check either way.
   */
  private boolean isPurchaseValid(Purchase purchase) {
    boolean valid = true;

    if (verifiableProductIds != null && verifiableProductIds.contains(purchase.getSku())) {
      if (purchase.isSubscription()) {
        verifySubscription(purchase);
      }
      boolean contains = false;
      for (Purchase verifiedPurchase : receiptVerifier.getVerifiedPurchases()) {
        if (verifiedPurchase.getUniqueId().equals(purchase.getUniqueId())) {
          contains = true;
          break;
        }
      }
      if (!contains) {
        verifyPurchase(purchase);
        valid = false;
      }
    }
    return valid;
  }

  /**
   * Verifies a purchase found during a restore. On success it is added to purchases and reported
   * through onPurchaseFinished with SUCCESS, the same way as a new purchase.
   */
  private void verifyPurchase(Purchase purchase) {
    receiptVerifier.verify(purchase, new ReceiptVerifier.VerifyCallback() {

      @Override
      public void onVerified(Purchase receiptPurchase) {
        PurchaseInfo purchaseInfo = new PurchaseInfo(
                receiptPurchase.getSku(),
                receiptPurchase.getOrderId(),
                receiptPurchase.getOriginalJson(),
                receiptPurchase.isSubscription(),
                receiptPurchase.getExpirationTime()
        );
        addPurchase(purchaseInfo);
        billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS);
        billingTracker.logVerificationSuccess(receiptPurchase.getSku(), receiptPurchase.getOrderId());
        // Removes any custom fields left from a request for this product, so they are logged at
        // most once.
        billingTracker.logPurchaseCompleted(receiptPurchase.getSku(), receiptPurchase.getOrderId(), pendingPayloads.remove(receiptPurchase.getSku()));

        if (receiptPurchase.isSubscription()) {
          long timestamp = getExpirationTime(receiptPurchase.getSku());
          if (receiptPurchase.getExpirationTime() > timestamp) {
            saveExpirationTime(receiptPurchase.getSku(), receiptPurchase.getExpirationTime());
            billingListener.onSubscriptionExpirationUpdated(purchaseInfo);
          }
        }
      }

      @Override
      public void onInvalid(Purchase receiptPurchase) {
        PurchaseInfo purchaseInfo = new PurchaseInfo(
                receiptPurchase.getSku(),
                receiptPurchase.getOrderId(),
                receiptPurchase.getOriginalJson(),
                receiptPurchase.isSubscription(),
                receiptPurchase.getExpirationTime()
        );
        billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.RECEIPT_INVALID);
        billingTracker.logVerificationFailure(receiptPurchase.getSku(), receiptPurchase.getOrderId());
      }

      @Override
      public void onError(Exception exception) {
        billingListener.onException(exception);
        billingTracker.logVerificationError(exception.getMessage());
      }

    });
  }

  /**
   * Defaults to an empty JSON object; a stored value that is not valid JSON throws JSONException.
   */
  private JSONObject getLastValidationTimes() throws JSONException {
    String lastValidationTimes = preferences.getString(LAST_VALIDATION_KEY, "{}");
    return new JSONObject(lastValidationTimes);
  }

  /**
   * Compares a hash of the builder's fields, taken from their toString, with the stored hash. On a
   * change it clears all validation times so every subscription revalidates, and stores the new
   * hash. So it returns true once per change: with no stored hash, the first call clears and
   * returns true, and a second call with the same fields returns false.
   */
  private boolean isPayloadChanged() {
    if (payloadBuilder != null) {
      Map<String, String> myFields = payloadBuilder.onPayloadRequested();
      if (myFields != null) {
        int hash = myFields.toString().hashCode();
        if (!preferences.contains(PAYLOAD_HASH_KEY) || preferences.getInt(PAYLOAD_HASH_KEY, 0) != hash) {
          preferences.edit().putString(LAST_VALIDATION_KEY, "{}").apply();
          preferences.edit().putInt(PAYLOAD_HASH_KEY, hash).apply();
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Revalidates when the payload changed, when no validation time exists (optLong gives 0), or
   * when the last validation is older than the threshold. For example, an expiry 3 days away gives
   * a 4 hour threshold, so a validation 5 hours ago triggers one; an expiry 1 day away gives a 1
   * hour threshold. Any exception also returns true.
   */
  private  boolean shouldRevalidate(String productId, long expirationTime) {
    try {
      if (isPayloadChanged()) {
        return true;
      }

      long lastValidationTime = getLastValidationTimes().optLong(productId);

      if (lastValidationTime == 0) {
        return true;
      } else {
        long currentTime = System.currentTimeMillis();
        long validatedTimeAgo = currentTime - lastValidationTime;
        long timeTillExpiration = expirationTime - currentTime;
        long threshold = timeTillExpiration > TimeUnit.DAYS.toMillis(2) ? TimeUnit.HOURS.toMillis(4) : TimeUnit.HOURS.toMillis(1);

        return validatedTimeAgo > threshold;
      }
    } catch (Exception ex) {
      Logger.warn(this, ex);
      return true;
    }
  }

  /**
   * Read-modify-write of the whole JSON map; on failure only a warning is logged and the old times
   * remain.
   */
  private void saveLastValidationTime(String productId) {
    try {
      JSONObject lastValidationTimes = getLastValidationTimes();
      lastValidationTimes.put(productId, System.currentTimeMillis());
      preferences.edit().putString(LAST_VALIDATION_KEY, lastValidationTimes.toString()).apply();
    } catch (Exception ex) {
      Logger.warn(this, ex);
    }
  }

  /**
   * Skipped while the cached validation is recent enough. A verified subscription with a later
   * expiry is saved, added and reported. The validation time is recorded on both verified and
   * invalid outcomes but not on error, so an error leads to another attempt on the next restore.
   */
  private void verifySubscription(Purchase purchase) {
    if (!shouldRevalidate(purchase.getSku(), purchase.getExpirationTime())) return;

    receiptVerifier.verify(purchase, new ReceiptVerifier.VerifyCallback() {

      @Override
      public void onVerified(Purchase receiptPurchase) {
        final PurchaseInfo purchaseInfo = new PurchaseInfo(
                receiptPurchase.getSku(),
                receiptPurchase.getOrderId(),
                receiptPurchase.getOriginalJson(),
                receiptPurchase.isSubscription(),
                receiptPurchase.getExpirationTime()
        );

        if (receiptPurchase.isSubscription()) {
          long timestamp = getExpirationTime(receiptPurchase.getSku());
          if (receiptPurchase.getExpirationTime() > timestamp) {
            saveExpirationTime(receiptPurchase.getSku(), receiptPurchase.getExpirationTime());
            addPurchase(purchaseInfo);
            billingListener.onSubscriptionExpirationUpdated(purchaseInfo);
          }
          saveLastValidationTime(receiptPurchase.getSku());
        }
      }

      @Override
      public void onInvalid(Purchase receiptPurchase) {
        if (receiptPurchase.isSubscription()) {
          saveLastValidationTime(receiptPurchase.getSku());
        }
      }

      @Override
      public void onError(Exception exception) {
        billingListener.onException(exception);
        billingTracker.logVerificationError(exception.getMessage());
      }
    });
  }

  /**
   * Skips entries whose order id and SKU both match an existing entry, so repeated verifier
   * callbacks do not add duplicates.
   */
  private void addPurchase(PurchaseInfo purchaseInfo) {
    boolean add = true;

    for (PurchaseInfo p : purchases) {
      if (p.getOrderId().equals(purchaseInfo.getOrderId()) && p.getSku().equals(purchaseInfo.getSku())) {
        add = false;
        break;
      }
    }

    if (add) {
      purchases.add(purchaseInfo);
    }
  }

  /**
   * Removes the first entry matching both order id and SKU; a missing entry is ignored.
   */
  private void removePurchase(String orderId, String productId) {
    PurchaseInfo toDelete = null;

    for (PurchaseInfo p : purchases) {
      if (p.getOrderId().equals(orderId) && p.getSku().equals(productId)) {
        toDelete = p;
        break;
      }
    }

    if (toDelete != null) {
      purchases.remove(toDelete);
    }
  }

  /**
   * The builder is kept here too because isPayloadChanged calls it to detect payload changes.
   */
  public void setPayloadBuilder(@Nullable PayloadBuilder builder){
    receiptVerifier.setPayloadBuilder(builder);
    payloadBuilder = builder;
  }

  public void setCustomPlayerIdProvider(@Nullable CustomPlayerIdProvider provider) {
    receiptVerifier.setCustomPlayerIdProvider(provider);
  }

  /**
   * Debug-only helper that throws in release mode. It consumes every known purchase whose SKU does
   * not contain "subscription", and updates neither purchase list nor the listener.
   */
  private void consumeAllPurchases() {
    if (!debugMode) {
      throw new RuntimeException("This method is not supposed to be used by release builds");
    }

    if (operationInProgress) {
      Logger.warn(this, "Couldn't consume all purchases: operation already in progress");
      return;
    }

    if (googlePurchases == null || googlePurchases.isEmpty()) {
      Logger.warn(this, "Couldn't consume all purchases: no purchases found");
      return;
    }

    List<Purchase> purchases = new ArrayList<>(googlePurchases);
    Iterator<Purchase> iterator = purchases.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().getSku().contains("subscription")) {
        iterator.remove();
      }
    }

    try {
      Logger.log(this, "Consuming all purchases");
      operationInProgress = true;

      billingClient.consumeAll(purchases, new BillingClient.ConsumeAllListener() {
        @Override
        public void onConsumeAllFinished(List<Purchase> purchases, List<BillingResult> results) {
          Logger.log(this, "All purchases consumed");
          operationInProgress = false;
          billingClient.endAsyncOperation();
        }
      });
    } catch (BillingException ex) {
      Logger.warn(this, "Couldn't consume all purchases: " + ex.getMessage(), ex);
      operationInProgress = false;
    }
  }

  /**
   * Non-positive timestamps are ignored. commit() writes synchronously, and in debug mode a
   * failure is rethrown instead of only logged.
   */
  private void saveExpirationTime(String productId, long timestamp) {
    if (timestamp > 0) {
      try {
        String products = preferences.getString(PURCHASE_TIMES_KEY, "{}");
        JSONObject json = new JSONObject(products);
        json.put(productId, timestamp);

        preferences.edit().putString(PURCHASE_TIMES_KEY, json.toString()).commit();

      } catch (Exception ex) {
        if (debugMode) {
          throw new RuntimeException(ex);
        } else {
          Logger.warn(this, ex);
        }
      }
    }
  }

  /**
   * Returns 0 for a missing product or unreadable data, so callers treat any positive expiry as
   * newer.
   */
  private long getExpirationTime(String productId) {
    try {
      String products = preferences.getString(PURCHASE_TIMES_KEY, "{}");
      JSONObject json = new JSONObject(products);

      return json.optLong(productId, 0);
    } catch (Exception ex) {
      Logger.warn(this, ex);
      return 0;
    }
  }
}
