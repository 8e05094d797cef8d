package com.eldatec.libs.jni;

import android.content.Context;

/**
 * Wrapper used to provide time services to the core.
 */
public class NtpPoolWrapper implements NtpPoolJNI {

    private Context context;

    public NtpPoolWrapper(Context context) {
        this.context = context;
    }
}
