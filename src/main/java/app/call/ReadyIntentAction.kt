/*
 * Opens one of three Android system settings screens chosen by kind: full-screen intent
 * permission, battery optimization exemption, or notification policy access.
 */
package app.call

import android.content.Intent
import android.net.Uri
import com.elvevex.myhomephone.ReadyActivity

class ReadyIntentAction(
    val activity: ReadyActivity,
    val kind: Int,
) : Function0<Any> {
    override operator fun invoke(): Any {
        when (kind) {
            0 -> {
                // The package: URI scopes the settings screen to this app, not the whole list.
                val intent = Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
                    .setData(Uri.parse("package:${activity.packageName}"))
                activity.launch(intent)
                return Unit
            }
            1 -> {
                val request = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    .setData(Uri.parse("package:${activity.packageName}"))
                // When the per-app exemption request reports failure through launch returning
                // false, the general battery optimization list opens instead.
                if (!activity.launch(request)) {
                    activity.launch(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                }
                return Unit
            }
            else -> {
                // Every kind other than 0 and 1 opens notification policy access.
                activity.launch(Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"))
                return Unit
            }
        }
    }
}
