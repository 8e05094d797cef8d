/*
 * Adapts AnalyticsTracker to the Flurry SDK. Flurry is initialized with the application context on
 * the first start only. Every start then sets consent from GDPRHelper's current status before
 * opening the session, so a consent change takes effect at the next session.
 */
package com.eldatec.libs.analytics;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.eldatec.libs.gdpr.GDPRHelper;

import java.util.Map;

/**
 * Sends to Flurry; each session start tells Flurry whether the user has granted GDPR consent.
 */
class FlurryTracker implements AnalyticsTracker {

    private final GDPRHelper gdprHelper;
    private boolean initialized;
    private final String apiKey;

    FlurryTracker(String apiKey, GDPRHelper gdprHelper) {
        this.apiKey = apiKey;
        this.gdprHelper = gdprHelper;
    }

    @Override
    public void start(Activity activity) {
        if (!initialized) {
            FlurryAgent.init(activity.getApplicationContext(), apiKey);
            initialized = true;
        }
        // Any status other than Granted, including one not yet resolved, is sent as no consent.
        FlurryAgent.setConsent(gdprHelper.getCurrentConsent() == GDPRHelper.ConsentStatus.Granted);
        FlurryAgent.onStartSession(activity);
    }

    @Override
    public void end(Activity activity) {
        FlurryAgent.onEndSession(activity);
    }

    @Override
    public void sendEvent(String name, Map<String, String> params) {
        FlurryAgent.logEvent(name, params);
    }

    @Override
    public void trackScreen(String name) {
        // The screen name is not passed on, since onPageView takes none.
        FlurryAgent.onPageView();
    }
}
