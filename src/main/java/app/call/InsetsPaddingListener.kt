/*
 * Pads a view by the window insets and returns the insets unchanged, so child views still receive
 * them.
 */
package app.call

import android.view.View
import android.view.WindowInsets

/** Shared window-inset padding listeners; mode 0 = IME + system bars, other = top and bottom system bar padding. */
class InsetsPaddingListener(@JvmField val mode: Int) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        when (mode) {
            0 -> {
                // The combined type takes the larger inset on each side: nav bar 48 and keyboard
                // 300 give bottom padding 300.
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                return insets
            }
            else -> {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                // Left and right keep their padding; only top and bottom follow the bars.
                view.setPadding(view.paddingLeft, bars.top, view.paddingRight, bars.bottom)
                return insets
            }
        }
    }
}
