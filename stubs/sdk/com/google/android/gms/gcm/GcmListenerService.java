/*
 * Stand-in for Google Play services' GCM message service (a device service, not rebuilt here):
 * deliver hands a message to the app's service that takes com.google.android.c2dm.intent.RECEIVE,
 * as Play services does when a push arrives; the service gets it in onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;

public abstract class GcmListenerService extends Service {

    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public abstract void onMessageReceived(String from, Bundle data);

    /** A push message from the sender, with its data as string pairs. */
    public static void deliver(Context context, String from, Map<String, String> data) {
        Intent intent = new Intent(RECEIVE).setPackage(context.getPackageName()).putExtra("from", from);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
        if (service != null) {
            context.startService(intent.setClassName(context, service.serviceInfo.name));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
