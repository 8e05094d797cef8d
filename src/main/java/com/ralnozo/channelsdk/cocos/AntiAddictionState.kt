/*
 * Maps the server's integer anti-addiction codes to named states.
 */
package com.ralnozo.channelsdk.cocos

enum class AntiAddictionState(val raw: Int) {
    Unknown(-1),
    Normal(0),
    VisitorTimeout(1),
    MinorOutOfPeriod(2),
    MinorTimeout(3)
    ;

    companion object {
        /**
         * Returns null for any unmatched code.
         */
        fun valueOf(raw: Int): AntiAddictionState? {
            values().forEach {
                if (it.raw == raw)
                    return it
            }
            return null
        }
    }
}
