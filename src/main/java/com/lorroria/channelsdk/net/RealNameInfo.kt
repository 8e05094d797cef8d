/*
 * Immutable result pairing a verification flag with the user's age.
 */
package com.lorroria.channelsdk.net

data class RealNameInfo(val isVerified: Boolean, val age: Int)
