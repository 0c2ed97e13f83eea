/*
 * Caches parsed MeshMessage frames keyed by the SHA-256 of each frame after its first two bytes,
 * so copies that differ only in the second byte share one parse. The LinkedHashMap keeps access
 * order, so get and put both refresh recency and eviction removes the least recently used entry
 * first. bytes holds the summed frame lengths of the cached entries.
 */
package org.telegram.messenger.nearby;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

final class VerifiedMessageCache {
    private final LinkedHashMap entries = new LinkedHashMap(128, 0.75F, true);
    /**
     * Total frame length of all cached entries, updated on every put, eviction and clear.
     */
    private int bytes;

    private final int maxEntries;

    private final int maxBytes;

    private static final class Entry {
        final MeshMessage message;
        final int bytes;

        Entry(MeshMessage message, int bytes) {
            this.message = message;
            this.bytes = bytes;
        }
    }

    VerifiedMessageCache(int maxEntries, int maxBytes) {
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
    }

    /**
     * Applies the same frame checks as parse, starting at offset, but returns false instead of
     * throwing; a hit still moves the entry to most recent.
     */
    boolean hasVerified(byte[] datagram, int offset, long now) throws NoSuchAlgorithmException {
        if (datagram == null || offset < 0 || datagram.length - offset < 6 || datagram.length - offset > 4608 || datagram[offset] != 2 || (datagram[offset + 1] & 0xFF) > 32) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(datagram, offset + 2, datagram.length - offset - 2);
        Entry entry = (Entry) entries.get(MeshMessage.hex(digest.digest()));
        return entry != null && entry.message.live(now);
    }

    MeshMessage parse(byte[] datagram, long now) throws IOException, GeneralSecurityException {
        if (datagram == null || datagram.length < 6 || datagram.length > 4608 || datagram[0] != 2 || (datagram[1] & 0xFF) > 32) throw new IOException("frame size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(datagram, 2, datagram.length - 2);
        String key = MeshMessage.hex(digest.digest());
        Entry cached = (Entry) entries.get(key);
        // The second byte is left out of the hash and passed to atHops, so a frame seen with value
        // 3 and again with 4 returns the cached message through atHops(4).
        if (cached != null && cached.message.live(now)) return cached.message.atHops(datagram[1] & 0xFF);
        MeshMessage parsed = MeshMessage.parse(datagram, now);
        Entry old = (Entry) entries.put(key, new Entry(parsed, datagram.length));
        // Replacing an expired entry under the same key subtracts its old size, so the total never
        // counts it twice.
        bytes += datagram.length - (old != null ? old.bytes : 0);
        // Evict least recently used entries until both limits hold
        while (entries.size() > maxEntries || bytes > maxBytes) {
            Map.Entry eldest = (Map.Entry) entries.entrySet().iterator().next();
            bytes -= ((Entry) eldest.getValue()).bytes;
            entries.remove(eldest.getKey());
        }
        return parsed;
    }

    void clear() {
        entries.clear();
        bytes = 0;
    }
}
