package com.ralnozo.zqyx.ads.util

import android.app.Activity
import com.ralnozo.zqyx.ads.AdProvider

object AdProviderCreator {
    /**
     * This build carries no ByteDance ad SDK, so there is no provider to create.
     */
    @JvmStatic
    fun createAdProviderByteDance(activity: Activity): AdProvider? = null
}
