/* Stand-in for WebRTC's org.webrtc.PeerConnection (the native media engine can't load on the JVM):
 * no network and no media, but the signalling runs for real.
 * - createOffer/createAnswer write SDP text from the tracks of the added local streams: one m-line
 *   per track (audio tracks, then video, stream by stream) with a=mid, a=msid and a=ssrc lines naming
 *   the stream and track ids. Constraints are accepted and ignored. An answer needs a remote offer.
 * - setLocalDescription/setRemoteDescription store the description and call onSetSuccess. A local
 *   description then "gathers" one host candidate per m-line (onIceGatheringChange GATHERING,
 *   onIceCandidate for each, COMPLETE). A remote description makes one RtpReceiver + remote track per
 *   m-line that names a track (a=msid or a=ssrc ... msid:), grouped into MediaStreams by stream id.
 * - Once both are set, new remote streams go to onAddStream and new receivers to onAddTrack, then the
 *   ICE connection state becomes CONNECTED (onIceConnectionChange) and media counts as flowing.
 * - getStats reports one "ssrc" StatsReport per receiver (or just the one for the given track) with
 *   ssrc, googTrackId, bytesReceived, packetsReceived and, for video, framesReceived/framesDecoded.
 *   The counters grow with the time spent CONNECTED (video 24 fps, 100 bytes/ms, 4 packets/frame;
 *   audio 4 bytes/ms, a packet per 20 ms; they stay within int range for about 6 hours) and stop
 *   growing at close().
 * - addIceCandidate stores the candidate. close() stops it (state CLOSED); dispose() also ends its
 *   thread. All callbacks come, in call order, on one background thread per connection. */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE, TLS_CERT_POLICY_INSECURE_NO_CHECK }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    /**
     * Real WebRTC's IceConnectionState also has CHECKING, COMPLETED, FAILED and DISCONNECTED; this
     * stub has only these three, so it can never report checking, a dropped link or a failure.
     */
    public enum IceConnectionState { NEW, CONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * Real WebRTC's SignalingState also has HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER; this
     * stub has no provisional-answer states.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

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

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        private final String url;
        private final String username;
        private final String password;
        private final TlsCertPolicy tlsCertPolicy;

        private IceServer(String url, String username, String password, TlsCertPolicy tlsCertPolicy) {
            this.url = url;
            this.username = username;
            this.password = password;
            this.tlsCertPolicy = tlsCertPolicy;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        @Override
        public String toString() {
            return url + " [" + username + ":" + password + "] [" + tlsCertPolicy + "]";
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";
            private TlsCertPolicy tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE;

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
                this.tlsCertPolicy = tlsCertPolicy;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password, tlsCertPolicy);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public boolean allowCodecSwitching;
        public boolean enableDtlsSrtp = true;
        public boolean enableDscp;
        public boolean activeResetSrtpParams;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PeerConnection-signaling");
        t.setDaemon(true);
        return t;
    });
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final int firstPort = ThreadLocalRandom.current().nextInt(40000, 60000);
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<RtpReceiver, MediaStream> streamOfReceiver = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<MediaStream> reportedStreams = new ArrayList<>();
    private int reportedReceivers;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int sdpVersion;
    private boolean connected;
    private boolean closed;
    private long connectedAtMs;
    private long closedAtMs;

    PeerConnection(RTCConfiguration config, Observer observer) {
        // The configuration, including its ICE servers, is kept but never read by this stub,
        // whereas WebRTC uses the listed STUN/TURN servers when gathering candidates.
        this.config = config;
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (closed || stream == null || localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        return true;
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                senders.add(new RtpSender(track));
            }
            for (VideoTrack track : stream.videoTracks) {
                senders.add(new RtpSender(track));
            }
        }
        return senders;
    }

    public synchronized List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        post(() -> {
            String error = null;
            String sdp = null;
            synchronized (this) {
                if (closed) {
                    error = "PeerConnection is closed";
                } else if (type == SessionDescription.Type.ANSWER
                        && (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER)) {
                    error = "No remote offer to answer";
                } else {
                    sdp = writeSdp();
                }
            }
            if (error != null) {
                sdpObserver.onCreateFailure(error);
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(type, sdp));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String failure;
            SignalingState state = null;
            List<String[]> sections = null;
            synchronized (this) {
                failure = failure(sdp);
                if (failure == null) {
                    localDescription = sdp;
                    state = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
                    sections = parse(sdp.description);
                }
            }
            if (failure != null) {
                sdpObserver.onSetFailure(failure);
                return;
            }
            observer.onSignalingChange(state);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            for (int i = 0; i < sections.size(); i++) {
                // The candidate is a fixed loopback host address at a random port, unlike WebRTC,
                // which gathers candidates from the device's network interfaces and the configured
                // servers.
                observer.onIceCandidate(new IceCandidate(sections.get(i)[1], i,
                        "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (firstPort + i) + " typ host generation 0"));
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String failure;
            SignalingState state = null;
            synchronized (this) {
                failure = failure(sdp);
                if (failure == null) {
                    remoteDescription = sdp;
                    state = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
                    addRemoteTracks(parse(sdp.description));
                }
            }
            if (failure != null) {
                sdpObserver.onSetFailure(failure);
                return;
            }
            observer.onSignalingChange(state);
            sdpObserver.onSetSuccess();
            maybeConnect();
        });
    }

    private synchronized String failure(SessionDescription sdp) {
        if (closed) {
            return "PeerConnection is closed";
        }
        // Only null checks are made here: any non-null text and type are accepted. WebRTC parses
        // the SDP and calls onSetFailure for malformed text or a description that does not fit the
        // current signalling state.
        return sdp == null || sdp.type == null || sdp.description == null ? "No session description" : null;
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || candidate == null) {
            return false;
        }
        // The candidate is only stored. Unlike WebRTC, which adds it to the ICE connectivity
        // checks, the stub's connection never depends on remote candidates.
        remoteCandidates.add(candidate);
        return true;
    }

    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        post(() -> statsObserver.onComplete(statsReports(track)));
        return true;
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            closedAtMs = nowMs();
        }
        post(() -> {
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    public void dispose() {
        close();
        // This dispose only closes the connection and shuts down the callback thread, whereas
        // WebRTC's dispose also frees the native peer connection.
        thread.shutdown();
    }

    private void post(Runnable task) {
        try {
            thread.execute(task);
        } catch (RejectedExecutionException disposed) {
            // disposed: nothing more is reported
        }
    }

    private static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }

    /** Reports the remote streams and tracks not reported yet, then connects, once both descriptions are set. */
    private void maybeConnect() {
        List<MediaStream> newStreams = new ArrayList<>();
        List<RtpReceiver> newReceivers;
        boolean connectNow = false;
        synchronized (this) {
            if (closed || localDescription == null || remoteDescription == null) {
                return;
            }
            newReceivers = new ArrayList<>(receivers.subList(reportedReceivers, receivers.size()));
            reportedReceivers = receivers.size();
            for (RtpReceiver receiver : newReceivers) {
                MediaStream stream = streamOfReceiver.get(receiver);
                if (!reportedStreams.contains(stream)) {
                    reportedStreams.add(stream);
                    newStreams.add(stream);
                }
            }
            if (!connected) {
                connected = true;
                connectedAtMs = nowMs();
                connectNow = true;
            }
        }
        for (MediaStream stream : newStreams) {
            observer.onAddStream(stream);
        }
        for (RtpReceiver receiver : newReceivers) {
            observer.onAddTrack(receiver, new MediaStream[] {streamOfReceiver.get(receiver)});
        }
        if (connectNow) {
            // The stub jumps straight to CONNECTED once both descriptions are set, with no
            // connectivity checks. WebRTC passes through CHECKING and can end in FAILED or
            // DISCONNECTED.
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    /** Called holding the lock: a receiver, track and stream for each new track the remote SDP names. */
    private void addRemoteTracks(List<String[]> sections) {
        for (String[] section : sections) {
            String kind = section[0];
            String streamId = section[2];
            String trackId = section[3];
            if (trackId == null || !("audio".equals(kind) || "video".equals(kind))) {
                continue;
            }
            boolean known = false;
            for (RtpReceiver receiver : receivers) {
                known |= receiver.id().equals(trackId);
            }
            if (known) {
                continue;
            }
            MediaStream stream = remoteStreams.computeIfAbsent(streamId, MediaStream::new);
            MediaStreamTrack track;
            if ("video".equals(kind)) {
                VideoTrack video = new VideoTrack(trackId);
                stream.addTrack(video);
                track = video;
            } else {
                AudioTrack audio = new AudioTrack(trackId);
                stream.addTrack(audio);
                track = audio;
            }
            RtpReceiver receiver = new RtpReceiver(track, section[4] != null ? section[4] : String.valueOf(trackId.hashCode() & 0x7fffffff));
            receivers.add(receiver);
            streamOfReceiver.put(receiver, stream);
        }
    }

    private synchronized StatsReport[] statsReports(MediaStreamTrack selector) {
        // The counters are computed from elapsed connected time, not measured traffic. WebRTC's
        // legacy getStats reports measured values and returns many report types besides "ssrc".
        long flowingMs = connected ? (closed ? closedAtMs : nowMs()) - connectedAtMs : 0;
        double timestamp = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<>();
        for (RtpReceiver receiver : receivers) {
            if (selector != null && selector != receiver.track()) {
                continue;
            }
            boolean video = "video".equals(receiver.track().kind());
            long frames = flowingMs * 24 / 1000;
            List<StatsReport.Value> values = new ArrayList<>();
            values.add(new StatsReport.Value("ssrc", receiver.ssrc));
            values.add(new StatsReport.Value("googTrackId", receiver.id()));
            values.add(new StatsReport.Value("bytesReceived", String.valueOf(video ? flowingMs * 100 : flowingMs * 4)));
            values.add(new StatsReport.Value("packetsReceived", String.valueOf(video ? frames * 4 : flowingMs / 20)));
            if (video) {
                values.add(new StatsReport.Value("framesReceived", String.valueOf(frames)));
                values.add(new StatsReport.Value("framesDecoded", String.valueOf(frames)));
            }
            reports.add(new StatsReport("ssrc_" + receiver.ssrc + "_recv", "ssrc", timestamp,
                    values.toArray(new StatsReport.Value[0])));
        }
        return reports.toArray(new StatsReport[0]);
    }

    /** Called holding the lock. */
    private String writeSdp() {
        // No a=fingerprint, a=setup or a=group:BUNDLE lines are written, and the codec list is
        // fixed to one per kind. WebRTC's SDP carries DTLS and bundle attributes by default and
        // lists every supported codec.
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(++sdpVersion).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        String ufrag = token(8);
        String pwd = token(24);
        int mid = 0;
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                mLine(sdp, mid++, "audio 9 UDP/TLS/RTP/SAVPF 111", "111 opus/48000/2", stream, track, ufrag, pwd);
            }
            for (VideoTrack track : stream.videoTracks) {
                mLine(sdp, mid++, "video 9 UDP/TLS/RTP/SAVPF 96", "96 VP8/90000", stream, track, ufrag, pwd);
            }
        }
        return sdp.toString();
    }

    private void mLine(StringBuilder sdp, int mid, String media, String rtpmap, MediaStream stream,
                       MediaStreamTrack track, String ufrag, String pwd) {
        long ssrc = (sessionId + mid * 7919L) & 0xffffffffL;
        String msid = stream.id + " " + track.id();
        sdp.append("m=").append(media).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                .append("a=ice-pwd:").append(pwd).append("\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=sendrecv\r\n")
                .append("a=msid:").append(msid).append("\r\n")
                .append("a=rtpmap:").append(rtpmap).append("\r\n")
                .append("a=ssrc:").append(ssrc).append(" cname:").append(Long.toHexString(sessionId)).append("\r\n")
                .append("a=ssrc:").append(ssrc).append(" msid:").append(msid).append("\r\n");
    }

    /** The m-sections of an SDP text, each {kind, mid, streamId, trackId, ssrc} (null where absent). */
    private static List<String[]> parse(String sdp) {
        List<String[]> sections = new ArrayList<>();
        String[] section = null;
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                int space = line.indexOf(' ');
                section = new String[] {line.substring(2, space < 0 ? line.length() : space), String.valueOf(sections.size()), "-", null, null};
                sections.add(section);
            } else if (section == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                section[1] = line.substring(6);
            } else if (line.startsWith("a=msid:")) {
                msid(section, line.substring(7));
            } else if (line.startsWith("a=ssrc:")) {
                String[] parts = line.substring(7).split(" ", 2);
                if (section[4] == null) {
                    section[4] = parts[0];
                }
                if (parts.length > 1 && parts[1].startsWith("msid:")) {
                    msid(section, parts[1].substring(5));
                }
            }
        }
        return sections;
    }

    private static void msid(String[] section, String value) {
        String[] ids = value.trim().split("\\s+");
        if (section[3] == null && ids.length >= 2) {
            section[2] = ids[0];
            section[3] = ids[1];
        }
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
        }
        return token.toString();
    }
}
