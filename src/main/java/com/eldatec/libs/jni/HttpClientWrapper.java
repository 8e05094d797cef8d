/*
 * Bridges HTTP requests from native code to the secnet HttpRequest client and passes each result
 * back. Every verb method builds the same request from url, body, headers and timeout, attaches a
 * listener bound to callbackId and wrapperId, and starts the matching async call. On a response
 * the listener flattens the headers to JSON, joins the Set-Cookie values and calls native
 * notifyResponse with both ids so native code can match it to its request.
 */
package com.eldatec.libs.jni;

import android.content.Context;

import com.eldatec.libs.jni.util.JNIUtils;
import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;
import com.eldatec.libs.secnet.client.ResponseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wrapper used to provide networking services to the core.
 */
public class HttpClientWrapper implements HttpClientJNI {

    /**
     * Passed to HttpRequest.create for every request.
     */
    private Context context;

    public HttpClientWrapper(Context context) {
        this.context = context;
    }

    @Override
    public void getAsync(String url, byte[] body, Map<String, String> headers, int timeoutInSeconds, final int callbackId, final int wrapperId) {
        HttpRequest request = buildRequest(url, body, headers, timeoutInSeconds);
        ResponseListener listener = buildListener(callbackId, wrapperId);

        request.getAsync(listener);
    }

    @Override
    public void postAsync(String url, byte[] body, Map<String, String> headers, int timeoutInSeconds, final int callbackId, final int wrapperId) {
        HttpRequest request = buildRequest(url, body, headers, timeoutInSeconds);
        ResponseListener listener = buildListener(callbackId, wrapperId);

        request.postAsync(listener);
    }

    @Override
    public void putAsync(String url, byte[] body, Map<String, String> headers, int timeoutInSeconds, final int callbackId, final int wrapperId) {
        HttpRequest request = buildRequest(url, body, headers, timeoutInSeconds);
        ResponseListener listener = buildListener(callbackId, wrapperId);

        request.putAsync(listener);
    }

    @Override
    public void deleteAsync(String url, byte[] body, Map<String, String> headers, int timeoutInSeconds, final int callbackId, final int wrapperId) {
        HttpRequest request = buildRequest(url, body, headers, timeoutInSeconds);
        ResponseListener listener = buildListener(callbackId, wrapperId);

        request.deleteAsync(listener);
    }

    @Override
    public void headAsync(String url, byte[] body, Map<String, String> headers, int timeoutInSeconds, final int callbackId, final int wrapperId) {
        HttpRequest request = buildRequest(url, body, headers, timeoutInSeconds);
        ResponseListener listener = buildListener(callbackId, wrapperId);

        request.headAsync(listener);
    }

    /**
     * Secure networking is on for every request. Seconds become milliseconds for both timeouts,
     * e.g. 30 gives 30000.
     */
    private HttpRequest buildRequest(String url, byte[] body, Map<String, String> headers, int timeoutInSeconds) {
        HttpRequest request = HttpRequest.create(context)
                .withUrl(url)
                .withSecureNetworking(true)
                .withReadTimeout(timeoutInSeconds * 1000)
                .withConnectTimeout(timeoutInSeconds * 1000);

        // Null or empty bodies are left off; other bytes pass through JNIUtils.safeConvert before
        // withBody.
        if (body != null && body.length > 0) {
            request.withBody(JNIUtils.safeConvert(body));
        }

        // headers must not be null, or entrySet throws NullPointerException; each entry is added
        // with false as the third argument.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.withHeader(header.getKey(), header.getValue(), false);
        }

        return request;
    }

    private ResponseListener buildListener(final int callbackId, final int wrapperId) {
        return new ResponseListener() {
            @Override
            public void onResult(HttpResponse response) {
                // A missing body reaches native code as an empty array.
                byte[] body = response.getRawBody() == null ? new byte[0] : response.getRawBody();
                Map<String, List<String>> headers = response.getHeaders();
                Map<String, String> newHeaders = new HashMap<String, String>();

                for (String key : headers.keySet()) {
                    // Null keys are skipped because JSONObject rejects null names.
                    if (key != null) {
                        newHeaders.put(key, headers.get(key).get(0)); // only the first value of each header is kept
                    }
                }

                // Example: {"Content-Type":["text/html"]} becomes {"Content-Type":"text/html"}.
                JSONObject jsonObject = new JSONObject(newHeaders);

                String headerData = jsonObject.toString();
                String message = response.getStatusMessage() != null ? response.getStatusMessage() : "";
                // Reads the raw header map again, so every Set-Cookie value survives even though
                // newHeaders kept only the first.
                String cookieData = parseCookie(response.getHeaders());

                // The header JSON is encoded with the platform default charset.
                notifyResponse(response.getStatusCode(), body, headerData.getBytes(), message, cookieData, callbackId, wrapperId);
            }
        };
    }

    private static String parseCookie(Map<String, List<String>> headers) {
        // The lookup uses the exact key "Set-Cookie". Two values "a=1" and "b=2" join as
        // "a=1;b=2", and no such header gives "".
        List<String> values = headers == null ? null : headers.get("Set-Cookie");
        String cookieValue = "";

        if (values != null) {
            String separator = "";

            for (final String val : values) {
                cookieValue += separator + val;
                separator = ";";
            }
        }

        return cookieValue;
    }

    @Override
    public native void notifyResponse(int statusCode, byte[] bodyData, byte[] headerData, String message, String cookieData, int callbackId, int wrapperId);
}
