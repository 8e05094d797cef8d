package com.eldatec.libs.notifications;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

class NotificationUtils {

    /** Whether the user lets this app post notifications. */
    static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
