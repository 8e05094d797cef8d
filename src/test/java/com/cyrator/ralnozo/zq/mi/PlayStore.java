package com.cyrator.ralnozo.zq.mi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.eldatec.bindings.core.CoreActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test only: a paid Play Store, bound where the app binds Play's billing service. It lists every
 * in-app product it is asked for at a price computed from its id, sells it through a buy intent
 * whose answer the test gives as the activity's result, signs each receipt with its key, pages the
 * owned purchases one at a time, and keeps them until they are consumed.
 */
class PlayStore extends IInAppBillingService.Stub {

    /** What the user owns, by product id: the receipt and its signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private final KeyPair keys;
    private String buying;
    private int orders;

    private PlayStore() throws GeneralSecurityException {
        keys = newKeys();
    }

    /** Puts a new store in the Play Store's place; the app binds it at its next billing setup. */
    static PlayStore open() throws GeneralSecurityException {
        PlayStore store = new PlayStore();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    private static KeyPair newKeys() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** The public key (base64 X.509) that matches the store's receipts. */
    String signingKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The user bought the product (elsewhere, or through the buy intent); signed with the given keys. */
    synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    synchronized void own(String sku, KeyPair signer) throws GeneralSecurityException, JSONException {
        String receipt = new JSONObject().put("orderId", "GPA.0000-" + ++orders).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-" + orders + "-" + sku).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(receipt.getBytes(StandardCharsets.UTF_8));
        owned.put(sku, new String[] {receipt, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)});
    }

    void own(String sku) throws GeneralSecurityException, JSONException {
        own(sku, keys);
    }

    /**
     * The user's answer on the store's purchase screen, given to the game's activity as its result:
     * RESULT_OK buys the product (signed by the store, or, forged, by another key), RESULT_CANCELED
     * leaves it.
     */
    void answer(int resultCode, boolean forged) throws GeneralSecurityException, JSONException {
        Activity activity = CoreActivity.getInstance();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0);
        if (resultCode == Activity.RESULT_OK) {
            own(buying, forged ? newKeys() : keys);
            String[] bought = owned.get(buying);
            data.putExtra("INAPP_PURCHASE_DATA", bought[0]).putExtra("INAPP_DATA_SIGNATURE", bought[1]);
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : type.equals("inapp") ? skusBundle.getStringArrayList("ITEM_ID_LIST") : List.<String>of()) {
            long cents = 99 + 100L * Math.floorMod(sku.hashCode(), 10);
            details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + String.format(Locale.US, "$%.2f", cents / 100.0)
                    + "\",\"price_amount_micros\":" + cents * 10000 + ",\"price_currency_code\":\"USD\",\"title\":\"" + sku + "\"}");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }
        buying = sku;
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** One purchase a page; the continuation token is the index of the next one. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        int index = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        List<String[]> purchases = type.equals("inapp") ? new ArrayList<>(owned.values()) : List.of();
        ArrayList<String> receipts = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (index < purchases.size()) {
            receipts.add(purchases.get(index)[0]);
            signatures.add(purchases.get(index)[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", receipts);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        answer.putString("INAPP_CONTINUATION_TOKEN", index + 1 < purchases.size() ? String.valueOf(index + 1) : null);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().removeIf(purchase -> purchase[0].contains("\"" + purchaseToken + "\"")) ? 0 : 8;
    }
}
