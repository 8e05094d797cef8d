/*
 * Part of Android's stand-in (Robolectric runs no JobScheduler work): work queued for a
 * JobIntentService is started as a service intent, which the start runs (Host.deliver).
 */
package game;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JobIntentService.class)
public class ShadowJobIntentService {

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        context.startService(new Intent(work).setComponent(component));
    }
}
