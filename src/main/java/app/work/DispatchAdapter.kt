package app.work

import app.call.WebRtcCall
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

class DispatchAdapter
    (val kind: Int) : Continuation<Any?, Any?>,
    RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        var loss = 0.0
        var jitter = 0.0
        for (stat in report.statsMap.values) {
            // Stats without a Double audioLevel are skipped. Both peaks start at 0.0, so a report
            // with no audio levels stores 0.
            val level = stat.members["audioLevel"] as? Double ?: continue
            // The highest media-source level goes to peakJitter and the highest inbound-rtp level
            // goes to peakLoss.
            when (stat.type) {
                "media-source" -> jitter = Math.max(jitter, level)
                "inbound-rtp" -> loss = Math.max(loss, level)
            }
        }
        WebRtcCall.peakLoss = loss.toFloat()
        WebRtcCall.peakJitter = jitter.toFloat()
    }

    override fun then(task: Task<Any?>): Any {
        // Kind 2 yields 403. Every other kind yields -1.
        if (this.kind != 2) {
            return -1
        }
        return 403
    }
}
