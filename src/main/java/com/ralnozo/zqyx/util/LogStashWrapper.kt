package com.ralnozo.zqyx.util

import android.util.Log
import org.json.JSONObject

/**
 * Structured log lines: the event name and its fields as one JSON object, at the given level
 * ("error" logs as an error, anything else as info).
 */
object LogStashWrapper {
    fun logStash(level: String, name: String, fields: Map<String, Any?>) {
        val line = JSONObject(fields).put("event", name).toString()
        if (level == "error") Log.e("LogStash", line) else Log.i("LogStash", line)
    }
}
