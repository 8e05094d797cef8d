/*
 * Describes one HTTP request: url, method, optional parameters, body format.
 */
package com.ralnozo.zqyx.net

data class Call(val url: String, val method: CallMethod, val param: Param?, val asJsonBody: Boolean = false)
