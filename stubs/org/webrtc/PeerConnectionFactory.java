// Stand-in for org.webrtc.PeerConnectionFactory (WebRTC's Java API). WebRTC's native engine cannot load on the
// JVM, so this factory makes the stand-in's PeerConnection, sources and tracks. Like the real factory it owns one
// "signaling thread" (a single-thread executor) on which every observer callback of its connections arrives.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    /** Must run once before a factory is built, as with the real engine. */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {}

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(audioDeviceModule, videoEncoderFactory, videoDecoderFactory);
        }
    }

    private static final AtomicInteger factoryCount = new AtomicInteger();

    final AudioDeviceModule audioDeviceModule;
    final VideoEncoderFactory videoEncoderFactory;
    final VideoDecoderFactory videoDecoderFactory;
    /** The factory's signaling thread. A daemon, so it never keeps the JVM alive. */
    final ExecutorService signalingThread;
    /** Local candidate ports are counted for the whole process, so no two connections report the same one. */
    static final AtomicInteger nextPort = new AtomicInteger(50000);

    private PeerConnectionFactory(
            AudioDeviceModule audioDeviceModule,
            VideoEncoderFactory videoEncoderFactory,
            VideoDecoderFactory videoDecoderFactory) {
        this.audioDeviceModule = audioDeviceModule;
        this.videoEncoderFactory = videoEncoderFactory;
        this.videoDecoderFactory = videoDecoderFactory;
        String name = "signaling_thread-" + factoryCount.incrementAndGet();
        this.signalingThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public PeerConnection createPeerConnection(
            PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        if (rtcConfig == null || observer == null) {
            return null;
        }
        return new PeerConnection(this, rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }
}
