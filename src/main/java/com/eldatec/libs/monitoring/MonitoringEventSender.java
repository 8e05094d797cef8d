/*
 * Turns named events into one-line JSON records and inserts them into the events table of the
 * shared monitoring storage. Each sender adds its prefix to the event name and its own attributes
 * to the event. send checks the enabled state on the caller's thread. All other work, including
 * the advertising-ID lookup and the JSON building, runs on the shared executor. Each record holds
 * fixed keys for device, app, time and network, followed by the merged attributes when the call
 * passed any.
 */
package com.eldatec.libs.monitoring;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.eldatec.libs.core.DeviceInfoRetriever;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class MonitoringEventSender {
    private final Context context;

    /**
     * Sender-level attributes, never null; they are merged into every event that carries
     * attributes.
     */
    private final Map<String, String> attributes;
    private final String prefix;
    /**
     * Written as ctxv in every record; a null value is stored as N/A.
     */
    private final String contextValue;
    private final ExecutorService executor;
    private final MonitoringStorage storage;
    private final EnabledCheck enabledCheck;
    /**
     * Static, so one lookup serves every sender; it stays null until a lookup succeeds.
     */
    private static String advertisingId;
    /**
     * Local switch for this sender only; send also needs the owner's EnabledCheck to pass.
     */
    private boolean enabled;

    MonitoringEventSender(@NonNull String prefix,
                          Map<String, String> attributes,
                          String contextValue,
                          @NonNull ExecutorService executor,
                          @NonNull Context context,
                          @NonNull MonitoringStorage storage,
                          @NonNull EnabledCheck enabledCheck) {
        this.context = context;
        this.prefix = prefix;
        this.attributes = attributes != null ? attributes : new HashMap<String, String>();
        this.contextValue = (contextValue != null) ? contextValue : "N/A";
        this.storage = storage;
        this.executor = executor;
        this.enabledCheck = enabledCheck;
        this.enabled = true;
    }

    public void setEnable(boolean enable) {
        enabled = enable;
    }

    public boolean isEnable() {
        return enabled && enabledCheck.isEnabled();
    }

    public void send(String eventName) {
        send(eventName, null);
    }

    public void send(final String eventName, final Map<String, String> attributes) {
        // Checked on the calling thread at the moment send is called, so disabling later does not
        // stop events already queued.
        if (!isEnable()) {
            return;
        }

        // With prefix ads and name click, the record name is ads.click. A null name formats as
        // ads.null here, but it is dropped before writing.
        final String fullName = String.format("%s.%s", prefix, eventName);
        Map<String, String> attrs = (attributes != null) ? new HashMap<>(attributes) : new HashMap<String, String>();

        // Sender attributes are applied after the call's, so the sender wins on a clash: call a=1
        // with sender a=2 gives a=2.
        Map<String, String> mergeAttrs = new HashMap<>(attrs);
        mergeAttrs.putAll(this.attributes);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Null or empty names are dropped here, after the event has already been
                    // queued.
                    if (eventName == null || eventName.length() == 0) {
                        return;
                    }

                    StringBuilder builder = new StringBuilder();
                    builder.append("{");

                    // Generamos el JSON
                    builder.append(formatJsonPair("n", escapeJson(fullName), true));
                    // The name pair goes first with no leading comma, and every later pair starts
                    // with one, so the object stays well formed however many pairs follow.
                    builder.append(formatJsonPairWithComma("lv", "android_1.0.4-pg"));
                    builder.append(formatJsonPairWithComma("au", context.getPackageName()));
                    builder.append(formatJsonPairWithComma("dp", "android"));
                    builder.append(formatJsonPairWithComma("dc", DeviceInfoRetriever.getRegionCode()));
                    builder.append(formatJsonPairWithComma("dov", DeviceInfoRetriever.getSystemVersion()));
                    builder.append(formatJsonPairWithComma("dll", DeviceInfoRetriever.getLanguageCode()));
                    builder.append(formatJsonPairWithComma("dlc", DeviceInfoRetriever.getRegionCode()));
                    builder.append(formatJsonPairWithComma("av", DeviceInfoRetriever.getAppVersionName(context)));
                    builder.append(formatJsonPairWithComma("ct", Long.toString(System.currentTimeMillis())));
                    builder.append(formatJsonPairWithComma("ctxv", contextValue));
                    // Runs on the executor thread. Once an ID is found it is reused; a failed
                    // lookup writes adid as null and is tried again on the next event.
                    builder.append(formatJsonPairWithComma("adid", getAdvertisingId()));
                    builder.append(formatJsonPairWithComma("dmo", DeviceInfoRetriever.getDeviceModel()));
                    builder.append(formatJsonPairWithComma("netw", getNetworkType()));

                    // The attrs object is written only when this call passed a map; with a null
                    // map the record has no attrs, even if the sender has attributes.
                    if (attributes != null) {
                        builder.append(String.format(",\"%s\":", "attrs"));
                        builder.append(new JSONObject(mergeAttrs).toString());
                    }

                    // The trailing newline makes each stored record exactly one line.
                    builder.append("}\n");

                    ContentValues values = new ContentValues();
                    values.put("blob_string", builder.toString());
                    // Each record is one row whose whole text sits in the blob_string column.
                    storage.database.insert("events", null, values);

                } catch (Exception e) {
                    // The event is dropped if it cannot be generated or stored
                }
            }
        });

    }

    private String getAdvertisingId() {
        if (advertisingId == null) {
            try {
                com.google.android.gms.ads.identifier.AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                advertisingId = idInfo.getId();
            } catch (Exception e) {
                // The advertising ID stays unknown
            }
        }
        return advertisingId;
    }

    private boolean isWifiConnected() {
        boolean wifiConnected = false;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            if (wifiInfo != null) {
                // A network ID of -1 means Wi-Fi is on but not joined to any network.
                if (wifiInfo.getNetworkId() != -1) {
                    wifiConnected = true;
                }
            }
        }

        return wifiConnected;
    }

    private String getNetworkType() {
        String networkType = "Unknown";
        if (isWifiConnected()) {
            networkType = "Wifi";
        } else {
            // Verificamos 2G, 3G y 4G
            switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
                // Mobile types are grouped by generation; any type not listed here keeps the
                // Unknown label.
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "4G";
                    break;

                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkType = "3G";
                    break;

                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = "2G";
                    break;
            }
        }
        return networkType;
    }

    private static String escapeJson(String source) {
        // Presized to twice the input, the length when every character needs a two-character
        // escape.
        StringBuilder escapedString = new StringBuilder(2 * source.length());
        for (int i = 0; i < source.length(); i++) {
            char current = source.charAt(i);
            switch (current) {
                case '"':
                    escapedString.append("\\\"");
                    break;
                case '\\':
                    escapedString.append("\\\\");
                    break;
                case '\b':
                    escapedString.append("\\b");
                    break;
                case '\f':
                    escapedString.append("\\f");
                    break;
                case '\r':
                    escapedString.append("\\r");
                    break;
                case '\n':
                    escapedString.append("\\n");
                    break;
                case '\t':
                    escapedString.append("\\t");
                    break;
                default:
                    // Other characters below space become six-character escapes: code 1 becomes a
                    // backslash, the letter u and 0001.
                    boolean isControlChar = current < ' ';
                    if (isControlChar) {
                        escapedString.append(String.format("\\u%04x", (int) current));
                    } else {
                        escapedString.append(current);
                    }
            }
        }

        return escapedString.toString();
    }

    private static String formatJsonPairWithComma(String key, String value) {
        return formatJsonPair(key, value, false);
    }

    /**
     * Builds one key:value fragment, with a leading comma unless isFirst: ("ct", "123", false)
     * gives ,"ct":"123". A null value is written as bare null. Neither key nor value is escaped
     * here, so callers pass already escaped text where it is needed.
     */
    private static String formatJsonPair(String key, String value, boolean isFirst) {
        String formattedPair = "";

        if (!isFirst) {
            formattedPair += ",";
        }

        String quote = "\"";
        String keyFormatted = String.format("%s%s%s", quote, key, quote);
        String valFormatted = "null";

        if (value != null) {
            valFormatted = String.format("%s%s%s", quote, value, quote);
        }

        formattedPair += String.format("%s:%s", keyFormatted, valFormatted);

        return formattedPair;
    }

    /**
     * Callback supplied by the owner, so isEnable can consult state the sender does not hold.
     */
    interface EnabledCheck {
        boolean isEnabled();
    }
}
