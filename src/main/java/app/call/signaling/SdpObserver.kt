package app.call.signaling

import app.call.WebRtcCall
import app.dispatch.TaskRunnable
import org.webrtc.SessionDescription

/**
 * The peer connection's answer to a create or set of a description, handed to the call on its
 * main handler. Kind 14 waits for a created description and gives it to [callback]
 * (a `(SessionDescription) -> Unit`); kind 15 waits for a set and runs [callback] (a `() -> Unit`).
 * A failure is only logged under [label].
 */
class SdpObserver(
    val call: WebRtcCall,
    val callback: Any,
    val label: String,
    val kind: Int,
) : org.webrtc.SdpObserver {

    override fun onCreateSuccess(sdp: SessionDescription) {
        if (kind == 14) call.mainHandler.post(TaskRunnable(9, callback, sdp))
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSetSuccess() {
        if (kind == 15) call.mainHandler.post { (callback as () -> Unit).invoke() }
    }

    override fun onCreateFailure(error: String?) {
        WebRtcCall.logFailure(label, call, error)
    }

    override fun onSetFailure(error: String?) {
        WebRtcCall.logFailure(label, call, error)
    }
}
