/*
 * Stand-in for the Flurry analytics SDK, an analytics service not rebuilt here: it records what it
 * is given in `recorded` and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent {

    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<>());

    public static void init(Context context, String apiKey) {
        recorded.add("init " + apiKey);
    }

    public static void setConsent(boolean granted) {
        recorded.add("consent " + granted);
    }

    public static void onStartSession(Context context) {
        recorded.add("onStartSession");
    }

    public static void onEndSession(Context context) {
        recorded.add("onEndSession");
    }

    public static void logEvent(String name, Map<String, String> parameters) {
        recorded.add("logEvent " + name + " " + (parameters == null ? null : new TreeMap<>(parameters)));
    }

    public static void onPageView() {
        recorded.add("onPageView");
    }
}
