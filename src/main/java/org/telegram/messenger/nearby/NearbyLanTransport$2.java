/*
 * Describes one outgoing TCP dial for NearbyAttachedTcp. open creates the socket through the
 * binding source using the dial's binding, and remote names the target address and port. current
 * decides whether the dial is still wanted, and attach hands a connected socket to the source and
 * then to the transport core. That core call carries the peer, parent, topology flag, advertised
 * bulk port and initial bytes captured at construction. failed schedules finishPending with false
 * for the dial's token on the transport's executor.
 */
package org.telegram.messenger.nearby;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

class NearbyLanTransport$2 implements NearbyAttachedTcp.Request {
    final NearbyLanTransport transport;
    final NearbyLanBinding.Source source;
    final NearbyLanTransport.Pending dial;
    final InetAddress remote;
    final int port;
    final String peer;
    final String parent;
    final boolean topology;
    final int advertisedBulkPort;
    final byte[] initial;

    NearbyLanTransport$2(NearbyLanTransport transport, NearbyLanBinding.Source source, NearbyLanTransport.Pending dial, InetAddress remote, int port, String peer, String parent, boolean topology, int advertisedBulkPort, byte[] initial) {
        this.transport = transport;
        this.source = source;
        this.dial = dial;
        this.remote = remote;
        this.port = port;
        this.peer = peer;
        this.parent = parent;
        this.topology = topology;
        this.advertisedBulkPort = advertisedBulkPort;
        this.initial = initial;
    }

    @Override // org.telegram.messenger.nearby.NearbyAttachedTcp.Request
    public Socket open() throws IOException {
        return this.source.openTcp(this.dial.binding);
    }

    @Override // org.telegram.messenger.nearby.NearbyAttachedTcp.Request
    public InetSocketAddress remote() {
        // Makes a new InetSocketAddress on each call from the stored address and port.
        return new InetSocketAddress(this.remote, this.port);
    }

    @Override // org.telegram.messenger.nearby.NearbyAttachedTcp.Request
    public boolean current() {
        // The dial counts as current only while the transport is open and the pending map still
        // holds this very object under the token. Identity is compared, so a newer dial stored for
        // the same token makes this one stale. The source must also still accept the binding, and
        // any parent dial must itself be current.
        return !this.transport.closed && this.transport.pendingNative.get(this.dial.token) == this.dial && this.source.current(this.dial.binding) && (this.dial.parent == null || this.dial.parent.current());
    }

    @Override // org.telegram.messenger.nearby.NearbyAttachedTcp.Request
    public boolean attach(final Socket socket) throws IOException {
        // Hand the connection to the core only while this dial is still the current one.
        return this.source.attachTcp(socket, this.dial.binding, connection -> this.current() && this.transport.core.attach(connection, this.dial.token, this.peer, this.parent, this.topology, this.advertisedBulkPort, this.initial));
    }

    @Override // org.telegram.messenger.nearby.NearbyAttachedTcp.Request
    public void failed() {
        // The pending entry is finished on the transport's executor, not on the thread that
        // reported the failure.
        this.transport.execute(() -> this.transport.finishPending(this.dial.token, false));
    }
}
