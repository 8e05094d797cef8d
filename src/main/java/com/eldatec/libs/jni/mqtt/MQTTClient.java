package com.eldatec.libs.jni.mqtt;

import android.content.Context;

/**
 * MQTT messaging of the core; holds the application context it needs.
 */
public class MQTTClient {

    private static Context context;

    public static void setContext(Context context) {
        MQTTClient.context = context;
    }
}
