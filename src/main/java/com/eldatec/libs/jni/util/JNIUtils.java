package com.eldatec.libs.jni.util;

import java.nio.charset.StandardCharsets;

/**
 * Conversions of the data the core hands over.
 */
public class JNIUtils {

    /**
     * The bytes as UTF-8 text; null gives "".
     */
    public static String safeConvert(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }
}
