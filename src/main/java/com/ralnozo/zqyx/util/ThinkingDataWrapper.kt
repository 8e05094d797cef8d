package com.ralnozo.zqyx.util

import android.app.Activity

/**
 * Holds the game activity for the ThinkingData analytics calls of the game.
 */
class ThinkingDataWrapper(val activity: Activity)
