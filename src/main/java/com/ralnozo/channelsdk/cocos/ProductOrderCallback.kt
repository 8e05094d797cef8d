/*
 * Turns the result of creating a merchant order into a call on the channel's OrderMakingHandler. A
 * non-blank error goes to the pay wrapper as a failure, and then the handler is never called.
 * Otherwise an OrderInfo is built from the productId, the merchant order id, totalFee and a
 * resolved name.
 */
package com.ralnozo.channelsdk.cocos

import android.util.Log
import com.ralnozo.zqyx.iap.RalnozoProductResolver
import com.eldatec.libs.jni.CoreActivity
import com.lorroria.channelsdk.core.entity.OrderInfo
import com.lorroria.channelsdk.core.impl.OrderMakingHandler
import org.json.JSONObject

/**
 * Invoked with (errorMessage, merchantOrderId, totalFee, data) once the order is created.
 */
internal class ProductOrderCallback(
    val productId: String,
    val orderMakingHandler: OrderMakingHandler,
    private val displayName: String
) : (String?, String, Int, JSONObject?) -> Unit {

    override fun invoke(errorMessage: String?, merchantOrderId: String, totalFee: Int, data: JSONObject?) {
        // A null, empty or whitespace-only message counts as success.
        if (!errorMessage.isNullOrBlank()) {
            CoreActivity.getRalnozoPayWrapper().notifyPurchaseFailure(errorMessage)
            Log.i(TAG, "$TAG: errorMessage: $errorMessage")
        } else {
            // The name falls back from the resolved product's name to a non-blank displayName,
            // then to a fixed default string.
            val product = RalnozoProductResolver.findProductById(productId)
            val name = product?.name
                ?: displayName.takeIf(String::isNotBlank)
                ?: "战区英雄充值"

            orderMakingHandler.onMakeOrderResult(
                true,
                OrderInfo(productId, merchantOrderId, totalFee, name)
            )
        }
    }
}
