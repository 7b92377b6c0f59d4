/*
 * Stand-in for the WebRTC library's PeerConnection, without any network or audio. Offers and
 * answers are SDP texts with a per-connection session id and a sha-256 fingerprint of a random
 * per-connection key; setting them follows the offer/answer signaling states. Setting the first
 * local description gathers one host candidate. Connections in this process are kept in a
 * registry: once two of them each hold the other's local description as their remote one, both
 * report CONNECTED; closing one reports CLOSED on it and DISCONNECTED on its partner. All
 * callbacks run in order on one daemon thread named "webrtc signaling".
 */
package org.webrtc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceTransportsType { RELAY, ALL }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { CHECKING, CONNECTED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static final class IceServer {
        public static final class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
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

        private final List<String> urls;
        private final String username;
        private final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }
    }

    public static final class RTCConfiguration {
        private final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        /**
         * In this stub the copied ICE servers, the transport type and the gathering policy are
         * never read. In WebRTC, RELAY limits gathering to candidates from the configured TURN
         * servers.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = new ArrayList<>(iceServers);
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
        void onConnectionChange(PeerConnectionState newState);
    }

    /** Guards the state of every connection, since pairing and closing touch two of them. */
    private static final Object LOCK = new Object();
    /** Open connections of this process. */
    private static final Set<PeerConnection> REGISTRY = new HashSet<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(RANDOM.nextLong() >>> 2);
    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "webrtc signaling");
        thread.setDaemon(true);
        return thread;
    });

    private final Observer observer;
    private final long sessionId = NEXT_SESSION_ID.getAndIncrement();
    private final String fingerprint;
    private final String iceUfrag = randomHex(3);
    private final String icePwd = randomHex(12);
    private final int port = 49152 + RANDOM.nextInt(16384);
    private final List<String> msidLines = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private int sessionVersion;
    private SignalingState signalingState = SignalingState.STABLE;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean gathered;
    private boolean closed;
    private boolean disposed;
    /** The connection this one is connected to, or null. */
    private PeerConnection partner;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        if (configuration == null || observer == null) throw new IllegalArgumentException("configuration or observer is null");
        this.observer = observer;
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        fingerprint = sha256Fingerprint(key);
        synchronized (LOCK) {
            REGISTRY.add(this);
        }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (LOCK) {
            checkNotDisposed();
            if (closed) {
                post(() -> sdpObserver.onCreateFailure("PeerConnection is closed"));
                return;
            }
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, buildSdp(true, constraints));
            post(() -> sdpObserver.onCreateSuccess(offer));
        }
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (LOCK) {
            checkNotDisposed();
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                String error = "cannot create an answer in state " + (closed ? "CLOSED" : signalingState);
                post(() -> sdpObserver.onCreateFailure(error));
                return;
            }
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(false, constraints));
            post(() -> sdpObserver.onCreateSuccess(answer));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (LOCK) {
            checkNotDisposed();
            String error = checkSettable(sdp, true);
            if (error != null) {
                post(() -> sdpObserver.onSetFailure(error));
                return;
            }
            localDescription = sdp;
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            post(sdpObserver::onSetSuccess);
            if (!gathered) {
                gathered = true;
                IceCandidate candidate = new IceCandidate("0", 0, "candidate:" + (sessionId % 1_000_000_000L)
                        + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + iceUfrag);
                post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
                post(() -> observer.onIceCandidate(candidate));
                post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
            }
            connectIfPaired();
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (LOCK) {
            checkNotDisposed();
            String error = checkSettable(sdp, false);
            if (error != null) {
                post(() -> sdpObserver.onSetFailure(error));
                return;
            }
            remoteDescription = sdp;
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            post(sdpObserver::onSetSuccess);
            connectIfPaired();
        }
    }

    public SessionDescription getLocalDescription() {
        synchronized (LOCK) {
            checkNotDisposed();
            return localDescription;
        }
    }

    public SessionDescription getRemoteDescription() {
        synchronized (LOCK) {
            checkNotDisposed();
            return remoteDescription;
        }
    }

    /** Records a remote candidate; false while closed or before a remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (LOCK) {
            checkNotDisposed();
            if (closed || remoteDescription == null || candidate == null) return false;
            remoteCandidates.add(candidate);
            return true;
        }
    }

    /**
     * In this stub the method returns nothing and only adds msid lines to later descriptions,
     * whereas WebRTC's addTrack returns an RtpSender.
     */
    public void addTrack(AudioTrack track, List<String> streamIds) {
        synchronized (LOCK) {
            checkNotDisposed();
            if (closed) throw new IllegalStateException("PeerConnection is closed");
            track.checkNotDisposed();
            if (streamIds.isEmpty()) msidLines.add("a=msid:- " + track.id);
            for (String streamId : streamIds) msidLines.add("a=msid:" + streamId + " " + track.id);
        }
    }

    public void close() {
        synchronized (LOCK) {
            if (closed) return;
            closed = true;
            REGISTRY.remove(this);
            changeSignaling(SignalingState.CLOSED);
            changeConnection(IceConnectionState.CLOSED, PeerConnectionState.CLOSED);
            PeerConnection other = partner;
            partner = null;
            if (other != null) {
                other.partner = null;
                if (!other.closed) other.changeConnection(IceConnectionState.DISCONNECTED, PeerConnectionState.DISCONNECTED);
            }
        }
    }

    public void dispose() {
        synchronized (LOCK) {
            close();
            disposed = true;
        }
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("PeerConnection has been disposed");
    }

    /** Null if the description may be set now, otherwise the failure text. */
    private String checkSettable(SessionDescription sdp, boolean local) {
        if (closed) return "PeerConnection is closed";
        if (sdp == null || sdp.type == null || sdp.description == null || sdp.description.isEmpty()) {
            return "empty session description";
        }
        boolean allowed = sdp.type == SessionDescription.Type.OFFER
                ? signalingState == SignalingState.STABLE
                        || signalingState == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER)
                : signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER);
        if (allowed) return null;
        return "cannot set " + (local ? "local " : "remote ") + sdp.type.name().toLowerCase(Locale.ROOT)
                + " in state " + signalingState;
    }

    private String buildSdp(boolean offer, MediaConstraints constraints) {
        boolean send = !msidLines.isEmpty();
        boolean receive = constraints == null || !"false".equals(constraints.find("OfferToReceiveAudio"));
        String direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        List<String> lines = new ArrayList<>(List.of(
                "v=0",
                "o=- " + sessionId + " " + (++sessionVersion) + " IN IP4 127.0.0.1",
                "s=-",
                "t=0 0",
                "a=group:BUNDLE 0",
                "m=audio 9 UDP/TLS/RTP/SAVPF 111",
                "c=IN IP4 0.0.0.0",
                "a=mid:0",
                "a=ice-ufrag:" + iceUfrag,
                "a=ice-pwd:" + icePwd,
                "a=fingerprint:sha-256 " + fingerprint,
                "a=setup:" + (offer ? "actpass" : "active"),
                "a=" + direction));
        lines.addAll(msidLines);
        lines.add("a=rtcp-mux");
        lines.add("a=rtpmap:111 opus/48000/2");
        return String.join("\r\n", lines) + "\r\n";
    }

    /** Connects this connection to the open one holding the mirror image of its descriptions. */
    private void connectIfPaired() {
        if (!negotiated(this)) return;
        for (PeerConnection other : REGISTRY) {
            if (other != this && negotiated(other)
                    && same(other.localDescription, remoteDescription)
                    && same(other.remoteDescription, localDescription)) {
                partner = other;
                other.partner = this;
                changeConnection(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
                other.changeConnection(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
                changeConnection(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
                other.changeConnection(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
                return;
            }
        }
    }

    /** True for an open, never connected connection whose offer/answer exchange is complete. */
    private static boolean negotiated(PeerConnection connection) {
        return !connection.closed && connection.partner == null
                && connection.connectionState == PeerConnectionState.NEW
                && connection.signalingState == SignalingState.STABLE
                && connection.localDescription != null && connection.remoteDescription != null;
    }

    private static boolean same(SessionDescription a, SessionDescription b) {
        return a != null && b != null && a.type == b.type && a.description.equals(b.description);
    }

    private void changeSignaling(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        post(() -> observer.onSignalingChange(state));
    }

    private void changeConnection(IceConnectionState iceState, PeerConnectionState state) {
        connectionState = state;
        post(() -> observer.onIceConnectionChange(iceState));
        post(() -> observer.onConnectionChange(state));
    }

    /** Queues a callback; called under LOCK, so callbacks keep the order of the changes. */
    private static void post(Runnable callback) {
        SIGNALING.execute(callback);
    }

    private static String sha256Fingerprint(byte[] key) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(key);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            if (hex.length() > 0) hex.append(':');
            hex.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return hex.toString();
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return hex.toString();
    }
}
