/*
 * Adds a not-implemented answer to the success and error answers.
 */
package methodcall

import callback.ShopCallback

/** The answer to a method call from the Dart side. */
interface CallResult : ShopCallback {
    fun notImplemented()
}
