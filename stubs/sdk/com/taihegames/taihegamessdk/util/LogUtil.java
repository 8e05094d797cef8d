/* Stand-in for the taihegames SDK's LogUtil: writes to the Android log. */
package com.taihegames.taihegamessdk.util;

import android.util.Log;

public class LogUtil {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
