/*
 * Sends each purchase to the backend with the install id plus the payload and player id read at
 * call time, and keeps the purchases the backend accepts in a locked list that the getters read,
 * trim or empty.
 */
package com.eldatec.libs.billing.google;

import android.content.Context;

import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Verifies receipts through a backend, with the app's first-install id and the payload fields and
 * player id that the app gives at the time, and keeps the purchases verified so far (until they
 * are consumed). The store's signature was already checked by the billing client.
 */
public class ReceiptVerifier {

    /** The outcome of one verification. */
    public interface VerifyCallback {
        void onVerified(Purchase purchase);

        void onInvalid(Purchase purchase);

        void onError(Exception exception);
    }

    private final VerificationBackend backend;
    private final String installId;
    private final List<Purchase> verifiedPurchases = new ArrayList<>();
    private PayloadBuilder payloadBuilder;
    private CustomPlayerIdProvider playerIdProvider;

    public ReceiptVerifier(Context context, VerificationBackend backend, String installId, CustomPlayerIdProvider playerIdProvider, boolean debug) {
        this.backend = backend;
        this.installId = installId;
        this.playerIdProvider = playerIdProvider;
    }

    public void verify(Purchase purchase, final VerifyCallback callback) {
        // Payload and player id are asked for on every call, so a builder or provider set later
        // applies to the next verification; without one, null goes to the backend.
        Map<String, String> payload = payloadBuilder == null ? null : payloadBuilder.onPayloadRequested();
        String playerId = playerIdProvider == null ? null : playerIdProvider.onCustomPlayerIdRequested();
        backend.verify(purchase, installId, payload, playerId, new VerifyCallback() {
            @Override
            public void onVerified(Purchase verified) {
                // The purchase is recorded before the caller hears of it, so a caller reading
                // getVerifiedPurchases in onVerified already finds it; invalid and failed
                // purchases are never recorded.
                synchronized (verifiedPurchases) {
                    verifiedPurchases.add(verified);
                }
                callback.onVerified(verified);
            }

            @Override
            public void onInvalid(Purchase invalid) {
                callback.onInvalid(invalid);
            }

            @Override
            public void onError(Exception exception) {
                callback.onError(exception);
            }
        });
    }

    public List<Purchase> getVerifiedPurchases() {
        synchronized (verifiedPurchases) {
            // Returns a copy, so callers iterate without the lock and their changes don't touch
            // the stored list.
            return new ArrayList<>(verifiedPurchases);
        }
    }

    public void removeVerifiedPurchase(Purchase purchase) {
        synchronized (verifiedPurchases) {
            // Matches on the purchase token, not object identity, so another Purchase object with
            // the same token removes every entry sharing it; no match changes nothing.
            verifiedPurchases.removeIf(verified -> verified.getUniqueId().equals(purchase.getUniqueId()));
        }
    }

    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        this.payloadBuilder = payloadBuilder;
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider playerIdProvider) {
        this.playerIdProvider = playerIdProvider;
    }

    public void release() {
        synchronized (verifiedPurchases) {
            verifiedPurchases.clear();
        }
    }
}
