/*
 * Stand-in for Google Play services' GcmNetworkManager (a device service, not rebuilt here): a
 * scheduled task starts its service at once with the task's tag.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(OneoffTask task) {
        context.startService(new Intent("com.google.android.gms.gcm.ACTION_TASK_READY")
                .setClass(context, task.service).putExtra("tag", task.tag));
    }
}
