/*
 * Receives the order-making outcome; BaseChannelSdk proceeds only if success is true and orderInfo
 * is non-null.
 */
package com.lorroria.channelsdk.core.impl;

import androidx.annotation.Nullable;

import com.lorroria.channelsdk.core.entity.OrderInfo;

public interface OrderMakingHandler {
    void onMakeOrderResult(boolean success, @Nullable OrderInfo orderInfo); //可能为null
}
