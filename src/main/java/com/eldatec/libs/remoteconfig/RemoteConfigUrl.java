/*
 * Builds the config-service request URL and the Basic authorization header used when fetching
 * remote config. buildUrl gathers app, device and analytics identifiers, URL-encodes the string
 * values through encodeParam, and appends any extra parameters the caller passes in. It also
 * caches the finished URL in a static field that get() reads back. buildAuthHeader runs a token
 * through Cipher.decrypt and Base64-encodes the result into a Basic header value.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.core.Cipher;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RemoteConfigUrl {

    private static String url;

    private RemoteConfigUrl() {}

    /**
     * Returns an empty string for null or empty input and when UTF-8 encoding fails, so each query
     * key still gets a value, even if blank.
     */
    private static String encodeParam(String param) {
        if (!TextUtils.isEmpty(param)) {
            try {
                return URLEncoder.encode(param, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.warn(RemoteConfigUrl.class, e);
            }
        }
        return "";
    }

    static String buildAuthHeader(boolean debug) {

        String tkn = debug ? "" : "";
        tkn = Cipher.decrypt(tkn);
        // NO_WRAP keeps the Base64 output on one line, with no trailing newline inside the header
        // value.
        return "Basic " + Base64.encodeToString(tkn.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Returns null until buildUrl has run at least once; after that it returns the most recently
     * built URL.
     */
    public static String get() {
        return url;
    }

    static String buildUrl(Context context, @Nullable Map<String, String> params, boolean debug) {
        StringBuilder builder = new StringBuilder();
        // The setting remoteconfig.host can point the fetch at another config service.
        String host = System.getProperty("remoteconfig.host", debug ? "" : "https://config-service.example");
        builder.append(host).append("/config");
        String bundleId = context.getPackageName();
        int buildNumber = DeviceInfoRetriever.getAppVersionCode(context);
        String version = DeviceInfoRetriever.getAppVersionName(context);
        String region = DeviceInfoRetriever.getRegionCode();
        String language = DeviceInfoRetriever.getLanguageCode();
        String model = DeviceInfoRetriever.getDeviceModel();
        String adId = AnalyticsInfoRetriever.getAdvertisingId(context);
        String activationDate = AnalyticsInfoRetriever.getActivationDate(context);

        String firstInstallId = AnalyticsInfoRetriever.getFirstInstallId(context);
        boolean freshInstall = AnalyticsInfoRetriever.isFirstRun(context);

        // if there's a dash, we remove anything after it
        int dashIndex = version.indexOf('-');
        // For example, "1.4.2-beta" has its dash at index 5 and becomes "1.4.2"; a missing dash
        // (-1) or a leading dash (0) leaves the version unchanged.
        if (dashIndex > 0) {
            version = version.substring(0, dashIndex);
        }

        builder.append("?bundle_id=").append(encodeParam(bundleId));
        builder.append("&platform=").append(encodeParam("android"));
        // Integers and booleans are appended as they are, since their text never needs escaping.
        builder.append("&build_n=").append(buildNumber);
        builder.append("&game_v=").append(encodeParam(version));
        builder.append("&lib_v=").append(encodeParam("3.0.2-pg"));
        builder.append("&os_v=").append(encodeParam(Build.VERSION.RELEASE));
        builder.append("&region=").append(encodeParam(region));
        builder.append("&language=").append(encodeParam(language));
        builder.append("&device_type=").append(encodeParam(model));
        builder.append("&adid=").append(encodeParam(adId));
        builder.append("&activation_date=").append(encodeParam(activationDate));
        builder.append("&fiu=").append(encodeParam(firstInstallId));
        builder.append("&fresh_install=").append(freshInstall);

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Only the values go through encodeParam; keys are appended exactly as the caller
                // supplied them.
                builder.append("&").append(entry.getKey()).append("=").append(encodeParam(entry.getValue()));
            }
        }

        url = builder.toString();
        return url;
    }

}
