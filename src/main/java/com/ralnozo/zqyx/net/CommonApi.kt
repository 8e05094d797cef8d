package com.ralnozo.zqyx.net

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.ralnozo.zqyx.net.entity.RalnozoGeneralResponse
import com.ralnozo.zqyx.util.LogStashWrapper
import com.ralnozo.zqyx.util.log
import org.json.JSONObject

object CommonApi {

    private val uiHandler = Handler(Looper.getMainLooper())

    @JvmOverloads
    fun preOrder(
        ralnozoId: String,
        productId: String,
        channel: String = "xiaomi",
        payType: String = "alipay", // 支付宝等
        yybParam: JSONObject? = null,
        onResult: (err: String?, orderId: String, totalFee: Int, filterData: JSONObject?) -> Unit
    ) {
        val queryList = assembleParams(
            mapOf(
                *defaultParams(),
                "channel" to channel,
                "productId" to productId,
                "ralnozoId" to ralnozoId,
                "payType" to payType,
                "quantity" to "1",
                "osType" to "1",
                "ver" to "1",
                *yybParams(yybParam)
            )
        )
        httpPost(
            url = PAY_URL + "/proxy/preorder",
            queryList,
            genericResponse = generalCallback { response ->
                if (!response.errorMessage.isNullOrBlank()) {
                    // 失败，下单错误
                    LogStashWrapper.logStash(
                        "info",
                        "PreOrderFailed",
                        mapOf(
                            "ralnozoId" to ralnozoId,
                            "productId" to productId,
                            "reason" to "PreOrderError: ${response.errorMessage}"
                        )
                    )
                    onResult(response.errorMessage, "", 0, null)
                    return@generalCallback
                }
                val orderId = response.data?.takeIf { it.has("orderId") }?.getString("orderId")
                val totalFee = response.data?.takeIf { it.has("totalFee") }?.optInt("totalFee") ?: 0
                if (orderId.isNullOrBlank() || totalFee == 0) {
                    // 失败，订单ID为空或金额为0
                    LogStashWrapper.logStash(
                        "info",
                        "PreOrderFailed",
                        mapOf(
                            "ralnozoId" to ralnozoId,
                            "productId" to productId,
                            "reason" to "Order-ID-Empty"
                        )
                    )
                    onResult("订单信息有误", "", 0, null)
                    return@generalCallback
                }
                LogStashWrapper.logStash("info",
                    "PreOrderSuccess",
                    mapOf(
                        "ralnozoId" to ralnozoId,
                        "productId" to productId,
                    )
                )
                onResult(null, orderId, totalFee, response.data)
            })
    }

    fun queryRalnozoId(
        token: String, // 渠道token
        uid: String, // 渠道角色id
        channel: String = "xiaomi",
        yybParam: JSONObject? = null,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        val queryList = assembleParams(
            mapOf(
                *defaultParams(),
                "token" to token,
                "channel" to channel,
                "uid" to uid,
                "osType" to 1,
                "manufacturer" to Build.MANUFACTURER,
                "phoneModel" to Build.MODEL,
                "appVersion" to "3.4.6",
                "flavor" to "xiaomi",
                "ver" to 1,
                *yybParams(yybParam)
            )
        )
        httpPost(
            url = PAY_URL + "/proxy/queryTaiheid",
            queryList,
            genericResponse = generalCallback(onResult))
    }

    fun payCallback(ralnozoId: String, orderId: String, payState: Int, onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        val finalPayState = when (payState) {
            0 -> "4"
            1 -> "3"
            else -> "2"
        }
        httpPost(
            url = PAY_URL + "/proxy/payCallbackByClient",
            query = assembleParams(
                mapOf(
                    *defaultParams(),
                    "ralnozoId" to ralnozoId,
                    "orderId" to orderId,
                    "status" to finalPayState
                )
            ),
            genericResponse = generalCallback(onResult)
        )
    }

    fun loginVerify(
        channel: String = "xiaomi",
        sid: String = "",
        token: String = "",
        uid: String = "",
        ts: String = "",
        playerLevel: String = "",
        gameAuthSign: String = "",
        platform: String = "",
        openId: String = "",
        gameId: String = "",
        session: String = "",
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        val queryList = assembleParams(
            mapOf(
                *defaultParams(),
                "channel" to channel,
                "sid" to sid,
                "token" to token,
                "uid" to uid,
                "ts" to ts,
                "playerLevel" to playerLevel,
                "gameAuthSign" to gameAuthSign,
                "platform" to platform,
                "openid" to openId,
                "game_id" to gameId,
                "session" to session,
            )
        )
        httpPost(url = PAY_URL + "/proxy/loginVerify", query = queryList, genericResponse = generalCallback(onResult))
    }

    fun loopFetchingPayResult(
        orderId: String,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        Thread {
            var loopCount = 5
            while (true) {
                Thread.sleep(2000)
                // 每隔几秒查询充值是否成功了
                // A request that fails to connect is reported like any other error.
                val res = httpRawGet(
                    url = PAY_URL + "/proxy/paymentResult",
                    query = Param("orderId", orderId)
                ) ?: MyResponse(0, null)
                val generalResponse = generalCheckResponse(res.statusCode, res.body)
                val errCode = generalResponse.data?.optInt("errCode") ?: 0
                if (errCode == 2009 || errCode == 2007) {
                    if (generalResponse.errorMessage.isNullOrBlank()) {
                        uiHandler.post {
                            onResult(generalResponse)
                        }
                        return@Thread
                    } else {
                        generalResponse.toString().log()
                        loopCount--
                        if (loopCount <= 0) {
                            uiHandler.post {
                                onResult(generalResponse)
                            }
                            return@Thread
                        }
                        LogStashWrapper.logStash(
                            "info",
                            "PurchaseCallback",
                            mapOf("state" to "purchasing", "orderId" to orderId)
                        )
                        // 如果还在查询中，则再做一点延时
                        Thread.sleep(1000)
                    }
                } else {
                    uiHandler.post {
                        onResult(generalResponse)
                    }
                    return@Thread
                }
            }
        }.start()
    }

    fun uploadTime(
        uid: String,
        channel: String,
        age: Int,
        onResult: (state: Int, playTime: Int, totalTime: Int, leftTime: Int) -> Unit
    ) {
        val params = mapOf(
            "appId" to "1000002",
            "uid" to uid,
            "channel" to channel,
            "age" to age,
        )
        val queryList = assembleParams(params)
        httpPost(
            url = PAY_URL + "/proxy/gameTime/uploadTime",
            query = queryList,
            genericResponse = generalCallback { genericResponse ->
                if (genericResponse.errorMessage.isNullOrBlank()) {
                    val state = genericResponse.data?.takeIf { it.has("state") }?.optInt("state")
                        ?: 0
                    val playTime =
                        genericResponse.data?.takeIf { it.has("playTime") }?.optInt("playTime") ?: 0
                    val totalTime =
                        genericResponse.data?.takeIf { it.has("totalTime") }?.optInt("totalTime")
                            ?: 0
                    val leftTime =
                        genericResponse.data?.takeIf { it.has("leftTime") }?.optInt("leftTime") ?: 0
                    onResult(state, playTime, totalTime, leftTime)
                }
            })
    }

    fun getIAPProducts(onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        httpGet(
            url = PAY_URL + "/proxy/getProducts",
            query = assembleParams(
                mapOf(
                    *defaultParams()
                )
            ),
            callback = generalCallback(onResult)
        )
    }

    @JvmOverloads
    fun bindPlayerAndRalnozoId(
        playerId: String,
        ralnozoId: String,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        httpPost(
            url = PAY_URL + "/proxy/bindGameUid",
            query = assembleParams(
                mapOf(
                    *defaultParams(),
                    "playerId" to playerId,
                    "ralnozoId" to ralnozoId
                )
            ),
            genericResponse = generalCallback(onResult))
    }

    fun getConsumeAmount(ralnozoId: String, onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        httpPost(
            url = PAY_URL + "/proxy/queryConsumeAmount",
            query = Param("ralnozoId", ralnozoId),
            genericResponse = generalCallback(onResult)
        )
    }
}
