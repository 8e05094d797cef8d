/*
 * Handles an Instance ID token refresh by clearing and saving the stored token and last
 * registration time, then asking NotificationState to start a fresh registration.
 */
package com.eldatec.libs.notifications;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Listener for refresh token requests.
 */
@SuppressWarnings("WeakerAccess")
public class GcmInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        NotificationState state = NotificationState.getInstance(this);
        state.registration.setToken(null);
        state.registration.setLastRegisteredAt(0L);
        state.registration.save();

        state.requestRegistration();
    }
}
