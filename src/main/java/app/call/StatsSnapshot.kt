package app.call

import java.io.File

/**
 * One call's quality figures, counted once a second by [StatsSampler] from the stats the
 * [app.call.signaling.StatsTask] reads, and summed up by [WebRtcCall.teardown].
 *
 * The "last" fields are the previous second's cumulative counters ([lastNow] below 0 means there
 * is none yet); the "prev" fields keep the call's totals (packets received and lost, concealed and
 * received samples). A drop window is a run of abnormal seconds, closed by
 * [WebRtcCall.logPacketLoss].
 */
class StatsSnapshot(var file: File?) {
    var lastNow = -1L
    var lastReceived = 0L
    var lastSent = 0L
    var lastLost = 0L
    var lastFrames = 0L
    var lastTime = 0.0
    var lastBytes = 0L
    var lastSize = 0L

    var prevNow = 0L
    var prevReceived = 0L
    var prevSent = 0L
    var prevLost = 0L

    /** Seconds counted, abnormal seconds, and seconds with no packet. */
    var samples = 0L
    var badSamples = 0
    var stalledSamples = 0

    /** Worst conceal percent, jitter and round trip (ms) of the call. */
    var peakLossPct = 0
    var peakJitter = 0
    var peakDelay = 0

    /** The open drop window: its seconds, worst loss and conceal percent, seconds with no packet. */
    var currentDropSeconds = 0
    var currentLossPercent = 0
    var currentConcealPercent = 0
    var currentGapSeconds = 0

    /** Closed drop windows and the longest of them. */
    var dropCount = 0
    var longestDropSeconds = 0
}
