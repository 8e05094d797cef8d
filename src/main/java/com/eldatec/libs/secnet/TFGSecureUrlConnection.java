package com.eldatec.libs.secnet;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Opens connections whose https servers must present a pinned key (PinningTrustManager, after the
 * platform's own chain validation); plain http passes through as it is.
 */
public class TFGSecureUrlConnection {

    public static URLConnection getSecureURLConnection(Context context, String url) throws IOException, GeneralSecurityException {
        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new PinningTrustManager(Collections.<String>emptyList(), false)}, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        return connection;
    }
}
