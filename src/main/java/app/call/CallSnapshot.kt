package app.call

/**
 * Snapshot of signaling and call state. A null call id means no call is in that phase.
 */
data class CallSnapshot(
    // 시그널링 채널 상태
    val connected: Boolean,
    val connectedSinceMs: Long,       // 연결된 시각
    val connectCount: Int,            // 연결 성공 누적 횟수
    val disconnectCount: Int,         // 끊김 누적 횟수
    val lastEventAtMs: Long,          // 마지막 이벤트 시각
    val lastError: String,            // 마지막 오류
    val fatalError: String,
    val serviceStartedAtMs: Long,     // 서비스 시작 시각
    // 통화
    @JvmField
    val activeCallId: String?,        // 연결된 통화
    @JvmField
    val callingOutId: String?,        // 발신 시도 중
    val callingOutMemberId: String,   // 발신 대상 멤버
    val callSinceMs: Long,
    val onSpeaker: Boolean,
    val microphoneOn: Boolean,
    val ringingCallId: String?,       // 울리는 중인 수신 통화
    val peerName: String,
    val answering: Boolean,           // 수락 중
    // 안내 메시지
    val notice: String,
)
