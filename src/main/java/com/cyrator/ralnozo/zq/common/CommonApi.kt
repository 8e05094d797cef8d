package com.cyrator.ralnozo.zq.common

import com.bronze.kutil.Param
import com.bronze.kutil.httpPost
import com.bronze.kutil.httpRawGet
import com.bronze.kutil.log
import com.cyrator.ralnozo.zq.common.entity.RalnozoGeneralResponse
import okhttp3.Call
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

object CommonApi {
    fun preOrder(
        uid: String, bundleId: String, productId: String, channel: String,
        age: Int, payType: String = "alipay",
        onResult: (errorMessage: String?, orderId: String, totalFee: Int,
                   responseJson: JSONObject?, productDescription: String?) -> Unit
    ) {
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

        httpPost("http://api.example:8007/proxy/preorder", params, null,
            generalCallback {
                if (!it.errorMessage.isNullOrBlank()) {
                    onResult(it.errorMessage, "", 0, null, null)
                } else {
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

                    if (orderId.isNullOrBlank() || totalFee == 0) {
                        onResult("订单信息有误", "", 0, null, null)
                    } else {
                        val productDescription = productNamePairs.find { it.second == productId }?.first
                        onResult(null, orderId, totalFee, it.data, productDescription)
                    }
                }
            }
        )
    }

    fun loopFetchingPayResult(orderId: String, onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        doAsync {
            var loopCount = 5
            while (true) {
                Thread.sleep(2000)
                val params = arrayOf(
                    Param("orderId", orderId)
                )
                val response = httpRawGet("http://api.example:8007/proxy/paymentResult",
                    *params)

                if (response == null) {
                    return@doAsync
                }

                val responseObj = generalCheckResponse(response.statusCode, response.body)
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

        httpPost("http://api.example:8007/proxy/loginVerify", params, null, generalCallback(onResult))
    }

    fun uploadTime(uid: String, channel: String, age: Int, onResult: (Int, Int, Int, Int) -> Unit): Call {
        val params = assembleParams(mapOf(
                "appId" to "YOUR_APP_ID",
                "uid" to uid,
                "channel" to channel,
                "age" to age
        ))

        return httpPost("http://api.example:8010/gift/gameTime/uploadTime", params, null,
            generalCallback {
                    if (!it.errorMessage.isNullOrBlank()) {
                        // errors are ignored; onResult is not called
                    } else {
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
