/*
 * Handles the channel's purchase result and reports the outcome to the pay wrapper. For the "qq"
 * channel it first sends payState from the raw result to CommonApi.payCallback, together with the
 * saved ralnozoId. The statusCode then picks the path. Code 1 checks the order's pay result with
 * the server and reports finished or failed. Code 2 reports a cancel, and any other code reports a
 * failure. Every path except a missing orderInfo on code 1 also logs its state through
 * LogStashWrapper.
 */
package com.ralnozo.channelsdk.cocos

import com.ralnozo.zqyx.net.CommonApi
import com.ralnozo.zqyx.util.LogStashWrapper
import com.ralnozo.zqyx.util.toJson
import com.eldatec.libs.jni.CoreActivity
import com.lorroria.channelsdk.core.entity.PurchaseResult
import com.lorroria.channelsdk.core.impl.IAPBridge
import org.json.JSONException

internal class PurchaseBridge(private val wrapper: ChannelSdkWrapper) :
    IAPBridge {
    override fun notifyPurchaseResult(purchaseResult: PurchaseResult) {
        // This report is sent in addition to the statusCode handling below, not in place of it.
        // Its callback only passes the response to showError.
        if (wrapper.getChannel() == "qq") {
            val channelRawResult = purchaseResult.channelRawResult.toJson()
            val ralnozoId = wrapper.savedRalnozoId
            // A missing orderInfo sends an empty order id.
            val orderId = purchaseResult.orderInfo?.orderId ?: ""
            // A missing or unreadable "payState" is reported as -1
            val state = if (channelRawResult != null && channelRawResult.has("payState")) {
                // For example, {"payState":"2"} gives 2. {"payState":"abc"} makes getInt throw, so
                // -1 is sent.
                try {
                    channelRawResult.getInt("payState")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    -1
                }
            } else {
                -1
            }
            CommonApi.payCallback(ralnozoId, orderId, state) {
                it.showError(wrapper.activity)
            }
        }
        // Only the codes 1 and 2 get their own handling here; any other code is a failure.
        when (purchaseResult.statusCode) {
            1 -> {
                val orderInfo = purchaseResult.orderInfo
                // Without orderInfo there is no order id to check, so the failure is reported at
                // once and nothing is logged.
                if (orderInfo == null) {
                    CoreActivity.getRalnozoPayWrapper()
                        .notifyPurchaseFailure("渠道支付回调异常")
                    return
                }
                val orderId = orderInfo.orderId
                CommonApi.loopFetchingPayResult(orderId) {
                    // When showError returns true, the error message is logged and passed on as a
                    // failure. Otherwise success is reported with the productId, orderId and
                    // priceInCent from orderInfo.
                    if (it.showError(wrapper.activity)) {
                        LogStashWrapper.logStash(
                            "info",
                            "PurchaseCallback",
                            mapOf(
                                "state" to "purchase_failed",
                                "orderId" to purchaseResult.orderInfo!!.orderId,
                                "error" to it.errorMessage
                            )
                        )
                        CoreActivity.getRalnozoPayWrapper()
                            .notifyPurchaseFailure(it.errorMessage)
                    } else {
                        LogStashWrapper.logStash(
                            "info",
                            "PurchaseCallback",
                            mapOf(
                                "state" to "purchase_succeed",
                                "orderId" to purchaseResult.orderInfo!!.orderId
                            )
                        )
                        CoreActivity.getRalnozoPayWrapper()
                            .notifyPurchaseFinished(
                                purchaseResult.orderInfo!!.productId,
                                purchaseResult.orderInfo!!.orderId,
                                purchaseResult.orderInfo!!.priceInCent
                            )
                    }
                }
            }
            2 -> {
                // 用户中断支付
                val purchaseOrderInfo = purchaseResult.orderInfo
                LogStashWrapper.logStash(
                    "info",
                    "PurchaseCallback",
                    mapOf(
                        "state" to "canceled",
                        "orderId" to purchaseOrderInfo?.orderId
                    )
                )
                // With orderInfo, the cancel names the product. Without it, a fixed failure
                // message is reported instead of a cancel.
                if (purchaseOrderInfo == null) {
                    CoreActivity.getRalnozoPayWrapper()
                        .notifyPurchaseFailure("渠道支付取消")
                } else {
                    CoreActivity.getRalnozoPayWrapper()
                        .notifyPurchaseCancelled(purchaseOrderInfo.productId)
                }
            }
            else -> {
                // Any other code, such as 0 or 3, is logged as failed with an orderId that may be
                // null.
                val purchaseOrderInfo = purchaseResult.orderInfo
                LogStashWrapper.logStash(
                    "info",
                    "PurchaseCallback",
                    mapOf(
                        "state" to "failed",
                        "orderId" to purchaseOrderInfo?.orderId
                    )
                )
                CoreActivity.getRalnozoPayWrapper().notifyPurchaseFailure("渠道支付失败")
            }
        }
    }
}
