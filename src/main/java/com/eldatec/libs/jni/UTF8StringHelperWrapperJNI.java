package com.eldatec.libs.jni;

import android.content.Context;

/**
 * UTF-8 text helpers of the core; holds the application context they need.
 */
public class UTF8StringHelperWrapperJNI {

    private static Context context;

    public static void setContext(Context context) {
        UTF8StringHelperWrapperJNI.context = context;
    }
}
