package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * Hears analytics sessions and every event sent (once is true for sendEventOnce).
 */
public interface AnalyticsListener {
    void onSessionStarted();

    void onSessionEnded();

    void onEvent(String name, Map<String, String> params, boolean once);
}
