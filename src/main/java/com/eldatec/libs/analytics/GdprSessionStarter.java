package com.eldatec.libs.analytics;

import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.gdpr.OnConsentResolvedCallback;

import java.util.Collections;

/**
 * Each session reports the user's GDPR consent as the event "gdpr_consent" once GDPRHelper has
 * resolved it.
 */
class GdprSessionStarter {

    static void start(final AnalyticsManager manager, GDPRHelper gdprHelper) {
        gdprHelper.addOnConsentResolvedCallback(new OnConsentResolvedCallback() {
            @Override
            public void onConsentResolved(GDPRHelper.ConsentStatus status) {
                manager.sendEvent("gdpr_consent", Collections.singletonMap("status", status.name()));
            }
        });
    }
}
