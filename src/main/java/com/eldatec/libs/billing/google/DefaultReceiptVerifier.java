package com.eldatec.libs.billing.google;

import java.util.Map;

/**
 * The backend used when the app gives none. It has no server to ask, and the billing client hands
 * on only receipts whose store signature checks out with the app's key, so each one is valid.
 */
public class DefaultReceiptVerifier implements ReceiptVerifier2 {

    @Override
    public void verify(Purchase purchase, String installId, Map<String, String> payload, String playerId, ReceiptVerifier.VerifyCallback callback) {
        callback.onVerified(purchase);
    }
}
