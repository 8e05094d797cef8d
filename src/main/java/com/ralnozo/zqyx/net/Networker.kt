/*
 * Performs HTTP requests over HttpURLConnection and returns a status code plus body text. The
 * async helpers run doRequest on a new thread and post the result to the main looper, where the
 * shared global responder sees it first and can swallow it before the caller's callback. The raw
 * helpers block the calling thread and return the MyResponse directly, or null when the connection
 * fails. GET parameters go in the query string, while other methods send them as a form-encoded or
 * JSON body.
 */
package com.ralnozo.zqyx.net

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * Posts results to the main thread so callbacks can touch UI.
 */
private val uiHandler = Handler(Looper.getMainLooper())

/**
 * One process-wide hook: returning true stops the caller's callback, and the default lets every
 * result through.
 */
private var globalResponder: (Int, String?) -> Boolean = { _, _ ->
    false
}

fun networkerGlobalResponder(responder: (Int, String?)->Boolean) {
    globalResponder = responder
}

private fun doRequestAsync(call: Call, f: (Int, String?) -> Unit, charset: Charset) {
    Thread {
        val resp = doRequest(call, charset)
        uiHandler.post {
            // A failed connection (doRequest returned null) reaches both handlers as status 0 with
            // a null body.
            if (globalResponder(resp?.statusCode ?: 0, resp?.body)) {
                return@post
            }
            f(resp?.statusCode ?: 0, resp?.body)
        }
    }.start()
}

private fun doRequest(call: Call, charset: Charset): MyResponse? {
    // Built URL-encoded even for non-GET calls, where it becomes the form body.
    var paramStr = call.param?.toGetParam() ?: ""
    // "?" (or "&" after an existing query) is appended even with no params, e.g. "a/b" becomes "a/b?".
    val urlStr = if (call.method == CallMethod.GET) "${call.url}${if ('?' in call.url) "&" else "?"}$paramStr" else call.url
    var conn: HttpURLConnection? = null
    try {
        conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = call.method.name
        conn.setRequestProperty("Content-Type", if (call.asJsonBody) "application/json" else "application/x-www-form-urlencoded")
        conn.setRequestProperty("charset", charset.name())
        // doOutput and the write below depend on paramStr, so a JSON call with no params sends no
        // body.
        conn.doOutput = call.method != CallMethod.GET && paramStr.isNotEmpty()
        conn.connect()
        if (call.method != CallMethod.GET && paramStr.isNotEmpty()) {
            val os = conn.outputStream
            if (call.asJsonBody) {
                paramStr = JSONObject(call.param?.map ?: emptyMap<String, Any?>()).toString()
            }
            os.use { it.write(paramStr.toByteArray()) }
        }
        val statusCode = conn.responseCode
        var rsp = ""
        try {
            // For an error status getInputStream throws, so rsp stays empty while the status code
            // is still returned.
            rsp = conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return MyResponse(statusCode, rsp)
    } catch (e: IOException) {
        // Connection or write failures fall through to return null after the disconnect in
        // finally.
        e.printStackTrace()
    } finally {
        conn?.disconnect()
    }
    return null
}

//replace {key} in url
fun String.urlParam(param: Param? = null): String {
    var ret = this
    param?.map?.forEach {
        // Values are inserted unencoded: "/u/{id}" with Param("id", 5) gives "/u/5".
        ret = ret.replace("{${it.key}}", "${it.value}")
    }
    return ret
}

/**
 * Starts the request at once and returns its Call; the result arrives later through f on the main
 * thread.
 */
fun String.httpGet(param: Param? = null, charset: Charset = Charset.defaultCharset(), f: (Int, String?)->Unit): Call {
    val call = Call(this, CallMethod.GET, param)
    doRequestAsync(call, f, charset)
    return call
}

fun String.httpPost(param: Param? = null, json: Boolean = false, charset: Charset = Charset.defaultCharset(), f: (Int, String?) -> Unit): Call {
    val call = Call(this, CallMethod.POST, param, json)
    doRequestAsync(call, f, charset)
    return call
}

fun String.httpPut(param: Param? = null, json: Boolean = false, charset: Charset = Charset.defaultCharset(), f: (Int, String?) -> Unit): Call {
    val call = Call(this, CallMethod.PUT, param, json)
    doRequestAsync(call, f, charset)
    return call
}

fun String.httpDelete(param: Param? = null, json: Boolean = false, charset: Charset = Charset.defaultCharset(), f: (Int, String?) -> Unit): Call {
    val call = Call(this, CallMethod.DELETE, param, json)
    doRequestAsync(call, f, charset)
    return call
}

/**
 * Runs on the calling thread and always sends a form body, since asJsonBody keeps its false
 * default.
 */
fun String.httpRawPut(param: Param?, charset: Charset = Charset.defaultCharset()) =
        doRequest(Call(this, CallMethod.PUT, param), charset)

fun String.httpRawGet(param: Param? = null, charset: Charset = Charset.defaultCharset()) =
    doRequest(Call(this, CallMethod.GET, param), charset)

/**
 * Forms that take the url as the first argument, handing on to the String forms above. The
 * charset defaults to the platform's when none is given.
 */
fun httpPost(url: String, query: Param? = null, charset: Charset? = null, genericResponse: (Int, String?) -> Unit): Call =
    url.httpPost(query, charset = charset ?: Charset.defaultCharset(), f = genericResponse)

fun httpGet(url: String, query: Param? = null, callback: (Int, String?) -> Unit): Call =
    url.httpGet(query, f = callback)

fun httpRawGet(url: String, query: Param? = null): MyResponse? = url.httpRawGet(query)

/**
 * Several params are joined into one query, in the order given.
 */
fun httpRawGet(url: String, vararg params: Param): MyResponse? =
    url.httpRawGet(Param().apply { params.forEach { map.putAll(it.map) } })
