package com.eldatec.libs.jni;

/**
 * Network services the core reaches through CoreActivity.getNetwork().
 */
public interface NetworkJNI {
}
