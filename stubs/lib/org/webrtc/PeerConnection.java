/*
 * Stand-in for the WebRTC library (org.webrtc; its served builds carry a native engine made for
 * Android, not this JVM): the members that the app calls. A peer connection writes session
 * descriptions (SDP text) for the streams added to it and the tracks it offers to receive, answers
 * a remote offer, gathers a host candidate for each media line, takes the remote streams that the
 * remote description announces (onAddStream), and reports the connection CONNECTED once both
 * descriptions are set and a remote candidate has arrived. No media flows. Its work and its
 * observer calls run on one signaling thread, as WebRTC's do.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            Builder(String uri) {
                this.uri = uri;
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
                return new IceServer(uri, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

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

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean audioRecording = true;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    private void run(Runnable work) {
        PeerConnectionFactory.SIGNALING_THREAD.execute(() -> {
            if (!closed) work.run();
        });
    }

    /**
     * Here this only drops the audio ssrc lines from the next SDP written, while in WebRTC it
     * turns microphone recording on or off and leaves negotiation alone.
     */
    public void setAudioRecording(boolean recording) {
        audioRecording = recording;
    }

    /**
     * This never calls onRenegotiationNeeded, which WebRTC fires after a stream is added or
     * removed; the change shows up only in the next offer or answer written.
     */
    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                write(!"false".equals(constraints.get("OfferToReceiveAudio")),
                        !"false".equals(constraints.get("OfferToReceiveVideo"))))));
    }

    /** Answers the remote offer: receives what it sends, sends what is added here. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer");
                return;
            }
            Map<String, String> remote = directions(remoteDescription.description);
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    write(sends(remote.get("audio")), sends(remote.get("video")))));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        run(() -> {
            localDescription = description;
            observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            // At once this yields one loopback host candidate per media line and never contacts
            // the ICE servers, while WebRTC gathers candidates per network interface and server.
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            int index = 0;
            for (String mid : directions(description.description).keySet()) {
                observer.onIceCandidate(new IceCandidate(mid, index++,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + NEXT_ID.getAndIncrement() % 10000) + " typ host"));
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            checkConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        run(() -> {
            if (description == null || description.description == null) {
                sdpObserver.onSetFailure("SessionDescription is NULL");
                return;
            }
            remoteDescription = description;
            observer.onSignalingChange(description.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            MediaStream stream = remoteStream(description.description);
            // Only one stream is built, from the first msid, and onAddTrack is never called, while
            // WebRTC also reports each remote track through onAddTrack.
            if (stream != null) observer.onAddStream(stream);
            checkConnected();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // A candidate is accepted even before a remote description is set, where WebRTC fails, and
        // one remote candidate is enough for checkConnected.
        if (candidate == null || candidate.sdp == null) return false;
        run(() -> {
            remoteCandidates.add(candidate);
            checkConnected();
        });
        return true;
    }

    public void close() {
        closed = true;
    }

    public void dispose() {
        closed = true;
    }

    private void checkConnected() {
        // This goes straight to CONNECTED without connectivity checks and never to FAILED or
        // DISCONNECTED, while WebRTC reaches CONNECTED only once checks on a candidate pair
        // succeed.
        if (iceState == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && !remoteCandidates.isEmpty()) {
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
        }
    }

    private static boolean sends(String direction) {
        return "sendrecv".equals(direction) || "sendonly".equals(direction);
    }

    /** An SDP with an audio and a video line for what is sent (the added streams) and received. */
    private String write(boolean receiveAudio, boolean receiveVideo) {
        // The SDP written lacks ICE credentials and a fingerprint and offers only opus and VP8,
        // while WebRTC's descriptions carry credentials, a fingerprint and many codecs.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + NEXT_ID.getAndIncrement()
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String kind : new String[] {"audio", "video"}) {
            List<String> ssrcLines = new ArrayList<>();
            for (MediaStream stream : localStreams) {
                List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
                for (MediaStreamTrack track : tracks) {
                    if (kind.equals("audio") && !audioRecording) continue;
                    ssrcLines.add("a=ssrc:" + NEXT_ID.getAndIncrement() + " msid:" + stream.getId() + " " + track.id());
                }
            }
            boolean send = !ssrcLines.isEmpty();
            boolean receive = kind.equals("audio") ? receiveAudio : receiveVideo;
            String direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(kind.equals("audio") ? "111" : "96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\na=").append(direction)
                    .append("\r\na=rtpmap:").append(kind.equals("audio") ? "111 opus/48000/2" : "96 VP8/90000").append("\r\n");
            for (String line : ssrcLines) sdp.append(line).append("\r\n");
        }
        return sdp.toString();
    }

    /** Each media line's mid and direction. */
    private static Map<String, String> directions(String sdp) {
        Map<String, String> directions = new LinkedHashMap<>();
        String mid = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("a=mid:")) mid = line.substring(6);
            if (mid != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) directions.put(mid, line.substring(2));
        }
        return directions;
    }

    /** The stream whose tracks the remote side sends, from its ssrc msid lines, or null. */
    private static MediaStream remoteStream(String sdp) {
        MediaStream stream = null;
        String kind = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) kind = line.substring(2, line.indexOf(' '));
            int msid = line.indexOf(" msid:");
            if (line.startsWith("a=ssrc:") && msid > 0) {
                String[] ids = line.substring(msid + 6).split(" ");
                if (stream == null) stream = new MediaStream(ids[0]);
                if ("audio".equals(kind)) stream.addTrack(new AudioTrack(ids[1]));
                else stream.addTrack(new VideoTrack(ids[1]));
            }
        }
        return stream;
    }
}
