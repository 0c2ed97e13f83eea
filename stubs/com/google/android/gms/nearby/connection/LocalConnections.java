// Part of the stand-in for com.google.android.gms.nearby (no counterpart in the real library):
// the ConnectionsClient that Nearby.getConnectionsClient returns.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A client that meets the other stand-in clients through {@link StandInRouter}: advertisers are
 * found by discoverers of the same service, a connection needs both sides to accept, and
 * payloads cross as BYTES or as STREAM chunks read from the sender's stream on a thread of its
 * own. Events and callbacks of one client run in order on one thread of that client.
 */
public final class LocalConnections implements ConnectionsClient {
    private static final int ADVERTISE = 1, UNADVERTISE = 2, DISCOVER = 3, FOUND = 4,
            REQUEST = 5, INITIATED = 6, ACCEPT = 7, REJECT = 8, BYTES = 9, STREAM_OPEN = 10,
            STREAM_DATA = 11, STREAM_END = 12, CANCEL = 13, DISCONNECT = 14;
    private static final int CHUNK = 16 * 1024;

    private final StandInRouter router = StandInRouter.get();
    private final String id;
    private final ExecutorService thread;
    private String name, advertisedService, discoveredService;
    private ConnectionLifecycleCallback advertising;
    private EndpointDiscoveryCallback discovery;
    private final Map<String, Link> links = new HashMap<>();
    private final Map<Long, Thread> pumps = new HashMap<>();
    private final Map<Long, Incoming> incoming = new HashMap<>();

    /** This side's view of a connection. */
    private static final class Link {
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        boolean accepted, remoteAccepted, connected;

        Link(ConnectionLifecycleCallback lifecycle) {
            this.lifecycle = lifecycle;
        }
    }

    /** The receiving end of a STREAM payload: chunks queue until read; an end status closes it. */
    private static final class Incoming extends InputStream {
        final String from;
        private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        private volatile int status;
        private byte[] current = new byte[0];
        private int offset;

        Incoming(String from) {
            this.from = from;
        }

        void end(int status) {
            this.status = status;
            chunks.add(new byte[0]);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            if (len == 0) return 0;
            while (offset == current.length) {
                if (status != 0 && chunks.isEmpty()) {
                    if (status == PayloadTransferUpdate.Status.SUCCESS) return -1;
                    throw new IOException("stream payload ended with status " + status);
                }
                try {
                    current = chunks.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                offset = 0;
            }
            int n = Math.min(len, current.length - offset);
            System.arraycopy(current, offset, buffer, off, n);
            offset += n;
            return n;
        }
    }

    public LocalConnections() {
        // Callbacks come from this daemon thread, not from the main thread the real client calls
        // back on.
        thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "nearby-standin-client");
            t.setDaemon(true);
            return t;
        });
        id = router.register(this);
    }

    /**
     * Tasks come back already complete, so success means only that the event was handed to the
     * router, not that any other client acted on it; real tasks finish once the service has done
     * the work.
     */
    private static <T> Task<T> fail(int code) {
        return Tasks.forException(new ApiException(new Status(code)));
    }

    private static Task<Void> ok() {
        return Tasks.forResult(null);
    }

    private void send(int kind, String to, String a, String b, long payload, long count, byte[] data) {
        router.send(new StandInRouter.Event(kind, to, id, a, b, payload, count, data));
    }

    private void post(Runnable callback) {
        thread.execute(callback);
    }

    void deliver(StandInRouter.Event e) {
        thread.execute(() -> receive(e));
    }

    @Override
    public synchronized Task<Void> startAdvertising(String name, String serviceId,
            ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        if (advertising != null) return fail(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING);
        this.name = name;
        advertisedService = serviceId;
        advertising = callback;
        send(ADVERTISE, "*", serviceId, name, 0, 0, null);
        return ok();
    }

    @Override
    public synchronized void stopAdvertising() {
        if (advertising == null) return;
        send(UNADVERTISE, "*", advertisedService, null, 0, 0, null);
        advertising = null;
        advertisedService = null;
    }

    @Override
    public synchronized Task<Void> startDiscovery(String serviceId,
            EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        if (discovery != null) return fail(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING);
        discoveredService = serviceId;
        discovery = callback;
        send(DISCOVER, "*", serviceId, null, 0, 0, null);
        return ok();
    }

    @Override
    public synchronized void stopDiscovery() {
        discovery = null;
        discoveredService = null;
    }

    @Override
    public synchronized Task<Void> requestConnection(String name, String endpointId,
            ConnectionLifecycleCallback callback) {
        if (links.containsKey(endpointId)) {
            return fail(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT);
        }
        links.put(endpointId, new Link(callback));
        send(REQUEST, endpointId, null, name, 0, 0, null);
        return ok();
    }

    @Override
    public synchronized Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        Link link = links.get(endpointId);
        if (link == null) return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        link.accepted = true;
        link.payloads = callback;
        send(ACCEPT, endpointId, null, null, 0, 0, null);
        settle(endpointId, link);
        return ok();
    }

    @Override
    public synchronized Task<Void> rejectConnection(String endpointId) {
        Link link = links.remove(endpointId);
        if (link == null) return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        send(REJECT, endpointId, null, null, 0, 0, null);
        resolve(endpointId, link, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
        return ok();
    }

    private void settle(String endpointId, Link link) {
        if (link.connected || !link.accepted || !link.remoteAccepted) return;
        link.connected = true;
        resolve(endpointId, link, ConnectionsStatusCodes.STATUS_OK);
    }

    private void resolve(String endpointId, Link link, int code) {
        ConnectionResolution resolution = new ConnectionResolution(new Status(code));
        post(() -> link.lifecycle.onConnectionResult(endpointId, resolution));
    }

    @Override
    public Task<Void> sendPayload(String endpointId, Payload payload) {
        return sendPayload(List.of(endpointId), payload);
    }

    @Override
    public synchronized Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
        for (String endpointId : endpointIds) {
            Link link = links.get(endpointId);
            if (link == null || !link.connected) {
                return fail(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT);
            }
        }
        long payloadId = payload.getId();
        if (payload.getType() == Payload.Type.BYTES) {
            byte[] bytes = payload.asBytes();
            for (String endpointId : endpointIds) {
                send(BYTES, endpointId, null, null, payloadId, 0, bytes);
                // The sender reports SUCCESS as soon as the bytes are handed to the router, before
                // the receiver has them.
                update(links.get(endpointId), endpointId, payloadId, PayloadTransferUpdate.Status.SUCCESS);
            }
            return ok();
        }
        if (endpointIds.size() != 1 || pumps.containsKey(payloadId)) {
            return fail(ConnectionsStatusCodes.STATUS_PAYLOAD_IO_ERROR);
        }
        String endpointId = endpointIds.get(0);
        Link link = links.get(endpointId);
        send(STREAM_OPEN, endpointId, null, null, payloadId, 0, null);
        Thread pump = new Thread(() -> pump(endpointId, link, payload), "nearby-standin-stream");
        pump.setDaemon(true);
        pumps.put(payloadId, pump);
        pump.start();
        return ok();
    }

    private void pump(String endpointId, Link link, Payload payload) {
        long payloadId = payload.getId();
        int status = PayloadTransferUpdate.Status.SUCCESS;
        try (InputStream in = payload.asStream().asInputStream()) {
            byte[] buffer = new byte[CHUNK];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                if (Thread.currentThread().isInterrupted()) break;
                send(STREAM_DATA, endpointId, null, null, payloadId, 0, Arrays.copyOf(buffer, n));
            }
        } catch (IOException e) {
            status = PayloadTransferUpdate.Status.FAILURE;
        }
        if (Thread.currentThread().isInterrupted()) status = PayloadTransferUpdate.Status.CANCELED;
        synchronized (this) {
            pumps.remove(payloadId);
        }
        send(STREAM_END, endpointId, null, null, payloadId, status, null);
        update(link, endpointId, payloadId, status);
    }

    /**
     * Only final statuses reach the callback; the real client also reports IN_PROGRESS updates
     * with byte counts, which this class never sends.
     */
    private void update(Link link, String endpointId, long payloadId, int status) {
        PayloadCallback callback = link.payloads;
        PayloadTransferUpdate update = new PayloadTransferUpdate(payloadId, status);
        if (callback != null) post(() -> callback.onPayloadTransferUpdate(endpointId, update));
    }

    @Override
    public synchronized Task<Void> cancelPayload(long payloadId) {
        Thread pump = pumps.get(payloadId);
        if (pump != null) pump.interrupt();
        Incoming stream = incoming.remove(payloadId);
        if (stream != null) {
            stream.end(PayloadTransferUpdate.Status.CANCELED);
            send(CANCEL, stream.from, null, null, payloadId, 0, null);
            Link link = links.get(stream.from);
            if (link != null) update(link, stream.from, payloadId, PayloadTransferUpdate.Status.CANCELED);
        }
        return ok();
    }

    @Override
    public synchronized void disconnectFromEndpoint(String endpointId) {
        if (links.remove(endpointId) != null) send(DISCONNECT, endpointId, null, null, 0, 0, null);
    }

    @Override
    public synchronized void stopAllEndpoints() {
        stopAdvertising();
        stopDiscovery();
        for (String endpointId : new ArrayList<>(links.keySet())) disconnectFromEndpoint(endpointId);
    }

    /** Handles one event from another client; runs on this client's thread. */
    private synchronized void receive(StandInRouter.Event e) {
        Link link = links.get(e.from);
        switch (e.kind) {
            case ADVERTISE:
            case FOUND:
                // Matching needs only equal service ids, and the strategies both sides passed are
                // ignored, whereas the real client finds only advertisers in radio range that use
                // the same strategy.
                if (discovery != null && e.a.equals(discoveredService)) {
                    discovery.onEndpointFound(e.from, new DiscoveredEndpointInfo(e.a, e.b));
                }
                break;
            case UNADVERTISE:
                if (discovery != null && e.a.equals(discoveredService)) discovery.onEndpointLost(e.from);
                break;
            case DISCOVER:
                if (advertising != null && e.a.equals(advertisedService)) {
                    send(FOUND, e.from, advertisedService, name, 0, 0, null);
                }
                break;
            case REQUEST:
                if (advertising == null || link != null) {
                    send(REJECT, e.from, null, null, 0, 0, null);
                    break;
                }
                links.put(e.from, link = new Link(advertising));
                send(INITIATED, e.from, null, name, 0, 0, null);
                link.lifecycle.onConnectionInitiated(e.from, new ConnectionInfo(e.b, true));
                break;
            case INITIATED:
                if (link != null) link.lifecycle.onConnectionInitiated(e.from, new ConnectionInfo(e.b, false));
                break;
            case ACCEPT:
                if (link == null) break;
                link.remoteAccepted = true;
                settle(e.from, link);
                break;
            case REJECT:
                if (links.remove(e.from) != null) {
                    resolve(e.from, link, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
                }
                break;
            case BYTES:
                if (link == null || !link.connected) break;
                link.payloads.onPayloadReceived(e.from, new Payload(e.id, e.data, null));
                update(link, e.from, e.id, PayloadTransferUpdate.Status.SUCCESS);
                break;
            case STREAM_OPEN:
                if (link == null || !link.connected) {
                    send(CANCEL, e.from, null, null, e.id, 0, null);
                    break;
                }
                Incoming stream = new Incoming(e.from);
                incoming.put(e.id, stream);
                link.payloads.onPayloadReceived(e.from, new Payload(e.id, null, stream));
                break;
            case STREAM_DATA: {
                Incoming target = incoming.get(e.id);
                if (target == null) break;
                target.chunks.add(e.data);
                break;
            }
            case STREAM_END: {
                Incoming target = incoming.remove(e.id);
                if (target == null) break;
                target.end((int) e.count);
                if (link != null) update(link, e.from, e.id, (int) e.count);
                break;
            }
            case CANCEL: {
                Thread pump = pumps.get(e.id);
                if (pump != null) pump.interrupt();
                break;
            }
            case DISCONNECT:
                if (links.remove(e.from) != null && link.connected) link.lifecycle.onDisconnected(e.from);
                break;
            default:
                break;
        }
    }
}
