/*
 * Prepares the app when its process starts. It applies the saved appearance mode, registers theme
 * callbacks and notification channels, and moves standby to push once. Then it requests the FCM
 * token and refreshes the quick-dial notification.
 */
package com.elvevex.myhomephone

import android.app.Application
import android.app.UiModeManager
import android.os.Build
import app.call.CallHelper
import app.call.EventLog
import app.call.ThemeLifecycleCallbacks

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= 31) {
            val uiModeManager = getSystemService(UiModeManager::class.java)
            val appearancePrefs = getSharedPreferences("appearance", 0)
            val mode = appearancePrefs.getString("mode", "light") ?: "light"
            // light gives 1, dark gives 2, and any other stored string gives 0.
            uiModeManager!!.setApplicationNightMode(if (mode == "light") 1 else if (mode == "dark") 2 else 0)
        }
        registerActivityLifecycleCallbacks(ThemeLifecycleCallbacks())
        CallHelper.createNotificationChannels(this)
        val prefs = applicationContext
            .getSharedPreferences("myhome-phone", 0)
        // The migration runs once. It saves the flag and forces standbyMode to push, and it writes
        // a log entry only when the old value was socket.
        if (!prefs.getBoolean("pushStandbyMigrated", false)) {
            val standbyMode = prefs.getString("standbyMode", null)
            prefs.edit()
                .putBoolean("pushStandbyMigrated", true).putString("standbyMode", "push")
                .apply()
            if (standbyMode == "socket") {
                EventLog.log(this, "대기 방식 전환: socket -> push")
            }
        }
        val serviceId = PushService.NOTIFICATION_ID
        CallHelper.fetchFcmToken(this)
        CallHelper.updateQuickDialNotification(this)
    }
}
