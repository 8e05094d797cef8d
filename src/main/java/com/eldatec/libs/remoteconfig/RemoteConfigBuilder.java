package com.eldatec.libs.remoteconfig;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.concurrent.TimeUnit;

@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
public class RemoteConfigBuilder {

    private final Context context;
    private long updateInterval;
    private UpdateListener listener;
    private AnalyticsManager analyticsManager;
    private boolean passiveMode;
    private boolean debug;

    public RemoteConfigBuilder(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can't be null");
        }

        this.context = context;
        this.updateInterval = TimeUnit.HOURS.toMillis(2);
    }

    /**
     * Sets the specific update interval that should be used by the library.
     * This is expected in milliseconds between updates and must be higher
     * than zero.
     *
     * @param millis the update interval in milliseconds
     */
    public RemoteConfigBuilder withUpdateInterval(long millis) {
        if (millis < 1) {
            throw new IllegalArgumentException("Update interval can't be smaller than 1");
        }
        this.updateInterval = millis;
        return this;
    }

    /**
     * Provides an {@link UpdateListener} instance to be called during the config update process.
     *
     * @param listener the listener instance
     */
    public RemoteConfigBuilder withUpdateListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Provides an {@link AnalyticsManager} instance, which is required to build.
     *
     * @param analyticsManager the analytics manager instance
     */
    public RemoteConfigBuilder withAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    /**
     * Defines the passive mode of the library. In passive mode no
     * config is fetched automatically on start.
     *
     * @param passive true to disable automatic updates, false to
     *                update automatically when needed
     * @see RemoteConfig#isUpdateNeeded()
     */
    public RemoteConfigBuilder withPassiveMode(boolean passive) {
        this.passiveMode = passive;
        return this;
    }

    /**
     * Enables the library to call remote configuration in debug mode.
     * @param debug the debug mode indicator
     */
    public RemoteConfigBuilder withDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Creates the final Remote Config instance using the specified parameters.
     *
     * @return the built instance.
     */
    public RemoteConfig build() {
        if (null == analyticsManager) {
            throw new IllegalArgumentException("Analytics manager can't be null");
        }

        RemoteConfig remoteConfig = new RemoteConfig(context, updateInterval, passiveMode, debug);

        if (listener != null) {
            remoteConfig.registerListener(listener);
        }

        return remoteConfig;
    }
}
