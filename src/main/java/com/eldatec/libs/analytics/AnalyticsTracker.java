package com.eldatec.libs.analytics;

import android.app.Activity;

import java.util.Map;

/**
 * One analytics service that AnalyticsManager hands sessions, events and screens to.
 */
interface AnalyticsTracker {
    void start(Activity activity);

    void end(Activity activity);

    void sendEvent(String name, Map<String, String> params);

    void trackScreen(String name);
}
