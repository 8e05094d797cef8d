package com.eldatec.libs.analytics;

/**
 * Install facts that AnalyticsManager.getInfo answers.
 */
public enum AnalyticsInfo {
    IS_FRESH_INSTALL
}
