package org.telegram.messenger.nearby;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Describes one outgoing TCP dial for a pending entry; open, attach and the callback inside attach
 * all depend on current() staying true.
 */
class NearbyLanTransport$2 implements NearbyAttachedTcp.Request {
    final /* synthetic */ NearbyLanTransport this$0;
    final /* synthetic */ NearbyLanBinding.Source val$source;
    final /* synthetic */ NearbyLanTransport.Pending val$dial;
    final /* synthetic */ InetAddress val$remote;
    final /* synthetic */ int val$port;
    final /* synthetic */ String val$peer;
    final /* synthetic */ String val$parent;
    final /* synthetic */ boolean val$topology;
    final /* synthetic */ int val$advertisedBulkPort;
    final /* synthetic */ byte[] val$initial;

    NearbyLanTransport$2(NearbyLanTransport transport, NearbyLanBinding.Source source, NearbyLanTransport.Pending dial, InetAddress remote, int port, String peer, String parent, boolean topology, int advertisedBulkPort, byte[] initial) {
        this.this$0 = transport;
        this.val$source = source;
        this.val$dial = dial;
        this.val$remote = remote;
        this.val$port = port;
        this.val$peer = peer;
        this.val$parent = parent;
        this.val$topology = topology;
        this.val$advertisedBulkPort = advertisedBulkPort;
        this.val$initial = initial;
    }

    @Override // org.telegram.messenger.nearby.NearbyAttachedTcp.Request
    public Socket open() throws IOException {
        // The socket comes from the source for the dial's binding, so it is tied to that binding
        // rather than to any default route.
        return this.val$source.openTcp(this.val$dial.binding);
    }

    @Override // org.telegram.messenger.nearby.NearbyAttachedTcp.Request
    public InetSocketAddress remote() {
        return new InetSocketAddress(this.val$remote, this.val$port);
    }

    @Override // org.telegram.messenger.nearby.NearbyAttachedTcp.Request
    public boolean current() {
        NearbyLanTransport.Link link;
        // A dial is current only while the transport is open, the pending map still holds this
        // exact Pending object (compared by identity) for its token, the binding is still current
        // and any parent link is current. A replaced or finished dial therefore stops counting.
        return !this.this$0.closed && this.this$0.pendingNative.get(this.val$dial.token) == this.val$dial && this.val$source.current(this.val$dial.binding) && ((link = this.val$dial.parent) == null || link.current());
    }

    @Override // org.telegram.messenger.nearby.NearbyAttachedTcp.Request
    public boolean attach(final Socket socket) throws IOException {
        NearbyLanBinding.Source source = this.val$source;
        final NearbyLanTransport.Pending pending = this.val$dial;
        final NearbyLanTransport$2 request = this;
        // Hand the connection to the core only while this dial is still the current one.
        return source.attachTcp(socket, pending.binding, connection -> request.current() && request.this$0.core.attach(connection, pending.token, this.val$peer, this.val$parent, this.val$topology, this.val$advertisedBulkPort, this.val$initial));
    }

    @Override // org.telegram.messenger.nearby.NearbyAttachedTcp.Request
    public void failed() {
        NearbyLanTransport nearbyLanTransport = this.this$0;
        final NearbyLanTransport.Pending pending = this.val$dial;
        // Cleanup goes through execute() instead of running on the calling thread; false records
        // the dial as failed.
        nearbyLanTransport.execute(() -> nearbyLanTransport.finishPending(pending.token, false));
    }
}
