/*
 * Wraps the result of one HTTP exchange: status code, status message, optional body and headers,
 * all set directly by code in the same package since the fields are package-private. The getters
 * return null or an empty map when a part was never set. forClientFailure builds a response for a
 * request that failed locally, using status 0.
 */
package com.eldatec.libs.secnet.client;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {

    int statusCode;

    String statusMessage;

    HttpResponseBody body;

    Map<String, List<String>> headers;


    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getBody() {
        // A body can hold bytes without text, so this can be null even when getRawBody is not.
        return body == null ? null : body.getText();
    }

    public byte[] getRawBody() {
        return body == null ? null : body.getBytes();
    }

    public Map<String, List<String>> getHeaders() {
        // Callers get an empty map when headers were never set, or else a read-only view of the
        // stored map.
        return headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(headers);
    }

    @Nullable
    public JSONObject getBodyAsJson() {
        final String body = getBody();
        // Null or empty text gives null without trying to parse, as does text that is not a JSON
        // object.
        if (TextUtils.isEmpty(body)) return null;
        JSONObject obj = null;
        try {
            obj = new JSONObject(body);
        } catch (JSONException e) {
            Logger.warn(this, "Couldn't parse body", e);
        }
        return obj;
    }

    @Override
    public String toString() {
        return "HttpResponse[code=" + statusCode + ", message='" + statusMessage + "']";
    }

    public static HttpResponse forClientFailure(Throwable t) {
        HttpResponse res = new HttpResponse();
        // Zero marks a response that never came from a server, and the thrown error's message goes
        // into statusMessage.
        res.statusCode = 0;
        res.statusMessage = "Client failure: " + t.getMessage();
        return res;
    }

}
