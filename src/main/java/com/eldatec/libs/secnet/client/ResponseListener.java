package com.eldatec.libs.secnet.client;

/**
 * Receives the response of an async request, a client failure included.
 */
public interface ResponseListener {
    void onResult(HttpResponse response);
}
