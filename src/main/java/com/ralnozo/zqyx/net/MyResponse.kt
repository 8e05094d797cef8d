/*
 * Pairs an HTTP status code with the response body text read back.
 */
package com.ralnozo.zqyx.net

data class MyResponse(val statusCode: Int, val body: String?)
