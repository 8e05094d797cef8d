/*
 * Holds a reply as an optional error message plus a JSON payload, and shows a non-blank error to
 * the user as a toast or snackbar, returning whether it did.
 */
package com.ralnozo.zqyx.net.entity

import android.app.Activity
import android.widget.Toast
import com.ralnozo.zqyx.util.log
import com.bronze.kutil.showSnack
import org.json.JSONObject

/**
 * [errorMessage] null代表没有错误，[data]非null
 */
data class RalnozoGeneralResponse(val errorMessage: String?, val data: JSONObject?) {
  /**
   * @return 是否有错，无错False
   */
  fun showError(activity: Activity, useToast: Boolean = false): Boolean {
    // A blank or whitespace-only message counts as no error, so nothing is logged or shown and
    // false is returned.
    return if (!errorMessage.isNullOrBlank()) {
      log(this.toString())
      if (useToast)
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).apply { show() }
      else
        activity.showSnack(errorMessage, 0)
      true
    } else false
  }
}
