package com.ralnozo.zqyx.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest

private const val LOG_TAG = "ralnozo"

fun log(message: String) {
    Log.d(LOG_TAG, message)
}

@JvmName("logText")
fun String.log() = log(this)

/**
 * Lower-case hex MD5 of the UTF-8 bytes.
 */
val String.md5: String
    get() = MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * Null for null, blank or text that is not a JSON object.
 */
fun String?.toJson(): JSONObject? = this?.takeIf { it.isNotBlank() }?.let {
    try {
        JSONObject(it)
    } catch (e: JSONException) {
        null
    }
}

/**
 * Shown on the main thread, whichever thread asks.
 */
fun Context.toast(message: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
}
