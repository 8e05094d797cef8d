/*
 * Runs scheduled registration tasks, choosing the work by the task tag. One tag registers with
 * Google through NotificationState. The other sends the stored registration to TokenRegistrar and
 * records when it succeeded.
 */
package com.eldatec.libs.notifications;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

/**
 * Task service for completing the notification registration tasks.
 */
@SuppressWarnings("WeakerAccess")
public class GcmNetworkManagerService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams taskParams) {
        // Prepare to execute the task
        NotificationState state = NotificationState.getInstance(this);
        boolean okay;

        switch (taskParams.getTag()) {
            case "GCM:registerOnGoogle":
                okay = state.registerOnGoogle();
                break;

            case "GCM:registerOnTfg":
                okay = TokenRegistrar.register(state.registration.token, state.registration.instanceId, state.registration.appId,
                        state.registration.config.getGcmAppName(), state.context, state.registration.lastRegisteredAt);
                if (okay) {
                    // The time is saved only on success, so a retried attempt still passes the
                    // previous lastRegisteredAt.
                    state.registration.setLastRegisteredAt(System.currentTimeMillis());
                    state.registration.save();
                }
                break;

            default:
                // An unknown tag fails without asking for a retry. A known task that fails returns
                // RESCHEDULE below, so it is tried again.
                return GcmNetworkManager.RESULT_FAILURE;
        }

        // Check for overall success
        if (okay) {
            return GcmNetworkManager.RESULT_SUCCESS;
        } else {
            return GcmNetworkManager.RESULT_RESCHEDULE;
        }
    }
}
