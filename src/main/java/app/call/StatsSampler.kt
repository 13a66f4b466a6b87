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
    val nowRef: Ref.LongRef,
    val receivedRef: Ref.LongRef,
    val sentRef: Ref.LongRef,
    val lostRef: Ref.LongRef,
    val framesRef: Ref.LongRef,
    val timeRef: Ref.DoubleRef,
    val jitterRef: Ref.IntRef,
    val delayRef: Ref.IntRef,
    val bytesRef: Ref.LongRef,
    val sizeRef: Ref.LongRef,
) : Runnable {
    override fun run() {
        // This is an identity check. Once the snapshot is replaced, runs stop counting and stop
        // updating its baseline.
        if (owner.currentStats !== snapshot) return // 이 스냅샷은 더 이상 현재 통계가 아니다
        val prev = snapshot.lastNow
        // A negative lastNow means there is no baseline yet. That run only stores the values
        // below.
        if (prev >= 0) {
            val now = nowRef.element
            // Deltas are clamped at 0, so a counter that goes backwards counts as nothing.
            val fresh = (receivedRef.element - snapshot.lastReceived).coerceAtLeast(0L)
            val expected = (sentRef.element - snapshot.lastSent).coerceAtLeast(0L)
            // A minimum of 1 avoids division by zero. Example: expected 30 with gone 200 gives
            // loss 15; the result is capped at 100.
            val gone = (lostRef.element - snapshot.lastLost).coerceAtLeast(1L)
            val loss = (expected * 100 / gone).toInt().coerceAtMost(100)
            val blank = (now - prev) + fresh
            // Example: now - prev = 90 and fresh = 10 give blank 100 and recv 10.
            val recv = if (blank > 0) (fresh * 100 / blank).toInt() else 0
            val frames = maxOf(framesRef.element - snapshot.lastFrames, 1L)
            // frames is at least 1 to avoid division by zero. Example: a time delta of 0.5 over 25
            // frames gives 20.
            val decodeMs = (1000 * (timeRef.element - snapshot.lastTime) / frames).toInt()
            val stalled = now - prev == 0L
            snapshot.samples += 1
            snapshot.peakLossPct = maxOf(snapshot.peakLossPct, loss)
            snapshot.peakJitter = maxOf(snapshot.peakJitter, jitterRef.element)
            snapshot.peakDelay = maxOf(snapshot.peakDelay, delayRef.element)
            if (stalled) snapshot.stalledSamples += 1
            // Only normal samples call logPacketLoss. Abnormal ones accumulate in the window
            // fields instead.
            val abnormal = stalled || loss >= 15 || recv >= 10
            if (abnormal) {
                snapshot.badSamples += 1
                snapshot.currentDropSeconds += 1
                snapshot.currentConcealPercent = maxOf(snapshot.currentConcealPercent, loss)
                snapshot.currentLossPercent = maxOf(snapshot.currentLossPercent, recv)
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
                    val csv = "$ts,${now - prev},$fresh,$recv,$loss," +
                        "${jitterRef.element},${delayRef.element},$decodeMs," +
                        "${bytesRef.element - snapshot.lastBytes},${sizeRef.element - snapshot.lastSize}," +
                        "%.3f,%.3f,".format(WebRtcCall.sharedLoss, WebRtcCall.sharedJitter) + "$netTag\n"
                    statsFile.appendText(csv)
                }
            }
        }
        // The baseline is stored on every current run, including the first and ones where the file
        // write failed.
        snapshot.lastNow = nowRef.element
        snapshot.lastReceived = receivedRef.element
        snapshot.lastSent = sentRef.element
        snapshot.lastLost = lostRef.element
        snapshot.lastBytes = bytesRef.element
        snapshot.lastSize = sizeRef.element
        snapshot.lastTime = timeRef.element
        snapshot.lastFrames = framesRef.element
        // The prev fields copy the values just stored, so they equal the last fields.
        snapshot.prevNow = snapshot.lastNow
        snapshot.prevReceived = snapshot.lastReceived
        snapshot.prevSent = snapshot.lastSent
        snapshot.prevLost = snapshot.lastLost
    }
}
