/* Stand-in for the WebRTC Android library (org.webrtc), which no registry serves: only the members TgRuVideoLink uses. Two peer connections in one process are joined directly: the offer names its side, setting the answer pairs the two, each side reports one loopback candidate, and data channels then open on both sides. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final String url;

        IceServer(String url) {
            this.url = url;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(url);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
    }

    private static final AtomicInteger ids = new AtomicInteger();
    private static final Map<Integer, PeerConnection> live = new ConcurrentHashMap<>();

    private final int id = ids.incrementAndGet();
    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> new Thread(r, "webrtc-standin-signaling"));
    private final List<DataChannel> channels = new ArrayList<>();
    private PeerConnection remote;
    private boolean candidateAdded, closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        live.put(id, this);
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) return null;
        DataChannel channel = new DataChannel(label);
        channels.add(channel);
        return channel;
    }

    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        // The offer text only names this connection's id, which setRemoteDescription on another
        // connection in the same process looks up; real WebRTC writes and parses SDP, so this
        // description works only between stub peers.
        signaling.execute(() -> sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, "standin-peer " + id)));
    }

    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (remote == null) sdp.onCreateFailure("no remote offer");
            else sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, "standin-peer " + id));
        });
    }

    /** Setting the local description gathers this side's one loopback candidate. */
    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        signaling.execute(() -> {
            sdp.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // This gathers exactly one loopback host candidate and ignores the configured ICE
            // servers and the host's interfaces, which real gathering would use.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + id + " 1 udp 2130706431 127.0.0.1 " + (40000 + id % 20000) + " typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    /** An offer names the offering side; the answer pairs both sides. */
    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        signaling.execute(() -> {
            PeerConnection other = null;
            String text = description.description;
            if (text != null && text.startsWith("standin-peer ")) {
                try {
                    other = live.get(Integer.parseInt(text.substring(13).trim()));
                } catch (NumberFormatException ignored) {
                }
            }
            if (other == null || other == this) {
                sdp.onSetFailure("unknown session description");
                return;
            }
            synchronized (this) {
                remote = other;
            }
            if (description.type == SessionDescription.Type.ANSWER) {
                synchronized (other) {
                    other.remote = this;
                }
            }
            sdp.onSetSuccess();
            maybeConnect();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remote == null) return false;
            // The candidate's contents are ignored: any candidate that arrives after a remote
            // description marks this side ready.
            candidateAdded = true;
        }
        signaling.execute(this::maybeConnect);
        return true;
    }

    /** Once both sides know each other and each has a candidate of the other, the offerer's channels open on both. */
    private void maybeConnect() {
        PeerConnection other;
        synchronized (this) {
            other = remote;
            if (other == null || closed || !candidateAdded) return;
        }
        synchronized (other) {
            if (other.remote != this || !other.candidateAdded || other.closed) return;
        }
        synchronized (PeerConnection.class) {
            connect(this, other);
            connect(other, this);
        }
    }

    /** Each channel that one side created gets its twin on the other side, and both open. */
    private static void connect(PeerConnection owner, PeerConnection peer) {
        List<DataChannel> opened = new ArrayList<>();
        synchronized (owner) {
            for (DataChannel channel : owner.channels) if (channel.remote == null) opened.add(channel);
        }
        for (DataChannel channel : opened) {
            DataChannel twin = new DataChannel(channel.label());
            twin.remote = channel;
            channel.remote = twin;
            synchronized (peer) {
                peer.channels.add(twin);
            }
            // Connected is reported once for each paired channel, and not at all when no channel
            // was created, unlike real WebRTC, which reports ICE state whether or not data
            // channels exist.
            owner.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            peer.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            peer.observer.onDataChannel(twin);
            channel.open();
            twin.open();
        }
    }

    public void close() {
        List<DataChannel> open;
        synchronized (this) {
            if (closed) return;
            closed = true;
            open = new ArrayList<>(channels);
        }
        for (DataChannel channel : open) channel.close();
        live.remove(id);
    }

    public void dispose() {
        close();
        signaling.shutdown();
    }
}
