package com.eldatec.libs.analytics;

/**
 * Hears analytics sessions open and close.
 */
public interface AnalyticsSessionListener {
    void onSessionStarted();

    void onSessionEnded();
}
