/* Stand-in for anko's doAsync/uiThread: the task runs on a new thread, uiThread posts to the main thread. */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper

class AnkoAsyncContext<T>(val receiver: T)

fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    val context = AnkoAsyncContext(this)
    Thread { context.task() }.start()
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean =
    Handler(Looper.getMainLooper()).post { f(receiver) }
