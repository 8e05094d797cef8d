/*
 * Checks NotificationInfo requests, then either broadcasts one at once or sets one AlarmManager
 * alarm per delay. Each broadcast or alarm delivers the notification's JSON to
 * NotificationBroadcastReceiver. Persistent state lives in the NotificationAnalytics store: the
 * active config, user id and opt-outs, pending analytics events, and the list of scheduled
 * notifications that clearSchedules and rescheduleAll walk. The full constructor, used by
 * NotificationManagerBuilder, sends pending events, records permission changes, clears everything
 * and then applies the remote config, which schedules retention notifications again. Each later
 * remote update applies the config again.
 */
package com.eldatec.libs.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.EventListener;
import com.eldatec.libs.core.EventManager;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Notification manager service. This service handles local and remote notifications. Create the
 * instance with the initializer <code>NotificationManager.init()</code>.
 *
 * This will throw an {@link IllegalStateException} if another instance was previously
 * initialized.
 *
 * Examples:
 *
 * <b>1.</b> Creating an instance of NotificationManager (only once).
 * <pre>{@code
 * new NotificationManagerBuilder(context)
 *         .withAnalyticsManager(analyticsManager)
 *         .withRemoteConfig(remoteConfig)
 *         .withDefaultConfig(defaultConfig)
 *         .withDebug(isDebug)
 *         .build();
 * }</pre>
 *
 * <b>2.</b> Build and send the notification for a local event. Delays in seconds / hours / days
 * are also possible. Basic notification info shown with its small icon.
 *
 * <pre>{@code
 * NotificationInfo scheduledNotification = new NotificationInfo()
 *         .withCode("my_notification_code")
 *         .withSmallIcon(R.drawable.small_icon)
 *         .withTitle("Notification info")
 *         .withText("Notification text");
 * if (simulateDelay) {
 *     scheduledNotification.withDelayInSeconds(15);
 * }
 * NotificationManager.getInstance().notify(scheduledNotification);
 * }</pre>
 */
public class NotificationManager {

    static final String TAG = "NotificationManager";

    /**
     * Code that marks retention notifications. applyConfig cancels all schedules with this code
     * before building them again.
     */
    static final String RETENTION_CODE = "retention";

    /**
     * Set by the full constructor and returned by getInstance. init refuses to start once it is
     * set. The one-argument constructor that NotificationRescheduler uses leaves it alone.
     */
    private static NotificationManager instance;

    static final Gson gson = new Gson();

    private final Context context;
    private final AlarmManager alarmManager;
    private final NotificationAnalytics store;
    /**
     * Only the full constructor sets this. On an instance built by the one-argument constructor it
     * stays null, so the methods that send analytics are reached only from the full constructor
     * and its listener.
     */
    private AnalyticsManager analyticsManager;

    /**
     * The constructor executed by NotificationManagerBuilder. The created instance should then be
     * reused by calling NotificationManager.getInstance.
     */
    NotificationManager(Context context, String userId, List<String> optOuts,
        @NonNull AnalyticsManager analyticsManager,
        @NonNull RemoteConfig remoteConfig,
        @NonNull NotificationConfig defaultConfig,
        boolean isDebug) {

        this(context);
        instance = this;
        store.setUserId(userId);
        store.setOptOuts(optOuts);
        store.setDebug(isDebug);
        // Set before sendPendingEvents and checkNotificationPermission, because both send events
        // through it.
        this.analyticsManager = analyticsManager;

        sendPendingEvents();
        checkNotificationPermission();
        // Cancels shown notifications, the badge and every stored schedule. applyConfig below
        // therefore starts with no alarms and sets the retention alarms again itself.
        clear();

        // register session tracker
        EventManager.get().unregister(SessionEventListener.class);
        // Any listener of this class is unregistered first, so one left by an earlier instance
        // does not also react to session starts.
        EventManager.get().register(new SessionEventListener());

        // register remote update listener
        if (!remoteConfig.hasDefaultValue(NotificationConfig.CONFIG_TAG)) {
            // The builder's config is added as the default only when no default exists yet. A
            // default defined elsewhere is kept and used instead.
            remoteConfig.defineDefaultValue(NotificationConfig.CONFIG_TAG, defaultConfig);
        }
        // Applies the current config at once. The cast requires this key to hold a
        // NotificationConfig.
        applyConfig(remoteConfig.getData(NotificationConfig.CONFIG_TAG));
        remoteConfig.registerListener(new UpdateListener() {
            @Override
            public void onUpdateStarted() {
            }

            @Override
            public void onUpdateFinished() {
                // Each finished update applies the config again. That cancels the retention alarms
                // and sets them again, with delays counted from the moment of the update.
                NotificationConfig config = remoteConfig.getData(NotificationConfig.CONFIG_TAG);
                applyConfig(config);
            }

            @Override
            public void onUpdateUnnecessary() {

            }

            @Override
            public void onUpdateFailed() {

            }
        });
    }

    NotificationManager(Context context) {
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        store = NotificationAnalytics.getInstance(context);
    }

    public Context getContext() {
        return context;
    }

    //region AuxFunctions

    // ---------------------------------------------------------------------------------------------
    // AuxFunctions
    // ---------------------------------------------------------------------------------------------

    /*
     * Send pending analytics events stored in the notification store, then clear them.
     */
    private synchronized void sendPendingEvents() {
        if (store.pendingEvents.isEmpty()) {
            return;
        }
        for (AnalyticsEvent event: store.pendingEvents) {
            // Each stored event gets a LastSessionTime parameter added just before it is sent.
            event.parameters.put("LastSessionTime", AnalyticsInfoRetriever.getLastAccessDate(context));
            analyticsManager.sendEvent(event.name, event.parameters);
        }
        // Cleared and saved only after the loop finishes, so if a send throws, the events stay
        // stored.
        store.clearPendingEvents().save();
    }

    /**
     * Compare the value stored with the actual notification setting. Send the appropriate
     * event if different and store the new value.
     */
    private synchronized void checkNotificationPermission() {
        boolean enabled = NotificationUtils.areNotificationsEnabled(context);
        // The event fires on first run, when nothing is stored, or when the setting changed. For
        // example, stored true and now false sends NotificationPermissionNo. The current value is
        // stored either way.
        if (store.notificationsEnabled == null || !store.notificationsEnabled.equals(enabled)) {
            String action = enabled ? "NotificationPermissionYes" : "NotificationPermissionNo";
            analyticsManager.sendEvent(action);
        }
        store.setNotificationsEnabled(enabled).save();
    }

    /**
     * Store the new configuration and reschedule retention notifications if enabled.
     */
    private synchronized void applyConfig(NotificationConfig config) {
        // An empty default title falls back to the app label, so notify's title check passes even
        // when the config has no title.
        if (TextUtils.isEmpty(config.getDefaultTitle())) {
            PackageManager pm = context.getPackageManager();
            config.setDefaultTitle(context.getApplicationInfo().loadLabel(pm).toString());
        }
        // Saved first because notify, called below, reads store.config for its enabled, icon and
        // title checks.
        store.setConfig(config).save();
        // clear retention schedules to reschedule if enabled or clear if disabled
        clearSchedules(RETENTION_CODE);
        // A disabled config leaves the retention alarms cancelled and skips the remote refresh.
        if (!config.isEnabled()) return;
        if (config.shouldScheduleRetentionNotifications()) {
            // One request with several retention days becomes one alarm per day value, each with
            // its own id and its own randomly picked message.
            notify(
                new NotificationInfo()
                    .withCode(RETENTION_CODE)
                    .withSmallIcon(config.getDefaultIcon())
                    .withTitle(config.getRetentionTitle())
                    .withRandomTexts(config.getRetentionMessages())
                    .withDelayInDays(config.getRetentionDays())
                    .withTargetMain(true)
            );
        }
        if (config.isRemoteEnabled()) {
            NotificationState.getInstance(context).refresh();
        }
    }

    //endregion AuxFunctions

    //region Core

    // ---------------------------------------------------------------------------------------------
    // Core
    // ---------------------------------------------------------------------------------------------

    /**
     * Enable remote notifications for the given user.
     *
     * @param userId the backend identifier
     */
    public synchronized void enablePush(String userId) {
        store.config.setRemoteEnabled(true);
        store.setUserId(userId);
        // Zeroed so that the refresh below sees no earlier sync.
        store.setLastSyncTime(0L);
        store.save();
        NotificationState.getInstance(context).refresh();
    }

    /**
     * Enable remote notifications with the given opt out codes. This will perform
     * the changes described in the enablePush method.
     *
     * @param userId the backend identifier
     * @param optOuts opt out codes
     */
    public synchronized void enablePush(String userId, String[] optOuts) {
        if (optOuts == null) {
            // A null array becomes a list holding one empty string, not an empty list.
            optOuts = new String[] { "" };
        }
        store.setOptOuts(Arrays.asList(optOuts));
        enablePush(userId);
    }

    /**
     * Triggers a local notification. This service filters and discards notifications with no
     * appropriate values to be displayed.
     *
     * @param notification encapsulated notification info
     */
    public synchronized void notify(NotificationInfo notification) {

        if (notification == null) {
            return;
        }

        // check is enabled
        if (!store.config.isEnabled()) {
            return;
        }

        // check has icon
        if (notification.getSmallIcon() == 0 && store.config.getDefaultIcon() == null) {
            // A missing icon is allowed when the config has one, because prepareForDisplay copies
            // the default icon later.
            return;
        }

        // check has code
        if (TextUtils.isEmpty(notification.getCode())) {
            return;
        }

        // check can construct a notification
        if (notification.getCustomNotification() == null) {
            // Title and text may come later from config defaults or random texts through
            // prepareForDisplay. These checks only ensure that some source exists.
            if (TextUtils.isEmpty(notification.getTitle())
                && TextUtils.isEmpty(store.config.getDefaultTitle())) {
                return;
            }
            if (TextUtils.isEmpty(notification.getText())
                && (notification.getRandomTexts() == null
                || notification.getRandomTexts().length == 0)) {
                return;
            }
        } else {
            CustomNotification custom = notification.getCustomNotification();
            // A custom layout needs a package name and a non-zero remote view id instead of a
            // title and text.
            if (TextUtils.isEmpty(custom.getPackageName())) {
                return;
            }
            if (custom.getRemoteViewId() == 0) {
                return;
            }
        }

        // assign unique ID
        if (notification.isTimestamped()) {
            // Every delay reuses and changes the same object. prepareForDisplay gives it a new id,
            // the timestamp becomes now plus that delay, and the alarm intent captures the JSON at
            // that moment. For example, delays of 1 h and 24 h give two alarms with different ids,
            // so neither alarm replaces the other.
            for (long delay: notification.getDelayInMillis()) {
                notification.prepareForDisplay(store);
                notification.timestamp = System.currentTimeMillis() + delay;
                scheduleAlarm(notification);
                store.addScheduled(notification);
            }
            store.save();
        } else {
            // A request without delays gets an id and is broadcast straight to the receiver.
            notification.prepareForDisplay(store);
            Intent intent = createDisplayIntent(notification);
            context.sendBroadcast(intent);
        }
    }

    public void sendPush(String gcmId, String text, Map<String, String> data) {
        // Uses the app name from the current config and the store's debug flag.
        TokenRegistrar.sendPush(gcmId, text, data, store.config.getGcmAppName(), context, store.debug);
    }

    //endregion Core

    //region Display

    // ---------------------------------------------------------------------------------------------
    // Display
    // ---------------------------------------------------------------------------------------------

    /**
     * Displays a non-delayed notification by broadcasting its display intent.
     *
     * @param notification the notification info model
     */
    private void showImmediately(NotificationInfo notification) {
        // Same steps as the branch of notify for requests without delays.
        notification.prepareForDisplay(store);
        Intent intent = createDisplayIntent(notification);
        context.sendBroadcast(intent);
    }

    //endregion Display

    //region Scheduling

    // ---------------------------------------------------------------------------------------------
    // Scheduling
    // ---------------------------------------------------------------------------------------------

    private void scheduleDelayed(NotificationInfo notification) {
        // Same loop as the delayed branch of notify.
        for (long delay: notification.getDelayInMillis()) {
            notification.prepareForDisplay(store);
            notification.timestamp = System.currentTimeMillis() + delay;
            scheduleAlarm(notification);
            store.addScheduled(notification);
        }
        store.save();
    }

    /**
     * Sets an alarm that broadcasts the display intent of the notification at its timestamp.
     *
     * @param notification the notification info model
     */
    private void scheduleAlarm(NotificationInfo notification) {

        Intent intent = createDisplayIntent(notification);
        // The request code is the notification id, so each scheduled copy has its own
        // PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one with the same id and intent,
        // for example when rescheduleAll sets it again.
        PendingIntent pending = PendingIntent.getBroadcast(
                context, notification.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // RTC_WAKEUP takes wall-clock milliseconds and can wake the device. A timestamp already in
        // the past fires promptly.
        alarmManager.set(AlarmManager.RTC_WAKEUP, notification.timestamp, pending);
    }

    /**
     * Prepares a display intent to be sent as a broadcast or under a pending intent to this
     * service's broadcast receiver.
     *
     * @param notification the notification info model
     * @return the display intent
     */
    private Intent createDisplayIntent(NotificationInfo notification) {
        // The action, the explicit receiver class and the JSON extra together form the intent that
        // the receiver reads through NotificationInfo.fromIntent.
        Intent intent = new Intent(NotificationBroadcastReceiver.ACTION_DISPLAY);
        intent.setClass(context, NotificationBroadcastReceiver.class);
        intent.putExtra(NotificationInfo.TAG, notification.toJson());
        return intent;
    }

    //endregion Scheduling

    //region Clear

    // ---------------------------------------------------------------------------------------------
    // Clear
    // ---------------------------------------------------------------------------------------------

    /**
     * Clears all shown notifications, the badge count and future schedules.
     */
    public synchronized void clear() {
        NotificationManagerCompat.from(context).cancelAll();
        ShortcutBadger.removeCount(context);
        // A null code cancels every stored schedule, not only retention ones.
        clearSchedules(null);
    }

    /**
     * Clears future scheduled notification alarms of the code.
     *
     * @param code the notification code to cancel, or null to cancel them all
     */
    public void clearSchedules(@Nullable String code) {
        for (NotificationInfo info: store.getScheduled()) {
            // A null code matches every entry; otherwise only entries whose code is equal are
            // cancelled.
            if (code != null && !code.equals(info.getCode())) {
                continue;
            }

            // cancel scheduled alarms
            Intent intent = new Intent(NotificationBroadcastReceiver.ACTION_DISPLAY);
            intent.setClass(context, NotificationBroadcastReceiver.class);
            // PendingIntent matching ignores extras, so an intent with the same action, class and
            // request code id finds the alarm from scheduleAlarm without rebuilding its JSON.
            PendingIntent pending = PendingIntent.getBroadcast(
                    context, info.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pending);

            // update notification store
            store.removeScheduled(info);
        }
        // The store is saved once, after all removals.
        store.save();
    }

    //endregion Clear

    //region Other

    //OS notification badge

    public boolean isBadgeSupported() {
        return ShortcutBadger.isBadgeCounterSupported(context);
    }

    //Inits util

    final synchronized void rescheduleAll() {
        // Sets the alarm again for every stored schedule, using each entry's stored timestamp and
        // id. Entries are not prepared again, so their ids and content stay as saved.
        for(NotificationInfo info: store.getScheduled()) {
            scheduleAlarm(info);
        }
    }

    /**
     * Event handler for when the session starts. This sends the pending analytics events.
     */
    private class SessionEventListener implements EventListener {

        @Override
        public boolean onEventReceived(Object event) {
            // Only session-start events send pending analytics and return true; any other event
            // returns false.
            if (event instanceof NotificationAnalytics.SessionStartEvent) {
                sendPendingEvents();
                return true;
            }
            return false;
        }
    }

    //endregion Other

    //region Initializer

    // ---------------------------------------------------------------------------------------------
    // Initializer
    // ---------------------------------------------------------------------------------------------

    /**
     * Factory to create the NotificationManager instance. The method getInstance will return
     * the instance created when running the builder.build method.
     *
     * @param context the app context
     * @return a builder for the NotificationManager
     */
    public static NotificationManagerBuilder init(Context context) {
        // This only checks the singleton. The instance itself is set later, when build() runs the
        // constructor.
        if (instance != null) {
            throw new IllegalStateException(
                    "NotificationManager.init is being called more than once.");
        }
        return new NotificationManagerBuilder(context);
    }

    /**
     * Gets the singleton instance of the NotificationManager. Set up the configuration with
     * the {@link NotificationManager#init(Context)} method.
     *
     * @return a NotificationManager instance
     */
    public static NotificationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the notification manager module before " +
                    "calling this method. Start by calling NotificationManager.init(context).");
        }
        return instance;
    }

    //endregion Initializer
}
