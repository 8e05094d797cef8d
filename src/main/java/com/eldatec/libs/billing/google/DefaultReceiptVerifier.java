package com.eldatec.libs.billing.google;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

/**
 * The backend used when the app gives none: the receipt is valid when the store's signature of it
 * checks out with the app's public key (base64 X.509, RSA, SHA1withRSA). A key that can't be read
 * is an error.
 */
public class DefaultReceiptVerifier implements ReceiptVerifier2 {

    @Override
    public void verify(Purchase purchase, String publicKey, Map<String, String> payload, String playerId, ReceiptVerifier.VerifyCallback callback) {
        boolean valid;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            valid = purchase.getSignature() != null && signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        if (valid) {
            callback.onVerified(purchase);
        } else {
            callback.onInvalid(purchase);
        }
    }
}
