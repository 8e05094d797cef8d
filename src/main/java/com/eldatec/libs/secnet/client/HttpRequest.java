/*
 * Fluent builder for one HTTP call, holding method, url, headers, query params, timeouts, encoding
 * and body, which runs itself through an HttpClient. The constructor sets defaults: GET, 30-second
 * timeouts, secure networking on, callbacks on the main thread and UTF-8. Each verb method sets
 * the method and then calls execute, which blocks, or executeAsync, which uses the client's pool.
 * Fields are package-visible because HttpClient reads them directly, and HttpClient rewrites url
 * on redirects, so a reused instance keeps the last redirect target.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {

    private static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * Shared by every request with four threads, unless withHttpClient swaps in another client.
     */
    private static final HttpClient DEFAULT_CLIENT = new HttpClient(4);

    Context context;
    HttpMethod method;
    String url;
    Map<String, String> headers;
    Map<String, String> queryParams;
    int connectTimeout;
    int readTimeout;
    String encoding;
    HttpResponseBody body;
    boolean secureNetworking;
    boolean handleInBackground;
    private HttpClient client = DEFAULT_CLIENT;

    HttpRequest(Context context) {
        // Keeps the application context, so an Activity passed in is not held by the request.
        this.context = context.getApplicationContext();
        this.withMethod(HttpMethod.GET)
                .withConnectTimeout(30000)
                .withReadTimeout(30000)
                .withSecureNetworking(true)
                .withHandleResponseInBackground(false)
                .withEncoding(DEFAULT_ENCODING);
    }

    HttpRequest withMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public HttpRequest withContentType(String contentType) {
        // Content types are stored without URL encoding, so values like "text/plain;
        // charset=UTF-8" stay intact.
        return this.withHeader("Content-Type", contentType, false);
    }

    @SuppressWarnings("unused")
    public HttpRequest withUrl(String url) {
        this.url = url;
        return this;
    }

    @SuppressWarnings("unused")
    public HttpRequest withHeader(String name, Object value) {
        // URL-encodes the value, for example "a b" becomes "a+b" and "x/y" becomes "x%2Fy".
        return this.withHeader(name, value, true);
    }

    @SuppressWarnings("unused")
    public HttpRequest withHeader(String name, Object value, boolean autoEncode) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        try {
            // String.valueOf turns a null value into the text "null"; a repeated name replaces the
            // earlier value.
            String key = String.valueOf(value);
            String encodedValue = (autoEncode) ? URLEncoder.encode(key, DEFAULT_ENCODING) : key;
            headers.put(name, encodedValue);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Invalid header: " + name + "=" + value, e);
        }
        return this;
    }

    /**
     * The headers map must be non-null, since iterating null throws NullPointerException.
     */
    public HttpRequest withHeaders(Map<String, Object> headers, boolean autoEncode) {
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            this.withHeader(entry.getKey(), entry.getValue(), autoEncode);
        }
        return this;
    }

    @SuppressWarnings("unused")
    public HttpRequest withHeaders(Map<String, Object> headers) {
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            this.withHeader(entry.getKey(), entry.getValue());
        }
        return this;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public HttpRequest withBasicAuth(String user, String password) {
        String lead = "Basic ";
        // For user "u" and password "p" the header becomes "Basic dTpw"; getBytes uses the
        // platform default charset.
        String auth = user.concat(":").concat(password);
        String base64 = lead.concat(Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
        this.withHeader("Authorization", base64, false);
        return this;
    }

    public HttpRequest withQueryParam(String name, Object value) {
        if (queryParams == null) {
            queryParams = new HashMap<>();
        }
        try {
            String key = String.valueOf(value);
            // Only values are URL-encoded; names are appended to the url as given.
            queryParams.put(name, URLEncoder.encode(key, DEFAULT_ENCODING));
            return this;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Invalid query param: " + name + "=" + value, e);
        }
    }

    @SuppressWarnings("unused")
    public HttpRequest withBody(byte[] bytes) {
        // Request bodies reuse HttpResponseBody; each withBody call replaces any earlier body.
        body = new HttpResponseBody(bytes);
        return this;
    }

    public HttpRequest withBody(String body) {
        this.body = new HttpResponseBody(body);
        return this;
    }

    public HttpRequest withBody(JSONObject jsonObject) {
        body = new HttpResponseBody(jsonObject.toString());
        return this;
    }

    @SuppressWarnings("unused")
    public HttpRequest withConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    @SuppressWarnings("unused")
    public HttpRequest withReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpRequest withEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public HttpRequest withSecureNetworking(boolean secureNetworking) {
        this.secureNetworking = secureNetworking;
        return this;
    }

    @SuppressWarnings("unused")
    public HttpRequest withHandleResponseInBackground(boolean handleResponseInBackground) {
        this.handleInBackground = handleResponseInBackground;
        return this;
    }

    @SuppressWarnings("unused")
    public HttpRequest withHttpClient(HttpClient client) {
        this.client = client;
        return this;
    }

    public String buildUrl() {
        if (queryParams == null || queryParams.isEmpty()) {
            return url;
        }
        final StringBuilder params = new StringBuilder();
        boolean start = true;
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            params.append((start) ? '?' : '&');
            start = false;
            params.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return url + params.toString();
    }

    @WorkerThread
    HttpResponse execute() {
        // Runs on the calling thread and blocks for the whole exchange, including any redirects.
        return this.client.execute(context, this);
    }

    void executeAsync(@Nullable ResponseListener listener) {
        this.client.submitAsync(context, this, listener);
    }

    @WorkerThread
    public HttpResponse get() {
        // Each verb method overwrites any method set earlier on this request.
        return this.withMethod(HttpMethod.GET).execute();
    }

    @SuppressWarnings("unused")
    public void getAsync(@Nullable ResponseListener listener) {
        this.withMethod(HttpMethod.GET).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse post() {
        return this.withMethod(HttpMethod.POST).execute();
    }

    @SuppressWarnings("unused")
    public void postAsync(@Nullable ResponseListener listener) {
        this.withMethod(HttpMethod.POST).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse head() {
        return this.withMethod(HttpMethod.HEAD).execute();
    }

    @SuppressWarnings("unused")
    public void headAsync(@Nullable ResponseListener listener) {
        this.withMethod(HttpMethod.HEAD).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse options() {
        return this.withMethod(HttpMethod.OPTIONS).execute();
    }

    @SuppressWarnings("unused")
    public void optionsAsync(@Nullable ResponseListener listener) {
        this.withMethod(HttpMethod.OPTIONS).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse put() {
        return this.withMethod(HttpMethod.PUT).execute();
    }

    @SuppressWarnings("unused")
    public void putAsync(@Nullable ResponseListener listener) {
        this.withMethod(HttpMethod.PUT).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse delete() {
        return this.withMethod(HttpMethod.DELETE).execute();
    }

    @SuppressWarnings("unused")
    public void deleteAsync(@Nullable ResponseListener listener) {
        this.withMethod(HttpMethod.DELETE).executeAsync(listener);
    }

    @WorkerThread
    public HttpResponse trace() {
        return this.withMethod(HttpMethod.TRACE).execute();
    }

    @SuppressWarnings("unused")
    public void traceAsync(@Nullable ResponseListener listener) {
        this.withMethod(HttpMethod.TRACE).executeAsync(listener);
    }

    /**
     * The public entry point, since the constructor is package-private.
     */
    public static HttpRequest create(Context context) {
        return new HttpRequest(context);
    }

}
