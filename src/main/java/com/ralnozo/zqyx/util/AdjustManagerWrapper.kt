package com.ralnozo.zqyx.util

import android.app.Activity
import android.content.Intent
import com.adjust.sdk.Adjust
import com.eldatec.libs.jni.util.AdjustHelper

/**
 * Starts Adjust for the game activity and hands it the links of new intents.
 */
class AdjustManagerWrapper(private val activity: Activity) {
    init {
        AdjustHelper.initAdjust(activity)
    }

    fun onNewIntent(intent: Intent?) {
        intent?.data?.let { Adjust.appWillOpenUrl(it, activity) }
    }
}
