/*
 * Receives purchase outcomes; BaseChannelSdk sends order-making failures here as CODE_ERROR.
 */
package com.lorroria.channelsdk.core.impl;

import androidx.annotation.NonNull;

import com.lorroria.channelsdk.core.entity.PurchaseResult;

public interface IAPBridge {
    void notifyPurchaseResult(@NonNull PurchaseResult purchaseResult);
}
