package com.eldatec.libs.jni;

import android.content.Context;

/**
 * Wrapper used to provide network services to the core.
 */
public class NetworkWrapper implements NetworkJNI {

    private Context context;

    public NetworkWrapper(Context context) {
        this.context = context;
    }
}
