/*
 * Connects a Cocos2d-x game activity to ChannelSdk. The constructor builds the SDK with callbacks
 * for game events, purchases, player state and order making, and the lifecycle methods pass
 * activity events on to it. Native code calls the @JniCall methods for login, logout, purchases,
 * anti-addiction and account data, and results go back through external functions such as
 * onLoginFinish, onRalnozoIdChange and onFetchedConsumeAmount. The ralnozoId is held in memory and
 * also stored through Cocos2dxHelper, while the player id is held only in memory and alone decides
 * isLogged. onGameActivityCreate must run before anything reads the restored ralnozoId.
 */
package com.ralnozo.channelsdk.cocos

import android.content.Intent
import android.util.Log
import com.ralnozo.zqyx.net.CommonApi
import com.ralnozo.zqyx.net.HOST
import com.ralnozo.zqyx.util.LogStashWrapper
import com.ralnozo.zqyx.util.toast
import com.eldatec.libs.jni.CoreActivity
import com.lorroria.channelsdk.ChannelSdk
import com.lorroria.channelsdk.core.impl.GameBridge
import com.lorroria.channelsdk.core.impl.IAPBridge
import com.lorroria.channelsdk.core.impl.OrderMaker
import com.lorroria.channelsdk.core.impl.OrderMakingHandler
import com.lorroria.channelsdk.core.impl.PlayerBridge
import org.cocos2dx.lib.Cocos2dxActivity
import org.cocos2dx.lib.Cocos2dxHelper
import org.json.JSONException
import org.json.JSONObject

internal const val TAG = "ChannelSdkWrapper"

@Suppress(
    "FunctionName",
    "KotlinJniMissingFunction",
    "UNUSED",
    "UNUSED_PARAMETER"
)
class ChannelSdkWrapper(val activity: Cocos2dxActivity) {

    /**
     * Stored under the key "savedRalnoZoId" by saveRalnozoId, read back in onGameActivityCreate
     * and cleared by requestLogout.
     */
    internal var savedRalnozoId: String = ""
    /**
     * Held only in memory, so it is empty after a process restart until native code calls
     * savePlayerId again.
     */
    private var savedPlayerId: String = ""

    internal var channelUid: String = ""

    internal val channelSdk: ChannelSdk

    init {
        val sdk = ChannelSdk(
            activity,
            object: GameBridge {
                override fun notifyChannelSdkInitResult(info: String) {
                    onChannelSdkInitResult(info)
                }
                override fun restartGameFromApp() {
                    onRestartRequest()
                }
            },
            PurchaseBridge(this),
            PlayerStateBridge(this),
            object: OrderMaker {
                override fun makeOrder(
                    playerExtra: String,
                    productId: String,
                    displayName: String,
                    orderMakingHandler: OrderMakingHandler
                ) {
                    // Without a ralnozoId no pre-order can be placed. The pay wrapper is told the
                    // purchase was cancelled and the handler gets a failure with no order, and the
                    // return keeps the request from going out.
                    if (savedRalnozoId.isBlank()) {
                        LogStashWrapper.logStash("info",
                            "PreOrderFailed", mapOf(
                                "ralnozoId" to savedRalnozoId,
                                "productId" to productId,
                                "reason" to "User-Login-Required"))
                        activity.toast("请先登录")
                        CoreActivity.getRalnozoPayWrapper().notifyPurchaseCancelled(productId)
                        orderMakingHandler.onMakeOrderResult(false, null)
                        return
                    }
                    LogStashWrapper.logStash("info",
                        "PreOrderStart", mapOf(
                            "ralnozoId" to savedRalnozoId,
                            "productId" to productId))
                    // yybParam is read when the order is made, so a value assigned after
                    // construction is used. The callback receives the product id, the handler and
                    // the display name.
                    CommonApi.preOrder(savedRalnozoId,
                        productId,
                        yybParam = yybParam,
                        onResult = ProductOrderCallback(productId, orderMakingHandler, displayName))
                }
            }
        )

        // Applies the native login host; the thgames SDK receives it as well.
        trySetRalnozoApiHostWithBuildConfig(sdk)

        // channelSdk is a val assigned only here, so trySetRalnozoApiHostWithBuildConfig takes the
        // new SDK as a parameter instead of reading the field.
        channelSdk = sdk
    }

    private fun trySetRalnozoApiHostWithBuildConfig(sdk: ChannelSdk) {
        // HOST is set from native code for every channel. Only the one channel checked below also
        // gets the host pushed into the SDK by reflection, and a missing or failing method is
        // printed, not thrown.
        HOST = getNativeRalnozoLoginHost()
        if (sdk.channel != "thgames") {
            return
        }
        try {
            val method = ChannelSdk::class.java.getMethod("setRalnozoApiHost", String::class.java)
            method.invoke(sdk, HOST)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    var isRalnozoChannelVisitor: Boolean = false

    /**
     * Created on first use, which can be onPause or onResume. The lambdas read channelUid,
     * channelUserAge and isRalnozoChannelVisitor at call time, so later changes are seen.
     */
    internal val antiAddictionManager: AntiAddictionManager by lazy {
        AntiAddictionManager(
            activity,
            { openPlayerCenter() },
            { showRealNameView() },
            { activity.runOnGLThread {
                refreshAccountView()
            } },
            { channelUid },
            { channelUserAge },
            { isRalnozoChannelVisitor }
        )
    }

    /**
     * A null or empty id sends code 3 to native code and stores nothing. Otherwise the id is saved
     * first, which fires either onRalnozoIdChange or a view refresh, and only then is code 1 sent.
     */
    internal fun fetchedRalnozoIdAndPlayerId(ralnozoId: String?) {
        Log.i(TAG, "fetchedRalnozoIdAndPlayerId: $ralnozoId")
        if (ralnozoId.isNullOrEmpty()) {
            onLoginFinish(3)
        } else {
            saveRalnozoId(ralnozoId)
            onLoginFinish(1)
        }
    }

    fun onGameActivityCreate() {
        channelSdk.onGameActivityCreate()
        // Only the ralnozoId is restored. savedPlayerId stays empty, so isLogged is false until
        // savePlayerId runs.
        savedRalnozoId = Cocos2dxHelper.getStringForKey("savedRalnoZoId", "")
    }

    fun onDestroy() {
        channelSdk.onGameActivityDestroy()
    }

    fun onPause() {
        channelSdk.onGameActivityPause()
        // The manager is stopped when the activity pauses and started again in onResume.
        antiAddictionManager.stop()
    }

    fun onResume() {
        channelSdk.onGameActivityResume()
        antiAddictionManager.start()
    }

    fun onStart() {
        channelSdk.onGameActivityStart()
    }

    fun onStop() {
        channelSdk.onGameActivityStop()
    }

    fun onRestart() {
        channelSdk.onGameActivityRestart()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        channelSdk.onGameActivityResult(requestCode, resultCode, data)
    }

    fun onNewIntent(intent: Intent?) {
        channelSdk.onGameActivityNewIntent(intent)
    }

    fun requestPurchase(playerExtra: String, productId: String, displayName: String) {
        channelSdk.requestPurchase(playerExtra, productId, displayName)
    }

    @JniCall
    fun isLogged(): Boolean {
        // Login state depends on the player id, not the ralnozoId.
        return savedPlayerId.isNotBlank()
    }

    @JniCall
    fun requestLogin () {
        // The call is posted to the UI thread, so it returns to native code before the SDK login
        // starts.
        activity.runOnUiThread {
            channelSdk.requestLogin()
        }
    }

    @JniCall
    private fun requestLogout() {
        // The SDK logout runs only when the channel allows it, but the in-memory ids and the
        // stored ralnozoId are cleared in every case, so isLogged is false afterwards either way.
        if (canLogoutFromGame()) {
            channelSdk.requestLogout()
        }
        Cocos2dxHelper.setStringForKey("savedRalnoZoId", "")
        savedRalnozoId = ""
        savedPlayerId = ""
    }

    @JniCall
    private fun requestExitGame(): Boolean {
        return channelSdk.requestExitGame()
    }

    @JniCall
    private fun saveRalnozoId(newRalnozoId: String) {
        // For example: saved "" counts as changed; saved "a" with new "a" does not, so only a
        // refresh runs; saved "a" with new "b" counts as changed. A saved id made only of spaces
        // never counts as changed.
        val ralnozoIdChanged = savedRalnozoId == "" ||
                (savedRalnozoId.isNotBlank() &&
                savedRalnozoId != newRalnozoId)
        Log.i(TAG, "savedRalnozoId: $savedRalnozoId newRalnozoId: $newRalnozoId")
        // Stored and persisted before native code is notified, so onRalnozoIdChange can read the new
        // id through getSavedRalnozoId.
        savedRalnozoId = newRalnozoId
        Cocos2dxHelper.setStringForKey("savedRalnoZoId", savedRalnozoId)
        if (ralnozoIdChanged) {
            // If a new ralnozoId is given, notifying game to reload account info.
           onRalnozoIdChange()
        } else {
            // Runs on the GL thread, like the other refreshAccountView calls in this class.
            activity.runOnGLThread {
                refreshAccountView()
            }
        }
    }

    @JniCall
    private fun savePlayerId(playerId: String) {
        Log.i(TAG, "savedRalnozoId: $savedRalnozoId savePlayerId: $playerId")
        savedPlayerId = playerId
        // Binds with whatever ralnozoId is held now, which may be empty.
        CommonApi.bindPlayerAndRalnozoId(savedPlayerId, savedRalnozoId, PlayerIdSaveCallback)
    }

    @JniCall
    private fun getSavedRalnozoId(): String = savedRalnozoId

    @JniCall
    private fun getSavedPlayerId(): String = savedPlayerId

    @JniCall
    private fun getUserName(): String = channelSdk.getUserName()

    @JniCall
    private fun isVisitor(): Boolean = channelSdk.isVisitor()

    @JniCall
    private fun hasRealNameAuth(): Boolean = channelSdk.hasRealNameAuth()

    @JniCall
    fun openPlayerCenter() {
        activity.runOnUiThread {
            // If the SDK refuses, the request is dropped without any notice to native code.
            if (!channelSdk.canOpenPlayerCenter()) { return@runOnUiThread }
            channelSdk.openPlayerCenter()
        }
    }

    @JniCall
    fun showRealNameView() {
        activity.runOnUiThread {
            channelSdk.showRealNameView()
        }
    }

    @JniCall
    fun canLogoutFromGame(): Boolean {
        return channelSdk.canLogoutFromGame()
    }

    @JniCall
    fun getUpdateUrl(): String {
        // getChannel returns a fixed literal, so the same branch is always taken. Any channel not
        // listed falls back to a market URI built from the package name.
        return when (getChannel()) {
            "aligames" -> "https://a.9game.cn/zhanquyingxiong/"
            "baidu" -> "https://shouji.baidu.com/game/27017836.html"
            "bilibili" -> "https://www.biligame.com/detail/?id=103139"
            "huawei" -> "https://appgallery1.huawei.com/#/app/C100594967"
            "flyme" -> "http://app.meizu.com/games/public/detail?package_name=com.cyrator.ralnozo.zq.mz"
            "thgames" -> "https://portal.example/"
            "qihoo" -> "http://zhushou.360.cn/detail/index/soft_id/4029977"
            "qq" -> "https://sj.qq.com/myapp/detail.htm?apkName=com.tencent.tmgp.ralnozo"
            "xiaomi" -> "http://app.mi.com/details?id=com.cyrator.ralnozo.zq.mi"
            else -> "market://details?id=" + activity.packageName
        }
    }

    @JniCall
    fun getAntiAddictionRawState(): Int {
        // Native code receives only the raw int. showAntiAddictionAlert turns it back into a state
        // with AntiAddictionState.valueOf.
        return antiAddictionManager.getAntiAddictionState().raw
    }

    @JniCall
    fun showAntiAddictionAlert(rawState: Int, withoutAsk: Boolean) {
        // valueOf gives null for an unknown raw value. In that case no alert is shown and nothing
        // is reported back.
        val state = AntiAddictionState.valueOf(rawState)
        if (state != null) {
            activity.runOnUiThread {
                antiAddictionManager.showAntiAddictionAlert(state, withoutAsk)
            }
        }
    }

    @JniCall
    fun getMinorPlayedToday(): Int { return antiAddictionManager.getMinorTodayPlayTimeInMin() }

    @JniCall
    fun getVisitorPlayedTotal(): Int { return antiAddictionManager.getVisitorTotalTimeInMin() }

    @JniCall
    fun getMinorPlayTimeLeft(): Int { return antiAddictionManager.getMinorLeftTime() }

    @JniCall
    fun isAntiAddictionHandledInChannel(): Boolean {
        // True for every channel except the two listed. Because getChannel is fixed, the result is
        // fixed as well.
        return !arrayOf("thgames", "huawei").contains(getChannel())
    }

    /**
     * Holds the last amount reported as a success. It is 0 until a fetch succeeds, and it is reset
     * to 0 when a successful reply has no usable consumeAmount.
     */
    private var fetchedConsumeAmount = 0.0f

    @JniCall
    fun fetchConsumeAmount() {
        CommonApi.getConsumeAmount(savedRalnozoId) {
            // A blank error message counts as success even if data is null, lacks the key or
            // cannot be parsed. For example, a reply with no consumeAmount reports (true, 0.0,
            // ""), and a consumeAmount of 12.5 reports (true, 12.5, "").
            if (it.errorMessage.isNullOrBlank()) {
                var amount: Float? = null
                val data = it.data
                if (data != null && data.has("consumeAmount")) {
                    try {
                        amount = data.getDouble("consumeAmount").toFloat()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                fetchedConsumeAmount = amount ?: 0.0f
                onFetchedConsumeAmount(true, fetchedConsumeAmount, "")
            } else {
                onFetchedConsumeAmount(false, 0.0f, it.errorMessage)
            }
        }
    }

    @JniCall
    fun setRalnoZoLoginHost(host: String) {
        try {
            // HOST is assigned before the reflective call, so the global host changes even if the
            // method lookup fails. Unlike the constructor path, this one tries the SDK call on
            // every channel.
            HOST = host
            val method = ChannelSdk::class.java.getMethod("setRalnozoApiHost", String::class.java)
            method.invoke(channelSdk, HOST)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JniCall
    fun getChannel(): String {
        // Every channel-dependent choice in this class goes through this value.
        return "xiaomi"
    }

    private external fun getNativeRalnozoLoginHost(): String

    private external fun onChannelSdkInitResult(info: String)

    private external fun onFetchedConsumeAmount(successful: Boolean, amount: Float, info: String?)

    internal var channelUserAge: Int = 0

    internal var aligamesAccountId: String? = null

    internal var yybParam: JSONObject? = null

    private external fun onLoginFinish(returnCode: Int)

    private external fun onRalnozoIdChange()

    private external fun onRestartRequest()

    external fun refreshAccountView()
}
