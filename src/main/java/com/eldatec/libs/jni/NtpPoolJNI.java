package com.eldatec.libs.jni;

/**
 * Time services the core reaches through CoreActivity.getNtpPool().
 */
public interface NtpPoolJNI {
}
