/*
 * Static helpers that read device and app facts from the platform: whether any of a fixed list of
 * su paths exists, this package's version code and name, the OS release, boot time, model, and
 * locale-based language, region and UTC offset strings. Language and region fall back to "en" and
 * "US" when the default locale lacks a two-letter code, and no method keeps state.
 */
package com.eldatec.libs.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Used to provide information about a mobile device such as the version of the app or information about the hardware.
 */
public class DeviceInfoRetriever {

    /**
     * Returns true on the first path that exists; a SecurityException from a file check ends the
     * scan and gives false.
     */
    public static boolean isRooted() {
        try {
            String paths[] = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
            };

            for (String path : paths) {
                if ((new File(path)).exists()) {
                    return true;
                }
            }

        } catch (SecurityException exception) {
        }

        return false;
    }

    public static int getAppVersionCode(Context context) {
        try {
            // Looks up this app's own package; 0 is returned if the lookup throws
            // NameNotFoundException.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            // Callers get null when the lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            return null;
        }
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static long getSystemBootTime() {
        // Current wall-clock time minus milliseconds since boot gives the boot instant in epoch
        // milliseconds, so it shifts if the device clock is changed.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    public static String getLanguageCode() {
        String languageCode = Locale.getDefault().getLanguage();

        if (!isLanguageCode(languageCode)) {
            return "en";

        } else {
            return languageCode.toLowerCase(Locale.US);
        }
    }

    private static boolean isLanguageCode(String language) {
        // Accepts exactly two letter characters such as "fr"; null, empty or three-letter codes
        // such as "fil" fail, and getLanguageCode then returns "en".
        return !TextUtils.isEmpty(language) && language.length() == 2 && Character.isLetter(language.charAt(0)) && Character.isLetter(language.charAt(1));
    }

    public static String getRegionCode() {
        String country = Locale.getDefault().getCountry();

        if (!isRegionCode(country)) {
            return "US";

        } else {
            return country.toUpperCase(Locale.US);
        }
    }

    private static boolean isRegionCode(String country) {
        return !TextUtils.isEmpty(country) && country.length() == 2 && Character.isLetter(country.charAt(0)) && Character.isLetter(country.charAt(1));
    }

    public static String getRegionTimezone() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        // The offset at the current instant includes any daylight-saving shift in effect.
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        // Builds sign, hours, minutes: 19800000 ms gives "+0530", and -12600000 gives "-0330"
        // because abs is applied to each part after truncating division.
        String offset = String.format(Locale.US, "%s%02d%02d",
            (offsetInMillis >= 0 ? "+" : "-"),
            Math.abs(offsetInMillis / 3600000),
            Math.abs((offsetInMillis / 60000) % 60));

        return offset;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
