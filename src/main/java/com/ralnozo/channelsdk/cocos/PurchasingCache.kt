/*
 * Holds a ralnozoId, a productId and a displayName as mutable fields visible only inside this
 * file.
 */
package com.ralnozo.channelsdk.cocos

private data class PurchasingCache(
    var ralnozoId: String,
    var productId: String,
    var displayName: String
)
