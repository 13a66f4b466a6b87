/*
 * Lazily builds one PeerConnectionFactory for the process and holds the object's lock for the
 * whole build, so concurrent first callers get the same instance. The factory plays and records
 * audio through a JavaAudioDeviceModule whose errors go to the two loggers. Its video codecs share
 * the EglBase context, which is kept in eglBase.
 */
package app.call

import android.content.Context
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * 프로세스 전체에서 하나의 PeerConnectionFactory 와 EglBase 를 만들어 재사용한다.
 */
object WebRtcFactoryProvider {
    var factory: PeerConnectionFactory? = null
    var eglBase: EglBase? = null

    fun getFactory(context: Context): PeerConnectionFactory {
        return synchronized(this) {
            factory ?: run {
                val appCtx = context.applicationContext
                // WebRTC's global initialization has to run before any factory builder is used.
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(appCtx)
                        .createInitializationOptions(),
                )
                val audioModule = JavaAudioDeviceModule.builder(appCtx)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .setAudioRecordErrorCallback(AudioRecordErrorLogger(appCtx))
                    .setAudioTrackErrorCallback(AudioErrorLogger(appCtx))
                    .createAudioDeviceModule()
                // Re-entering the same monitor is allowed here. An existing eglBase is reused;
                // otherwise one is created and kept.
                val eglContext = synchronized(this@WebRtcFactoryProvider) {
                    eglBase ?: EglBase.create().also { eglBase = it }
                }.eglBaseContext
                val newFactory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(audioModule)
                    .setVideoEncoderFactory(
                        DefaultVideoEncoderFactory(
                            eglContext,
                            /* enableIntelVp8Encoder = */ true,
                            /* enableH264HighProfile = */ true,
                        ),
                    )
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
                    .createPeerConnectionFactory()
                EventLog.log(appCtx, "WebRTC 준비됨 (libwebrtc 144)")
                // The factory is stored only after every step succeeds, so an exception leaves
                // factory null and the next call builds again.
                factory = newFactory
                newFactory
            }
        }
    }
}
