/*
 * Stand-in for the GameAnalytics SDK (an analytics service, not rebuilt): it records what it is
 * given in `recorded` and sends nothing.
 */
package com.gameanalytics.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameAnalytics {

    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<>());

    public static void setEnabledManualSessionHandling(boolean enabled) {
        recorded.add("manualSessionHandling " + enabled);
    }

    public static void startSession() {
        recorded.add("startSession");
    }

    public static void endSession() {
        recorded.add("endSession");
    }

    public static void addDesignEventWithEventId(String eventId) {
        recorded.add("design " + eventId);
    }

    public static void addErrorEventWithSeverity(GAErrorSeverity severity, String message) {
        recorded.add("error " + severity + " " + message);
    }
}
