/*
 * Initializes the game SDK with this app's ID and key when the Android process creates its
 * Application, before any activity starts.
 */
package com.cyrator.ralnozo.zq.mi.context

import android.app.Application
import com.xiaomi.game.plugin.stat.MiGamePluginStat
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        //这里是你自己的game Appid 与AppKey
        val appInfo = MiAppInfo()
        appInfo.setAppId("YOUR_APP_ID")
        appInfo.setAppKey("YOUR_APP_KEY")

        // Both check flags are set before Init runs, so they are already in place during
        // initialization.
        MiCommplatform.setCheckSDKElements(false)
        MiGamePluginStat.setCheckInitEnv(false)
        MiCommplatform.Init(this, appInfo, null)
    }
}
