package com.ralnozo.zqyx.util

import android.app.Activity

/**
 * Holds the game activity for the help-desk calls of the game.
 */
class HelpShiftWrapper(val activity: Activity)
