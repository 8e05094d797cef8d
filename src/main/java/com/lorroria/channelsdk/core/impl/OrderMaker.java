/*
 * Makes a game order for a product and reports the outcome to the given handler.
 */
package com.lorroria.channelsdk.core.impl;

import androidx.annotation.NonNull;

public interface OrderMaker {
    void makeOrder(@NonNull String playerExtra, @NonNull String productId, @NonNull String displayName, @NonNull OrderMakingHandler handler);
}
