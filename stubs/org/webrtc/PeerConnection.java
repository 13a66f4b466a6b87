// Stand-in for org.webrtc.PeerConnection (WebRTC's Java API) and its nested Observer, IceServer, RTCConfiguration
// and state enums. WebRTC's native engine cannot load on the JVM; this plain connection carries no media and opens
// no sockets, but it runs the negotiation the app drives:
//  - createOffer / createAnswer write an SDP text (one m-section per transceiver) that a stand-in connection on
//    the other phone accepts in setRemoteDescription; descriptions set are kept and read back;
//  - after setLocalDescription it gathers one host candidate on the loopback address (no socket behind it) and
//    reports it through Observer.onIceCandidate;
//  - once both descriptions are set (signalling back to STABLE) the remote side's tracks arrive through
//    onAddTrack and onTrack, for each m-section the remote side sends in;
//  - the ICE connection reports CHECKING then CONNECTED once both descriptions are set and at least one remote
//    candidate is known (added through addIceCandidate or carried in the remote SDP): the app trickles its
//    candidates over the hub, so that is when a real connection would have a pair to check;
//  - getStats reports only what this connection knows: the transport, its candidates and the selected pair.
//    There are no RTP, audio-level or media numbers, since no media flows.
// Every observer and SdpObserver callback and every stats report arrives on the factory's signaling thread.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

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

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private static final String TRANSPORT_ID = "T01";

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = token(4);
    private final String icePwd = token(24);

    // All below is guarded by this.
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private List<String> remoteMids = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private int sessionVersion = 1;
    private int nextMid;
    private boolean controlling;
    private boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("addTrack called on a closed PeerConnection.");
            }
            RtpTransceiver reused = null;
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.sender == null && transceiver.kind.equals(track.kind())) {
                    reused = transceiver;
                    break;
                }
            }
            if (reused != null) {
                reused.sender = sender;
                reused.streamIds = new ArrayList<>(streamIds);
            } else {
                transceivers.add(newTransceiver(track.kind(), sender, streamIds));
            }
        }
        post(observer::onRenegotiationNeeded);
        return sender;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                if (closed) {
                    sdp = null;
                } else {
                    List<RtpTransceiver> sections = new ArrayList<>();
                    List<String> directions = new ArrayList<>();
                    for (RtpTransceiver transceiver : transceivers) {
                        if (transceiver.mid == null) {
                            transceiver.mid = String.valueOf(nextMid++);
                        }
                        sections.add(transceiver);
                        directions.add(transceiver.sender != null ? "sendrecv" : "recvonly");
                    }
                    sdp = writeSdp(sections, null, directions, "actpass");
                }
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
            }
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String error = null;
            String sdp = null;
            synchronized (this) {
                if (closed) {
                    error = "CreateAnswer called when PeerConnection is closed.";
                } else if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    error = "PeerConnection cannot create an answer in a state other than have-remote-offer or "
                            + "have-local-pranswer.";
                } else {
                    List<RtpTransceiver> sections = new ArrayList<>();
                    List<String> directions = new ArrayList<>();
                    for (String mid : remoteMids) {
                        RtpTransceiver transceiver = transceiverFor(mid);
                        sections.add(transceiver);
                        if (transceiver == null) {
                            directions.add("inactive");
                        } else {
                            boolean send = transceiver.sender != null;
                            boolean receive = transceiver.remoteSends;
                            directions.add(send && receive ? "sendrecv"
                                    : send ? "sendonly" : receive ? "recvonly" : "inactive");
                        }
                    }
                    sdp = writeSdp(sections, remoteMids, directions, "active");
                }
            }
            if (error != null) {
                sdpObserver.onCreateFailure(error);
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, true);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, false);
    }

    private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        post(() -> {
            List<Runnable> events = new ArrayList<>();
            String error;
            synchronized (this) {
                error = local ? applyLocal(sdp, events) : applyRemote(sdp, events);
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            runAll(events);
            sdpObserver.onSetSuccess();
            events.clear();
            synchronized (this) {
                // Candidates are gathered once the local description is set.
                if (local) gather(events);
                checkIce(events);
            }
            runAll(events);
        });
    }

    /**
     * Adds a remote candidate. Like the real call it returns false when there is no remote description yet, when
     * the candidate line cannot be read or when it names no m-section of the remote description.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null || candidate == null || parseCandidate(candidate.sdp) == null) {
                return false;
            }
            boolean known = candidate.sdpMid != null
                    ? remoteMids.contains(candidate.sdpMid)
                    : candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remoteMids.size();
            if (!known) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        post(() -> {
            List<Runnable> events = new ArrayList<>();
            synchronized (this) {
                checkIce(events);
            }
            runAll(events);
        });
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            RTCStatsReport report;
            synchronized (this) {
                report = buildReport();
            }
            callback.onStatsDelivered(report);
        });
    }

    public void close() {
        synchronized (this) {
            closed = true;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
        }
    }

    public void dispose() {
        close();
    }

    // --- negotiation ---

    private String applyLocal(SessionDescription sdp, List<Runnable> events) {
        String type = sdp == null ? "" : sdp.type.canonicalForm();
        String prefix = "Failed to set local " + type + " sdp: ";
        if (closed) {
            return prefix + "Called in wrong state: closed";
        }
        if (sdp == null || sdp.description == null) {
            return "SessionDescription is NULL.";
        }
        if (parseSdp(sdp.description) == null) {
            return prefix + "Failed to parse SessionDescription.";
        }
        SignalingState next;
        if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            next = SignalingState.HAVE_LOCAL_OFFER;
            controlling = true;
        } else if (sdp.type == SessionDescription.Type.ANSWER
                && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
            next = SignalingState.STABLE;
            controlling = false;
        } else {
            return prefix + "Called in wrong state: " + stateName(signalingState);
        }
        localDescription = sdp;
        changeSignaling(next, events);
        return null;
    }

    private String applyRemote(SessionDescription sdp, List<Runnable> events) {
        String type = sdp == null ? "" : sdp.type.canonicalForm();
        String prefix = "Failed to set remote " + type + " sdp: ";
        if (closed) {
            return prefix + "Called in wrong state: closed";
        }
        if (sdp == null || sdp.description == null) {
            return "SessionDescription is NULL.";
        }
        List<Section> sections = parseSdp(sdp.description);
        if (sections == null) {
            return prefix + "Failed to parse SessionDescription.";
        }
        List<String> mids = new ArrayList<>();
        for (Section section : sections) {
            mids.add(section.mid);
        }
        SignalingState next;
        if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            next = SignalingState.HAVE_REMOTE_OFFER;
            for (Section section : sections) {
                RtpTransceiver transceiver = transceiverFor(section.mid);
                if (transceiver == null && isMedia(section.kind)) {
                    for (RtpTransceiver unnegotiated : transceivers) {
                        if (unnegotiated.mid == null && unnegotiated.kind.equals(section.kind)) {
                            transceiver = unnegotiated;
                            break;
                        }
                    }
                    if (transceiver == null) {
                        transceiver = newTransceiver(section.kind, null, new ArrayList<>());
                        transceivers.add(transceiver);
                    }
                    transceiver.mid = section.mid;
                }
            }
        } else if (sdp.type == SessionDescription.Type.ANSWER
                && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
            List<String> offered = new ArrayList<>();
            for (Section section : parseSdp(localDescription.description)) {
                offered.add(section.mid);
            }
            if (!offered.equals(mids)) {
                return prefix + "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
            }
            next = SignalingState.STABLE;
        } else {
            return prefix + "Called in wrong state: " + stateName(signalingState);
        }
        for (Section section : sections) {
            RtpTransceiver transceiver = transceiverFor(section.mid);
            if (transceiver != null) {
                transceiver.remoteSends = section.direction.equals("sendrecv") || section.direction.equals("sendonly");
                transceiver.remoteStreamId = section.streamId;
            }
            remoteCandidates.addAll(section.candidates);
        }
        remoteMids = mids;
        remoteDescription = sdp;
        changeSignaling(next, events);
        return null;
    }

    /** Signalling state change; on reaching STABLE with both descriptions the remote tracks are announced. */
    private void changeSignaling(SignalingState next, List<Runnable> events) {
        signalingState = next;
        events.add(() -> observer.onSignalingChange(next));
        if (next != SignalingState.STABLE || localDescription == null || remoteDescription == null) {
            return;
        }
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null || !transceiver.remoteSends || transceiver.remoteTrackReported) {
                continue;
            }
            transceiver.remoteTrackReported = true;
            String streamId = transceiver.remoteStreamId != null ? transceiver.remoteStreamId : "-";
            MediaStream[] streams = {new MediaStream(streamId)};
            events.add(() -> observer.onAddTrack(transceiver.receiver, streams));
            events.add(() -> observer.onTrack(transceiver));
        }
    }

    /** Gathers the one host candidate, the first time a local description is set. */
    private void gather(List<Runnable> events) {
        if (closed || !localCandidates.isEmpty() || localDescription == null) {
            return;
        }
        List<Section> sections = parseSdp(localDescription.description);
        if (sections == null || sections.isEmpty()) {
            return;
        }
        String line = "candidate:1 1 udp 2122260223 127.0.0.1 " + PeerConnectionFactory.nextPort.getAndIncrement()
                + " typ host generation 0 ufrag " + iceUfrag;
        IceCandidate candidate = new IceCandidate(sections.get(0).mid, 0, line);
        localCandidates.add(candidate);
        events.add(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        events.add(() -> observer.onIceCandidate(candidate));
        if (config.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY) {
            events.add(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        }
    }

    private void checkIce(List<Runnable> events) {
        if (closed
                || iceConnectionState != IceConnectionState.NEW
                || signalingState != SignalingState.STABLE
                || localDescription == null
                || remoteDescription == null
                || localCandidates.isEmpty()
                || remoteCandidates.isEmpty()) {
            return;
        }
        iceConnectionState = IceConnectionState.CONNECTED;
        events.add(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        events.add(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
    }

    // --- stats ---

    private RTCStatsReport buildReport() {
        long now = System.currentTimeMillis() * 1000L;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        boolean connected = iceConnectionState == IceConnectionState.CONNECTED;
        String pairId = null;
        if (connected) {
            pairId = "CP" + "IL0" + "_" + "IR0";
        }
        Map<String, Object> transport = new LinkedHashMap<>();
        transport.put("iceState", stateName(iceConnectionState));
        if (localDescription != null && remoteDescription != null) {
            transport.put("iceRole", controlling ? "controlling" : "controlled");
        }
        if (pairId != null) {
            transport.put("selectedCandidatePairId", pairId);
        }
        stats.put(TRANSPORT_ID, new RTCStats(now, "transport", TRANSPORT_ID, transport));
        addCandidates(stats, now, "IL", "local-candidate", localCandidates);
        addCandidates(stats, now, "IR", "remote-candidate", remoteCandidates);
        if (pairId != null) {
            Map<String, Object> pair = new LinkedHashMap<>();
            pair.put("transportId", TRANSPORT_ID);
            pair.put("localCandidateId", "IL0");
            pair.put("remoteCandidateId", "IR0");
            pair.put("state", "succeeded");
            pair.put("nominated", Boolean.TRUE);
            stats.put(pairId, new RTCStats(now, "candidate-pair", pairId, pair));
        }
        return new RTCStatsReport(now, stats);
    }

    private static void addCandidates(
            Map<String, RTCStats> stats, long now, String prefix, String type, List<IceCandidate> candidates) {
        for (int i = 0; i < candidates.size(); i++) {
            String[] parts = parseCandidate(candidates.get(i).sdp);
            if (parts == null) {
                continue;
            }
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("transportId", TRANSPORT_ID);
            members.put("address", parts[4]);
            members.put("port", Integer.valueOf(parts[5]));
            members.put("protocol", parts[2].toLowerCase(Locale.US));
            members.put("candidateType", parts[7]);
            members.put("priority", Long.valueOf(parts[3]));
            String id = prefix + i;
            stats.put(id, new RTCStats(now, type, id, members));
        }
    }

    // --- SDP text ---

    private static final class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        String streamId;
        final List<String> candidateLines = new ArrayList<>();
        final List<IceCandidate> candidates = new ArrayList<>();
    }

    /** Reads the m-sections of an SDP text; null if it is not one. */
    private static List<Section> parseSdp(String text) {
        if (text == null) {
            return null;
        }
        String[] lines = text.split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().equals("v=0")) {
            return null;
        }
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 3) {
                    return null;
                }
                current = new Section();
                current.kind = parts[0];
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                current.streamId = line.substring(7).split(" ")[0];
            } else if (line.startsWith("a=candidate:")) {
                if (parseCandidate(line.substring(2)) == null) {
                    return null;
                }
                current.candidateLines.add(line.substring(2));
            }
        }
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            if (section.mid == null) {
                section.mid = String.valueOf(i);
            }
            for (String candidate : section.candidateLines) {
                section.candidates.add(new IceCandidate(section.mid, i, candidate));
            }
        }
        return sections;
    }

    /** Writes a description: one m-section per entry (a null transceiver is a rejected m-section). */
    private String writeSdp(
            List<RtpTransceiver> sections, List<String> mids, List<String> directions, String setup) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        List<String> allMids = new ArrayList<>();
        LinkedHashSet<String> streams = new LinkedHashSet<>();
        for (int i = 0; i < sections.size(); i++) {
            RtpTransceiver transceiver = sections.get(i);
            allMids.add(mids != null ? mids.get(i) : transceiver.mid);
            if (transceiver != null && transceiver.sender != null) {
                streams.addAll(transceiver.streamIds);
            }
        }
        if (!allMids.isEmpty()) {
            sdp.append("a=group:BUNDLE ").append(String.join(" ", allMids)).append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS");
        for (String stream : streams) {
            sdp.append(' ').append(stream);
        }
        sdp.append("\r\n");
        for (int i = 0; i < sections.size(); i++) {
            RtpTransceiver transceiver = sections.get(i);
            String direction = directions.get(i);
            if (transceiver == null) {
                sdp.append("m=application 0 UDP/TLS/RTP/SAVPF 0\r\n");
            } else if (transceiver.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
            } else {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n");
            }
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
            sdp.append("a=setup:").append(setup).append("\r\n");
            sdp.append("a=mid:").append(allMids.get(i)).append("\r\n");
            sdp.append("a=").append(direction).append("\r\n");
            if (transceiver == null) {
                continue;
            }
            if (transceiver.sender != null && (direction.equals("sendrecv") || direction.equals("sendonly"))) {
                String stream = transceiver.streamIds.isEmpty() ? "-" : transceiver.streamIds.get(0);
                sdp.append("a=msid:").append(stream).append(' ').append(transceiver.sender.track().id()).append("\r\n");
            }
            sdp.append("a=rtcp-mux\r\n");
            if (transceiver.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                sdp.append("a=rtpmap:111 opus/48000/2\r\n");
            } else {
                sdp.append("a=rtpmap:96 VP8/90000\r\n");
            }
        }
        return sdp.toString();
    }

    /** Splits "candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type> …". */
    private static String[] parseCandidate(String line) {
        if (line == null) {
            return null;
        }
        String text = line.startsWith("a=") ? line.substring(2) : line;
        if (!text.startsWith("candidate:")) {
            return null;
        }
        String[] parts = text.split(" ");
        if (parts.length < 8 || !parts[6].equals("typ")) {
            return null;
        }
        try {
            Integer.parseInt(parts[5]);
            Long.parseLong(parts[3]);
        } catch (NumberFormatException e) {
            return null;
        }
        return parts;
    }

    // --- helpers ---

    private RtpTransceiver newTransceiver(String kind, RtpSender sender, List<String> streamIds) {
        String remoteId = UUID.randomUUID().toString();
        MediaStreamTrack remoteTrack = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)
                ? new AudioTrack(remoteId)
                : new VideoTrack(remoteId);
        return new RtpTransceiver(kind, sender, new RtpReceiver(remoteTrack), new ArrayList<>(streamIds));
    }

    private RtpTransceiver transceiverFor(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid != null && mid.equals(transceiver.mid)) {
                return transceiver;
            }
        }
        return null;
    }

    private static boolean isMedia(String kind) {
        return kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) || kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND);
    }

    private static String stateName(Enum<?> state) {
        return state.name().toLowerCase(Locale.US).replace('_', '-');
    }

    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    private void post(Runnable task) {
        factory.signalingThread.execute(task);
    }

    private void runAll(List<Runnable> events) {
        for (Runnable event : events) {
            event.run();
        }
    }
}
