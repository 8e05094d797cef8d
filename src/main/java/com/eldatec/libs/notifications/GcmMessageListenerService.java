/*
 * Turns an incoming GCM message bundle into a NotificationInfo and broadcasts it with the DISPLAY
 * action to NotificationBroadcastReceiver, which records the event and queues the notification for
 * display. The title and text come either from top-level keys or from a nested "notification"
 * bundle. Any exception thrown along the way is logged and ends the method, so a malformed
 * message shows nothing.
 */
package com.eldatec.libs.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Listener for messages from GCM.
 */
@SuppressWarnings("WeakerAccess")
public class GcmMessageListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            // Fetch the analytics engine and configuration object
            NotificationAnalytics analytics = NotificationAnalytics.getInstance(this);
            NotificationConfig config = analytics.config;
            // Drops the message when a config exists and either notifications or remote
            // notifications are not explicitly enabled.
            if ((config != null) && (!config.shouldShowRemoteNotifications())) {
                return;
            }

            // Check whether the broadcast contains a "title" key
            String title = null;
            String message = null;
            // The text is chosen in this order: "subtitle", then "body", then the title itself.
            // For example, {title:"Hi"} gives "Hi" as both title and text. A bundle with neither
            // "title" nor "notification" leaves both values null.
            if (data.containsKey("title")) {
                title = data.getString("title");
                if (data.containsKey("subtitle")) {
                    message = data.getString("subtitle");
                } else if (data.containsKey("body")) {
                    message = data.getString("body");
                } else {
                    message = title;
                }
            } else if (data.containsKey("notification")) {
                Bundle notification = data.getBundle("notification");
                title = notification.getString("title");
                message = notification.getString("body");
            }

            // Generate the NotificationInfo
            // With no config or no icon there is nothing to prepare the message from: the receiver
            // still records it, and the display service leaves it unposted for lack of an icon.
            NotificationInfo info = new NotificationInfo()
                    .withSmallIcon(config == null || config.getDefaultIcon() == null ? 0 : config.getDefaultIcon())
                    .withTitle(title)
                    .withText(message)
                    .withRemote(true)
                    .withTargetMain(true);
            if (config != null) {
                info.prepareForDisplay(analytics);
            }

            // Display the notification
            Intent intent = new Intent(NotificationBroadcastReceiver.ACTION_DISPLAY);
            intent.setClass(this, NotificationBroadcastReceiver.class);
            // The info travels as a JSON string under the same extra key that the receiver later
            // forwards to the display service.
            intent.putExtra(NotificationInfo.TAG, info.toJson());
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(NotificationManager.TAG, "Unable to show the remote message", e);
        }
    }
}
