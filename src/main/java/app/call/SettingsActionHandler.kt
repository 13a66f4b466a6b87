/*
 * Runs one settings-screen action, chosen by the action id fixed at construction. The theme and
 * lock-dial actions save a preference and then rebuild screens so the change shows at once. The
 * update, help, terms and privacy actions pass to CallHelper or openWebPage. Clearing app data
 * ends the app through ActivityManager. The fallback opens a mail composer.
 */
package app.call

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.elvevex.myhomephone.HomeActivity
import com.elvevex.myhomephone.SettingsActivity

/** Settings-screen callbacks keyed by action id: 0 = theme, 1 = update download, 2 = clear app data, 3 = lock-screen dialing, 4 = help, 5 = terms, 6 = privacy, else = contact mail. */
class SettingsActionHandler(
    @JvmField val activity: SettingsActivity,
    @JvmField val action: Int,
) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> {
                val current =
                    activity.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                        .getString("mode", "light") ?: "light"
                // The cycle is light → dark → system → light; an unknown stored value goes to
                // light.
                val next = when (current) {
                    "light" -> "dark"
                    "dark" -> "system"
                    else -> "light"
                }
                activity.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                    .edit().putString("mode", next).apply()
                // On Android 12+ the mode is also given to UiModeManager, which keeps the app's
                // night mode at the system level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val uiModeManager = activity.getSystemService(UiModeManager::class.java)
                    // The preference is read again instead of using next; apply() has already
                    // updated the in-memory value, so both are the same.
                    val selected = activity.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                        .getString("mode", "light") ?: "light"
                    uiModeManager.setApplicationNightMode(
                        when (selected) {
                            "light" -> UiModeManager.MODE_NIGHT_NO
                            "dark" -> UiModeManager.MODE_NIGHT_YES
                            else -> UiModeManager.MODE_NIGHT_AUTO
                        },
                    )
                }
                // HomeActivity is restarted with CLEAR_TOP, then Settings is reopened on top and
                // this instance finishes. The user stays on Settings, while both screens are
                // recreated under the new theme.
                activity.startActivity(
                    Intent(activity, HomeActivity::class.java)
                        .setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_NEW_TASK,
                        )
                        .putExtra("callId", ""),
                )
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
                activity.finish()
            }
            1 -> {
                CallHelper.openUpdateDownload(activity)
            }
            // clearApplicationUserData wipes all app data and kills the process, so no code after
            // it can run.
            2 -> {
                (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                    .clearApplicationUserData()
            }
            3 -> {
                val prefs =
                    activity.applicationContext.getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
                // The setting is read with a default of false, and its inverse is written back.
                val enabled = prefs.getBoolean("lockDial", false)
                activity.applicationContext
                    .getSharedPreferences("myhome-phone", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("lockDial", !enabled)
                    .apply()
                // The log word shows the new state: when enabled was false, the setting is now on.
                EventLog.log(activity, "잠금화면에서 전화 걸기: ${if (!enabled) "켬" else "끔"} (설정)")
                // This runs after the preference is written, and recreate() then redraws the
                // settings with the new value.
                CallHelper.updateQuickDialNotification(activity)
                activity.recreate()
            }
            4 -> {
                // Help, terms and privacy pass only a path; openWebPage builds the address.
                activity.openWebPage("/help")
            }
            5 -> {
                activity.openWebPage("/terms")
            }
            6 -> {
                activity.openWebPage("/privacy")
            }
            else -> {
                // If no app can handle mailto, the failure to start it is caught and the tap does
                // nothing.
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse("mailto:contact@support.example"),
                        ),
                    )
                } catch (e: Throwable) {
                }
            }
        }
    }
}
