package com.eldatec.libs.notifications;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** An analytics event kept in the notification store until it is sent. */
class AnalyticsEvent {

    String name;
    final Map<String, String> parameters = new HashMap<>();

    /** Now, in UTC, as yyyy-MM-dd'T'HH:mm:ss'Z'. */
    static String timestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
