package com.eldatec.libs.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The device's push registration: the GCM token from Google, then the same token registered with
 * the notification backend (TokenRegistrar). Both steps run as GcmNetworkManager tasks of
 * GcmNetworkManagerService, which calls back registerOnGoogle and TokenRegistrar. The registration
 * is kept in the "NotificationState" preferences.
 */
class NotificationState {

    private static final long SYNC_INTERVAL = TimeUnit.DAYS.toMillis(1);
    private static NotificationState instance;

    final Context context;
    final Registration registration;

    private NotificationState(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences preferences = this.context.getSharedPreferences("NotificationState", Context.MODE_PRIVATE);
        registration = NotificationManager.gson.fromJson(preferences.getString("registration", "{}"), Registration.class);
        registration.preferences = preferences;
    }

    static synchronized NotificationState getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationState(context);
        }
        return instance;
    }

    /**
     * With remote notifications enabled: registers with Google when there is no token yet, else
     * registers the token with the backend again once a day, or at once after enablePush.
     */
    synchronized void refresh() {
        NotificationAnalytics store = NotificationAnalytics.getInstance(context);
        if (store.config == null || !store.config.isRemoteEnabled()) {
            return;
        }
        registration.config = store.config;
        registration.save();
        if (registration.token == null) {
            requestRegistration();
        } else if (System.currentTimeMillis() - store.lastSyncTime > SYNC_INTERVAL) {
            schedule("GCM:registerOnTfg");
        } else {
            return;
        }
        store.setLastSyncTime(System.currentTimeMillis()).save();
    }

    void requestRegistration() {
        schedule("GCM:registerOnGoogle");
    }

    /** Gets the token from Google, then asks for the backend registration. */
    boolean registerOnGoogle() {
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            registration.setToken(instanceID.getToken(registration.config.getGcmProjectNumber(), "GCM"));
            registration.instanceId = instanceID.getId();
            registration.appId = context.getPackageName();
            registration.save();
        } catch (IOException e) {
            return false;
        }
        schedule("GCM:registerOnTfg");
        return true;
    }

    private void schedule(String tag) {
        GcmNetworkManager.getInstance(context).schedule(new OneoffTask.Builder()
                .setService(GcmNetworkManagerService.class)
                .setTag(tag)
                .setExecutionWindow(0L, 30L)
                .build());
    }

    static class Registration {
        private transient SharedPreferences preferences;
        String token;
        String instanceId;
        String appId;
        NotificationConfig config;
        long lastRegisteredAt;

        void setToken(String token) {
            this.token = token;
        }

        void setLastRegisteredAt(long time) {
            this.lastRegisteredAt = time;
        }

        synchronized void save() {
            preferences.edit().putString("registration", NotificationManager.gson.toJson(this)).apply();
        }
    }
}
