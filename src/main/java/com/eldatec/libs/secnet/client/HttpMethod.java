package com.eldatec.libs.secnet.client;

/**
 * The name is sent as the request method.
 */
public enum HttpMethod {
    GET, POST, HEAD, OPTIONS, PUT, DELETE, TRACE
}
