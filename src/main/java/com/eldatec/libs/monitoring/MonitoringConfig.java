package com.eldatec.libs.monitoring;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.DeviceInfoRetriever;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Whether this device monitors, as the last config fetch decided (kept across launches until the
 * next fetch finishes); staging (the testing build) reads the staging config, and the device's
 * segment is its region.
 */
class MonitoringConfig {

    private static final String PREFERENCES = "MonitoringConfig";
    private static final String ENABLED_KEY = "enabled";

    private final SharedPreferences preferences;
    final boolean staging;
    final String segment;
    volatile boolean enabled;

    MonitoringConfig(Context context, boolean testing) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        staging = testing;
        segment = DeviceInfoRetriever.getRegionCode();
        enabled = preferences.getBoolean(ENABLED_KEY, false);
    }

    void finishFetch() {
        preferences.edit().putBoolean(ENABLED_KEY, enabled).apply();
    }

    static byte[] readBody(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
