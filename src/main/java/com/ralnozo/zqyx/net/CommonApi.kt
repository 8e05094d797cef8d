/*
 * Builds signed request parameters for a payment and login backend, sends them over HTTP and turns
 * each reply into a RalnozoGeneralResponse. Every CommonApi call that signs its request first
 * merges defaultParams with its own fields. It then passes them through assembleParams, which
 * sorts them and appends an MD5 "sign". The request goes out through httpPost, httpGet or
 * httpRawGet, and its status code and body go through generalCheckResponse. That function decides
 * between an error message and the parsed JSON before the caller's onResult runs. Host, ports and
 * paths come from the top-level constants, and HOST can be reassigned.
 */
package com.ralnozo.zqyx.net

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.ralnozo.zqyx.net.entity.RalnozoGeneralResponse
import com.ralnozo.zqyx.util.LogStashWrapper
import com.ralnozo.zqyx.util.log
import com.ralnozo.zqyx.util.md5
import org.json.JSONException
import org.json.JSONObject

private const val API_GET_PRODUCTS = "/proxy/getProducts"

const val API_PRE_ORDER = "/proxy/preorder"

private const val API_FETCH_PAY_RESULT = "/proxy/paymentResult"

private const val API_PAY_CALLBACK = "/proxy/payCallbackByClient"

private const val API_GET_CONSUME_AMOUNT = "/proxy/queryConsumeAmount"

private const val API_LOGIN_VERIFY = "/proxy/loginVerify"

private const val API_BIND_GAME_UID = "/proxy/bindGameUid"

private const val API_QUERY_RALNOZO_ID = "/proxy/queryTaiheid"

private const val API_UPLOAD_TIME = "/proxy/gameTime/uploadTime"

/**
 * Mutable, and the URL getters below read it each time they are accessed, so assigning a new host
 * changes every request built afterwards.
 */
var HOST = "test.host.example"

private val GAMING_URL
    get() = "http://$HOST:8010"

val PAY_URL
    get() = "http://$HOST:8007"

/**
 * Built from HOST and port 8005, so it follows HOST in the same way as PAY_URL.
 */
val ALIPAY_PAY_NOTIFY_URL
    get()="http://$HOST:8005/pay/callback/alipay"

const val AES_PRIVATE_KEY = "YOUR_AES_PRIVATE_KEY"

/**
 * Sorts keys with String.compareTo, which is case-sensitive and puts uppercase before lowercase.
 * For example, keys "ver", "appId" and "channel" are put into Param as appId, channel, ver. Null
 * values are passed to Param as they are.
 */
fun assembleParams(map: Map<String, Any?>) = map.toSortedMap { a, b -> a.compareTo(b) }.let { sortedMap ->
    Param().apply { sortedMap.forEach { put(it.key, it.value) } }.apply {
        // The sign is computed after all other entries are added, so it covers them but not
        // itself.
        put("sign", md5())
    }
}

/**
 * Hashes the form that toGetParam(false) produces, with AES_PRIVATE_KEY appended, so both sides
 * must agree on the key order and that key.
 */
internal fun Param.md5() = (toGetParam(false) + AES_PRIVATE_KEY).md5

/**
 * Adapts a (statusCode, body) HTTP callback into one that receives the checked response.
 */
internal fun generalCallback(onResult: (RalnozoGeneralResponse) -> Unit) =
    { statusCode: Int, body: String? ->
        onResult(generalCheckResponse(statusCode, body))
    }

/**
 * Returns a response whose errorMessage is null only when the status is 2xx, the body parses as
 * JSON and errCode is 0. In every other case it carries a user-facing message.
 */
internal fun generalCheckResponse(statusCode: Int, body: String?) =
    if (statusCode in 200..299) {
        try {
            // A null or blank body is routed into the same catch as malformed JSON.
            val jObj = JSONObject(body?.takeIf { it.isNotBlank() } ?: throw JSONException("not JSON"))
            val errorMessage = run {
                // getInt throws JSONException when errCode is absent, so a 2xx reply without it is
                // reported as "服务器响应异常".
                val errCode = jObj.getInt("errCode")
                val msg = if (errCode != 0) {
                    // A nonzero code without a usable errMsg gets a fallback with the code
                    // appended, e.g. errCode 2007 gives "服务器响应异常2007". If errMsg is missing
                    // entirely, getString throws and the catch below applies.
                    jObj.getString("errMsg")?.takeIf { it.isNotBlank() } ?: "服务器响应异常$errCode"
                } else {
                    null
                }
                val extra = mapOf(
                    "errCode" to errCode
                )
                // errCode -1 is logged at "error" level as SystemError, and any other nonzero code
                // at "info" level as BusinessError.
                if(errCode == -1) {
                    LogStashWrapper.logStash(
                        "error",
                        "SystemError",
                        extra
                    )
                }
                else if (errCode != 0) {
                    LogStashWrapper.logStash(
                        "info",
                        "BusinessError",
                        extra
                    )
                }
                msg
            }
            // The full JSON object is kept as data even on a business error, so callers can still
            // read fields such as errCode.
            RalnozoGeneralResponse(errorMessage, jObj)
        } catch (e:JSONException) {
            e.printStackTrace()
            RalnozoGeneralResponse("服务器响应异常", null)
        }
    } else {
        // Non-2xx replies are never parsed, so data is null here.
        log("HTTP错误$statusCode: $body")
        RalnozoGeneralResponse(
            when (statusCode) {
                400 -> "请求参数错误"
                404 -> "未找到接口"
                // Status 0 stands for a request that never reached the server;
                // loopFetchingPayResult feeds this value when httpRawGet returns null.
                0 -> "无法连接服务器，请检查网络"
                else -> "服务器异常（$statusCode）"
            }, null
        )
    }

/**
 * The timestamp is read on each call, so every request carries its own time.
 */
internal fun defaultParams() = arrayOf<Pair<String, Any>>(
    "appId" to "YOUR_APP_ID",
    "timestamp" to System.currentTimeMillis()
)

// Missing or unreadable fields are sent as empty strings.
@Suppress("UNCHECKED_CAST")
internal fun yybParams(yybParam: JSONObject?): Array<Pair<String, String>> = when {
    // Without yybParam, nothing is spread into the caller's map. Otherwise all eight keys are
    // always produced, each falling back to "" when absent or when getString throws.
    yybParam == null -> emptyArray()
    else -> arrayOfNulls<Pair<String, String>>(8).let { arr ->
        arr[0] = "session_id" to ((if (yybParam.has("session_id")) {
            try {
                yybParam.getString("session_id")
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[1] = "session_type" to ((if (yybParam.has("session_type")) {
            try {
                yybParam.getString("session_type")
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[2] = "openid" to ((if (yybParam.has("openid")) {
            try {
                yybParam.getString("openid")
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[3] = "openkey" to ((if (yybParam.has("openkey")) {
            try {
                yybParam.getString("openkey")
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[4] = "appid" to ((if (yybParam.has("appid")) {
            try {
                yybParam.getString("appid")
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[5] = "pf" to ((if (yybParam.has("pf")) {
            try {
                yybParam.getString("pf")
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[6] = "pfkey" to ((if (yybParam.has("pfkey")) {
            try {
                yybParam.getString("pfkey")
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[7] = "zoneid" to ((if (yybParam.has("zoneid")) {
            try {
                yybParam.getString("zoneid")
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        // Every slot 0 to 7 was filled above, so no null element survives this cast.
        arr as Array<Pair<String, String>>
    }
}

object CommonApi {

    /**
     * Bound to the main looper, so results posted through it run on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * On failure onResult gets the error text, an empty orderId, 0 and null data. On success it
     * gets null, the order id, the fee and the full response JSON.
     */
    @JvmOverloads
    fun preOrder(
        ralnozoId: String,
        productId: String,
        channel: String = "xiaomi",
        payType: String = "alipay", // 支付宝等
        yybParam: JSONObject? = null,
        onResult: (err: String?, orderId: String, totalFee: Int, data: JSONObject?) -> Unit
    ) {
        // mapOf keeps the last value for a repeated key, so the spread yybParams entries, placed
        // last, override any earlier entry with the same name.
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
            url = PAY_URL + API_PRE_ORDER,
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
                // Stays null when the reply has no data or no orderId field.
                val orderId = response.data?.takeIf { it.has("orderId") }?.getString("orderId")
                // optInt yields 0 for a missing or non-numeric value, and 0 counts as failure
                // below.
                val totalFee = response.data?.takeIf { it.has("totalFee") }?.optInt("totalFee") ?: 0
                // An order with a blank id or a zero fee is rejected with "订单信息有误" even though the
                // server reported success.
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

    /**
     * Sends osType and ver as integers here, while preOrder sends them as strings; the signature
     * covers whatever form Param serializes.
     */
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
            url = PAY_URL + API_QUERY_RALNOZO_ID,
            queryList,
            genericResponse = generalCallback(onResult))
    }

    fun payCallback(ralnozoId: String, orderId: String, payState: Int, onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        // Maps the caller's state to the server's status code: 0 becomes "4", 1 becomes "3", and
        // any other value, e.g. -1, becomes "2".
        val finalPayState = when (payState) {
            0 -> "4"
            1 -> "3"
            else -> "2"
        }
        httpPost(
            url = PAY_URL + API_PAY_CALLBACK,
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
        // openId and gameId are sent under the keys "openid" and "game_id". Every parameter
        // defaults to "", so unused fields are still sent and signed.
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
        httpPost(url = PAY_URL + API_LOGIN_VERIFY, query = queryList, genericResponse = generalCallback(onResult))
    }

    /**
     * Polls on a new background thread and delivers exactly one result through uiHandler.
     */
    fun loopFetchingPayResult(
        orderId: String,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        Thread {
            // Caps how many 2007/2009 responses with a message are tolerated before giving up.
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
                // Reads the server's errCode from the parsed body; with no data it is 0, which
                // falls to the final branch.
                val errCode = generalResponse.data?.optInt("errCode") ?: 0
                // Only 2009 and 2007 keep the loop going; any other code, including 0 and
                // connection failures, is delivered immediately.
                if (errCode == 2009 || errCode == 2007) {
                    if (generalResponse.errorMessage.isNullOrBlank()) {
                        uiHandler.post {
                            onResult(generalResponse)
                        }
                        return@Thread
                    } else {
                        generalResponse.toString().log()
                        // With loopCount 5, the fifth such response brings it to 0 and is
                        // delivered, so at most five requests are made. The first is sent after
                        // about 2 s and each later one about 3 s after the previous one.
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
        // Uses its own appId and sends no timestamp, unlike the calls built on defaultParams.
        val queryList = assembleParams(
            mapOf(
                "appId" to "1000002",
                "uid" to uid,
                "channel" to channel,
                "age" to age,
            )
        )
        httpPost(
            url = PAY_URL + API_UPLOAD_TIME,
            query = queryList,
            genericResponse = generalCallback { genericResponse ->
                if (genericResponse.errorMessage.isNullOrBlank()) {
                    // Each field falls back to 0 when data or the key is missing. onResult runs
                    // only when errorMessage is blank, so on an error the caller is not called
                    // back.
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

    /**
     * The only call here that uses httpGet; its only parameters are the defaultParams entries plus
     * the sign.
     */
    fun getIAPProducts(onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        httpGet(
            url = PAY_URL + API_GET_PRODUCTS,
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
            url = PAY_URL + API_BIND_GAME_UID,
            query = assembleParams(
                mapOf(
                    *defaultParams(),
                    "playerId" to playerId,
                    "ralnozoId" to ralnozoId
                )
            ),
            genericResponse = generalCallback(onResult))
    }

    /**
     * Sends a single ralnozoId parameter built directly as a Param, with no defaultParams and no
     * sign.
     */
    fun getConsumeAmount(ralnozoId: String, onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        httpPost(
            url = PAY_URL + API_GET_CONSUME_AMOUNT,
            query = Param("ralnozoId", ralnozoId),
            genericResponse = generalCallback(onResult)
        )
    }
}
