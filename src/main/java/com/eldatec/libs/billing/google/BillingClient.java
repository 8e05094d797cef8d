/*
 * Wraps the IInAppBillingService binder. startSetup binds it, and checkSupport records the item
 * types and marks the client set up, which every later operation needs. queryInventory, consume
 * and consumeAll each make their binder calls on a new Thread and post the listener call to
 * mainHandler. launch calls getBuyIntent on the caller's thread and keeps the request code, item
 * type and listener until handleActivityResult matches them. startAsync fills the asyncOperation
 * slot, and only endAsyncOperation clears it, so the caller must call endAsyncOperation after each
 * operation or every later one throws.
 */
package com.eldatec.libs.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.eldatec.libs.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the Play Store's in-app billing service (version 3). Setup binds the
 * service; queries and consumes run on a worker thread, and every listener is called on the main
 * thread. One asynchronous operation runs at a time: it lasts until the caller ends it with
 * endAsyncOperation, and another one before that is refused. A purchase is answered through the
 * activity's result, which the app hands to handleActivityResult. Each purchase that the store
 * reports must carry a signature that checks out with the app's public key (base64 X.509,
 * SHA1withRSA); in an inventory, a purchase whose signature does not is left out.
 */
public class BillingClient {

    /**
     * The billing API version passed on every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /** How many products one getSkuDetails call may ask for. */
    private static final int SKU_DETAILS_BATCH = 20;

    /**
     * Store code for billing unavailable. The negative codes below are the client's own, for
     * failures that happen outside the store.
     */
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int VERIFICATION_FAILED = -1003;
    private static final int SEND_INTENT_FAILED = -1004;
    private static final int USER_CANCELLED = -1005;
    private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    /**
     * The inventory is null unless the result is a success.
     */
    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /**
     * The purchase is null for every result except success.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface ConsumeAllListener {
        void onConsumeAllFinished(List<Purchase> purchases, List<BillingResult> results);
    }

    private final Context context;
    /** The app's key that each receipt's signature must check out with; null when it can't be read. */
    private final PublicKey publicKey;
    /**
     * Moves listener calls from worker threads, and from a failed bind, onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debugLogging;
    private ServiceConnection connection;
    /**
     * Volatile because the connection sets and clears it on the main thread while worker threads
     * read it.
     */
    private volatile IInAppBillingService service;
    /**
     * True only after checkSupport succeeds. startAsync refuses work until then, and dispose
     * resets it.
     */
    private boolean setUp;
    /** What the store sells on this device: in-app products, and subscriptions where it supports them. */
    private List<String> itemTypes;
    /**
     * Name of the operation in progress, or null; one slot is shared by all operations.
     */
    private String asyncOperation;

    /** The purchase flow waiting for its activity result. */
    private int purchaseRequestCode;
    /**
     * Kept so the finished Purchase is tagged with the type that was bought.
     */
    private String purchaseItemType;
    private PurchaseFinishedListener purchaseListener;

    public BillingClient(Context context, String publicKey) {
        // The application context is used for binding, so it outlives the calling activity.
        this.context = context.getApplicationContext();
        this.publicKey = readKey(publicKey);
    }

    private PublicKey readKey(String base64) {
        try {
            // Decodes the base64 text into X.509 bytes and builds an RSA key. Any failure yields
            // null, and verify then rejects every receipt.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
        } catch (Exception e) {
            Logger.warn(this, "Can't read the app's public key; no purchase will pass its signature check", e);
            return null;
        }
    }

    public void enableDebugLogging(boolean debug) {
        debugLogging = debug;
    }

    /** Binds the Play Store's billing service; without one, billing is unavailable (3). */
    public void startSetup(final SetupListener listener) {
        // The explicit package means only the Play Store app can answer the bind.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Support is checked at once in the connection callback, and the listener gets the
                // result there.
                listener.onSetupFinished(checkSupport());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                debug("Billing service disconnected");
                // Until a reconnect sets the binder again, calls through service() throw
                // RemoteException, while setUp stays true.
                service = null;
            }
        };
        // If the bind can't start, checkSupport still runs, finds no service and gives the
        // listener code 3. The call is posted, so startSetup returns before the listener runs.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            mainHandler.post(() -> listener.onSetupFinished(checkSupport()));
        }
    }

    private BillingResult checkSupport() {
        IInAppBillingService billing = service;
        if (billing == null) {
            return new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            // In-app support is required, and any nonzero response fails setup with that code.
            int response = billing.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            if (response != 0) {
                return new BillingResult(response, "Error checking for billing v3 support.");
            }
            // Subscriptions are optional: without them only inapp is queried, and setup still
            // succeeds.
            boolean subscriptions = billing.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS) == 0;
            itemTypes = subscriptions ? List.of(ITEM_TYPE_INAPP, ITEM_TYPE_SUBS) : List.of(ITEM_TYPE_INAPP);
            setUp = true;
            return new BillingResult(0, "Setup successful.");
        } catch (RemoteException e) {
            return new BillingResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
    }

    /** Asks the store for what the user owns and, if asked, for the products' details. */
    public void queryInventory(final boolean querySkuDetails, final List<String> skus, final InventoryListener listener) {
        // Throws IllegalStateException on the caller's thread, before any thread starts, if
        // billing is not set up or another operation is running.
        startAsync("refresh inventory");
        new Thread(() -> {
            Inventory inventory = new Inventory();
            BillingResult result;
            try {
                int response = 0;
                // Stops at the first nonzero response, and for each type purchases are read before
                // details. Example: with inapp and subs supported and querySkuDetails true, the
                // calls run as inapp purchases, inapp details, subs purchases, then subs details.
                for (int i = 0; response == 0 && i < itemTypes.size(); i++) {
                    response = queryPurchases(inventory, itemTypes.get(i));
                    if (response == 0 && querySkuDetails) {
                        response = querySkuDetails(inventory, itemTypes.get(i), skus);
                    }
                }
                result = new BillingResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
            } catch (RemoteException e) {
                result = new BillingResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new BillingResult(BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            BillingResult finalResult = result;
            // A failed refresh hands the listener null, not the partly filled inventory.
            Inventory finalInventory = result.isSuccess() ? inventory : null;
            mainHandler.post(() -> listener.onQueryInventoryFinished(finalResult, finalInventory));
        }).start();
    }

    /** Reads every page of the owned purchases of one type, following the continuation token. */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            // A null token asks for the first page, and each page's token asks for the next. An
            // empty or missing token ends the loop.
            Bundle owned = service().getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = responseCode(owned.get("RESPONSE_CODE"));
            if (response != 0) {
                return response;
            }
            ArrayList<String> receipts = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Receipts and signatures are paired by index, so lists of different lengths fail the
            // whole query.
            if (receipts == null || signatures == null || receipts.size() != signatures.size()) {
                return BAD_RESPONSE;
            }
            for (int i = 0; i < receipts.size(); i++) {
                // A receipt that fails verification is skipped without failing the query.
                if (verify(receipts.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, receipts.get(i), signatures.get(i)));
                } else {
                    Logger.warn(this, "Purchase signature verification failed; left out: %s", receipts.get(i));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return 0;
    }

    private int querySkuDetails(Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException {
        // Asks for details in batches of 20. Example: 45 skus give requests for 0–19, 20–39 and
        // 40–44, and the first failing batch returns its code.
        for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            // The subList is copied because putStringArrayList needs an ArrayList.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.subList(from, Math.min(skus.size(), from + SKU_DETAILS_BATCH))));
            Bundle details = service().getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
            int response = responseCode(details.get("RESPONSE_CODE"));
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            // A success response without DETAILS_LIST counts as a bad response.
            if (response != 0 || list == null) {
                return response != 0 ? response : BAD_RESPONSE;
            }
            for (String json : list) {
                // productId is required, since getString throws a JSONException that becomes
                // BAD_RESPONSE. The other fields fall back to an empty string or 0.
                JSONObject product = new JSONObject(json);
                String sku = product.getString("productId");
                inventory.addSkuDetails(sku, new SkuDetails(sku, product.optString("price"), product.optLong("price_amount_micros"),
                        product.optString("title"), product.optString("price_currency_code")));
            }
        }
        return 0;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        launch(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    /** Version 3 of the service has no upgrade from older subscriptions, so oldSkus is not sent. */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, String[] oldSkus, PurchaseFinishedListener listener) {
        launch(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    private void launch(Activity activity, String sku, String itemType, int requestCode, PurchaseFinishedListener listener) {
        // Runs on the caller's thread, so getBuyIntent is called here rather than on a worker. The
        // operation slot stays taken on every failure path below.
        startAsync("launchPurchaseFlow");
        try {
            // The developer payload is sent empty.
            Bundle buy = service().getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, "");
            int response = responseCode(buy.get("RESPONSE_CODE"));
            if (response != 0) {
                // The listener is called directly on the caller's thread here, not posted.
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the intent is sent, so handleActivityResult can match the answer.
            purchaseRequestCode = requestCode;
            purchaseItemType = itemType;
            purchaseListener = listener;
            debug("Launching buy intent for %s, request code %d", sku, requestCode);
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clears the stored listener so a stray result can't answer this flow a second time.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new BillingResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * The answer to the purchase flow: the store's response code, and on success the receipt and
     * its signature, which must check out with the app's key.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no flow waiting, are ignored, so this method
        // can be handed every activity result.
        PurchaseFinishedListener listener = purchaseListener;
        if (requestCode != purchaseRequestCode || listener == null) {
            return;
        }
        // Cleared before answering, so each flow is answered only once.
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Null data in IAB result"), null);
            return;
        }
        Bundle extras = data.getExtras();
        // A missing code counts as success (0).
        int response = responseCode(extras == null ? null : extras.get("RESPONSE_CODE"));
        String receipt = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        debug("Purchase result %d, response %d: %s", resultCode, response, receipt);
        // Example: RESULT_OK with response 0 and a verified receipt gives code 0 and a Purchase.
        // RESULT_OK with response 7 gives 7. RESULT_CANCELED gives -1005 whatever the response,
        // and any other resultCode gives -1006.
        if (resultCode == Activity.RESULT_OK && response == 0) {
            if (receipt == null || signature == null) {
                listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
            } else if (!verify(receipt, signature)) {
                listener.onPurchaseFinished(new BillingResult(VERIFICATION_FAILED, "Signature verification failed."), null);
            } else {
                try {
                    // Purchase parses the receipt JSON, and a parse error becomes BAD_RESPONSE.
                    listener.onPurchaseFinished(new BillingResult(0, "Success"), new Purchase(purchaseItemType, receipt, signature));
                } catch (JSONException e) {
                    listener.onPurchaseFinished(new BillingResult(BAD_RESPONSE, "Failed to parse purchase data."), null);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
    }

    public void consume(final Purchase purchase, final ConsumeListener listener) {
        startAsync("consume");
        new Thread(() -> {
            // Runs on the worker thread; the result is posted to the main thread.
            BillingResult result = consumeNow(purchase);
            mainHandler.post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    /**
     * A missing setup or a busy slot is thrown as a checked BillingException, whereas consume
     * throws IllegalStateException.
     */
    public void consumeAll(final List<Purchase> purchases, final ConsumeAllListener listener) throws BillingException {
        try {
            startAsync("consume all");
        } catch (IllegalStateException e) {
            throw new BillingException(e.getMessage());
        }
        new Thread(() -> {
            List<BillingResult> results = new ArrayList<>();
            // Consumes the purchases one at a time in list order. A failure does not stop the
            // rest, and each result sits at the same index as its purchase.
            for (Purchase purchase : purchases) {
                results.add(consumeNow(purchase));
            }
            mainHandler.post(() -> listener.onConsumeAllFinished(purchases, results));
        }).start();
    }

    private BillingResult consumeNow(Purchase purchase) {
        try {
            // Any nonzero response is returned as the result code unchanged.
            int response = service().consumePurchase(API_VERSION, context.getPackageName(), purchase.getUniqueId());
            return new BillingResult(response, response == 0 ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new BillingResult(REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * The only place the operation slot is freed; call it once each operation's listener has run.
     */
    public void endAsyncOperation() {
        asyncOperation = null;
    }

    public void dispose() {
        // After this, startAsync throws until setup succeeds again.
        setUp = false;
        purchaseListener = null;
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        // Worker threads still running then fail with a RemoteException from service().
        service = null;
    }

    private void startAsync(String operation) {
        if (!setUp) {
            throw new IllegalStateException("Billing is not set up (" + operation + ")");
        }
        // Example: calling consume while a refresh runs throws "Can't start consume because
        // refresh inventory is in progress".
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start " + operation + " because " + asyncOperation + " is in progress");
        }
        asyncOperation = operation;
        debug("Starting async operation: %s", operation);
    }

    /**
     * Reads the volatile field once, so a disconnect between the check and the use can't make it
     * null.
     */
    private IInAppBillingService service() throws RemoteException {
        IInAppBillingService billing = service;
        if (billing == null) {
            throw new RemoteException("Billing service disconnected");
        }
        return billing;
    }

    /** The store leaves the code out for success, and gives it as an int or a long. */
    private static int responseCode(Object code) {
        // Values that are not numbers, null included, also read as 0.
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    private boolean verify(String receipt, String signature) {
        // A missing key or an empty signature fails without trying to verify.
        if (publicKey == null || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(publicKey);
            // Verifies the receipt's UTF-8 bytes exactly as received, so the receipt must not be
            // reformatted before this check.
            check.update(receipt.getBytes("UTF-8"));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.warn(this, "Can't check the purchase signature", e);
            return false;
        }
    }

    /**
     * Logs only after enableDebugLogging(true).
     */
    private void debug(String message, Object... args) {
        if (debugLogging) {
            Logger.log(this, message, args);
        }
    }
}
