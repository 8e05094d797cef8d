/*
 * Adapts AnalyticsTracker to TopazClient. Construction integrates the client with the given
 * platform and server mode, and sessions, events and screens map one to one onto TopazClient
 * calls.
 */
package com.eldatec.libs.analytics;

import android.app.Activity;

import com.localytics.android.SupportedPlatforms;
import com.localytics.android.TopazClient;

import java.util.Map;

/**
 * Sends to Topaz; each event carries the header that AnalyticsManager's header modifiers build.
 */
class TopazTracker implements AnalyticsTracker {

    TopazTracker(boolean synchronousServer, SupportedPlatforms platform) {
        TopazClient.integrate(platform, synchronousServer);
    }

    @Override
    public void start(Activity activity) {
        TopazClient.openSession(activity);
    }

    @Override
    public void end(Activity activity) {
        TopazClient.closeSession(activity);
    }

    @Override
    public void sendEvent(String name, Map<String, String> params) {
        // Reads the header from the shared AnalyticsManager at each send, so header modifiers
        // added later apply to later events.
        TopazClient.tagEvent(name, params, AnalyticsManager.getInstance().createHeader());
    }

    @Override
    public void trackScreen(String name) {
        TopazClient.tagScreen(name);
    }
}
