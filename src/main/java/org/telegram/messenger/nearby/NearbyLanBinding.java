/*
 * Picks which local LAN binding should be used to reach a peer. Registry turns Offer values into
 * Binding objects and a Subnet view, keeping the same Binding, and so the same generation, for any
 * offer whose key was already published. select takes the longest matching prefix and breaks ties
 * with compare. Registry.incoming also matches the local address and gives up when the match is
 * ambiguous. Source declares a provider of these snapshots whose default physical socket
 * operations refuse.
 */
package org.telegram.messenger.nearby;

import java.util.Objects;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Maps a peer address to the local LAN binding whose subnet can reach it. */
abstract class NearbyLanBinding {
    enum Provenance { NETWORK, WIFI_LOCAL, HOST_TEST }

    static final class Subnet {
        final Binding binding;
        final NearbyLanDiscovery.Subnet subnet;
        Subnet(Binding binding, int prefix) {
            this.binding = binding; subnet = new NearbyLanDiscovery.Subnet(binding.localAddress, prefix);
        }
    }

    static final class Offer {
        final long handle; final InetAddress local; final int prefix;
        final String interfaceName, sourceKey; final Provenance provenance;
        /** Offer without interface or source evidence, marked as a host test. */
        Offer(long handle, InetAddress local, int prefix) {
            this(handle, local, prefix, "", "", Provenance.HOST_TEST);
        }
        /**
         * Null interface or source names become empty strings, so key and Binding.same can compare
         * them directly.
         */
        Offer(long handle, InetAddress local, int prefix, String interfaceName,
                String sourceKey, Provenance provenance) {
            this.handle = handle; this.local = local; this.prefix = prefix;
            this.interfaceName = interfaceName == null ? "" : interfaceName;
            this.sourceKey = sourceKey == null ? "" : sourceKey;
            Objects.requireNonNull(provenance);
            this.provenance = provenance;
        }
        /**
         * Joins every field, with the handle printed unsigned. Registry uses the key both to drop
         * duplicate offers and to find the Binding published earlier for the same identity.
         */
        String key() {
            return Long.toUnsignedString(handle) + '/' + local.getHostAddress()
                + '/' + prefix + '/' + interfaceName + '/' + sourceKey + '/' + provenance;
        }
    }

    interface Source extends AutoCloseable {
        interface NativeAttachment { boolean attach(int fd); }

        void refresh();
        List<Subnet> snapshot();
        Binding select(InetAddress peer);
        boolean current(Binding binding);
        default void setChangedListener(Runnable listener) {}
        @Override
        default void close() {}

        Binding selectIncoming(InetAddress peer, InetAddress local);

        /**
         * By default, datagrams use the same longest-prefix choice over the current snapshot.
         */
        default Binding selectDatagram(InetAddress peer) {
            return NearbyLanBinding.select(snapshot(), peer);
        }

        /**
         * The default accepts only a current binding whose provenance is not NETWORK, and then
         * does nothing with the socket.
         */
        default void bindDatagram(DatagramSocket socket, Binding binding) throws IOException {
            if (!current(binding) || binding.provenance == Provenance.NETWORK) {
                throw new IOException("physical UDP binding unavailable");
            }
        }

        /**
         * Default sources support no attached TCP: attachTcp and openTcp throw, and
         * usesAttachedTcp reports false.
         */
        default boolean attachTcp(Socket socket, Binding binding,
                NativeAttachment attachment) throws IOException { throw new IOException(
                "attached physical TCP descriptor unavailable"); }

        default Socket openTcp(Binding binding) throws IOException {
            throw new IOException("attached physical TCP unavailable");
        }

        default boolean usesAttachedTcp(Binding binding) { return false; }
    }

    static final class Binding {
        final long networkHandle, generation;
        final InetAddress localAddress;
        final String interfaceName, sourceKey;
        final Provenance provenance;
        final String key;

        Binding(long networkHandle, long generation, InetAddress localAddress,
                String interfaceName, String sourceKey, Provenance provenance,
                String key) {
            if (localAddress == null) throw new IllegalArgumentException("LAN local source");
            this.networkHandle = networkHandle; this.generation = generation;
            this.localAddress = localAddress;
            this.interfaceName = interfaceName; this.sourceKey = sourceKey;
            this.provenance = provenance; this.key = key;
        }

        /**
         * Compares identity fields but not key, so bindings from offers that differ only in prefix
         * count as the same.
         */
        boolean same(Binding other) {
            return other != null && networkHandle == other.networkHandle
                && generation == other.generation
                && localAddress.equals(other.localAddress)
                && provenance == other.provenance
                && interfaceName.equals(other.interfaceName)
                && sourceKey.equals(other.sourceKey);
        }
    }

    /** Coherent snapshot writer with stable generations for unchanged LAN identities. */
    static final class Registry {
        /**
         * Maps each offer key to the Binding last published for it.
         */
        private volatile Map current = Collections.emptyMap();
        private volatile List<Subnet> view = Collections.emptyList();
        /**
         * Counter for new bindings, advanced only inside synchronized publish.
         */
        private long generation;

        /**
         * Example: publishing an offer with key K creates a binding of generation 1, and
         * publishing K again reuses that object, so current stays true for holders of it. If K is
         * later omitted or its prefix changes, the old binding stops being current, and a changed
         * offer gets generation 2. Prefixes outside 1 to 32, and repeated keys within one call,
         * are skipped.
         */
        synchronized void publish(Collection candidates) {
            Map next = new HashMap();
            List list = new ArrayList();
            for (Offer offer : (Collection<Offer>) candidates) {
                if (offer.prefix < 1 || offer.prefix > 32) continue;
                if (next.containsKey(offer.key())) continue;
                Binding previous = (Binding) current.get(offer.key());
                Binding binding = previous != null ? previous : new Binding(
                    offer.handle, ++generation, offer.local, offer.interfaceName,
                    offer.sourceKey, offer.provenance, offer.key());
                next.put(offer.key(), binding);
                list.add(new Subnet(binding, offer.prefix));
            }
            current = Collections.unmodifiableMap(next);
            view = Collections.unmodifiableList(list);
        }

        Binding select(InetAddress peer) { return NearbyLanBinding.select(view, peer); }
        /**
         * Considers only subnets on the given local address that contain the peer. Returns null
         * when none match or when the matches name bindings that differ by same.
         */
        Binding incoming(InetAddress peer, InetAddress local) {
            Binding result = null;
            for (Subnet candidate : view) {
                if (!candidate.binding.localAddress.equals(local)
                    || !candidate.subnet.contains(peer)) continue;
                if (result != null && !result.same(candidate.binding)) return null;
                result = candidate.binding;
            }
            return result;
        }
        List<Subnet> snapshot() { return view; }
        boolean current(Binding binding) {
            // Uses identity comparison: a binding counts only if the latest publish reused that
            // exact object.
            return binding != null && current.get(binding.key) == binding;
        }
    }

    /**
     * Example: a peer contained in both a /16 and a /24 subnet gets the /24 binding. On equal
     * prefixes, the candidate that compare orders first wins; with no containing subnet the result
     * is null.
     */
    static Binding select(List subnets, InetAddress peer) {
        Subnet result = null;
        for (Subnet current : (List<Subnet>)subnets) {
            if (!current.subnet.contains(peer)) continue;
            if (result == null || current.subnet.prefix > result.subnet.prefix
                || current.subnet.prefix == result.subnet.prefix
                && compare(current, result) < 0) result = current;
        }
        return result == null ? null : result.binding;
    }

    /** Orders equal-prefix candidates: network bindings first, then by handle and local address. */
    private static int compare(Subnet a, Subnet b) {
        boolean aNetwork = a.binding.provenance == Provenance.NETWORK;
        boolean bNetwork = b.binding.provenance == Provenance.NETWORK;
        if (aNetwork != bNetwork) return aNetwork ? -1 : 1;
        int handle = Long.compareUnsigned(a.binding.networkHandle, b.binding.networkHandle);
        return handle != 0 ? handle :
            a.binding.localAddress.getHostAddress().compareTo(b.binding.localAddress.getHostAddress());
    }
}
