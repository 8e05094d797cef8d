/*
 * Purchase outcome sent through IAPBridge, using the same CODE_* values as LoginResult; orderInfo
 * is null when no order exists, and extraObj stays null unless set after construction.
 */
package com.lorroria.channelsdk.core.entity;

import androidx.annotation.Nullable;

public class PurchaseResult {
    public int statusCode;
    @Nullable
    public OrderInfo orderInfo; //可为null
    @Nullable
    public String channelRawResult;
    @Nullable
    public Object extraObj;

    public PurchaseResult(int statusCode, @Nullable OrderInfo orderInfo, @Nullable String channelRawResult) {
        this.statusCode = statusCode;
        this.orderInfo = orderInfo;
        this.channelRawResult = channelRawResult;
    }

    public static final int CODE_OK = 1;
    public static final int CODE_CANCEL = 2;
    public static final int CODE_ERROR = 3;
}
