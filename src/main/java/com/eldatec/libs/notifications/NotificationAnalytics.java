package com.eldatec.libs.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.EventManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification library's persistent store, kept as JSON in the "NotificationAnalytics"
 * preferences: the active config (null until a manager applies one), the analytics events not
 * yet sent, the scheduled notifications, the last id given out, the user id, opt-outs, debug flag,
 * the last known notification permission and the last push sync time. Setters return the store;
 * save writes it.
 */
public class NotificationAnalytics {

    private static final String PREFERENCES = "NotificationAnalytics";
    private static NotificationAnalytics instance;

    private transient SharedPreferences preferences;

    NotificationConfig config;
    final List<AnalyticsEvent> pendingEvents = new ArrayList<>();
    Boolean notificationsEnabled;
    boolean debug;
    String userId;
    List<String> optOuts;
    long lastSyncTime;
    private final List<NotificationInfo> scheduled = new ArrayList<>();
    private int lastId;

    public static synchronized NotificationAnalytics getInstance(Context context) {
        if (instance == null) {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            instance = NotificationManager.gson.fromJson(preferences.getString("store", "{}"), NotificationAnalytics.class);
            instance.preferences = preferences;
        }
        return instance;
    }

    public synchronized void save() {
        preferences.edit().putString("store", NotificationManager.gson.toJson(this)).apply();
    }

    /** A new notification id, never given before on this install. */
    synchronized int nextId() {
        return ++lastId;
    }

    NotificationAnalytics setConfig(NotificationConfig config) {
        this.config = config;
        return this;
    }

    NotificationAnalytics setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    NotificationAnalytics setOptOuts(List<String> optOuts) {
        this.optOuts = optOuts;
        return this;
    }

    NotificationAnalytics setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    NotificationAnalytics setNotificationsEnabled(Boolean enabled) {
        this.notificationsEnabled = enabled;
        return this;
    }

    NotificationAnalytics setLastSyncTime(long time) {
        this.lastSyncTime = time;
        return this;
    }

    /** A copy, so that callers may remove entries while they walk it. */
    synchronized List<NotificationInfo> getScheduled() {
        return new ArrayList<>(scheduled);
    }

    synchronized void addScheduled(NotificationInfo info) {
        // The info is changed and scheduled again for its next delay, so a copy is kept.
        scheduled.add(NotificationInfo.fromJson(info.toJson()));
    }

    synchronized void removeScheduled(NotificationInfo info) {
        scheduled.remove(info);
    }

    /** The notification being received has fired: it is no longer scheduled. */
    synchronized NotificationAnalytics setInfo(NotificationInfo info) {
        if (scheduled.remove(info)) {
            save();
        }
        return this;
    }

    synchronized NotificationAnalytics record(AnalyticsEvent event) {
        pendingEvents.add(event);
        return this;
    }

    synchronized NotificationAnalytics clearPendingEvents() {
        pendingEvents.clear();
        return this;
    }

    /** Saves the recorded events and asks the running manager to send them now. */
    void flush() {
        save();
        EventManager.get().fire(new SessionStartEvent());
    }

    /** Tells the running manager that a session started, so the pending events are sent. */
    public static class SessionStartEvent {
    }
}
