/*
 * Delivers one stored result to a ShopCallback when run, so a request's answer can be posted to
 * the UI thread.
 */
package app.tiktok

import callback.ShopCallback

/**
 * Answers [callback] on the UI thread: kind 23 passes [value] as the success value, kind 24 passes
 * the exception in [value] as an error.
 */
class CallbackRunnable(private val kind: Int, private val callback: ShopCallback, private val value: Any?) : Runnable {

    override fun run() {
        when (kind) {
            23 -> callback.success(value)
            // Any kind other than 23 or 24 does nothing, and kind 24 needs value to be an
            // Exception or the cast throws.
            24 -> callback.error("TIKTOK_SHOP_FETCH_FAILED", (value as Exception).message, null)
        }
    }
}
