/*
 * Reads login fields from a channel's raw login JSON, checks them with CommonApi.loginVerify, then
 * calls CommonApi.queryRalnozoId, and hands the resulting ids to the caller. The two network calls
 * are chained, so the second starts only from inside the first one's callback. Every outcome
 * reaches onComplete through activity.runOnGLThread, so Cocos code gets it on its GL thread. If
 * showError reports a failure at either step, onComplete gets three nulls. The object keeps no
 * state between calls.
 */
package com.ralnozo.channelsdk.cocos.util

import com.ralnozo.zqyx.net.CommonApi
import com.ralnozo.zqyx.util.log
import com.ralnozo.zqyx.util.toJson
import org.cocos2dx.lib.Cocos2dxActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RalnozoHelper {
    /**
     * Picks the JSONObject getter that matches T; any other type gives null. A JSONException from
     * a missing key or a value that can't be converted is printed and turned into null. For
     * example, valueOrNull<Float> on 1.5 reads the double 1.5 and returns 1.5f.
     */
    private inline fun <reified T : Any> JSONObject.valueOrNull(key: String): T? {
        return try {
            val value: Any? = when (T::class) {
                String::class -> getString(key)
                Int::class -> getInt(key)
                JSONObject::class -> getJSONObject(key)
                Boolean::class -> getBoolean(key)
                Double::class -> getDouble(key)
                Float::class -> getDouble(key).toFloat()
                Long::class -> getLong(key)
                JSONArray::class -> getJSONArray(key)
                else -> null
            }
            // The safe cast returns null on a type mismatch instead of throwing.
            value as? T
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 拉取taiheId和playerId
     * @param activity Cocos2dxActivity
     * @param loginRawResult String? 渠道相应的渠道结果 json字符串
     * @param onComplete 回调 (ralnozoId, playerId, channelUserId)
     */
    fun fetchRalnozoIdAndPlayerId(
        activity: Cocos2dxActivity,
        loginRawResult: String?,
        onComplete: (ralnozoId: String?, playerId: String?, channelUserId: String?) -> Unit
    ) {
        // The raw login result carries the session token, so only its presence is logged
        log("RalnozoHelper#fetchRalnozoIdAndPlayerId loginRawResult: ${if (loginRawResult == null) "null" else "<redacted>"}")
        val loginJson = loginRawResult.toJson()
        // Each field becomes "" when loginJson is null, the key is absent, or the read fails.
        // Checking has() first skips the printed stack trace for keys that are simply missing.
        val uid = loginJson?.run {
            if (has("uid")) valueOrNull<String>("uid") else null
        } ?: ""
        val token = loginJson?.run {
            if (has("sessionId")) valueOrNull<String>("sessionId") else null
        } ?: ""
        val ts = loginJson?.run { if (has("ts")) valueOrNull<String>("ts") else null } ?: ""

        val playerLevel = loginJson?.run { if (has("playerLevel")) valueOrNull<String>("playerLevel") else null }?:""
        val gameAuthSign = loginJson?.run { if (has("gameAuthSign")) valueOrNull<String>("gameAuthSign") else null }?:""
        val platform = loginJson?.run { if (has("platform")) valueOrNull<String>("platform") else null }?:""
        val openId = loginJson?.run { if (has("openId")) valueOrNull<String>("openId") else null }?:""
        // The sid sent to loginVerify is read from the "aligamesSid" key, not from a key named
        // "sid".
        val opSid = loginJson?.run { if (has("aligamesSid")) valueOrNull<String>("aligamesSid") else null }?:""

        CommonApi.loginVerify(
            sid = opSid,
            token = token,
            uid = uid,
            ts = ts,
            playerLevel= playerLevel,
            gameAuthSign = gameAuthSign,
            platform =platform,
            openId = openId
        ) { verifyResp ->
            log("RalnozoHelper#fetchRalnozoIdAndPlayerId verifyResp: $verifyResp")
            // On failure, queryRalnozoId is never called.
            if (verifyResp.showError(activity)) {
                // Callbacks are posted with runOnGLThread so onComplete runs on the Cocos GL
                // thread, not the thread that ran the API callback.
                activity.runOnGLThread { onComplete(null, null, null) }
                return@loginVerify
            }
            // This runs only after loginVerify succeeds, and sends the same token and uid.
            CommonApi.queryRalnozoId(
                token = token,
                uid = uid,
                yybParam = loginJson?.run {
                    // yybParams is forwarded only if it is a JSON object; otherwise yybParam is
                    // null.
                    if (has("yybParams")) valueOrNull<JSONObject>("yybParams") else null
                }
            ) { response ->
                log("RalnozoHelper#fetchRalnozoIdAndPlayerId queryRalnozoId: $response")
                if (response.showError(activity)) {
                    activity.runOnGLThread { onComplete(null, null, null) }
                    return@queryRalnozoId
                }
                // If response.data is null, both ralnozoId and playerId are null even though the
                // query succeeded.
                val ralnozoId = response.data?.run {
                    if (has("ralnozoId")) valueOrNull<String>("ralnozoId") else null
                }
                val playerId = response.data?.run {
                    if (has("playerId")) valueOrNull<String>("playerId") else null
                }
                // channelUserId is the login uid, and is "" when missing, while ralnozoId and
                // playerId can be null.
                activity.runOnGLThread { onComplete(ralnozoId, playerId, uid) }
            }
        }
    }
}
