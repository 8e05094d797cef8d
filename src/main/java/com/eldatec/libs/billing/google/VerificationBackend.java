package com.eldatec.libs.billing.google;

import java.util.Map;

/** Checks a purchase's receipt, with the app's first-install id, the payload fields and the player id. */
public interface VerificationBackend {
    void verify(Purchase purchase, String installId, Map<String, String> payload, String playerId, ReceiptVerifier.VerifyCallback callback);
}
