/*
 * Decides whether a view, possibly null, passes a filter.
 */
package views

import android.view.View

fun interface ViewFilter {
    fun matches(view: View?): Boolean
}
