/*
 * Accepts a server certificate chain only when some certificate in it carries a pinned public key
 * and is reached from the leaf through verified issuer signatures. The pins are the built-in
 * Base64 list plus the keys given to the constructor. checkServerTrusted checks its arguments and
 * the auth type, and unless told to skip it, runs the platform's default trust managers. It then
 * walks the chain, checking each certificate's dates, comparing hex forms of the encoded keys
 * through isPinned and following issuer links through isIssuedBy.
 */
package com.eldatec.libs.secnet;

import android.util.Base64;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinningTrustManager implements X509TrustManager {

    /**
     * Base64 strings of encoded public keys that are always pinned; isPinned decodes each of them
     * again on every call.
     */
    private static String[] pinnedKeys = new String[]{
            "MIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEA3p3X6lcYSaFb69dfSIbqvt3/5O9nHPRlaLNXcaBed7vtm0npcIA9VhhjCG/a8szQP38CVCJUENiygdTAdT1Lf8d3wz54qxoDtSBrL2orscWIfsS7HrDB2EUnb6o3WPeHJtfYLfapF7cfcjZOphc/ZZiS2ypuXaL+iOAL3n/ljRXh68s61eISohMt2I6vXxI9oAgFCLZcpWU4BEWZHqNgYHTFQaVyYhtixR9vXxpCvgJRZaiuIxhq/HgDqU1/gMP6q1r8oUCkyhkW/rLI715zDe53vZr2eZi8sQdnohUN3aBYxkR7Cj5iKF+6QQdTWM8Rfjh0xfj/tWmQj4R06pcbrwIBAw==",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv3FiCPH6WTT3G8kYo/eASVjpIoMTpsUgQwE7hPHmhUmfJ+r2hBtOoLTbcJjHMgGxBT4HTu70+k8vWTAi56sZVmvigAf88xZ1gDlRe+X5NbZ0TqmNghPktj+pA4P6or6KFWp/3gvDthkUBcrqw6gElDtGfDIN8wBmIsiNaW02jBEYt9OyHGC0OPoCjM7T3UYH3go+6118yHz7sCtTpJJiaVElBWEaRIGMLKlDliPfrDqBmg4pxRyp6V0etp6eMAo5zvGIgPtLXcwy7IViQyU0AlYnAZG0O3AqP26x6JyIAX2f1PnbU21gnb8s51iruF9G/M7EGwM8CetJMVxpRrPgRwIDAQAB",
            "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAwYjbCbxsRnx4n5V7tTOQ8nJi1sE2ICIkXs7pd/JDCqIGZKTMjjb4OOYj8G5tsTzdcqOFHKHTPbQzK9Mvr/7qsEFZZ7bEBn0KnnSF1nlMgDd63zkFUln39BtGQ6TShYXSw3HzdWI0uiyKfx6P7u000BHHls1SPboz1t1N3gs7SkufwiYv+rUWHHI1d8o8XebK4SaLGjZ2XAHbdBQl/u21oIgP3XjKLR8HlzABLXJ5+kbWEyqouaarg0kd5fLv3eQBjhgKj2NTFoViqQ4ZOsy1ZqbCa3QH5Cvhdj60bdj2ROFzYh87xL6gU1YlbFEJ96qryr92/W2b853bvz1mvAxWqq+YSJU6S9+nWFDZOHWpW+pDDAL/mevobE1wWyllnN2qXcyvATHsDOvSjejqnHvmbvcnZgwaSNduQuM/3iE+e+ENcPtjqqhsGlS0XCV6yaLJixamuyx+F14FTVhuEh0B7hIQDcYyfxj//PT6zW6R6DZJvhpIaYvClk0aErJpF8EKkNb6eSJIv7p7afhwx/p6N9jYDdJ2T1f/kLfjkdLd78Jgt2c63f6qnPDUi39yIs7Gn5e2+K+KoBCo2fsYxra1XFI8ibYZKnMBCg8DsxJg8novgdujbv8mMJf1i92JV7atPbOvK8W3dgLwpdYrmoYUKnL24zOMXQlLE9+7jHQTUksCAwEAAQ==",
            "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAwYjbCbxsRnx4n5V7tTOQ8nJi1sE2ICIkXs7pd/JDCqIGZKTMjjb4OOYj8G5tsTzdcqOFHKHTPbQzK9Mvr/7qsEFZZ7bEBn0KnnSF1nlMgDd63zkFUln39BtGQ6TShYXSw3HzdWI0uiyKfx6P7u000BHHls1SPboz1t1N3gs7SkufwiYv+rUWHHI1d8o8XebK4SaLGjZ2XAHbdBQl/u21oIgP3XjKLR8HlzABLXJ5+kbWEyqouaarg0kd5fLv3eQBjhgKj2NTFoViqQ4ZOsy1ZqbCa3QH5Cvhdj60bdj2ROFzYh87xL6gU1YlbFEJ96qryr92/W2b853bvz1mvAxWqq+YSJU6S9+nWFDZOHWpW+pDDAL/mevobE1wWyllnN2qXcyvATHsDOvSjejqnHvmbvcnZgwaSNduQuM/3iE+e+ENcPtjqqhsGlS0XCV6yaLJixamuyx+F14FTVhuEh0B7hIQDcYyfxj//PT6zW6R6DZJvhpIaYvClk0aErJpF8EKkNb6eSJIv7p7afhwx/p6N9jYDdJ2T1f/kLfjkdLd78Jgt2c63f6qnPDUi39yIs7Gn5e2+K+KoBCo2fsYxra1XFI8ibYZKnMBCg8DsxJg8novgdujbv8mMJf1i92JV7atPbOvK8W3dgLwpdYrmoYUKnL24zOMXQlLE9+7jHQTUksCAwEAAQ==",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtonGrO8JUngHrJJj0PREGBiEgFYfka7hh/oyULTTRwbw5gdfcA4Q9x3AzhA2NIVaD5Ksg8asWFI/ujjo/OenJOJApgh2wJJuniptTT9uYSAK21ne0n1jsz5G/vohURjXzTCm7QduO3CHtPn66+6CPAVvkvek3AowHpNz/gfK11+AnSJYUq4G2ouHI2mw5CrY6oPSvfNx23BaKA+vWjhwRRI/ME3NO68X5Q/LoKldSKqxYVDLNM08XMML6BDAjJvwAwNi/rJsPnIO7hxDKslIDlc5xDEhyBDBLIf+VJVSH1I8MRKbf+fAoKVZ1eKPPvDVqOHXcDGpxLPPr21TLwb0pwIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnkXs+0XDdJge4H8Ow/D7d6Jyz4iCygWME+fo/nGZVzXEnRPlQRcZjLtaJNgQN2tgovP6gDnBKZ3+5+2EbQ8S9pGr7t8EMerXMCDLduMP1bLDy14OBMoLiARJct/cijgy+2P60cKY5UZVqXoGP7UHdx+jywWu3/rY0X9/SUHVDDOuP/CAU9T5kljXMebt9RBq1jr9gJlIaH9vLs5BPdN7EamMNpPF26cIwDYYuTWcsAoHQ5LuwELLBl7MmX3nAqmDTlLC/lJLEvroxqkvHn51y1gnvpnrURyIIm+gR8p7kheoxxjrNVXO5NAWXjiQgVkiKPuj2sqN5Eq75E02gmedGwIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4xajbNCGx5ALBKU5yvbQGhVm94PlgzKBycoKx0eARTAJ8bk77qjDDLVDD5U5Rkb6kT62kirMz/GvQheIWGQV7gHoRxcOvy8IuuPervl85vdk6UVcWu3Qr+a88+cHFvZdsZ8UCU4SawaqJWwDbEw099fVHqtYQztYCgkQw3rH1LMz1AP8Rf134mGgUqbb3yblbMmWDxs86r17iQgQsnxEwxmkIT6i3DwdkyMxCXYGPXmONGgKL/1uzdYZJjpl2vqgnrqLd/pqmlNXgNxeCJphC5I9NTNe6eyqvaEQaIZnYFqTgRF9yGNKx3Yai8sZHy463x+rbaYJiuWuWTrzEGab5QIDAQAB",
    };
    /**
     * Holds the built-in keys first and then the backend keys; duplicates do no harm because
     * isPinned returns at the first match.
     */
    private List<String> trustedKeys;

    /**
     * When true, checkServerTrusted skips the platform trust managers and relies only on pins,
     * validity dates and signature links.
     */
    private boolean skipSystemValidation;

    /**
     * backendKeys must be non-null, because addAll on null throws NullPointerException; its
     * entries use the same Base64 form as pinnedKeys.
     */
    PinningTrustManager(Collection<String> backendKeys, boolean skipSystemValidation) {
        trustedKeys = new ArrayList<>(Arrays.asList(pinnedKeys));
        trustedKeys.addAll(backendKeys);
        this.skipSystemValidation = skipSystemValidation;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Pass
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Complains if the chain array is not initialised
        if (chain == null) {
            // A null or empty chain raises IllegalArgumentException rather than
            // CertificateException, so callers catching only CertificateException will not see it.
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        // Complains if the chain array is empty
        if (!(chain.length > 0)) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        // Complains if the auth type is invalid
        if (!(null != authType && (authType.equalsIgnoreCase("RSA") || authType.endsWith("_RSA")))) {
            // For example, "RSA" and "ECDHE_RSA" pass, while "ECDHE_ECDSA" and null are rejected
            // here.
            throw new CertificateException("checkServerTrusted: AuthType is not RSA: " + authType);
        }

        // If the client has chosen to not use Android to check certificates, skip the processing.
        if (!skipSystemValidation) {
            // We pass chain to X509TrustManager so that the default Android
            // certificate chain validation is done
            try {
                final TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
                // Initialising with a null KeyStore makes the factory use the platform's default
                // trusted CA store.
                factory.init((KeyStore) null);

                for (TrustManager trustManager : factory.getTrustManagers()) {
                    // Every returned manager must accept the chain; a rejection or a failed cast
                    // reaches the catch below.
                    X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                    x509TrustManager.checkServerTrusted(chain, authType);
                }
            } catch (Exception e) {
                // Any failure from the platform check, checked or unchecked, is rethrown as a
                // CertificateException.
                throw new CertificateException(e);
            }
        }

        // Create a boolean variable to store whether your certificate has
        // already been trusted
        boolean trusted = false;

        // Whether every certificate so far is signed by the next one, starting from the leaf
        boolean linked = true;

        // Iterate through all certificates and compare the public key with your public key,
        // counting only certificates reached through signatures from the leaf
        for (int i = 0; i < chain.length; i++) {
            // The chain is taken as leaf first, with each next certificate expected to be the
            // issuer of the one before it, as isIssuedBy checks.
            X509Certificate cert = chain[i];

            // Check the validity of the certificate
            cert.checkValidity();

            // Extract the public key from the certificate
            final RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
            // The DER-encoded key is turned into unsigned hex, for example bytes 0x30 0x82 become
            // "3082", matching the form isPinned builds from the pins.
            String encodedKey = new BigInteger(1, key.getEncoded()).toString(16);
            // Once trusted is true it stays true; a pinned key counts only while every link from
            // the leaf down to it has verified.
            trusted = trusted || (linked && isPinned(encodedKey));

            // For [leaf, intermediate, root], an unpinned leaf makes linked depend on the
            // intermediate signing it; if that fails, no later pin can count.
            if (linked && !trusted && i + 1 < chain.length) {
                linked = isIssuedBy(cert, chain[i + 1]);
            }
        }

        // If the array of certificates in the chain does not contain a trusted certificate, throw an exception
        if (!trusted) {
            throw new CertificateException("checkServerTrusted: Server public key not trusted");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Needs both the issuer name to equal the candidate's subject and the signature to verify with
     * the candidate's key.
     */
    private static boolean isIssuedBy(X509Certificate cert, X509Certificate issuer) {
        if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            // A failed signature check returns false instead of throwing, so a broken link only
            // stops later pins from counting.
            return false;
        }
    }

    /**
     * Both sides go through BigInteger(1, ...).toString(16), so leading zero bytes drop the same
     * way, and the hex comparison ignores case.
     */
    private boolean isPinned(String encodedKey) {
        for (String pinnedKey : trustedKeys) {
            // Base64.decode throws IllegalArgumentException on malformed input, so one bad backend
            // key fails every lookup that reaches it.
            String encodedPinnedKey = new BigInteger(1, Base64.decode(pinnedKey, Base64.DEFAULT)).toString(16);
            if (encodedKey.equalsIgnoreCase(encodedPinnedKey)) {
                return true;
            }
        }
        return false;
    }
}
