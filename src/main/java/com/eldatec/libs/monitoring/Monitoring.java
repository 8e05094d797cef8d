/*
 * Keeps a single monitoring manager that decides from a remotely fetched percentage whether this
 * device records events, and it uploads the stored events. Senders made by createSender write
 * events into the shared storage. onStart triggers a config fetch at most once per interval, and
 * onStop uploads. The config fetch, every sender insert and every upload all run in order on one
 * single-thread executor, so they never overlap. Senders record and uploadNow uploads only while
 * both the local switch and the fetched config are on.
 */
package com.eldatec.libs.monitoring;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Monitoring {

    private final Context context;
    private final ExecutorService executor;
    private final MonitoringStorage storage;
    private final MonitoringUploader uploader;
    private final MonitoringConfig config;
    private final SharedPreferences preferences;
    /**
     * Every sender created is kept here; the list is synchronized so adds from several threads do
     * not interleave badly.
     */
    private final List<MonitoringEventSender> senders;

    private final long intervalMillis;
    private boolean enabled;
    /**
     * configFetching stops a second fetch from being queued while one is pending; uploading does
     * the same for uploads.
     */
    private volatile boolean configFetching;
    private boolean uploading;
    private static final String LAST_UPDATE_KEY = "fk39r39u3j_MONITORING_LAST_UPDATE";
    static Monitoring instance;

    Monitoring(Context context, boolean testing) {
        this.context = context;
        this.enabled = true;
        this.executor = Executors.newSingleThreadExecutor();
        this.config = new MonitoringConfig(context, testing);
        this.senders = Collections.synchronizedList(new ArrayList<MonitoringEventSender>());
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.storage = new MonitoringStorage(context);
        this.uploader = new MonitoringUploader(storage);
        // The config refresh interval is one second in testing and two hours otherwise.
        this.intervalMillis = testing ? TimeUnit.SECONDS.toMillis(1) : TimeUnit.HOURS.toMillis(2);
        // The last constructed instance becomes the static one used by onStart, onStop and
        // getInstance. MonitoringBuilder constructs a new one only when none exists.
        instance = this;
    }

    public void setEnable(boolean enable) {
        enabled = enable;
    }

    public boolean isEnable() {
        // Both switches must be on: setEnable(false) turns monitoring off locally, and
        // config.enabled comes from the random draw in fetchConfig.
        return enabled && config.enabled;
    }

    public void uploadNow() {
        if (!isEnable()) {
            return;
        }
        
        uploadEvents();
    }

    public MonitoringEventSender createSender(@NonNull final String prefix, @NonNull String contextValue, Map<String, String> attributes) {
        // The EnabledCheck calls back into isEnable, so each sender sees later changes to the
        // global switch and to the fetched config. A null attribute map becomes an empty one.
        final MonitoringEventSender sender = new MonitoringEventSender(prefix, attributes == null ? new HashMap<String, String>() : attributes, contextValue, executor, context, storage, new MonitoringEventSender.EnabledCheck() {
            @Override
            public boolean isEnabled() {
                return isEnable();
            }
        });
        senders.add(sender);
        return sender;
    }

    public static void onStart() {
        if (instance != null) {
            instance.fetchConfig();
        }
    }

    public static void onStop() {
        if (instance != null) {
            // Unlike uploadNow, this does not check isEnable, so events already stored are still
            // uploaded after monitoring is switched off.
            instance.uploadEvents();
        }
    }

    private boolean isConfigStale() {
        long lastUpdate = preferences.getLong(LAST_UPDATE_KEY, 0);
        // With no stored time, the default of 0 makes the first call stale. A fetch in flight
        // always counts as fresh, so two onStart calls queue only one fetch.
        return !configFetching && System.currentTimeMillis() - lastUpdate > intervalMillis;
    }

    private synchronized void fetchConfig() {
        if (isConfigStale()) {
            configFetching = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The setting monitoring.config.url can point the fetch at another server.
                        String urlToRequest = System.getProperty("monitoring.config.url", config.staging ? "https://s3.amazonaws.com/tools-monit-config/stag/config" : "https://s3.amazonaws.com/tools-monit-config/prod/config");
                        URL url = new URL(urlToRequest);
                        URLConnection connection = url.openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(30000);
                        byte[] bytes = MonitoringConfig.readBody((HttpURLConnection) connection);
                        JSONObject jsonObject = new JSONObject(new String(bytes));
                        // Uses this device's segment entry when the config has one, and otherwise
                        // the global entry.
                        String key = (config.segment != null && jsonObject.has(config.segment)) ?
                                config.segment : "global";
                        // The value is clamped to 0..100 and read as the percentage of devices to
                        // enable. With 25, a draw of 12.3 enables and a draw of 80.0 disables. At
                        // 0 nothing is enabled, and at 100 everything is, since the draw is always
                        // below 100.
                        double threshold = Math.min(Math.max(jsonObject.getDouble(key), 0), 100);
                        double value = new Random().nextFloat() * 100.0;
                        config.enabled = value < threshold;
                    } catch (Exception e) {
                        // Failsafe: monitoring stays disabled when the configuration cannot be read
                        config.enabled = false;
                    } finally {
                        config.finishFetch();
                    }
                    // The time is saved even after a failed fetch, so after a failure the next try
                    // also waits the full interval.
                    saveLastUpdate();
                    configFetching = false;
                }
            });
        }
    }

    private void saveLastUpdate() {
        preferences.edit().putLong(LAST_UPDATE_KEY, System.currentTimeMillis()).apply();
    }

    private long getLastUpdate() {
        return preferences.getLong(LAST_UPDATE_KEY, 0);
    }

    private void uploadEvents() {
        // Enviamos los eventos, si los hay
        synchronized (this) {
            // The flag is checked and set under the lock, so only one upload job is queued at a
            // time.
            if (uploading) {
                return;
            }

            uploading = true;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                storage.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = true;

                        if (storage.getEventCount() > 0) {
                            MonitoringStorage.EventBatch batch = new MonitoringStorage.EventBatch();
                            batch.status = 0;

                            success = storage.uploadBatch(batch);

                            // status starts at 0; when the first uploadBatch leaves it at 1, a
                            // second batch is sent in the same run.
                            if (batch.status == 1) {
                                success = storage.uploadBatch(batch);
                            }

                            // Sent rows are deleted only after every batch has reported success.
                            if (success) {
                                success = storage.deleteSent();
                            }
                        }

                        if (!success) {
                            // A failed step throws out of the transaction body instead of
                            // finishing normally, so the flush after it is skipped and the
                            // transaction rolls back.
                            throw new SQLException();
                        }

                        // flush el uploader
                        uploader.flush();
                    }
                });

                // hacemos que la siguiente vez que podemos volver a mandar
                synchronized (Monitoring.this) {
                    uploading = false;
                }
            }
        });
    }

    public static MonitoringBuilder init(Context context) {
        return new MonitoringBuilder(context);
    }

    public static boolean hasBeenInitialized() {
        return (instance != null);
    }

    public static Monitoring getInstance() {
        // Throws rather than creating an instance, so init(context).build() must run first.
        if (instance == null) {
            throw new IllegalStateException("You must init the monitoring manager module before " +
                    "calling this method. Start by calling MonitoringManager.init(context).");
        }

        return instance;
    }
}
