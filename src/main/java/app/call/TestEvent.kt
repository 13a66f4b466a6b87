package app.call

/**
 * The sounds of the sound test: [sound] names the sound, [playsInCallMode] is true when a real
 * call plays it in call mode (MODE_IN_CALL / MODE_IN_COMMUNICATION).
 */
enum class TestEvent(val sound: String, val playsInCallMode: Boolean) {
    // The ringback plays while the outgoing call is set up, before the call's audio mode.
    RINGBACK("발신음", false),
    // Connect and end beeps play on the voice-call stream during the call.
    CONNECTED("연결음", true),
    ENDED("종료음", true),
}
