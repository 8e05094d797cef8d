/*
 * Stand-in for the client of Google Play's in-app billing service (a billing service, not rebuilt
 * here). On this device Play billing is unavailable: setup answers BILLING_UNAVAILABLE (3), posted
 * to the main thread. Only test code opens the store (storeOpen): then it lists every product it is
 * asked for, at a price computed from the product id, keeps what the user bought until it is
 * consumed, signs each receipt with its own key (signingKey() is the app's matching public key),
 * and answers a purchase flow with purchaseAnswer (0 bought, -1005 the user cancelled, or another
 * Play response code). As the client does, it runs one asynchronous operation at a time: another
 * one before endAsyncOperation is refused with an IllegalStateException.
 */
package com.eldatec.libs.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingClient {

    /** Whether Play's store is open on this device; only test code opens it. */
    public static volatile boolean storeOpen = false;
    /** What the next purchase flow answers once the store is open. */
    public static volatile int purchaseAnswer = 0;
    /** What the user owns, by product id. */
    public static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private static KeyPair keys;
    private static int orders;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean setUp;
    private String asyncOperation;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface ConsumeAllListener {
        void onConsumeAllFinished(List<Purchase> purchases, List<BillingResult> results);
    }

    public BillingClient(Context context, String publicKey) {
    }

    /** The public key (base64 X.509) that the store's receipts are signed for. */
    public static synchronized String signingKey() throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
    }

    private static synchronized KeyPair keys() throws GeneralSecurityException {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    public void enableDebugLogging(boolean debug) {
    }

    public void startSetup(SetupListener listener) {
        startAsync("setup");
        boolean open = storeOpen;
        mainHandler.post(() -> {
            setUp = open;
            listener.onSetupFinished(open ? new BillingResult(0, "Setup successful.")
                    : new BillingResult(3, "Billing service unavailable on device."));
        });
    }

    public void queryInventory(boolean querySkuDetails, List<String> skus, InventoryListener listener) {
        startAsync("refresh inventory");
        Inventory inventory = new Inventory();
        for (String sku : skus) {
            long cents = 99 + 100L * Math.floorMod(sku.hashCode(), 10);
            inventory.addSkuDetails(sku, new SkuDetails(sku, String.format(Locale.US, "$%.2f", cents / 100.0), cents * 10000, sku, "USD"));
        }
        synchronized (owned) {
            owned.values().forEach(inventory::addPurchase);
        }
        mainHandler.post(() -> listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener) {
        launch(sku, "inapp", listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, String[] oldSkus, PurchaseFinishedListener listener) {
        launch(sku, "subs", listener);
    }

    private void launch(String sku, String itemType, PurchaseFinishedListener listener) {
        startAsync("launchPurchaseFlow");
        int answer = purchaseAnswer;
        mainHandler.post(() -> {
            if (answer != 0) {
                listener.onPurchaseFinished(new BillingResult(answer, answer == -1005 ? "User canceled." : "Purchase failed."), null);
            } else if (owned.containsKey(sku)) {
                listener.onPurchaseFinished(new BillingResult(7, "Item already owned."), null);
            } else {
                Purchase purchase = buy(sku, itemType);
                listener.onPurchaseFinished(new BillingResult(0, "Success"), purchase);
            }
        });
    }

    private static Purchase buy(String sku, String itemType) {
        try {
            int order;
            synchronized (BillingClient.class) {
                order = ++orders;
            }
            String receipt = new JSONObject().put("orderId", "GPA.0000-" + order).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + order + "-" + sku).toString();
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys().getPrivate());
            signature.update(receipt.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(itemType, receipt, Base64.getEncoder().encodeToString(signature.sign()));
            synchronized (owned) {
                owned.put(sku, purchase);
            }
            return purchase;
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void consume(Purchase purchase, ConsumeListener listener) {
        startAsync("consume");
        mainHandler.post(() -> listener.onConsumeFinished(purchase, consumeNow(purchase)));
    }

    public void consumeAll(List<Purchase> purchases, ConsumeAllListener listener) throws BillingException {
        if (asyncOperation != null) {
            throw new BillingException("Another operation is in progress: " + asyncOperation);
        }
        startAsync("consume all");
        mainHandler.post(() -> {
            List<BillingResult> results = new ArrayList<>();
            purchases.forEach(purchase -> results.add(consumeNow(purchase)));
            listener.onConsumeAllFinished(purchases, results);
        });
    }

    private static BillingResult consumeNow(Purchase purchase) {
        synchronized (owned) {
            return owned.remove(purchase.getSku()) != null ? new BillingResult(0, "Successful consume of sku " + purchase.getSku())
                    : new BillingResult(8, "Item not owned.");
        }
    }

    public void endAsyncOperation() {
        asyncOperation = null;
    }

    /** The stand-in answers purchase flows without an activity, so no result comes back this way. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void dispose() {
        setUp = false;
    }

    private void startAsync(String operation) {
        if (!setUp && !operation.equals("setup")) {
            throw new IllegalStateException("Billing is not set up (" + operation + ")");
        }
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start " + operation + " because " + asyncOperation + " is in progress");
        }
        asyncOperation = operation;
    }
}
