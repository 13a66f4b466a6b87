/*
 * Receives WebRTC stats reports for the owning WebRtcCall and writes one summary line per report
 * to EventLog through the owner's appContext. The mode fixed at construction decides whether that
 * line covers audio RTP counters and levels or the ICE candidate pair in use. Nothing is kept
 * between reports.
 */
package app.call

import org.webrtc.RTCStats
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

class StatsReportLogger(val owner: WebRtcCall, val mode: Int) : RTCStatsCollectorCallback {
    // mode 0 = 오디오 RTP 통계, 그 외 = 선택된 ICE 후보쌍
    override fun onStatsDelivered(report: RTCStatsReport) {
        when (mode) {
            0 -> {
                val statsMap: Map<String, RTCStats> = report.statsMap
                val levels = ArrayList<String>()
                var bytesRcv = 0L
                var bytesSent = 0L
                var packetsRcv = 0L
                var packetsSent = 0L
                var found = false
                val statsIterator = statsMap.values.iterator()
                while (statsIterator.hasNext()) {
                    val stat = statsIterator.next()
                    val audioLevel = stat.getMembers()?.get("audioLevel")
                    // Only Double audio levels are collected. A media-source stat is labelled as
                    // the local side and any other as the remote side, so a level of 0.012345
                    // prints as 0.0123.
                    val level = if (audioLevel is Double) audioLevel as Double else null
                    if (level != null) {
                        val source = if (stat.getType() == "media-source") "나" else "상대"
                        levels.add(String.format("$source=%.4f", level))
                    }
                    // Counters are assigned, not summed, so when several audio inbound or outbound
                    // entries exist, the one iterated last wins.
                    if (stat.getMembers()?.get("kind") == "audio") {
                        val type = stat.getType()
                        if (type == "inbound-rtp") {
                            bytesRcv = WebRtcCall.toLong(stat.getMembers()?.get("bytesReceived"))
                            packetsRcv = WebRtcCall.toLong(stat.getMembers()?.get("packetsReceived"))
                            found = true
                        } else if (type == "outbound-rtp") {
                            bytesSent = WebRtcCall.toLong(stat.getMembers()?.get("bytesSent"))
                            packetsSent = WebRtcCall.toLong(stat.getMembers()?.get("packetsSent"))
                            found = true
                        }
                    }
                }
                // Found is set only by an audio inbound or outbound entry, and audio levels alone
                // do not count.
                if (!found) {
                    EventLog.log(owner.appContext, "[audio] 오디오 RTP 통계 없음 (측정 실패, 무음 아님)")
                } else {
                    // Bytes become kilobytes by dividing by 1024, so 51200 bytes logs as 50.0KB.
                    // Packet counts are printed unchanged.
                    val rcv = bytesRcv / 1024.0
                    val sent = bytesSent / 1024.0
                    val levelLabel = if (levels.isEmpty()) "" else " (레벨 " + levels.joinToString(" ") + ")"
                    EventLog.log(
                        owner.appContext,
                        String.format("[audio] 받음=%.1fKB/%d패킷 보냄=%.1fKB/%d패킷", rcv, packetsRcv, sent, packetsSent) + levelLabel
                    )
                }
            }
            else -> {
                val statsMap = report.statsMap
                // The transport stat's selectedCandidatePairId is resolved to its pair entry. Any
                // missing link along the way gives null.
                var pair = (statsMap.values.firstOrNull { it.type == "transport" }
                    ?.members?.get("selectedCandidatePairId") as? String)
                    ?.let { statsMap[it] }
                if (pair == null) {
                    // When no transport points at a pair, the fallback is the first candidate pair
                    // that has both succeeded and been nominated.
                    pair = statsMap.values.firstOrNull { stat ->
                        stat.type == "candidate-pair" &&
                            stat.members["state"] == "succeeded" &&
                            stat.members["nominated"] == true
                    }
                }
                if (pair == null) {
                    EventLog.log(owner.appContext, "[ice] connected (선택된 후보쌍 아직 없음)")
                } else {
                    val localCandidate = (pair.members["localCandidateId"] as? String)
                        ?.let { statsMap[it] }
                    val remoteCandidate = (pair.members["remoteCandidateId"] as? String)
                        ?.let { statsMap[it] }
                    // A missing candidate entry or field prints as a question mark. Protocol is
                    // read only from the local candidate.
                    val localType = localCandidate?.members?.get("candidateType") ?: "?"
                    val remoteType = remoteCandidate?.members?.get("candidateType") ?: "?"
                    val protocol = localCandidate?.members?.get("protocol") ?: "?"
                    val context = owner.appContext
                    EventLog.log(
                        context,
                        "[ice] connected local=" + localType + " remote=" + remoteType + " protocol=" + protocol
                    )
                }
            }
        }
    }
}
