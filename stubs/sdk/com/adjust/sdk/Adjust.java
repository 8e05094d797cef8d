/*
 * Stand-in for the Adjust SDK (an analytics service, not rebuilt): it records what it is given in
 * `recorded` and sends nothing.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {

    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<>());

    public static void onCreate(AdjustConfig adjustConfig) {
        recorded.add("onCreate " + adjustConfig.appToken + " " + adjustConfig.environment);
    }

    public static String getAdid() {
        return null;
    }

    public static void trackEvent(AdjustEvent event) {
        recorded.add("trackEvent " + event.eventToken + " " + event.callbackParameters
                + (event.currency == null ? "" : " " + event.revenue + " " + event.currency));
    }

    public static void onResume() {
        recorded.add("onResume");
    }

    public static void onPause() {
        recorded.add("onPause");
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        recorded.add("appWillOpenUrl " + url);
    }
}
