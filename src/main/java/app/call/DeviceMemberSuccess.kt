package app.call

/** 성공 결과: 기기 id와 멤버 id. */
data class DeviceMemberSuccess(val deviceId: String, val memberId: String) : SignalMarker {
    /**
     * Prints both ids, e.g. "Success(deviceId=a, memberId=b)".
     */
    override fun toString(): String = "Success(deviceId=$deviceId, memberId=$memberId)"
}
