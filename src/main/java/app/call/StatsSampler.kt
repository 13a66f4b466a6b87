package app.call

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * 직전 샘플과 비교해 통화 통계 지표를 집계하고, 통계 파일이 있으면
 * 그 구간의 값을 CSV 한 줄로 덧붙인다.
 */
class StatsSampler(
    val owner: WebRtcCall,
    val snapshot: StatsSnapshot,
    val packetsReceivedRef: Ref.LongRef,
    val packetsLostRef: Ref.LongRef,
    val concealedRef: Ref.LongRef,
    val samplesReceivedRef: Ref.LongRef,
    val emittedRef: Ref.LongRef,
    val bufferDelayRef: Ref.DoubleRef,
    val jitterRef: Ref.IntRef,
    val rttRef: Ref.IntRef,
    val bytesReceivedRef: Ref.LongRef,
    val bytesSentRef: Ref.LongRef,
) : Runnable {
    override fun run() {
        // This is an identity check. Once the snapshot is replaced, runs stop counting and stop
        // updating its baseline.
        if (owner.currentStats !== snapshot) return // 이 스냅샷은 더 이상 현재 통계가 아니다
        val prevReceived = snapshot.lastPacketsReceived
        // A negative lastPacketsReceived means there is no baseline yet. That run only stores the values
        // below.
        if (prevReceived >= 0) {
            val received = packetsReceivedRef.element
            // Deltas are clamped at 0, so a counter that goes backwards counts as nothing.
            val lost = (packetsLostRef.element - snapshot.lastPacketsLost).coerceAtLeast(0L)
            val concealed = (concealedRef.element - snapshot.lastConcealed).coerceAtLeast(0L)
            // A minimum of 1 avoids division by zero. Example: concealed 30 with samplesReceived 200 gives
            // concealPct 15; the result is capped at 100.
            val samplesReceived = (samplesReceivedRef.element - snapshot.lastSamplesReceived).coerceAtLeast(1L)
            val concealPct = (concealed * 100 / samplesReceived).toInt().coerceAtMost(100)
            val expectedPackets = (received - prevReceived) + lost
            // Example: received - prevReceived = 90 and lost = 10 give expectedPackets 100 and lossPct 10.
            val lossPct = if (expectedPackets > 0) (lost * 100 / expectedPackets).toInt() else 0
            val emitted = maxOf(emittedRef.element - snapshot.lastEmitted, 1L)
            // emitted is at least 1 to avoid division by zero. Example: a time delta of 0.5 over 25
            // frames gives 20.
            val bufferMs = (1000 * (bufferDelayRef.element - snapshot.lastBufferDelay) / emitted).toInt()
            val stalled = received - prevReceived == 0L
            snapshot.samples += 1
            snapshot.peakConcealPct = maxOf(snapshot.peakConcealPct, concealPct)
            snapshot.peakJitter = maxOf(snapshot.peakJitter, jitterRef.element)
            snapshot.peakRtt = maxOf(snapshot.peakRtt, rttRef.element)
            if (stalled) snapshot.stalledSamples += 1
            // Only normal samples call logPacketLoss. Abnormal ones accumulate in the window
            // fields instead.
            val abnormal = stalled || concealPct >= 15 || lossPct >= 10
            if (abnormal) {
                snapshot.badSamples += 1
                snapshot.currentDropSeconds += 1
                snapshot.currentConcealPercent = maxOf(snapshot.currentConcealPercent, concealPct)
                snapshot.currentLossPercent = maxOf(snapshot.currentLossPercent, lossPct)
                if (stalled) snapshot.currentGapSeconds += 1
            } else {
                owner.logPacketLoss(snapshot)
            }
            val statsFile = snapshot.file
            if (statsFile != null) {
                val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
                // 파일 기록 실패는 무시한다
                runCatching {
                    // 이상 샘플과 10개마다 한 번씩만 네트워크 종류를 붙인다.
                    val netTag = if (abnormal || snapshot.samples % 10 == 1L) owner.networkType() else ""
                    val csv = "$ts,${received - prevReceived},$lost,$lossPct,$concealPct," +
                        "${jitterRef.element},${rttRef.element},$bufferMs," +
                        "${bytesReceivedRef.element - snapshot.lastBytesReceived},${bytesSentRef.element - snapshot.lastBytesSent}," +
                        "%.3f,%.3f,".format(WebRtcCall.remoteLevel, WebRtcCall.localLevel) + "$netTag\n"
                    statsFile.appendText(csv)
                }
            }
        }
        // The baseline is stored on every current run, including the first and ones where the file
        // write failed.
        snapshot.lastPacketsReceived = packetsReceivedRef.element
        snapshot.lastPacketsLost = packetsLostRef.element
        snapshot.lastConcealed = concealedRef.element
        snapshot.lastSamplesReceived = samplesReceivedRef.element
        snapshot.lastBytesReceived = bytesReceivedRef.element
        snapshot.lastBytesSent = bytesSentRef.element
        snapshot.lastBufferDelay = bufferDelayRef.element
        snapshot.lastEmitted = emittedRef.element
        // The total fields copy the values just stored, so they equal the last fields.
        snapshot.totalPacketsReceived = snapshot.lastPacketsReceived
        snapshot.totalPacketsLost = snapshot.lastPacketsLost
        snapshot.totalConcealed = snapshot.lastConcealed
        snapshot.totalSamplesReceived = snapshot.lastSamplesReceived
    }
}
