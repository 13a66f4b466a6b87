package app.call

import com.elvevex.myhomephone.HomeActivity

/** Periodic task on [HomeActivity]: kind 0 updates the audio meters, any other kind refreshes the screen. */
class MeterRefresher(private val activity: HomeActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                activity.voiceRings.setLevel(WebRtcCall.remoteLevel)
                activity.micMeter.level = WebRtcCall.localLevel
                // Reposts itself every 120 ms while the meters are shown; the return keeps this
                // kind off the 400 ms schedule below.
                activity.handler.postDelayed(this, 120L)
                return
            }

            else -> {
                activity.refreshUi()
                activity.handler.postDelayed(this, 400L)
            }
        }
    }
}
