/*
 * Gives a request two exits: success with a value, or an error.
 */
package callback

/** Receives the answer to a request. */
interface ShopCallback {
    fun success(value: Any?)

    fun error(code: String, message: String?, details: Any?)
}
