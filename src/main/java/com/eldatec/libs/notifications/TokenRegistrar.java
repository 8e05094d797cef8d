package com.eldatec.libs.notifications;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
        return post("/register", body, store.debug);
    }

    static void sendPush(String gcmId, String text, Map<String, String> data, String appName, Context context, boolean debug) {
        JsonObject body = new JsonObject();
        body.addProperty("to", gcmId);
        body.addProperty("text", text);
        body.add("data", NotificationManager.gson.toJsonTree(data));
        body.addProperty("appName", appName);
        new Thread(() -> post("/send", body, debug)).start();
    }

    private static boolean post(String path, JsonObject body, boolean debug) {
        String backend = System.getProperty("notifications.backend.url");
        if (backend == null) {
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(backend + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            return status >= 200 && status < 300;
        } catch (IOException e) {
            if (debug) {
                Log.w(NotificationManager.TAG, "backend " + path + " failed", e);
            }
            return false;
        }
    }
}
