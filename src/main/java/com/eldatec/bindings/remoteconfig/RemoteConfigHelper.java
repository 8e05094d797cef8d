package com.eldatec.bindings.remoteconfig;

import com.eldatec.bindings.core.CoreActivity;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.remoteconfig.RemoteConfig;

/**
 * The game's one RemoteConfig, built on first use once analytics is set up; it checks for an
 * update at once and on each resume, as RemoteConfig.onStart asks.
 */
public class RemoteConfigHelper {

    private static RemoteConfig remoteConfig;

    public static synchronized RemoteConfig getRemoteConfig() {
        if (remoteConfig == null) {
            remoteConfig = RemoteConfig.init(CoreActivity.getContext())
                    .withAnalyticsManager(AnalyticsManager.getInstance())
                    .withDebug(CoreActivity.isDebug())
                    .build();
            CoreActivity.registerToOnResume(new CoreActivity.Callback() {
                @Override
                public void call() {
                    remoteConfig.onStart();
                }
            });
            CoreActivity.registerToOnPause(new CoreActivity.Callback() {
                @Override
                public void call() {
                    remoteConfig.onStop();
                }
            });
            remoteConfig.onStart();
        }
        return remoteConfig;
    }
}
