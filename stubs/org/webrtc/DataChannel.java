/* Stand-in for the WebRTC Android library (org.webrtc), which no registry serves: only the members TgRuVideoLink uses. Two peer connections in one process are joined directly: the offer names its side, setting the answer pairs the two, each side reports one loopback candidate, and data channels then open on both sides. */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    private final String label;
    private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> new Thread(r, "webrtc-standin-channel"));
    private final AtomicLong buffered = new AtomicLong();
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    DataChannel remote;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return buffered.get();
    }

    public void registerObserver(Observer value) {
        observer = value;
    }

    public void unregisterObserver() {
        observer = null;
    }

    /** Queues a copy for the other side's observer, delivered in order on this channel's own thread. */
    public boolean send(byte[] data, boolean binary) {
        DataChannel target = remote;
        if (state != State.OPEN || target == null) return false;
        byte[] copy = data.clone();
        long previous = buffered.getAndAdd(copy.length);
        delivery.execute(() -> {
            Observer receiver = target.observer;
            if (target.state == State.OPEN && receiver != null) receiver.onMessage(new Buffer(ByteBuffer.wrap(copy), binary));
            long before = buffered.getAndAdd(-copy.length);
            Observer own = observer;
            if (own != null) own.onBufferedAmountChange(before);
        });
        Observer own = observer;
        if (own != null) own.onBufferedAmountChange(previous);
        return true;
    }

    void open() {
        change(State.OPEN);
    }

    public void close() {
        if (state == State.CLOSED) return;
        change(State.CLOSED);
        DataChannel other = remote;
        if (other != null && other.state != State.CLOSED) other.close();
    }

    public void dispose() {
        close();
        observer = null;
        delivery.shutdown();
    }

    private void change(State value) {
        state = value;
        delivery.execute(() -> {
            Observer current = observer;
            if (current != null) current.onStateChange();
        });
    }
}
