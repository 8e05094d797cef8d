/*
 * Handles the three notification actions, each carrying a NotificationInfo. Every action records
 * an analytics event ("NotificationReceived", "NotificationAccepted" or "NotificationDismissed")
 * and flushes it right away. DISPLAY then forwards the JSON payload to NotificationDisplayService.
 * OPEN resolves an activity class by name and starts it with the info attached. DISMISS only
 * records its event.
 */
package com.eldatec.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Broadcast receiver for notifications.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * The action for displaying a notification.
     *
     * @see #ACTION_OPEN
     * @see #ACTION_DISMISS
     */
    @SuppressWarnings("WeakerAccess")
    static final String ACTION_DISPLAY = "com.eldatec.libs.notifications.action.DISPLAY";

    /**
     * The action for opening/selecting a notification.
     *
     * @see #ACTION_DISPLAY
     * @see #ACTION_DISMISS
     */
    @SuppressWarnings("WeakerAccess")
    static final String ACTION_OPEN = "com.eldatec.libs.notifications.action.OPEN";

    /**
     * The action for dismissing a notification.
     *
     * @see #ACTION_DISPLAY
     * @see #ACTION_OPEN
     */
    @SuppressWarnings("WeakerAccess")
    static final String ACTION_DISMISS = "com.eldatec.libs.notifications.action.DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Decode the NotificationInfo object
        NotificationInfo info = NotificationInfo.fromIntent(intent);
        // An intent whose info cannot be decoded is ignored, whatever its action.
        if (info == null) {
            return;
        }

        // Process this according to the received action
        switch (intent.getAction()) {
            case ACTION_DISPLAY:
                dispatchReceived(context, info, intent);
                break;

            case ACTION_DISMISS:
                reportDismissed(context, info);
                break;

            case ACTION_OPEN:
                openNotification(context, info);
                break;

            // Any other action is ignored.
            default:
                break;
        }
    }

    /**
     * Dispatches the "received on device" event for this notification.
     *
     * @param context The context for checking the settings.
     * @param info    The information about the notification that was sent.
     */
    private static void dispatchReceived(Context context, @NonNull NotificationInfo info, Intent intent) {
        // Record a "NotificationReceived" event
        NotificationAnalytics analytics = NotificationAnalytics.getInstance(context).setInfo(info);
        // All three handlers build the same parameter set and differ only in the event name.
        AnalyticsEvent event = new AnalyticsEvent();
        event.name = "NotificationReceived";
        event.parameters.put("Id", info.getCode());
        // Joins title and text with " - ". For example, "Hi" and "Come back" give "Hi - Come
        // back", and a null part appears as "null".
        event.parameters.put("Message", info.getTitle() + " - " + info.getText());
        event.parameters.put("When", AnalyticsEvent.timestamp());
        event.parameters.put("Remote", String.valueOf(info.isRemote()));
        // Flushing immediately sends the event now instead of leaving it queued.
        analytics.record(event).flush();

        // Let the `NotificationDisplayService` take care of it from here
        Intent displayIntent = new Intent();
        // Forwards the original JSON string from the incoming intent rather than encoding info
        // again.
        displayIntent.putExtra(NotificationInfo.TAG,
                intent.getStringExtra(NotificationInfo.TAG));
        NotificationDisplayService.enqueue(context, displayIntent);
    }

    /**
     * Processes the "notification opened" event, launching the appropriate activity or processing the notification data as required by settings.
     *
     * @param context The context for checking the settings.
     * @param info    The information about the notification that was sent.
     */
    private static void openNotification(Context context, @NonNull NotificationInfo info) {
        // Record a "Notification Accepted" event
        NotificationAnalytics analytics = NotificationAnalytics.getInstance(context);
        AnalyticsEvent event = new AnalyticsEvent();
        event.name = "NotificationAccepted";
        event.parameters.put("Id", info.getCode());
        event.parameters.put("Message", info.getTitle() + " - " + info.getText());
        event.parameters.put("When", AnalyticsEvent.timestamp());
        event.parameters.put("Remote", String.valueOf(info.isRemote()));
        analytics.record(event).flush();

        // Determine the name of the Activity to be launched
        String activityName;
        // A main-target notification always opens NotificationActivity; otherwise the activity
        // named in the info is used. A null or empty name ends here, after the event has already
        // been recorded.
        if (info.isTargetMain()) {
            activityName = NotificationActivity.class.getName();
        } else {
            activityName = info.getTargetActivity();
        }
        if (TextUtils.isEmpty(activityName)) {
            return;
        }

        // Prepare the Intent for launching the Activity
        Intent activityIntent;
        try {
            // The class is loaded by name. If the name cannot be resolved, the method returns
            // without launching anything.
            Class<?> clazz = Class.forName(activityName);
            activityIntent = new Intent(context, clazz);
        } catch (Exception e) {
            return;
        }

        // Set the specific flags and prepare for launching
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setPackage(context.getPackageName())
                .putExtra(NotificationInfo.TAG, info.toJson());

        // Launch the Activity
        try {
            // FLAG_ACTIVITY_NEW_TASK, added above, is required to start an activity from a
            // receiver's non-Activity context. FLAG_ACTIVITY_CLEAR_TOP clears activities above an
            // existing instance of the target. Launch failures are ignored.
            context.startActivity(activityIntent);
        } catch (Exception ignore) {
        }
    }

    /**
     * Processes the "notification dismissed" event, reporting it back to the analytics provider.
     *
     * @param context The context.
     * @param info    The information about the notification that was sent.
     */
    private static void reportDismissed(Context context, @NonNull NotificationInfo info) {
        // Record a "Notification Dismissed" event
        NotificationAnalytics analytics = NotificationAnalytics.getInstance(context);
        // A dismissal is only recorded; nothing is launched.
        AnalyticsEvent event = new AnalyticsEvent();
        event.name = "NotificationDismissed";
        event.parameters.put("Id", info.getCode());
        event.parameters.put("Message", info.getTitle() + " - " + info.getText());
        event.parameters.put("When", AnalyticsEvent.timestamp());
        event.parameters.put("Remote", String.valueOf(info.isRemote()));
        analytics.record(event).flush();
    }
}
