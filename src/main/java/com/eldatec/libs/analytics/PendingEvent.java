package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * An event sent while no session was open, stored as JSON until the next session starts.
 */
class PendingEvent {
    final String name;
    final Map<String, String> params;
    final boolean once;

    PendingEvent(String name, Map<String, String> params, boolean once) {
        this.name = name;
        this.params = params;
        this.once = once;
    }
}
