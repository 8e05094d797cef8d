/*
 * Used as a plain function value that only logs, at info level, the response it receives.
 */
package com.ralnozo.channelsdk.cocos

import android.util.Log
import com.ralnozo.zqyx.net.entity.RalnozoGeneralResponse

internal object PlayerIdSaveCallback : (RalnozoGeneralResponse) -> Unit {
    override fun invoke(response: RalnozoGeneralResponse) {
        Log.i(TAG, "bindPlayerAndRalnozoId: $response")
    }

}
