/*
 * Writes error entries to the Android log under the tag "JNI", with the throwable's stack trace.
 */
package com.eldatec.libs.jni.logger;

import android.util.Log;

/**
 * Log of the JNI wrappers.
 */
public class Logger {

    private static final String TAG = "JNI";

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
