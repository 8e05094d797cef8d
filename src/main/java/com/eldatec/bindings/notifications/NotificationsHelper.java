/*
 * Configures the notification library once, then passes local-notification and push requests to
 * its singleton. finishInit builds a NotificationConfig from the stored icon id and the given
 * title, app name and project number. It then initializes NotificationManager with the app
 * context, remote config, analytics and player id. The other methods call
 * NotificationManager.getInstance(), so finishInit must run before any of them.
 */
package com.eldatec.bindings.notifications;

import com.eldatec.bindings.core.CoreActivity;
import com.eldatec.bindings.remoteconfig.RemoteConfigHelper;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.notifications.NotificationConfig;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.NotificationManager;

public class NotificationsHelper {

    /**
     * Zero means no icon was set, and finishInit then leaves the config's icon untouched; the
     * value is read only inside finishInit, so set it before that call.
     */
    private static int mDefaultIconId;

    public static void setDefaultIconId(int resourceId) {
        mDefaultIconId = resourceId;
    }

    private static void finishInit(String playerId, String appName,
                                   String projectNumber, String defaultTitle) {
        NotificationConfig config = new NotificationConfig().setDefaultTitle(defaultTitle);
        if (mDefaultIconId != 0) {
            config.setDefaultIcon(mDefaultIconId);
        }

        // AnalyticsManager.getInstance() throws IllegalArgumentException until the analytics
        // builder's finishInit has run, so analytics must be initialized first.
        NotificationManager.init(CoreActivity.getContext())
                .withRemoteConfig(RemoteConfigHelper.getRemoteConfig())
                .withAnalyticsManager(AnalyticsManager.getInstance())
                .withDefaultConfig(config.setGcmAppName(appName).setGcmProjectNumber(projectNumber)
                        .setEnabled(true))
                .withDebug(CoreActivity.isDebug())
                .withUserId(playerId).build();
    }

    private static void scheduleLocalNotification(
            byte[] idBytes, byte[] titleBytes, byte[] messageBytes, long delayInMillis) {
        // The byte arrays are decoded with the platform default charset, and wake-up is turned off
        // for this notification.
        NotificationInfo info = new NotificationInfo()
                .withCode(new String(idBytes))
                .withTitle(new String(titleBytes))
                .withText(new String(messageBytes))
                .withWakeUp(false)
                .withDelayInMillis(delayInMillis);
        NotificationManager.getInstance().notify(info);

    }

    private static void clearLocalNotifications() {
        NotificationManager.getInstance().clear();
    }

    private static void enablePushNotification(String token) {
        NotificationManager.getInstance().enablePush(token);
    }
}
