/*
 * Stand-in for Google Play services' task service (a device service, not rebuilt here): a task
 * that GcmNetworkManager starts runs once on a worker thread, and its result is not acted on.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TaskParams params = new TaskParams(intent.getStringExtra("tag"));
        new Thread(() -> onRunTask(params)).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
