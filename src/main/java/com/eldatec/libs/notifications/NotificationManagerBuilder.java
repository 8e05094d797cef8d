/*
 * Collects what the full NotificationManager constructor needs, checks it in build, and then
 * constructs the manager, which sets the singleton as a side effect. The analytics manager, remote
 * config and default config are required. When the default config enables remote notifications, a
 * project number, a user id and an app name must also be present. The user id and opt-outs are
 * otherwise optional and passed on as given.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.remoteconfig.RemoteConfig;

import java.util.List;

/**
 * Builder for {@link NotificationManager} instances, to be used only once when the notification
 * service is initialized the first time, as appropriate.
 */
public class NotificationManagerBuilder {

    private final Context context;
    private AnalyticsManager analyticsManager;
    private RemoteConfig remoteConfig;
    private NotificationConfig config;
    private String userId;
    private List<String> optOuts;
    private boolean debug;

    public NotificationManagerBuilder(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // Kept as given; the manager itself stores the application context.
        this.context = context;
    }

    public NotificationManagerBuilder withAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    public NotificationManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        return this;
    }

    public NotificationManagerBuilder withDefaultConfig(NotificationConfig config) {
        this.config = config;
        return this;
    }

    /**
     * The backend user identifier.
     * @param userId the user identifier
     * @return NotificationManagerBuilder
     */
    public NotificationManagerBuilder withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public NotificationManagerBuilder withOptOuts(List<String> optOuts) {
        this.optOuts = optOuts;
        return this;
    }

    public NotificationManagerBuilder withDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Checks run in a fixed order and the first failure throws. A missing analytics manager raises
     * IllegalStateException, while the other failures raise IllegalArgumentException.
     */
    public NotificationManager build() {
        if (analyticsManager == null) {
            throw new IllegalStateException("Analytics manager cannot be null");
        }

        if (remoteConfig == null) {
            throw new IllegalArgumentException("Remote config cannot be null");
        }

        if (config == null) {
            throw new IllegalArgumentException("Default config cannot be null");
        } else  {
            // The remote requirements are checked against the default config only. A remote config
            // applied later is not checked here.
            if (config.isRemoteEnabled()) {
                if (TextUtils.isEmpty(config.getGcmProjectNumber())) {
                    throw new IllegalArgumentException("The GCM project number in the default config must be specified");
                }
                else if (TextUtils.isEmpty(userId)) {
                    // The user id checked here is the one given to withUserId.
                    throw new IllegalArgumentException("The TFG user ID in the default config must be specified");
                }
                else if (TextUtils.isEmpty(config.getGcmAppName())) {
                    throw new IllegalArgumentException("The TFG app name in the default config must be specified");
                }
            }
        }

        // userId and optOuts may be null when remote is off; they go to the store unchanged.
        return new NotificationManager(
            context,
            userId,
            optOuts,
            analyticsManager,
            remoteConfig,
            config,
            debug
        );
    }
}
