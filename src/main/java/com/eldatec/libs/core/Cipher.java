/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and carries the result as Base64 text;
 * decrypt reverses the same steps. Both directions get a fresh cipher from getCipher, which
 * derives key bytes from the fixed seed and passes those same bytes as the IV, so text encrypted
 * here decrypts only through this same derivation.
 */
package com.eldatec.libs.core;

import android.util.Base64;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cipher {

    private static final String keySeed = "!FY45fV@8h$/*nZ-";

    /**
     * Lowers each of the 16 seed characters by twice its index, e.g. index 5 drops by 10, then
     * encodes with the platform default charset; AES accepts only 16, 24 or 32 key bytes.
     */
    private static byte[] buildKeyBytes() {
        StringBuilder sb = new StringBuilder();
        int i, cc;

        for (i = 0; i < 16; i++) {
            cc = keySeed.charAt(i);
            sb.append((char) (cc - i * 2));
        }

        return sb.toString().getBytes();
    }

    /**
     * Any setup failure, such as a key of the wrong length, is rethrown unchecked.
     */
    public static javax.crypto.Cipher getCipher(int mode) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(buildKeyBytes(), "AES");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(mode, skeySpec, new IvParameterSpec(buildKeyBytes()));

            return cipher;

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String encrypt(String clearText) {
        try {
            javax.crypto.Cipher cipher = getCipher(javax.crypto.Cipher.ENCRYPT_MODE);
            // Uses the platform default charset, and decrypt's new String decodes with the same
            // one, so text round-trips on one device.
            byte[] clearBytes = clearText.getBytes();
            byte[] encoded = cipher.doFinal(clearBytes);
            // Base64.DEFAULT inserts line breaks into long output; decode accepts them.
            return Base64.encodeToString(encoded, Base64.DEFAULT);

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String decrypt(String encodedString) {
        try {
            javax.crypto.Cipher cipher = getCipher(javax.crypto.Cipher.DECRYPT_MODE);
            byte[] encrypted = Base64.decode(encodedString, Base64.DEFAULT);
            // A wrong key, altered data or bad padding throws here and reaches the caller as a
            // RuntimeException.
            byte[] clearBytes = cipher.doFinal(encrypted);

            return new String(clearBytes);

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
