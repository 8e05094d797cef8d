/*
 * Each constant's name is sent verbatim as the HTTP request method.
 */
package com.ralnozo.zqyx.net

enum class CallMethod {
    GET, POST, PUT, DELETE
}
