/*
 * Base for ad backends: subclasses load and show ads and report outcomes through the notify
 * helpers, which pass the native pointer unchanged to native callbacks. Callbacks go to the Cocos
 * GL thread once an activity is set, and otherwise run on the caller's thread.
 */
package com.ralnozo.zqyx.ads

import android.app.Activity
import org.cocos2dx.lib.Cocos2dxActivity

abstract class AdProvider(activity: Activity) {
    private var cocosActivity: Cocos2dxActivity? = null

    /**
     * Call this before the notify helpers so that their callbacks are posted to the GL thread.
     */
    fun setCocos2dxActivityForRunOnGLThread(cocosActivity: Cocos2dxActivity) {
        this.cocosActivity = cocosActivity
    }

    abstract fun loadAd()
    abstract fun setSlotIdAndUserId(slotId: String, userId: String, nativePointer: Long)
    abstract fun showAd(): Boolean

    protected fun notifyAdLoaded(nativePointer: Long) = runOnGL {
        onAdLoadedNative(nativePointer)
    }

    protected fun notifyAdPlaySucceed(nativePointer: Long) = runOnGL {
        onAdPlaySucceedNative(nativePointer)
    }

    protected fun notifyAdPlayFailed(error: String, nativePointer: Long) = runOnGL {
        onAdPlayFailedNative(error, nativePointer)
    }

    private external fun onAdLoadedNative(nativePointer: Long)
    private external fun onAdPlaySucceedNative(nativePointer: Long)
    private external fun onAdPlayFailedNative(error: String, nativePointer: Long)

    // Runs on the GL thread when a Cocos activity is set, otherwise directly
    private fun runOnGL(f: () -> Unit) {
        // runOnGLThread returns Unit, not null, so f() runs directly only when no activity has
        // been set.
        cocosActivity?.runOnGLThread { f() } ?: f()
    }
}
