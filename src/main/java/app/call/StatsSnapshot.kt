package app.call

import java.io.File

/**
 * One call's quality figures, counted once a second by [StatsSampler] from the stats the
 * [app.call.signaling.StatsTask] reads, and summed up by [WebRtcCall.teardown].
 *
 * The "last" fields are the previous second's cumulative counters ([lastPacketsReceived] below 0
 * means there is none yet); the "total" fields keep the call's totals (packets received and lost,
 * concealed and received samples). A drop window is a run of abnormal seconds, closed by
 * [WebRtcCall.logPacketLoss].
 */
class StatsSnapshot(var file: File?) {
    var lastPacketsReceived = -1L
    var lastPacketsLost = 0L
    var lastConcealed = 0L
    var lastSamplesReceived = 0L
    var lastEmitted = 0L
    var lastBufferDelay = 0.0
    var lastBytesReceived = 0L
    var lastBytesSent = 0L

    var totalPacketsReceived = 0L
    var totalPacketsLost = 0L
    var totalConcealed = 0L
    var totalSamplesReceived = 0L

    /** Seconds counted, abnormal seconds, and seconds with no packet. */
    var samples = 0L
    var badSamples = 0
    var stalledSamples = 0

    /** Worst conceal percent, jitter and round trip (ms) of the call. */
    var peakConcealPct = 0
    var peakJitter = 0
    var peakRtt = 0

    /** The open drop window: its seconds, worst loss and conceal percent, seconds with no packet. */
    var currentDropSeconds = 0
    var currentLossPercent = 0
    var currentConcealPercent = 0
    var currentGapSeconds = 0

    /** Closed drop windows and the longest of them. */
    var dropCount = 0
    var longestDropSeconds = 0
}
