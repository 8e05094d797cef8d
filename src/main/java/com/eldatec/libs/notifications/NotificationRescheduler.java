/*
 * Receives a broadcast and sets again the alarms of all stored notification schedules through a
 * minimal NotificationManager.
 */
package com.eldatec.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that reschedules the alarms of all stored notifications.
 */
public class NotificationRescheduler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The one-argument constructor loads only the context, AlarmManager and store, and
        // leaves the running manager's instance in place.
        new NotificationManager(context).rescheduleAll();
    }
}
