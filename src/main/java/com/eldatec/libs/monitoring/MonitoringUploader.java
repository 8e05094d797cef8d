/*
 * Sends the storage's staged lines as one POST body and reports failure as an unchecked exception,
 * so a failed send can abort the transaction that MonitoringStorage.runInTransaction rolls back.
 */
package com.eldatec.libs.monitoring;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs the lines that the storage staged, one event a line, to the URL in the setting
 * monitoring.upload.url; anything but a 2xx answer fails the upload.
 */
class MonitoringUploader {

    private final MonitoringStorage storage;

    MonitoringUploader(MonitoringStorage storage) {
        this.storage = storage;
    }

    void flush() {
        // No staged lines means no request at all, and the call succeeds.
        if (storage.staged.isEmpty()) {
            return;
        }
        String body = String.join("", storage.staged);
        try {
            String url = System.getProperty("monitoring.upload.url");
            if (url == null) {
                throw new IOException("No monitoring upload URL is set");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-ndjson");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // Only the hundreds digit counts: 200 or 204 pass, while 304 or 500 fail.
            if (status / 100 != 2) {
                throw new IOException("Monitoring upload answered " + status);
            }
        } catch (IOException e) {
            // Wrapped unchecked so it can leave a Runnable; runInTransaction catches
            // RuntimeException and rolls back.
            throw new RuntimeException(e);
        }
    }
}
