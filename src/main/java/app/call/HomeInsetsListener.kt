/*
 * Pads the home dial view by the system bar insets plus a density-scaled gap, and lifts the
 * diagnostics view above the bottom bar.
 */
package app.call

import com.ksides.mandulonglong.R
import com.elvevex.myhomephone.HomeActivity

class HomeInsetsListener(val activity: HomeActivity) : android.view.View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: android.view.View, insets: android.view.WindowInsets): android.view.WindowInsets {
        val bars = insets.getInsets(android.view.WindowInsets.Type.systemBars())
        // The gap is 12dp in pixels. At density 2.0 it is 24px, so the dial's left padding is
        // bars.left + 48 and its top padding is bars.top + 24.
        val gap = (12 * activity.resources.displayMetrics.density).toInt()
        activity.findViewById<android.view.View>(R.id.dial).setPadding(
            bars.left + gap * 2, bars.top + gap, bars.right + gap * 2, bars.bottom + gap,
        )
        val diag = activity.findViewById<android.view.View>(R.id.diagnostics)
        (diag.layoutParams as android.widget.FrameLayout.LayoutParams).bottomMargin = bars.bottom
        // The layout params are changed in place, so an explicit requestLayout is needed for the
        // new margin to apply.
        diag.requestLayout()
        return v.onApplyWindowInsets(insets)
    }
}
