package com.ralnozo.channelsdk.cocos

/**
 * Shared log tag for this package. ProductOrderCallback also repeats it inside its message.
 */
internal const val TAG = "ChannelSdkWrapper"
