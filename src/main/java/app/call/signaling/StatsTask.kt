/*
 * Turns one WebRTC stats report into audio counters and posts them for sampling. For each stat of
 * kind "audio", the inbound-rtp entry fills the receive counters and the outbound-rtp entry fills
 * bytes sent. The round trip comes from the candidate pair that the transport selected. All values
 * travel in Ref holders to a StatsSampler posted on the call's main handler, so the counting runs
 * there rather than on the thread that delivered the report.
 */
package app.call.signaling

import app.call.StatsPoller
import app.call.StatsSampler
import app.call.StatsSnapshot
import app.call.WebRtcCall
import kotlin.jvm.internal.Ref
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/**
 * The once-a-second stats answer for [stats]: reads the audio counters of the report and hands
 * them to a [StatsSampler] on the call's main handler. A counter the report lacks reads 0.
 */
class StatsTask(
    val call: WebRtcCall,
    val stats: StatsSnapshot,
    val poller: StatsPoller,
    val kind: Int,
) : RTCStatsCollectorCallback {

    override fun onStatsDelivered(report: RTCStatsReport) {
        val packetsReceived = Ref.LongRef()
        val packetsLost = Ref.LongRef()
        val concealedSamples = Ref.LongRef()
        val totalSamples = Ref.LongRef()
        val emittedCount = Ref.LongRef()
        val bufferDelay = Ref.DoubleRef()
        val jitterMs = Ref.IntRef()
        val rttMs = Ref.IntRef()
        val bytesReceived = Ref.LongRef()
        val bytesSent = Ref.LongRef()
        val statsMap = report.statsMap
        for (stat in statsMap.values) {
            val members = stat.members
            // Non-audio stats are skipped. If several audio inbound entries exist, each overwrites
            // the last, so the one iterated last wins.
            if (members["kind"] != "audio") continue
            when (stat.type) {
                "inbound-rtp" -> {
                    packetsReceived.element = WebRtcCall.toLong(members["packetsReceived"])
                    packetsLost.element = WebRtcCall.toLong(members["packetsLost"])
                    concealedSamples.element = WebRtcCall.toLong(members["concealedSamples"])
                    totalSamples.element = WebRtcCall.toLong(members["totalSamplesReceived"])
                    emittedCount.element = WebRtcCall.toLong(members["jitterBufferEmittedCount"])
                    bufferDelay.element = (members["jitterBufferDelay"] as? Number)?.toDouble() ?: 0.0
                    // Jitter arrives in seconds and is stored in whole milliseconds, e.g. 0.0237
                    // becomes 23.
                    jitterMs.element = (((members["jitter"] as? Number)?.toDouble() ?: 0.0) * 1000).toInt()
                    bytesReceived.element = WebRtcCall.toLong(members["bytesReceived"])
                }
                "outbound-rtp" -> bytesSent.element = WebRtcCall.toLong(members["bytesSent"])
            }
        }
        // The round trip of the pair the transport selected.
        val pair = (statsMap.values.firstOrNull { it.type == "transport" }
            ?.members?.get("selectedCandidatePairId") as? String)?.let { statsMap[it] }
        // currentRoundTripTime is in seconds, e.g. 0.085 gives 85 ms. With no transport, no
        // selected pair or no value, rttMs stays 0.
        val rtt = pair?.members?.get("currentRoundTripTime") as? Number
        if (rtt != null) rttMs.element = (rtt.toDouble() * 1000).toInt()
        call.mainHandler.post(
            StatsSampler(
                call, stats, packetsReceived, packetsLost, concealedSamples, totalSamples,
                emittedCount, bufferDelay, jitterMs, rttMs, bytesReceived, bytesSent,
            ),
        )
    }
}
