// Stand-in for org.webrtc.PeerConnection (WebRTC's Java API) and the nested types the app names. WebRTC's native
// engine cannot load on the JVM, so this connection carries no media and reads no SDP: a description is a short
// text of its own, which the app relays through the hub as it is and the other phone's stand-in only keeps.
// Once its local description is set it reports one local candidate; once both descriptions are set it reports the
// remote audio track, and, when a remote candidate is known as well, the ICE states CHECKING then CONNECTED.
// A closed connection fails what is asked of it. Every callback arrives on the factory's signalling thread.
package org.webrtc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {
    /** Named by Observer only: the stand-in reports no gathering changes. */
    public enum IceGatheringState {}

    /** Named by Observer only: the stand-in reports no signalling changes. */
    public enum SignalingState {}

    public enum IceConnectionState { CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    /** A STUN or TURN server; the stand-in opens no sockets, so it keeps none of it. */
    public static class IceServer {
        public static Builder builder(List<String> urls) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    /** The settings the app fills in; the stand-in reads none of them. */
    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    private static final String LOCAL_CANDIDATE = "candidate:1 1 udp 1 127.0.0.1 9 typ host";
    private static final String CLOSED = "the connection is closed";

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private volatile boolean closed;
    private volatile SessionDescription remoteDescription;
    // Read and written on the signalling thread only.
    private SessionDescription localDescription;
    private IceCandidate remoteCandidate;
    private boolean trackReported;
    private boolean connected;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** Nothing is sent, so the track is only acknowledged. */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        return new RtpSender();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        set(sdpObserver, description, true);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        set(sdpObserver, description, false);
    }

    /** Keeps the candidate; false once the connection is closed. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed) {
            return false;
        }
        post(() -> {
            remoteCandidate = candidate;
            reportConnected();
        });
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> callback.onStatsDelivered(new RTCStatsReport(stats())));
    }

    public void dispose() {
        closed = true;
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure(CLOSED);
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(type, "stand-in " + type + ", no media"));
            }
        });
    }

    private void set(SdpObserver sdpObserver, SessionDescription description, boolean local) {
        post(() -> {
            if (closed) {
                sdpObserver.onSetFailure(CLOSED);
                return;
            }
            boolean firstLocal = local && localDescription == null;
            if (local) {
                localDescription = description;
            } else {
                remoteDescription = description;
            }
            reportTrack();
            sdpObserver.onSetSuccess();
            if (firstLocal) {
                observer.onIceCandidate(new IceCandidate("0", 0, LOCAL_CANDIDATE));
            }
            reportConnected();
        });
    }

    /** The remote audio track, once both descriptions are set. */
    private void reportTrack() {
        if (trackReported || localDescription == null || remoteDescription == null) {
            return;
        }
        trackReported = true;
        RtpReceiver receiver = new RtpReceiver(new AudioTrack());
        observer.onAddTrack(receiver, new MediaStream[] {new MediaStream("remote")});
        observer.onTrack(new RtpTransceiver(receiver));
    }

    private void reportConnected() {
        if (connected || closed || localDescription == null || remoteDescription == null || remoteCandidate == null) {
            return;
        }
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    /** What the stand-in knows: once connected, the transport's selected pair and its two candidates. */
    private Map<String, RTCStats> stats() {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        if (connected) {
            stats.put("transport", new RTCStats("transport", Map.of("selectedCandidatePairId", "pair")));
            stats.put("pair", new RTCStats("candidate-pair", Map.of("localCandidateId", "local",
                    "remoteCandidateId", "remote", "state", "succeeded", "nominated", true)));
            stats.put("local", candidate("local-candidate", LOCAL_CANDIDATE));
            stats.put("remote", candidate("remote-candidate", remoteCandidate.sdp));
        }
        return stats;
    }

    /** A candidate's protocol and type, read from its line: "candidate:… <component> <protocol> … typ <type> …". */
    private static RTCStats candidate(String type, String line) {
        Map<String, Object> members = new LinkedHashMap<>();
        String[] words = line.split(" ");
        if (words.length > 2) {
            members.put("protocol", words[2]);
        }
        for (int i = 0; i + 1 < words.length; i++) {
            if (words[i].equals("typ")) {
                members.put("candidateType", words[i + 1]);
                break;
            }
        }
        return new RTCStats(type, members);
    }

    private void post(Runnable task) {
        factory.signalingThread.execute(task);
    }
}
