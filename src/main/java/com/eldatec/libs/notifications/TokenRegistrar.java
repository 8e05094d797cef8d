package com.eldatec.libs.notifications;

import android.content.Context;
import android.util.Log;

import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The notification backend, at the address of the setting notifications.backend.url: register
 * sends the device's token with the player's user id and opt-outs, sendPush asks the backend to
 * push a message to a device. Bodies are JSON.
 */
class TokenRegistrar {

    /** Blocking; true when the backend took the registration. */
    static boolean register(String token, String instanceId, String appId, String appName, Context context, long lastRegisteredAt) {
        NotificationAnalytics store = NotificationAnalytics.getInstance(context);
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("instanceId", instanceId);
        body.addProperty("appId", appId);
        body.addProperty("appName", appName);
        body.addProperty("userId", store.userId);
        body.add("optOuts", NotificationManager.gson.toJsonTree(store.optOuts));
        body.addProperty("lastRegisteredAt", lastRegisteredAt);
        return post(context, "/register", body, store.debug);
    }

    static void sendPush(String gcmId, String text, Map<String, String> data, String appName, Context context, boolean debug) {
        JsonObject body = new JsonObject();
        body.addProperty("to", gcmId);
        body.addProperty("text", text);
        body.add("data", NotificationManager.gson.toJsonTree(data));
        body.addProperty("appName", appName);
        new Thread(() -> post(context, "/send", body, debug)).start();
    }

    private static boolean post(Context context, String path, JsonObject body, boolean debug) {
        String backend = System.getProperty("notifications.backend.url");
        if (backend == null) {
            return false;
        }
        HttpResponse response = HttpRequest.create(context).withUrl(backend + path)
                .withContentType("application/json; charset=utf-8").withBody(body.toString()).post();
        boolean taken = response.getStatusCode() / 100 == 2;
        if (!taken && debug) {
            Log.w(NotificationManager.TAG, "backend " + path + " answered " + response);
        }
        return taken;
    }
}
