package app.dispatch

import android.app.Activity
import app.call.EventLog
import com.elvevex.myhomephone.IncomingCallActivity
import com.elvevex.myhomephone.SetupActivity
import com.elvevex.myhomephone.StandbyService
import com.elvevex.myhomephone.SoundTestActivity

/**
 * Runnable that redraws a screen and posts itself again on that screen's handler; [kind] selects
 * the screen: 10 = IncomingCallActivity (closes it once its call stops ringing, every second),
 * 11 = SetupActivity (every 2 s), 12 = SoundTestActivity (every second). The screen
 * posts it in onResume and removes it in onPause.
 */
class ActivityRefreshTask(private val activity: Activity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            10 -> {
                val incoming = activity as IncomingCallActivity
                val service = StandbyService.instance
                // The screen closes once the service no longer rings its call (answered, declined,
                // ended by the caller or timed out); with no service there is nothing to follow.
                if (service != null && service.ringingCallId != incoming.callId) {
                    EventLog.log(incoming, "수신 화면 닫음: 벨이 멎음 ${incoming.callId}")
                    incoming.finish()
                    return
                }
                incoming.postAgain(this, 1000L)
            }
            11 -> {
                val setup = activity as SetupActivity
                setup.refresh()
                setup.postAgain(this, 2000L)
            }
            12 -> {
                val soundTest = activity as SoundTestActivity
                soundTest.refreshViews()
                soundTest.handler.postDelayed(this, 1000L)
            }
        }
    }
}
