/*
 * Collects parameters in insertion order and renders them as a query string; put returns the
 * instance so calls chain.
 */
package com.ralnozo.zqyx.net

import java.net.URLEncoder

open class Param(k: String? = null, v: Any? = null) {
    val map = LinkedHashMap<String, Any?>()

    init {
        // A null or empty key adds nothing, so Param() starts empty.
        if (!k.isNullOrEmpty()) {
            map[k] = v
        }
    }

    fun put(k: String, v: Any?): Param {
        map[k] = v
        return this
    }

    operator fun set(k: String, v: Any?) {
        put(k, v)
    }

    fun remove(k: String): Param {
        map.remove(k)
        return this
    }

    fun toGetParam(shouldUrlEncoding: Boolean = true): String {
        val sb = StringBuilder()
        for (kv in map.entries) {
            if (sb.isNotEmpty()) {
                sb.append("&")
            }
            // Only values are encoded and keys go as written: ("q", "a b") renders q=a+b.
            val v = if (shouldUrlEncoding) {
                URLEncoder.encode("${kv.value}", "utf-8")
            } else {
                "${kv.value}"
            }
            sb.append("${kv.key}=$v")
        }
        return sb.toString()
    }
}
