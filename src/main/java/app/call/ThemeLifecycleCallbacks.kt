package app.call

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle

/**
 * Gives each screen, as it is created, the display mode chosen in settings (prefs "appearance",
 * key "mode": "light", "dark", or anything else to follow the phone): a dark or a light theme.
 */
class ThemeLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val mode = activity.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .getString("mode", "light") ?: "light"
        val night = when (mode) {
            "light" -> false
            "dark" -> true
            else -> activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
        }
        // Runs inside the screen's super.onCreate, before it sets its content view.
        activity.setTheme(
            if (night) android.R.style.Theme_Material_NoActionBar
            else android.R.style.Theme_Material_Light_NoActionBar
        )
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
