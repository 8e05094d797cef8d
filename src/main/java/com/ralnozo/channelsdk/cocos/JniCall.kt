package com.ralnozo.channelsdk.cocos

/**
 * Marks a member that the C++ game calls through JNI; its JVM name and signature must stay as
 * they are.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION)
annotation class JniCall
