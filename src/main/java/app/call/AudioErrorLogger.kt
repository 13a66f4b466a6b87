/*
 * Receives WebRTC audio-playback error callbacks and writes each one to EventLog with its error
 * text, adding the start error code for start failures.
 */
package app.call

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

class AudioErrorLogger(val context: Context) : JavaAudioDeviceModule.AudioTrackErrorCallback {
    override fun onWebRtcAudioTrackError(error: String) { EventLog.log(context, "!! 오디오 출력 오류: $error") }
    override fun onWebRtcAudioTrackInitError(error: String) { EventLog.log(context, "!! 오디오 출력 초기화 실패: $error") }
    override fun onWebRtcAudioTrackStartError(code: JavaAudioDeviceModule.AudioTrackStartErrorCode, error: String) { EventLog.log(context, "!! 오디오 출력 시작 실패 ($code): $error") }
}
