/*
 * Each request method takes a callback id and a wrapper id, and its answer is not returned but
 * comes later through notifyResponse with the status, body, headers, message and cookies, carrying
 * those same two ids so it can be matched to its request.
 */
package com.eldatec.libs.jni;

import java.util.Map;

/**
 * HTTP calls of the core; every answer comes back through notifyResponse with the ids given.
 */
public interface HttpClientJNI {
    void getAsync(String url, byte[] body, Map<String, String> headers, int timeoutInSeconds, int callbackId, int wrapperId);

    void postAsync(String url, byte[] body, Map<String, String> headers, int timeoutInSeconds, int callbackId, int wrapperId);

    void putAsync(String url, byte[] body, Map<String, String> headers, int timeoutInSeconds, int callbackId, int wrapperId);

    void deleteAsync(String url, byte[] body, Map<String, String> headers, int timeoutInSeconds, int callbackId, int wrapperId);

    void headAsync(String url, byte[] body, Map<String, String> headers, int timeoutInSeconds, int callbackId, int wrapperId);

    void notifyResponse(int statusCode, byte[] bodyData, byte[] headerData, String message, String cookieData, int callbackId, int wrapperId);
}
