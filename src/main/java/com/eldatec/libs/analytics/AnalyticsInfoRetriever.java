package com.eldatec.libs.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.eldatec.libs.core.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about this install, kept in the "AnalyticsInfo" preferences. A run is the life of one
 * Application. The run that finds no record is the first run (for the whole run) and stores the
 * activation date and a first-install id; each run records its access date, so the last access
 * date is the previous run's (this run's on the first run). Dates are UTC,
 * yyyy-MM-dd'T'HH:mm:ss'Z'.
 */
public class AnalyticsInfoRetriever {

    private static final String PREFERENCES = "AnalyticsInfo";
    private static Context run;
    private static boolean firstRun;
    private static String lastAccessDate;

    public static String getAdvertisingId(Context context) {
        try {
            String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            return id == null ? "" : id;
        } catch (Exception e) {
            Logger.warn(AnalyticsInfoRetriever.class, e);
            return "";
        }
    }

    public static String getLastAccessDate(Context context) {
        recordRun(context);
        return lastAccessDate;
    }

    public static String getActivationDate(Context context) {
        return recordRun(context).getString("activation_date", "");
    }

    public static String getFirstInstallId(Context context) {
        return recordRun(context).getString("first_install_id", "");
    }

    /** True while the app has never been updated since it was installed. */
    public static boolean isFirstInstall(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isFirstRun(Context context) {
        recordRun(context);
        return firstRun;
    }

    private static synchronized SharedPreferences recordRun(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (run != context.getApplicationContext()) {
            run = context.getApplicationContext();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = format.format(new Date());
            firstRun = !preferences.contains("activation_date");
            lastAccessDate = preferences.getString("last_access_date", now);
            SharedPreferences.Editor editor = preferences.edit().putString("last_access_date", now);
            if (firstRun) {
                editor.putString("activation_date", now).putString("first_install_id", UUID.randomUUID().toString());
            }
            editor.commit();
        }
        return preferences;
    }
}
