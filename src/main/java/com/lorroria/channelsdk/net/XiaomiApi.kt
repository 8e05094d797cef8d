/*
 * Checks a user's session against a remote login validation endpoint on a background thread and
 * reports real-name status and age back on the main thread. fetchRealNameInfo builds a form
 * string, signs it with a, posts both, parses the JSON reply and maps its adult and age fields
 * into a RealNameInfo. A non-200 errcode or any exception yields null instead.
 */
package com.lorroria.channelsdk.net

import android.os.Handler
import android.os.Looper
import com.xiaomi.gamecenter.sdk.protocol.HmacSHA1Encryption
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object XiaomiApi {

    /**
     * One handler shared by every call, so each callback runs on the main looper.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    fun fetchRealNameInfo(
        appId: String,
        appSecret: String,
        uid: String,
        sessionId: String,
        onResult: (RealNameInfo?) -> Unit
    ) {
        // This same string is passed to a and also starts the posted body, so both use identical
        // field order.
        val baseString = "appId=$appId&session=$sessionId&uid=$uid"
        val signature = HmacSHA1Encryption.a(baseString, appSecret)

        Thread {
            var connection: HttpURLConnection? = null
            try {
                // The setting mi.validate.url can point the check at another server.
                val url = System.getProperty("mi.validate.url", "https://mis.migc.xiaomi.com/api/biz/service/loginvalidate")
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("charset", "utf-8")
                    connect()
                }

                // The body is the base string with the signature appended.
                connection.outputStream.write("$baseString&signature=$signature".toByteArray(Charsets.UTF_8))

                val responseText = connection.inputStream.bufferedReader().readText()
                val json = JSONObject(responseText)

                // Returning here still runs the finally block, so the connection is disconnected.
                if (json.getInt("errcode") != 200) {
                    uiHandler.post { onResult(null) }
                    return@Thread
                }

                val adult = json.getInt("adult")
                val age = json.getInt("age")

                // An adult status of 409 means not verified; a verified user without an age gets a default one
                val isVerified = adult != 409
                // For example, adult 408 with age 0 gives 12, adult 409 gives 0 whatever the age,
                // and any other adult value with age 0 gives 100.
                val finalAge = if (!isVerified) 0 else if (age == 0) {
                    when (adult) {
                        408 -> 12
                        else -> 100
                    }
                } else age

                // Results reach the caller on the main thread.
                uiHandler.post { onResult(RealNameInfo(isVerified, finalAge)) }
            } catch (e: Exception) {
                // Network failures, malformed JSON and missing keys all end here with a null
                // result.
                e.printStackTrace()
                uiHandler.post { onResult(null) }
            } finally {
                connection?.disconnect()
            }
        }.start()
    }
}
