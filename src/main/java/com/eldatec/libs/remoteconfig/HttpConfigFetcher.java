/*
 * Each fetch runs its request on a new thread, with the URL and Authorization header built by
 * RemoteConfigUrl from the params and debug flag fixed at construction. It then posts exactly one
 * result to the main looper: onSuccess with the body, or onFailure with the exception or status
 * error. Nothing is kept between fetches, so each call makes a new request.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;

import java.io.IOException;
import java.util.Map;

/**
 * GETs the config from RemoteConfigUrl on a thread of its own and answers on the main thread: the
 * body of a 200 answer, else a failure.
 */
class HttpConfigFetcher implements ConfigFetcher {

    private final Context context;
    private final Map<String, String> params;
    private final boolean debug;

    HttpConfigFetcher(Context context, Map<String, String> params, boolean debug) {
        this.context = context;
        this.params = params;
        this.debug = debug;
    }

    @Override
    public void fetch(final FetchCallback callback) {
        // Bound to the main looper rather than the caller's, so the callback lands on the main
        // thread whichever thread called fetch.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                Exception failure = null;
                try {
                    response = HttpRequest.create(context)
                            .withUrl(RemoteConfigUrl.buildUrl(context, params, debug))
                            .withHeader("Authorization", RemoteConfigUrl.buildAuthHeader(debug), false)
                            .get();
                    // Only 200 counts: any other status, even another 2xx, becomes a failure
                    // carrying the response text.
                    if (response.getStatusCode() != 200) {
                        failure = new IOException("Config answer: " + response);
                    }
                } catch (Exception e) {
                    // This also catches failures while building the URL or header, so they reach
                    // onFailure instead of ending the thread silently.
                    failure = e;
                }
                final HttpResponse answer = response;
                final Exception error = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null error means the request returned 200, so answer is set here.
                        if (error == null) {
                            callback.onSuccess(answer.getBody());
                        } else {
                            callback.onFailure(error);
                        }
                    }
                });
            }
        }).start();
    }
}
