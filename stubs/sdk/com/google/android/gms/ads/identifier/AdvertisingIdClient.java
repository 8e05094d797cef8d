/*
 * Stand-in for Google Play services' advertising-id client (a device service, not rebuilt here):
 * it answers no id, and the user's limit-ad-tracking choice from the setting ads.limit.tracking
 * (default false).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(Boolean.getBoolean("ads.limit.tracking"));
    }

    public static final class Info {

        private final boolean limitAdTracking;

        Info(boolean limitAdTracking) {
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return null;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
