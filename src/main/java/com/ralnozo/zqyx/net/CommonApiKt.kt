package com.ralnozo.zqyx.net

import com.ralnozo.zqyx.net.entity.RalnozoGeneralResponse
import com.ralnozo.zqyx.util.LogStashWrapper
import com.ralnozo.zqyx.util.log
import com.ralnozo.zqyx.util.md5
import org.json.JSONArray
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

var HOST = "test.host.example"

private val GAMING_URL
    get() = "http://$HOST:8010"

val PAY_URL
    get() = "http://$HOST:8007"

val ALIPAY_PAY_NOTIFY_URL
    get()="http://$HOST:8005/pay/callback/alipay"

const val AES_PRIVATE_KEY = "YOUR_AES_PRIVATE_KEY"

fun assembleParams(map: Map<String, Any?>) = map.toSortedMap { a, b -> a.compareTo(b) }.let { sortedMap ->
    Param().apply { sortedMap.forEach { put(it.key, it.value) } }.apply {
        put("sign", md5())
    }
}

internal fun Param.md5() = (toGetParam(false) + AES_PRIVATE_KEY).md5

internal fun generalCallback(onResult: (RalnozoGeneralResponse) -> Unit) =
    { statusCode: Int, body: String? ->
        onResult(generalCheckResponse(statusCode, body))
    }

internal fun generalCheckResponse(statusCode: Int, body: String?) =
    if (statusCode in 200..299) {
        try {
            val jObj = JSONObject(body?.takeIf { it.isNotBlank() } ?: throw JSONException("not JSON"))
            val err = run {
                val err = jObj.getInt("errCode")
                val msg = if (err != 0) {
                    jObj.getString("errMsg")?.takeIf { it.isNotBlank() } ?: "服务器响应异常$err"
                } else {
                    null
                }
                val extra = mapOf(
                    "errCode" to err
                )
                if(err == -1) {
                    LogStashWrapper.logStash(
                        "error",
                        "SystemError",
                        extra
                    )
                }
                else if (err != 0) {
                    LogStashWrapper.logStash(
                        "info",
                        "BusinessError",
                        extra
                    )
                }
                msg
            }
            RalnozoGeneralResponse(err, jObj)
        } catch (e:JSONException) {
            e.printStackTrace()
            RalnozoGeneralResponse("服务器响应异常", null)
        }
    } else {
        log("HTTP错误$statusCode: $body")
        RalnozoGeneralResponse(
            when (statusCode) {
                400 -> "请求参数错误"
                404 -> "未找到接口"
                0 -> "无法连接服务器，请检查网络"
                else -> "服务器异常（$statusCode）"
            }, null
        )
    }

internal fun defaultParams() = arrayOf<Pair<String, Any>>(
    "appId" to "YOUR_APP_ID",
    "timestamp" to System.currentTimeMillis()
)

// Missing or unreadable fields are sent as empty strings.
@Suppress("UNCHECKED_CAST")
internal fun yybParams(yybParam: JSONObject?): Array<Pair<String, String>> = when {
    yybParam == null -> emptyArray()
    else -> arrayOfNulls<Pair<String, String>>(8).let { arr ->
        arr[0] = "session_id" to ((if (yybParam.has("session_id")) {
            try {
                when {
                    String::class == String::class -> yybParam.getString("session_id") as? String
                    String::class == Int::class -> yybParam.getInt("session_id") as? String
                    String::class == JSONObject::class -> yybParam.getJSONObject("session_id") as? String
                    String::class == Boolean::class -> yybParam.getBoolean("session_id") as? String
                    String::class == Double::class -> yybParam.getDouble("session_id") as? String
                    String::class == Float::class -> yybParam.getDouble("session_id").toFloat() as? String
                    String::class == Long::class -> yybParam.getLong("session_id") as? String
                    String::class == JSONArray::class -> yybParam.getJSONArray("session_id") as? String
                    else -> null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[1] = "session_type" to ((if (yybParam.has("session_type")) {
            try {
                when {
                    String::class == String::class -> yybParam.getString("session_type") as? String
                    String::class == Int::class -> yybParam.getInt("session_type") as? String
                    String::class == JSONObject::class -> yybParam.getJSONObject("session_type") as? String
                    String::class == Boolean::class -> yybParam.getBoolean("session_type") as? String
                    String::class == Double::class -> yybParam.getDouble("session_type") as? String
                    String::class == Float::class -> yybParam.getDouble("session_type").toFloat() as? String
                    String::class == Long::class -> yybParam.getLong("session_type") as? String
                    String::class == JSONArray::class -> yybParam.getJSONArray("session_type") as? String
                    else -> null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[2] = "openid" to ((if (yybParam.has("openid")) {
            try {
                when {
                    String::class == String::class -> yybParam.getString("openid") as? String
                    String::class == Int::class -> yybParam.getInt("openid") as? String
                    String::class == JSONObject::class -> yybParam.getJSONObject("openid") as? String
                    String::class == Boolean::class -> yybParam.getBoolean("openid") as? String
                    String::class == Double::class -> yybParam.getDouble("openid") as? String
                    String::class == Float::class -> yybParam.getDouble("openid").toFloat() as? String
                    String::class == Long::class -> yybParam.getLong("openid") as? String
                    String::class == JSONArray::class -> yybParam.getJSONArray("openid") as? String
                    else -> null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[3] = "openkey" to ((if (yybParam.has("openkey")) {
            try {
                when {
                    String::class == String::class -> yybParam.getString("openkey") as? String
                    String::class == Int::class -> yybParam.getInt("openkey") as? String
                    String::class == JSONObject::class -> yybParam.getJSONObject("openkey") as? String
                    String::class == Boolean::class -> yybParam.getBoolean("openkey") as? String
                    String::class == Double::class -> yybParam.getDouble("openkey") as? String
                    String::class == Float::class -> yybParam.getDouble("openkey").toFloat() as? String
                    String::class == Long::class -> yybParam.getLong("openkey") as? String
                    String::class == JSONArray::class -> yybParam.getJSONArray("openkey") as? String
                    else -> null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[4] = "appid" to ((if (yybParam.has("appid")) {
            try {
                when {
                    String::class == String::class -> yybParam.getString("appid") as? String
                    String::class == Int::class -> yybParam.getInt("appid") as? String
                    String::class == JSONObject::class -> yybParam.getJSONObject("appid") as? String
                    String::class == Boolean::class -> yybParam.getBoolean("appid") as? String
                    String::class == Double::class -> yybParam.getDouble("appid") as? String
                    String::class == Float::class -> yybParam.getDouble("appid").toFloat() as? String
                    String::class == Long::class -> yybParam.getLong("appid") as? String
                    String::class == JSONArray::class -> yybParam.getJSONArray("appid") as? String
                    else -> null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[5] = "pf" to ((if (yybParam.has("pf")) {
            try {
                when {
                    String::class == String::class -> yybParam.getString("pf") as? String
                    String::class == Int::class -> yybParam.getInt("pf") as? String
                    String::class == JSONObject::class -> yybParam.getJSONObject("pf") as? String
                    String::class == Boolean::class -> yybParam.getBoolean("pf") as? String
                    String::class == Double::class -> yybParam.getDouble("pf") as? String
                    String::class == Float::class -> yybParam.getDouble("pf").toFloat() as? String
                    String::class == Long::class -> yybParam.getLong("pf") as? String
                    String::class == JSONArray::class -> yybParam.getJSONArray("pf") as? String
                    else -> null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[6] = "pfkey" to ((if (yybParam.has("pfkey")) {
            try {
                when {
                    String::class == String::class -> yybParam.getString("pfkey") as? String
                    String::class == Int::class -> yybParam.getInt("pfkey") as? String
                    String::class == JSONObject::class -> yybParam.getJSONObject("pfkey") as? String
                    String::class == Boolean::class -> yybParam.getBoolean("pfkey") as? String
                    String::class == Double::class -> yybParam.getDouble("pfkey") as? String
                    String::class == Float::class -> yybParam.getDouble("pfkey").toFloat() as? String
                    String::class == Long::class -> yybParam.getLong("pfkey") as? String
                    String::class == JSONArray::class -> yybParam.getJSONArray("pfkey") as? String
                    else -> null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr[7] = "zoneid" to ((if (yybParam.has("zoneid")) {
            try {
                when {
                    String::class == String::class -> yybParam.getString("zoneid") as? String
                    String::class == Int::class -> yybParam.getInt("zoneid") as? String
                    String::class == JSONObject::class -> yybParam.getJSONObject("zoneid") as? String
                    String::class == Boolean::class -> yybParam.getBoolean("zoneid") as? String
                    String::class == Double::class -> yybParam.getDouble("zoneid") as? String
                    String::class == Float::class -> yybParam.getDouble("zoneid").toFloat() as? String
                    String::class == Long::class -> yybParam.getLong("zoneid") as? String
                    String::class == JSONArray::class -> yybParam.getJSONArray("zoneid") as? String
                    else -> null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        } else null) ?: "")
        arr as Array<Pair<String, String>>
    }
}
