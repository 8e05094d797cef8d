/*
 * Stand-in for the Topaz (Localytics) analytics SDK, an analytics service not rebuilt here: it
 * records what it is given in `recorded` and sends nothing; it holds no install info.
 */
package com.localytics.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TopazClient {

    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<>());

    public static void integrate(SupportedPlatforms platform, boolean synchronousServer) {
        recorded.add("integrate " + platform + " synchronous=" + synchronousServer);
    }

    public static void openSession(Activity activity) {
        recorded.add("openSession");
    }

    public static void closeSession(Activity activity) {
        recorded.add("closeSession");
    }

    public static void tagEvent(String name, Map<String, String> attributes, Map<String, String> header) {
        recorded.add("tagEvent " + name + " " + sorted(attributes) + " header " + sorted(header));
    }

    public static void tagScreen(String name) {
        recorded.add("tagScreen " + name);
    }

    public static String getInfo(String name) {
        return null;
    }

    private static Map<String, String> sorted(Map<String, String> map) {
        return map == null ? null : new TreeMap<>(map);
    }
}
