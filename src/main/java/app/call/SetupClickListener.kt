/*
 * Handles each button on the setup screen, with the action number fixed per listener selecting one
 * branch. Branches start the standby service, open another screen or a system settings page,
 * request a runtime permission, clear the log files, or build and share a diagnostic report.
 * Settings intents that may not exist on a device are launched inside runCatching, so a missing
 * screen leads to a fallback or a toast instead of a crash.
 */
package app.call

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Toast
import com.elvevex.myhomephone.SetupActivity
import com.elvevex.myhomephone.SoundTestActivity
import com.elvevex.myhomephone.StandbyService
import java.io.File

/** Click handler for the buttons on [SetupActivity]; [action] selects which button was pressed. */
class SetupClickListener(private val setup: SetupActivity, private val action: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // Asks StandbyService to simulate an incoming ring through its SIMULATE_RING
                // action instead of waiting for a real call.
                setup.startService(
                    Intent(
                        setup,
                        StandbyService::class.java
                    ).setAction("com.elvevex.myhomephone.SIMULATE_RING")
                )
            }

            1 -> {
                setup.startActivity(Intent(setup, SoundTestActivity::class.java))
            }

            2 -> {
                // The flag is written before the service is started, so it is already set when the
                // service launches.
                setup.applicationContext.getSharedPreferences("myhome-phone", 0)
                    .edit()
                    .putBoolean("standbyEnabled", true)
                    .apply()
                StandbyService.start(setup)
                Toast.makeText(setup, "대기 재시작", 0).show()
            }

            3 -> {
                // The report joins the device model, Android release, a fixed app version string,
                // the stored deviceId (empty when unset), the screen's checklist and status text,
                // and EventLog.readRecentLog output with a limit of 300.
                val stringBuilder = StringBuilder("myhome-phone 진단 로그\n")
                    .append("기기: " + Build.MODEL + " / Android " + Build.VERSION.RELEASE)
                    .append("\n앱: 0.8.1\n")
                    .append(
                        "deviceId: " + (setup.applicationContext.getSharedPreferences(
                            "myhome-phone",
                            0
                        ).getString("deviceId", "")
                            ?: "")
                    )
                    .append("\n\n")
                    .append(setup.checklist.text)
                    .append("\n\n")
                    .append(setup.status.text)
                    .append("\n\n--- 기록 (최신순) ---\n")
                    .append(EventLog.readRecentLog(setup, 300))
                    .toString()
                // The chooser lets the user pick any app that accepts plain text, with the report
                // as the body and a fixed subject.
                setup.startActivity(
                    Intent.createChooser(
                        Intent("android.intent.action.SEND")
                            .setType("text/plain")
                            .putExtra("android.intent.extra.SUBJECT", "myhome-phone 진단 로그")
                            .putExtra(
                                "android.intent.extra.TEXT",
                                stringBuilder
                            ),
                        "로그 보내기"
                    )
                )
            }

            4 -> {
                // Both log files are deleted under EventLog's lock, so a log write holding the
                // same lock cannot interleave with the deletion. Delete failures are ignored, and
                // the screen is refreshed afterwards.
                synchronized(EventLog.logLock) {
                    runCatching {
                        File(
                            setup.applicationContext.filesDir,
                            "events.log"
                        ).delete()
                        File(
                            setup.applicationContext.filesDir,
                            "events.1.log"
                        ).delete()
                    }
                }
                setup.refresh()
            }

            5 -> {
                // Request code 1 identifies this notification permission request in the activity's
                // permission result callback.
                setup.requestPermissions(
                    arrayOf("android.permission.POST_NOTIFICATIONS"),
                    1
                )
            }

            6 -> {
                // Request code 2 separates the microphone request from the notification request in
                // the same callback.
                setup.requestPermissions(
                    arrayOf("android.permission.RECORD_AUDIO"),
                    2
                )
            }

            7 -> {
                // Fall back to the general battery optimization list if the direct request screen is missing
                if (runCatching {
                        // The direct request targets this app through a "package:" URI built from
                        // its package name.
                        setup.startActivity(
                            Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                                .setData(Uri.parse("package:" + setup.packageName))
                        )
                    }.exceptionOrNull() != null
                ) {
                    setup.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                }
            }

            8 -> {
                if (runCatching {
                        setup.startActivity(
                            Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
                                .setData(Uri.parse("package:" + setup.packageName))
                        )
                    }.exceptionOrNull() != null
                ) {
                    // This branch has no fallback: when the full-screen intent settings page
                    // cannot be opened, only a short toast is shown.
                    Toast.makeText(
                        setup,
                        "이 기기에는 전체화면 인텐트 설정 화면이 없습니다",
                        0
                    ).show()
                }
            }

            else -> {
                // Same pattern for the do-not-disturb access page: any exception from
                // startActivity becomes a toast.
                if (runCatching {
                        setup.startActivity(Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"))
                    }.exceptionOrNull() != null
                ) {
                    Toast.makeText(setup, "방해금지 접근 설정을 열 수 없습니다", 0).show()
                }
            }
        }
    }
}
