/*
 * Applies one boolean to a target whose type is chosen by action. With 0, target is cast to
 * WebRtcCall and its audio track is toggled. With any other value, it is cast to HomeActivity and
 * the keep-screen-on window flag is toggled. A target of the other type makes the cast throw
 * ClassCastException.
 */
package app.call

import android.view.WindowManager
import com.elvevex.myhomephone.HomeActivity

class UiToggleTask(val target: Any, val enabled: Boolean, val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                with(target as WebRtcCall) {
                    // A null audioTrack skips the toggle, but the log line is still written.
                    audioTrack?.setEnabled(enabled)
                    EventLog.log(appContext, if (enabled) "마이크 켬" else "마이크 끔")
                }
            }

            else -> {
                with(target as HomeActivity) {
                    if (!enabled) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                }
            }
        }
    }
}
