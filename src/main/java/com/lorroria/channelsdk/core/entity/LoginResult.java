/*
 * Result of a login passed to PlayerBridge, with a CODE_* status and the channel's raw output;
 * extraObj stays null unless set after construction.
 */
package com.lorroria.channelsdk.core.entity;

import androidx.annotation.Nullable;

public class LoginResult {
    public int statusCode;
    @Nullable
    public String channelRawResult;
    @Nullable
    public Object extraObj;

    public LoginResult(int statusCode, @Nullable String channelRawResult) {
        this.statusCode = statusCode;
        this.channelRawResult = channelRawResult;
    }

    public static final int CODE_OK = 1;
    public static final int CODE_CANCEL = 2;
    public static final int CODE_ERROR = 3;
}
