/*
 * Each WebRTC audio-input callback becomes one EventLog line prefixed with "!!"; context is
 * force-unwrapped on every call, so it must be non-null whenever an error arrives.
 */
package app.call

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

// Writes WebRTC audio recording errors to the event log.
class AudioRecordErrorLogger(
    val context: Context?,
) : JavaAudioDeviceModule.AudioRecordErrorCallback {
    override fun onWebRtcAudioRecordStartError(
        errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
        errorMessage: String,
    ) {
        // Only start failures carry an error code, shown in parentheses before the message.
        EventLog.log(context!!, "!! 오디오 입력 시작 실패 ($errorCode): $errorMessage")
    }

    override fun onWebRtcAudioRecordError(errorMessage: String) {
        EventLog.log(context!!, "!! 오디오 입력 오류: $errorMessage")
    }

    override fun onWebRtcAudioRecordInitError(errorMessage: String) {
        EventLog.log(context!!, "!! 오디오 입력 초기화 실패: $errorMessage")
    }
}
