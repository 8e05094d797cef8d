/*
 * Adapts the Xiaomi game center SDK to the BaseChannelSdk contract, covering init, login,
 * real-name checks, payment, exit and activity lifecycle. initSdk loads a native library before
 * calling Init and reports the outcome to gameBridge. requestLogin stores the account's uid,
 * session and name in fields that the real-name lookup and showRealNameView reuse, so those depend
 * on a prior successful login. Payments start from onOrderMakeSuccess and are reported through
 * iapBridge. Every platform call goes through safeGetMiCommplatformInstance, so a failed instance
 * lookup skips the call instead of crashing.
 */
package com.lorroria.channelsdk

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.lorroria.channelsdk.core.BaseChannelSdk
import com.lorroria.channelsdk.core.entity.LoginResult
import com.lorroria.channelsdk.core.entity.OrderInfo
import com.lorroria.channelsdk.core.entity.PurchaseResult
import com.lorroria.channelsdk.core.impl.GameBridge
import com.lorroria.channelsdk.core.impl.IAPBridge
import com.lorroria.channelsdk.core.impl.OrderMaker
import com.lorroria.channelsdk.core.impl.PlayerBridge
import com.lorroria.channelsdk.net.XiaomiApi
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.OnExitListner
import com.xiaomi.gamecenter.sdk.OnInitProcessListener
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener
import com.xiaomi.gamecenter.sdk.OnPayProcessListener
import com.xiaomi.gamecenter.sdk.OnRealNameVerifyProcessListener
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo

import org.json.JSONObject

/**
 * The constructor only forwards its arguments to BaseChannelSdk, which holds the activity and the
 * bridges used by every method here.
 */
class ChannelSdk(
    gameActivity: Activity,
    gameBridge: GameBridge,
    iapBridge: IAPBridge,
    playerBridge: PlayerBridge,
    orderMaker: OrderMaker
) : BaseChannelSdk(gameActivity, gameBridge, iapBridge, playerBridge, orderMaker) {

    override fun canOpenPlayerCenter(): Boolean {
        return false
    }

    override fun canLogoutFromGame(): Boolean {
        return false
    }

    override fun getChannel(): String {
        return "xiaomi"
    }

    override fun isVisitor(): Boolean {
        return false
    }

    // The Xiaomi channel has no WeChat app id.
    override fun getWxId(): String {
        return ""
    }

    // Posts the given block to the main thread.
    private val uiHandler = Handler(Looper.getMainLooper())
    private fun runOnUiThread(f: () -> Unit) { uiHandler.post { f() } }

    /**
     * Removes every "appId=" occurrence from the meta-data value, so "appId=123" yields "123". A
     * missing entry yields an empty string.
     */
    internal fun getAppId(): String {
        return getApplicationMetaDataString("xiaomiAppId")?.replace("appId=", "") ?: ""
    }
    /**
     * Strips "appKey=" in the same way as getAppId. Only initSdk reads it.
     */
    private fun getAppKey(): String {
        return getApplicationMetaDataString("xiaomiAppKey")?.replace("appKey=", "") ?: ""
    }
    /**
     * Strips "appSecret=" like getAppId. The value is passed with the app id to each real-name
     * lookup.
     */
    internal fun getAppSecret(): String {
        return getApplicationMetaDataString("xiaomiAppSecret")?.replace("appSecret=", "") ?: ""
    }

    /**
     * Reports to the game exactly once per Init path: an error message if the native library is
     * missing, or an empty string when Init finishes.
     */
    override fun initSdk() {
        try {
            // The load must succeed before MiCommplatform.Init runs. On UnsatisfiedLinkError the
            // method returns early, so Init is never called.
            System.loadLibrary("connectionbase")
        } catch (ex: UnsatisfiedLinkError) {
            ex.printStackTrace()
            return gameBridge.notifyChannelSdkInitResult("xiaomi SDK does not support current abi")
        }

        val app = gameActivity.application
        val appInfo = MiAppInfo()
        appInfo.appId = getAppId()
        appInfo.appKey = getAppKey()
        MiCommplatform.Init(app, appInfo, object : OnInitProcessListener {
            override fun finishInitProcess(loginMethods: MutableList<String>?, gameConfig: Int) {
                // An empty string is passed here, while the failure path above passes a message.
                gameBridge.notifyChannelSdkInitResult("")
            }

            override fun onMiSplashEnd() {}
        })
    }

    /**
     * Filled only by a CODE_OK login. They keep their previous values after a failed or cancelled
     * login.
     */
    private var xiaomiUid = ""
    private var xiaomiSessionId = ""
    private var xiaomiUserName = ""
    private var xiaomiUserAge = 0

    /** The account's real-name age at Xiaomi, 0 for none; real-name verification updates it. */
    fun getUserAge(): Int = xiaomiUserAge
    /**
     * Written only from real-name lookups. hasRealNameAuth and showRealNameView read it.
     */
    private var xiaomiUserVerified = false

    override fun requestLogin() {
        safeGetMiCommplatformInstance()?.miLogin(gameActivity, object : OnLoginProcessListener {
            override fun finishLoginProcess(resultCode: Int, accountInfo: MiAccountInfo?) {
                // Maps the Xiaomi result code to a login status: 0 gives CODE_OK, -12 gives
                // CODE_CANCEL, and -102 or any other code gives CODE_ERROR.
                val loginStatus = when (resultCode) {
                    -102 -> LoginResult.CODE_ERROR
                    -12 -> LoginResult.CODE_CANCEL
                    0 -> LoginResult.CODE_OK
                    else -> LoginResult.CODE_ERROR
                }
                val loginResult = LoginResult(
                    loginStatus,
                    JSONObject(
                        mapOf(
                            "uid" to accountInfo?.uid,
                            "nikename" to accountInfo?.nikename,
                            "sessionId" to accountInfo?.sessionId
                        )
                    ).toString()
                )

                // Only CODE_OK with account info triggers the real-name lookup. The game is
                // notified only after that lookup returns, so the verification fields are present
                // in the result.
                if (loginResult.statusCode == LoginResult.CODE_OK && accountInfo != null) {
                    xiaomiUid = accountInfo.uid
                    xiaomiSessionId = accountInfo.sessionId
                    // Without a nickname the name falls back to "xm" plus the uid's first six
                    // characters, so uid "12345678" gives "xm123456".
                    xiaomiUserName = accountInfo.nikename ?: "xm" + accountInfo.uid.take(6)
                    XiaomiApi.fetchRealNameInfo(
                        getAppId(),
                        getAppSecret(),
                        xiaomiUid,
                        xiaomiSessionId){ realNameInfo ->
                        xiaomiUserVerified = realNameInfo?.isVerified ?: false
                        // Both values fall back (to false and 0) when the lookup returns null, so
                        // the game is still notified.
                        xiaomiUserAge = realNameInfo?.age ?: 0

                        val tokenResult = JSONObject(
                            mapOf(
                                "uid" to xiaomiUid,
                                "sessionId" to xiaomiSessionId,
                                "nikename" to xiaomiUserName,
                                "xiaomiUserVerified" to xiaomiUserVerified,
                                "xiaomiUserAge" to xiaomiUserAge
                            )
                        )
                        // Replaces the raw result built above with one that also carries the
                        // verification fields.
                        loginResult.channelRawResult = tokenResult.toString()
                        playerBridge.notifyLoginResult(loginResult)
                    }
                } else {
                    playerBridge.notifyLoginResult(loginResult)
                }
            }
        })
    }

    override fun requestLogout() {
    }

    /**
     * Called after an order is created, and turns it into a Xiaomi payment request.
     */
    override fun onOrderMakeSuccess(orderInfo: OrderInfo) {
        val miBuyInfo = MiBuyInfo()
        miBuyInfo.cpOrderId = orderInfo.orderId
        miBuyInfo.cpUserInfo = "cpUserInfo "
        // This is integer division, so 1200 cents gives an amount of 12.
        miBuyInfo.amount = orderInfo.priceInCent / 100
        safeGetMiCommplatformInstance()?.miUniPay(gameActivity, miBuyInfo, object : OnPayProcessListener {
            override fun finishPayProcess(ret: Int) {
                // The result is posted to the main thread before the status is mapped and the game
                // is notified.
                runOnUiThread {
                    // ret 0 gives status 1, ret -18004 gives status 2, and any other code gives
                    // status 3. The raw code is also kept as a string in the result.
                    val purchaseStatus = when (ret) {
                        -18004 -> 2
                        0 -> 1
                        else -> 3
                    }

                    val purchaseResult = PurchaseResult(
                        purchaseStatus,
                        orderInfo,
                        ret.toString()
                    )
                    iapBridge.notifyPurchaseResult(purchaseResult)
                }
            }
        })
    }

    /**
     * Always returns true, whether or not the platform instance is available. The activity stack
     * is closed only when the exit callback reports 10001.
     */
    override fun requestExitGame(): Boolean {
        safeGetMiCommplatformInstance()?.miAppExit(gameActivity, object : OnExitListner {
            override fun onExit(ret: Int) {
                if (ret == 10001) {
                    gameActivity.finishAffinity()
                }
            }
        })
        return true
    }

    override fun openPlayerCenter() {
    }

    override fun getUserName(): String {
        return xiaomiUserName
    }

    override fun hasRealNameAuth(): Boolean {
        return xiaomiUserVerified
    }

    /**
     * Does nothing once the account is verified. Otherwise it opens the Xiaomi verification flow,
     * and on success it repeats the real-name lookup with the uid and session stored at login.
     */
    override fun showRealNameView() {
        if (xiaomiUserVerified) {
            return
        }
        safeGetMiCommplatformInstance()?.realNameVerify(gameActivity, object : OnRealNameVerifyProcessListener {
            override fun closeProgress()  {}
            override fun onSuccess() {
                XiaomiApi.fetchRealNameInfo(
                        getAppId(),
                        getAppSecret(),
                        xiaomiUid,
                        xiaomiSessionId){ realNameInfo ->
                    xiaomiUserVerified = realNameInfo?.isVerified ?: false
                    xiaomiUserAge = realNameInfo?.age ?: 0
                    // Tells the game to re-read hasRealNameAuth and getUserAge after the fields
                    // are updated.
                    playerBridge.notifyRealNameChange()
                }
            }
            // A failed verification changes no state and notifies nobody.
            override fun onFailure() {
            }
        })
    }

    /**
     * The base class handling runs first, then the Xiaomi SDK is told about the activity.
     */
    override fun onGameActivityCreate() {
        super.onGameActivityCreate()
        safeGetMiCommplatformInstance()?.onMainActivityCreate(gameActivity)
    }

    override fun onGameActivityDestroy() {
        super.onGameActivityDestroy()
        safeGetMiCommplatformInstance()?.onMainActivityDestory()
    }

    /**
     * Catches only IllegalStateException from getInstance, logs it and returns null, so callers
     * using ?. skip their platform call.
     */
    private fun safeGetMiCommplatformInstance(): MiCommplatform? {
      return try {
           MiCommplatform.getInstance()
      } catch (ex: IllegalStateException) {
           ex.printStackTrace()
           null
      }
    }

}
