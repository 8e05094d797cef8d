/*
 * Builds signed requests to the game backend for pre-ordering purchases, polling payment results,
 * verifying logins and uploading play time, and turns every HTTP reply into a
 * RalnozoGeneralResponse. Each request's parameters pass through assembleParams, which sorts them
 * by key and adds a sign computed from the sorted parameters plus AES_PRIVATE_KEY. Replies go
 * through generalCallback or straight into generalCheckResponse, which maps the HTTP status and
 * the JSON errCode to an error message or null. The CommonApi methods then read their fields from
 * that response's data. loopFetchingPayResult repeats the payment query on a background thread and
 * reports back on the UI thread.
 */
package com.cyrator.ralnozo.zq.common

import com.ralnozo.zqyx.net.Call
import com.ralnozo.zqyx.net.Param
import com.ralnozo.zqyx.net.entity.RalnozoGeneralResponse
import com.ralnozo.zqyx.net.httpPost
import com.ralnozo.zqyx.net.httpRawGet
import com.ralnozo.zqyx.util.log
import com.ralnozo.zqyx.util.md5
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

const val AES_PRIVATE_KEY = "YOUR_AES_PRIVATE_KEY"

private const val GAMING_URL = "http://backend.example:8010"

private const val API_UPLOAD_TIME = "/gift/gameTime/uploadTime" // 提交在线时长

private const val API_LOGIN_VERIFY = "/proxy/loginVerify" // 登录验证

private const val API_FETCH_PAY_RESULT = "/proxy/paymentResult" // 查询订单支付结果

const val PAY_URL = "http://backend.example:8007"

const val API_PRE_ORDER = "/proxy/preorder" // 预下单

const val ALIPAY_PAY_NOTIFY_URL = "http://backend.example:8005/pay/callback/alipay" // 支付后异步通知上传

/**
 * Pairs a display name with a product id; several ids share one display name, so lookups must go
 * by the id (second), as preOrder does, taking the first pair whose id matches.
 */
val productNamePairs = arrayOf(
        "一捧宝石" to "com.cyrator.boomforce.gems1",
        "一袋宝石" to "com.cyrator.boomforce.gems2",
        "一包宝石" to "com.cyrator.boomforce.gems3",
        "一箱宝石" to "com.cyrator.boomforce.gems4",
        "一车宝石" to "com.cyrator.boomforce.gems5",
        "一卡车宝石" to "com.cyrator.boomforce.gems6",
        "存钱罐" to "com.cyrator.boomforce.piggybank.tier",
        "存钱罐" to "com.cyrator.boomforce.piggybank.tier3",
        "存钱罐" to "com.cyrator.boomforce.piggybank.tier5",
        "存钱罐" to "com.cyrator.boomforce.piggybank.tier10",
        "存钱罐" to "com.cyrator.boomforce.piggybank.tier20",
        "存钱罐" to "com.cyrator.boomforce.piggybank.tier50",
        "存钱罐" to "com.cyrator.boomforce.piggybank.tier100",
        "第1战区礼包" to "com.cyrator.boomforce.arena0.pack1",
        "第2战区礼包" to "com.cyrator.boomforce.arena1.pack1",
        "第3战区礼包" to "com.cyrator.boomforce.arena2.pack1",
        "第4战区礼包" to "com.cyrator.boomforce.arena3.pack1",
        "第5战区礼包" to "com.cyrator.boomforce.arena4.pack1",
        "第6战区礼包" to "com.cyrator.boomforce.arena5.pack1",
        "特别优惠" to "com.cyrator.boomforce.offer.tier1",
        "特别优惠" to "com.cyrator.boomforce.offer.tier5",
        "特别优惠" to "com.cyrator.boomforce.offer.tier10",
        "特别优惠" to "com.cyrator.boomforce.offer.tier15",
        "特别优惠" to "com.cyrator.boomforce.offer.tier30",
        "特别优惠" to "com.cyrator.boomforce.offer.tier40",
        "特别优惠" to "com.cyrator.boomforce.offer.tier50",
        "特别优惠" to "com.cyrator.boomforce.offer.tier100",
        "每周战区特权" to "com.cyrator.boomforce.subscription.premium.weekly",
        "每月战区特权" to "com.cyrator.boomforce.subscription.premium.monthly",
        "每年战区特权" to "com.cyrator.boomforce.subscription.premium.yearly",
        "战区通行证" to "com.taihegames.zqyx.battlepass"
)

/**
 * Evaluated afresh at each call, so every request gets the current millisecond timestamp; being
 * spread first into mapOf, any later pair with the same key replaces it.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun defaultParams() = arrayOf("appId" to "YOUR_APP_ID", "timestamp" to System.currentTimeMillis())

fun assembleParams(map: Map<String, Any?>): Param {
  // Lexicographic key order makes the signed string independent of insertion order, e.g. "age"
  // sorts before "appId" because 'g' comes before 'p'.
  val sortedMap = map.toSortedMap { s, s1 -> s.compareTo(s1) }
  val param = Param()
  sortedMap.forEach {
    param[it.key] = it.value
  }
  // The hash is taken before sign is assigned, so it covers every other parameter but not itself.
  param["sign"] = param.md5()
  return param
}

/**
 * The signature is the md5 of the string toGetParam(false) builds from the parameters with
 * AES_PRIVATE_KEY appended, so changing the key or the parameter order changes every sign.
 */
fun Param.md5(): String = (toGetParam(false) + AES_PRIVATE_KEY).md5

/**通用回调，检查响应后回传给onResult
 */
fun generalCallback(onResult: (RalnozoGeneralResponse) -> Unit): (Int, String?) -> Unit = { code, result ->
  onResult(generalCheckResponse(code, result))
}

/**通用检查服务器回应，errMsg或HTTP错误转为错误信息
 */
fun generalCheckResponse(code: Int, result: String?): RalnozoGeneralResponse {
  // Only 2xx bodies are parsed; a blank body, non-JSON text or a missing integer errCode raises
  // JSONException and becomes a generic error with null data.
  return if (code in 200..299) {
    try {
      if (result.isNullOrBlank()) throw JSONException("not JSON")
      val json = JSONObject(result)
      // 返回的是JSON
      val errCode = json.getInt("errCode")
      // errCode 0 means success and yields a null message; any other code uses errMsg, or a
      // message naming the code when errMsg is blank, e.g. errCode 5 with an empty errMsg gives
      // "服务器响应异常5".
      val errMsg = if (errCode != 0) {
        json.getString("errMsg").takeIf { it.isNotBlank() } ?: "服务器响应异常$errCode"
      } else null
      RalnozoGeneralResponse(errMsg, json)
    } catch (e1: JSONException) {
      e1.printStackTrace()
      RalnozoGeneralResponse("服务器响应异常", null)
    }
  } else {
    // Code 0 stands for no connection, which loopFetchingPayResult passes when no response
    // arrives; e.g. 500 falls to the else branch and gives "服务器异常（500）".
    log("HTTP错误$code: $result")
    RalnozoGeneralResponse(when (code) {
      0 -> "无法连接服务器，请检查网络"
      400 -> "请求参数错误"
      404 -> "未找到接口"
      else -> "服务器异常（$code）"
    }, null)
  }
}

object CommonApi {
    fun preOrder(
        uid: String, bundleId: String, productId: String, channel: String,
        age: Int, payType: String = "alipay",
        onResult: (errorMessage: String?, orderId: String, totalFee: Int,
                   responseJson: JSONObject?, productDescription: String?) -> Unit
    ) {
        // The client sends totalFee 0, playerId 0 and quantity 1; the orderId and totalFee used
        // afterwards come only from the reply.
        val params = assembleParams(mapOf(*defaultParams(),
            "uid" to uid,
            "playerId" to "0",
            "totalFee" to "0",
            "bundleId" to bundleId,
            "productId" to productId,
            "payType" to payType,
            "quantity" to "1",
            "channel" to channel,
            "age" to age,
            "notifyUrl" to "http://api.example:8005/pay/callback/alipay",
            "ver" to "2"
        ))

        httpPost("https://api.example:8007/proxy/preorder", params, null,
            generalCallback {
                if (!it.errorMessage.isNullOrBlank()) {
                    onResult(it.errorMessage, "", 0, null, null)
                } else {
                    // A missing or non-string orderId becomes null, and a missing or non-int
                    // totalFee becomes 0, so the check below treats either as a bad order.
                    val orderId = when {
                        it.data != null &&
                            it.data.has("orderId") -> try { it.data.getString("orderId") } catch (e: JSONException) {
                            e.printStackTrace();null
                        }
                        else -> null
                    }
                    val totalFee = when {
                        it.data != null &&
                            it.data.has("totalFee") -> try { it.data.getInt("totalFee") } catch (e: JSONException) {
                            e.printStackTrace();null
                        }
                        else -> null
                    } ?: 0

                    // A blank orderId or a zero fee reports "订单信息有误" with an empty id, zero fee
                    // and null data, the same shape as a request error.
                    if (orderId.isNullOrBlank() || totalFee == 0) {
                        onResult("订单信息有误", "", 0, null, null)
                    } else {
                        // Null when productId is not in productNamePairs.
                        val productDescription = productNamePairs.find { it.second == productId }?.first
                        onResult(null, orderId, totalFee, it.data, productDescription)
                    }
                }
            }
        )
    }

    fun loopFetchingPayResult(orderId: String, onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        // Every exit path below calls onResult once on the UI thread before returning from
        // doAsync.
        doAsync {
            // Counts replies carrying the two polling codes; with a 2 s wait before each request
            // and 1 s after each retry, the fifth such reply is reported after about 14 s of
            // sleeping (5 × 2 s + 4 × 1 s).
            var loopCount = 5
            while (true) {
                Thread.sleep(2000)
                val params = arrayOf(
                    Param("orderId", orderId)
                )
                val response = httpRawGet("https://api.example:8007/proxy/paymentResult",
                    *params)

                // A null response is treated as no connection and ends polling with the code-0
                // message.
                if (response == null) {
                    uiThread { onResult(generalCheckResponse(0, null)) }
                    return@doAsync
                }

                val responseObj = generalCheckResponse(response.statusCode, response.body)
                // When data is null or lacks errCode the value is 0, which leads to the immediate
                // report below.
                val errCode = if (responseObj.data != null && responseObj.data.has("errCode")) {
                    try { responseObj.data.getInt("errCode") } catch (e: JSONException) {
                        e.printStackTrace()
                        null
                    }
                } else null ?: 0

                // only these two codes keep polling; any other code is reported at once
                if (errCode == 2009 || errCode == 2007) {
                    when {
                        !responseObj.errorMessage.isNullOrBlank() -> {
                            log(responseObj.toString())
                            loopCount --
                            if (loopCount <= 0) {
                                uiThread { onResult(responseObj) }
                                return@doAsync
                            } else {
                                Thread.sleep(1000)
                            }
                        }
                        else -> {
                            uiThread { onResult(responseObj) }
                            return@doAsync
                        }
                    }
                } else {
                    uiThread { onResult(responseObj) }
                    return@doAsync
                }
            }
        }
    }

    /**
     * Every optional field defaults to an empty string and is still sent and signed; openId and
     * gameId go out under the keys "openid" and "game_id".
     */
    fun loginVerify(channel: String, sid: String = "", token: String = "", uid: String = "", ts: String = "",
                    playerLevel: String = "", gameAuthSign: String = "", platform: String = "",
                    openId: String = "", gameId: String = "", session: String = "",
                    onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        val params = assembleParams(mapOf(*defaultParams(),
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
            "session" to session
        ))

        httpPost("https://api.example:8007/proxy/loginVerify", params, null, generalCallback(onResult))
    }

    /**
     * Signs only appId, uid, channel and age, without the timestamp that defaultParams would add,
     * and returns the Call from httpPost to the caller.
     */
    fun uploadTime(uid: String, channel: String, age: Int, onResult: (Int, Int, Int, Int) -> Unit): Call {
        val params = assembleParams(mapOf(
                "appId" to "YOUR_APP_ID",
                "uid" to uid,
                "channel" to channel,
                "age" to age
        ))

        return httpPost("https://api.example:8010/gift/gameTime/uploadTime", params, null,
            generalCallback {
                    if (!it.errorMessage.isNullOrBlank()) {
                        // errors are ignored; onResult is not called
                    } else {
                        // Each field falls back to 0 when data is null, the key is missing or the
                        // value is not an int, so on success onResult always gets four numbers.
                        val playState = when {
                            it.data != null &&
                                it.data.has("state") -> try { it.data.getInt("state") } catch (e: JSONException) {
                                e.printStackTrace();null
                            }
                            else -> null
                        } ?: 0

                        val playTime = when {
                            it.data != null &&
                                it.data.has("playTime") -> try { it.data.getInt("playTime") } catch (e: JSONException) {
                                e.printStackTrace();null
                            }
                            else -> null
                        } ?: 0

                        val totalTime = when {
                            it.data != null &&
                                it.data.has("totalTime") -> try { it.data.getInt("totalTime") } catch (e: JSONException) {
                                e.printStackTrace();null
                            }
                            else -> null
                        } ?: 0
                        
                        val leftTime = when {
                            it.data != null &&
                                it.data.has("leftTime") -> try { it.data.getInt("leftTime") } catch (e: JSONException) {
                                    e.printStackTrace();null
                                }
                            else -> null
                        } ?: 0

                        onResult(playState, playTime, totalTime, leftTime)
                    }
                }
        )
    }
}
