package com.lorroria.channelsdk.core.impl;

import androidx.annotation.NonNull;

/**
 * Must call handler.onMakeOrderResult, because the purchase flow continues only from there.
 */
public interface OrderMaker {
    void makeOrder(@NonNull String productId, @NonNull String productName, @NonNull String extraData, @NonNull OrderMakingHandler handler);
}
