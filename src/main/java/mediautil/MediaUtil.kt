/*
 * Declares a listener callback and clamps longs; when min exceeds max, the result is min.
 */
package mediautil

fun interface ListenerEvent {
    fun invoke(listener: Any?)
}

object MediaUtil {
    /** Clamps [value] to the range [min]..[max]. */
    fun constrainValue(value: Long, min: Long, max: Long): Long = maxOf(min, minOf(value, max))
}
