/* Stand-in for kutil's showSnack: no snackbar library here, so the message shows as a toast. */
package com.bronze.kutil

import android.app.Activity
import android.widget.Toast

fun Activity.showSnack(message: String?, duration: Int) {
    Toast.makeText(this, message, if (duration == 0) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
}
