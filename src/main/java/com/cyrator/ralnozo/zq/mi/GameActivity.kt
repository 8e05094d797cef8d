/*
 * Connects the shared CoreActivity game shell to the MiCommplatform SDK for exit, login and
 * payment. Login runs the SDK login, then CommonApi.loginVerify checks the session. On success the
 * uid is stored in miUid and reported through notifyLoginInfoChanged. Purchases depend on that
 * stored uid: CommonApi.preOrder creates an order, miUniPay collects payment, and
 * CommonApi.loopFetchingPayResult confirms it before the pay wrapper is told the outcome. onCreate
 * and onDestroy forward lifecycle events to the SDK.
 */
package com.cyrator.ralnozo.zq.mi

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.widget.Toast
import com.cyrator.ralnozo.zq.common.CommonApi
import com.eldatec.libs.jni.CoreActivity
import com.eldatec.libs.jni.util.GameAnalyticsHelper
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.OnExitListner
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener
import com.xiaomi.gamecenter.sdk.OnPayProcessListener
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo

class GameActivity : CoreActivity() {

    /**
     * Stays empty until a login passes loginVerify; onRequestPurchase passes it to preOrder, so a
     * purchase made before login sends an empty uid.
     */
    private var miUid: String = ""

    override fun isDebugMode(): Boolean {
        return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    override fun getChannel(): String {
        return "xiaomi"
    }

    override fun getWxAppId(): String {
        return "WX_APP_ID_PLACEHOLDER"
    }

    override fun showExitDialog(): Boolean {
        MiCommplatform.getInstance().miAppExit(this, object : OnExitListner {
            override fun onExit(status: Int) {
                when (status) {
                    // 10001: the user confirmed leaving the game
                    10001 -> finishAffinity()
                }
            }
        })
        // Returns true at once, before the user answers the SDK dialog; only status 10001 ends the
        // app, through finishAffinity.
        return true
    }

    override fun onLoginRequest() {
        MiCommplatform.getInstance().miLogin(this, object : OnLoginProcessListener {
            override fun finishLoginProcess(code: Int, info: MiAccountInfo?) {
                when (code) {
                    // Code 0 is the only success path; any other code shows a toast, logs the code
                    // and calls onLoginRequest again, so login is offered again until it succeeds.
                    0 -> {
                        CommonApi.loginVerify(
                            channel,
                            session = info!!.sessionId,
                            uid = info.uid,
                            onResult = { response ->
                                if (response.showError(this@GameActivity, true)) {
                                    // On a verification error it logs and returns before miUid is
                                    // assigned, so the earlier uid and login state stay as they
                                    // were.
                                    GameAnalyticsHelper.logLoginFailed("xiaomi登录验证失败：" + response.toString())
                                    return@loginVerify
                                }
                                miUid = info.uid
                                notifyLoginInfoChanged(info.uid, "xiaomi account", info.sessionId, "", "0", "0")
                            }
                        )
                    }
                    else -> {
                        // runOnUiThread keeps creating and showing the Toast on the main thread.
                        runOnUiThread {
                            Toast.makeText(this@GameActivity, "登录失败" + code, Toast.LENGTH_SHORT).show()
                        }
                        GameAnalyticsHelper.logLoginFailed("xiaomi登录失败：code: " + code)
                        onLoginRequest()
                    }
                }
            }
        })
    }

    override fun onRequestPurchase(isSubscription: Boolean, productId: String) {
        CommonApi.preOrder(miUid, packageName, productId, channel, 18, onResult = { errorMessage, orderId, totalAmount, responseJson, productDescription ->
            if (!errorMessage.isNullOrBlank()) {
                Toast.makeText(this@GameActivity, errorMessage, Toast.LENGTH_SHORT).show()
                CoreActivity.getRalnozoPayWrapper().notifyPurchaseFailure(errorMessage)
                return@preOrder
            }

            val buyInfo = MiBuyInfo()
            buyInfo.cpOrderId = orderId
            buyInfo.cpUserInfo = "cpUserInfo "
            buyInfo.amount = totalAmount / 100

            MiCommplatform.getInstance().miUniPay(this@GameActivity, buyInfo, object : OnPayProcessListener {
                override fun finishPayProcess(code: Int) {
                    when (code) {
                        // SDK code 0 alone does not finish the purchase; loopFetchingPayResult
                        // must confirm the order first, and a result that showError flags is
                        // reported as a failure instead.
                        0 -> runOnUiThread {
                            CommonApi.loopFetchingPayResult(orderId) { result ->
                                if (result.showError(this@GameActivity, true)) {
                                    CoreActivity.getRalnozoPayWrapper().notifyPurchaseFailure(result.errorMessage)
                                    return@loopFetchingPayResult
                                }
                                CoreActivity.getRalnozoPayWrapper().notifyPurchaseFinished(productId, orderId, totalAmount)
                            }
                        }
                        // -18004: payment cancelled by the user
                        -18004 -> runOnUiThread {
                            CoreActivity.getRalnozoPayWrapper().notifyPurchaseCancelled(productId)
                        }
                        else -> runOnUiThread {
                            CoreActivity.getRalnozoPayWrapper().notifyPurchaseFailure("xiaomi购买失败" + code)
                        }
                    }
                }
            })
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this activity with the SDK; onDestroy releases it with onMainActivityDestory
        // after super.onDestroy.
        MiCommplatform.getInstance().onMainActivityCreate(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        MiCommplatform.getInstance().onMainActivityDestory()
    }

    /**
     * Logout and user-center requests do nothing for this channel.
     */
    override fun onLogoutRequest() {
    }

    override fun onEnterUserCenterRequest() {

    }
}
