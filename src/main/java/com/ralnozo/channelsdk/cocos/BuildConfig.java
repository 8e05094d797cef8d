package com.ralnozo.channelsdk.cocos;

/**
 * Build constants of the channel layer; FLAVOR names the channel this build is for.
 */
public final class BuildConfig {
    public static final String FLAVOR = "xiaomi";
}
