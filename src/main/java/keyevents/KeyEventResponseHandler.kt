/*
 * Receives whether the framework handled a key event.
 */
package keyevents

fun interface KeyEventResponseHandler {
    fun onFrameworkResponse(handled: Boolean)
}
