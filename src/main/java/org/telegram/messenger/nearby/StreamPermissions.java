/*
 * Splits a map from call id to role into pages for transfer and reassembles them on the receiving
 * side. pages sorts entries by key, puts up to 64 on each page and allows at most 256 pages. Each
 * page carries the SHA-256 digest of the whole map. A Receiver built with that digest collects
 * pages and returns the full map only when all have arrived and the recomputed digest matches.
 * digest hashes sorted "key:value" lines, so the result does not depend on map iteration order.
 */
package org.telegram.messenger.nearby;

import java.util.Collections;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

abstract class StreamPermissions {
    static String digest(Map grants) throws NoSuchAlgorithmException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Integer> entry :
                new TreeMap<String, Integer>(grants).entrySet()) {
            text.append(entry.getKey()).append(':').append(entry.getValue())
                    .append('\n');
        }
        return MeshMessage.hex(MessageDigest.getInstance("SHA-256").digest(
                text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static List pages(String call, Map grants)
            throws NoSuchAlgorithmException, JSONException {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(
                new TreeMap<String, Integer>(grants).entrySet());
        // Rounds up to whole pages with a minimum of one, so an empty map still sends one empty
        // page; 130 entries give pages of 64, 64 and 2.
        int count = Math.max(1, (entries.size() + 63) / 64);
        // 256 pages of 64 allow at most 16384 grants.
        if (count > 256) {
            throw new IllegalArgumentException("control transfer size");
        }
        String digest = digest(grants);
        List result = new ArrayList();
        for (int page = 0; page < count; page++) {
            JSONObject part = new JSONObject();
            for (int index = page * 64;
                    index < Math.min(entries.size(), (page + 1) * 64);
                    index++) {
                part.put(entries.get(index).getKey(),
                        entries.get(index).getValue());
            }
            result.add(MeshContent.of("stream_permissions")
                    .put("call", call).put("digest", digest).put("page", page)
                    .put("pages", count).put("grants", part));
        }
        return result;
    }

    /**
     * Collects pages by index for one expected digest and fixes the page count from the first page
     * it accepts.
     */
    static final class Receiver {
        final String digest;
        private final Map parts = new HashMap();
        private int count;

        Receiver(String digest) { this.digest = digest; }

        Map accept(JSONObject payload)
                throws NoSuchAlgorithmException, JSONException {
            // A page carrying another digest is ignored with null rather than treated as an error.
            if (!digest.equals(payload.optString("digest"))) {
                return null;
            }
            int page = payload.getInt("page");
            int pages = payload.getInt("pages");
            // Every later page must repeat the page count of the first accepted page, or the page
            // is rejected.
            if (page < 0 || page >= pages || pages < 1 || pages > 256 ||
                    (count != 0 && count != pages)) {
                throw new IllegalArgumentException("control pages");
            }
            JSONObject object = payload.getJSONObject("grants");
            if (object.length() > 64) {
                throw new IllegalArgumentException("control page size");
            }
            Map<String, Integer> part = new TreeMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String call = keys.next();
                int role = object.getInt(call);
                // Keys must be exactly 16 lowercase hex characters and roles only 1 or 3; any
                // other entry rejects the whole page.
                if (!call.matches("[a-f0-9]{16}") ||
                        (role != 1 && role != 3)) {
                    throw new IllegalArgumentException("grant");
                }
                part.put(call, role);
            }
            count = pages;
            // A repeated page index replaces the earlier copy, so duplicates never complete the
            // set early.
            parts.put(page, part);
            if (parts.size() != pages) {
                return null;
            }
            Map<String, Integer> grants = new TreeMap<>();
            for (int index = 0; index < pages; index++) {
                for (Map.Entry<String, Integer> entry :
                        ((Map<String, Integer>) parts.get(index)).entrySet()) {
                    // The same call on two pages is rejected instead of letting the later role
                    // win.
                    if (grants.put(entry.getKey(), entry.getValue()) != null) {
                        throw new IllegalArgumentException("duplicate grant");
                    }
                }
            }
            // The reassembled map must hash to the announced digest, so well-formed pages from
            // different sets are not merged.
            if (!digest.equals(StreamPermissions.digest(grants))) {
                throw new IllegalArgumentException("control digest");
            }
            return Collections.unmodifiableMap(grants);
        }
    }
}
