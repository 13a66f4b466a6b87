package app.call

import android.view.View
import com.elvevex.myhomephone.StandbyService
import kotlinx.coroutines.launch

/** StandbyService call controls: kind 0 = toggle through the call coordinator, other = switch between speaker and earpiece. */
class StandbyClickListener(@JvmField val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (kind == 0) {
            // No call snapshot counts as not muted.
            val snapshot = StandbyService.currentCallSnapshot()
            val muted = snapshot != null && !snapshot.microphoneOn
            // Does nothing when the standby service isn't running. The toggle is posted to the
            // coordinator's main-thread handler.
            val controller = StandbyService.instance?.callCoordinator ?: return
            controller.mainHandler.post(UiToggleTask(controller, muted, 0))
            return
        }
        val telecom = StandbyService.instance?.telecomController ?: return
        // When endpointType is 4 the button routes audio to the earpiece. In every other state it
        // routes to the speaker.
        val onSpeaker = telecom.endpointType == 4
        val toSpeaker = !onSpeaker
        EventLog.log(
            telecom.appContext,
            "스피커 버튼: ${if (!onSpeaker) "스피커로" else "이어피스로"}",
        )
        val call = telecom.activeCall
        // Without an active Telecom call the tap is only logged.
        if (call == null) {
            val ctx = telecom.appContext
            EventLog.log(ctx, "!! 스피커 버튼: Telecom 통화 제어가 없어 아무것도 못 함")
        } else {
            call.launch { switchAudioRoute(call, toSpeaker, telecom) }
        }
    }
}
