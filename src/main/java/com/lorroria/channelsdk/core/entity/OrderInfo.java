/*
 * One game order made by OrderMaker and passed to onOrderMakeSuccess; the price is a whole number
 * of cents, so 6.00 is stored as 600.
 */
package com.lorroria.channelsdk.core.entity;

import androidx.annotation.NonNull;

public class OrderInfo {
    @NonNull
    public String productId;
    @NonNull
    public String orderId; //游戏订单号
    public int priceInCent; //产品价格(单位:分)
    @NonNull
    public String displayName; //显示给用户的产品名称

    public OrderInfo(@NonNull String productId, @NonNull String orderId, int priceInCent, @NonNull String displayName) {
        this.productId = productId;
        this.orderId = orderId;
        this.priceInCent = priceInCent;
        this.displayName = displayName;
    }
}
