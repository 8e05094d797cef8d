/*
 * No-op ad backend: loading and slot setup do nothing, and showAd always reports false.
 */
package com.ralnozo.zqyx.ads

import android.app.Activity

class AdProviderDummy(activity: Activity) : AdProvider(activity) {
    override fun loadAd() {
        // Ignore
    }

    override fun setSlotIdAndUserId(slotId: String, userId: String, nativePointer: Long) {
        // Ignore
    }

    override fun showAd(): Boolean {
        return false
    }
}
