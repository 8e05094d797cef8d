/*
 * Wraps the Adjust SDK for the game, and initAdjust must run once with an activity before any
 * event is sent. It starts the SDK and hooks the pause and resume of every activity in the
 * application into Adjust. After that, generic events carry optional string callback parameters,
 * while the paying-success event carries revenue converted from cents. Each tracked event is also
 * logged as JSON.
 */
package com.eldatec.libs.jni.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.google.gson.Gson;
import com.taihegames.taihegamessdk.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class AdjustHelper {
    private static final String APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    private static final String EVENT_LOGIN_FAILED = "vv4u1n";
    private static final String EVENT_PAYING_SUCCESS = "mtij8c";

    /**
     * One Gson instance serves every log line; it only serializes the event for logging and plays
     * no part in what Adjust receives.
     */
    private static final Gson gson = new Gson();

    public static void initAdjust(Activity activity) {
        initAdjust(activity.getApplication());
    }

    private static void initAdjust(Application application) {
        Adjust.onCreate(new AdjustConfig(application, APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION));
        // The callbacks are registered on the application rather than the activity, so resume and
        // pause of every activity reach Adjust, not just the one passed in.
        application.registerActivityLifecycleCallbacks(getAdjustActivityLifecycleCallback());
        LogUtil.i("RalnozoAdjust", "Adjust.onCreate, adid:" + Adjust.getAdid());
    }

    public static void logAdjustEvent(String eventToken, @Nullable Map<String, String> params) {
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        if (params != null) {
            // Each map entry becomes one callback parameter; a null map sends the event with none.
            for (String key : params.keySet()) {
                adjustEvent.addCallbackParameter(key, params.get(key));
            }
        }
        Adjust.trackEvent(adjustEvent);
        LogUtil.i("RalnozoAdjust", "Adjust.trackEvent:" + gson.toJson(adjustEvent));
    }

    public static void logAdjustPayingSuccessEvent(int centsAmount) {
        AdjustEvent adjustEvent = new AdjustEvent(EVENT_PAYING_SUCCESS);
        // Revenue goes to Adjust in yuan as a double: 1999 cents becomes 19.99 CNY. The 100.0
        // divisor keeps the fraction that integer division would drop.
        adjustEvent.setRevenue(centsAmount / 100.0, "CNY");
        Adjust.trackEvent(adjustEvent);
        LogUtil.i("RalnozoAdjust", "Adjust.trackEvent(支付成功):" + gson.toJson(adjustEvent));
    }

    /**
     *
     * @param reason 登录失败原因
     */
    @Deprecated
    public static void logAdjustLoginFailedEvent(String reason) {
        // Puts the reason in a single-entry map under the key reason and reuses the generic path,
        // so the event is tracked and logged the same way.
        Map<String, String> params = new HashMap<>();
        params.put("reason", reason);
        logAdjustEvent(EVENT_LOGIN_FAILED, params);
    }

    private static Application.ActivityLifecycleCallbacks getAdjustActivityLifecycleCallback() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only resume and pause are forwarded; the other callbacks are left empty.
                Adjust.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Adjust.onPause();
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
    }

}
