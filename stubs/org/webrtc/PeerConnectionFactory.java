// Stand-in for org.webrtc.PeerConnectionFactory (WebRTC's Java API). WebRTC's native engine cannot load on the
// JVM, so this factory makes the stand-in's PeerConnection, sources and tracks, and takes the audio module and
// video codecs without using them. Like the real factory it owns one "signaling thread" (a single-thread
// executor) on which every callback of its connections arrives.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /** Nothing to load: the stand-in has no native library. */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    private static final AtomicInteger factoryCount = new AtomicInteger();

    /** The factory's signaling thread. A daemon, so it never keeps the JVM alive. */
    final ExecutorService signalingThread;

    private PeerConnectionFactory() {
        String name = "signaling_thread-" + factoryCount.incrementAndGet();
        this.signalingThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public PeerConnection createPeerConnection(
            PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(this, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack();
    }
}
