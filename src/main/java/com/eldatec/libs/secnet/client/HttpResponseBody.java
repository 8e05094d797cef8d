/*
 * Holds a response body as bytes, text or both; the one-argument constructors leave the other form
 * null.
 */
package com.eldatec.libs.secnet.client;

public class HttpResponseBody {

    final byte[] bytes;
    final String text;

    HttpResponseBody(byte[] bytes, String text) {
        this.bytes = bytes;
        this.text = text;
    }

    HttpResponseBody(byte[] bytes) {
        this(bytes, null);
    }

    HttpResponseBody(String text) {
        this(null, text);
    }

    public String getText() {
        return text;
    }

    public byte[] getBytes() {
        return bytes;
    }

}
