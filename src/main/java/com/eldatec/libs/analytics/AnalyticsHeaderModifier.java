package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * Adds entries to the header that AnalyticsManager.createHeader builds.
 */
public interface AnalyticsHeaderModifier {
    void editHeader(Map<String, String> headers);
}
