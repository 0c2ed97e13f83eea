/*
 * Assigns each nearby peer a display name that no other peer shares, plus helpers for comparing
 * names, building numbered or word-based fallbacks and ordering competing claims.
 * DisplayNames.update receives identity-to-requested-name pairs. It keeps an earlier label when
 * the requested name is unchanged and still unique. Otherwise it uses the requested name, or a
 * fallback from available seeded by identity and name. Clashes are judged by key, so names
 * differing only in case, width or spacing collide.
 */
package org.telegram.messenger.nearby;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class NearbyNamePolicy {
    public static final class DisplayNames {
        private static final class Entry {
            final String source;
            final String label;

            Entry(String source, String label) {
                this.source = source;
                this.label = label;
            }
        }

        /**
         * Last label given per identity, with its source; insertion order doubles as age for
         * trimming.
         */
        private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
        private Map<String, String> labels = Collections.emptyMap();

        public void update(Map<String, String> peers) {
            Set<String> used = new HashSet<>();
            Map<String, String> retained = new HashMap<>();
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                String source = peers.get(entry.getKey());
                Entry value = entry.getValue();
                // A label survives only if the source is unchanged and no earlier kept label has
                // the same key; used.add also records that key.
                if (source == null || !value.source.equals(source) || !used.add(NearbyNamePolicy.key(value.label))) {
                    continue;
                }
                retained.put(entry.getKey(), value.label);
            }
            // Every requested name is reserved, so a generated label never equals any peer's
            // requested name.
            Set<String> reserved = new HashSet<>(used);
            for (String alias : peers.values()) {
                reserved.add(NearbyNamePolicy.key(alias));
            }
            for (Map.Entry<String, String> peer : peers.entrySet()) {
                if (retained.containsKey(peer.getKey())) {
                    continue;
                }
                String source = peer.getValue();
                // Peers are handled in the map's iteration order, so the first peer with a name
                // keeps it and later clashing peers get a generated label.
                String label = used.contains(NearbyNamePolicy.key(source))
                    ? NearbyNamePolicy.available(source, peer.getKey() + ":" + source, reserved)
                    : source;
                used.add(NearbyNamePolicy.key(label));
                reserved.add(NearbyNamePolicy.key(label));
                retained.put(peer.getKey(), label);
                // Removing before putting moves the identity to the end, marking it newest.
                entries.remove(peer.getKey());
                entries.put(peer.getKey(), new Entry(source, label));
            }
            // Trim remembered labels of peers that are no longer present
            if (entries.size() > 20000) {
                Iterator<String> iterator = entries.keySet().iterator();
                // Only absent peers are dropped, oldest first; if present peers alone exceed the
                // limit the map stays larger.
                while (entries.size() > 20000 && iterator.hasNext()) {
                    if (!peers.containsKey(iterator.next())) {
                        iterator.remove();
                    }
                }
            }
            labels = retained;
        }

        public String name(String identity, String source) {
            // Identities missing from the last update fall back to the remembered entry, but only
            // while their source matches.
            String working = labels.get(identity);
            if (working != null) {
                return working;
            }
            Entry entry = entries.get(identity);
            return entry != null && entry.source.equals(source) ? entry.label : source;
        }
    }

    // Comparison key: NFKC, lower case, ё folded to е, whitespace runs collapsed and trimmed
    public static String key(String value) {
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKC)
            .toLowerCase(Locale.ROOT)
            .replace('ё', 'е');
        StringBuilder builder = new StringBuilder();
        boolean pending = false;
        for (int i = 0; i < normalized.length(); i++) {
            char character = normalized.charAt(i);
            if (Character.isWhitespace(character) || Character.isSpaceChar(character)) {
                pending = builder.length() > 0;
                continue;
            }
            if (pending) {
                builder.append(' ');
                pending = false;
            }
            builder.append(character);
        }
        return builder.toString();
    }

    public static String anonymousBase(String name) {
        // Strips one trailing suffix from 10 to 99, the range numbered produces, so "Fox 42"
        // becomes "Fox" while "Fox 7" is unchanged.
        return name.replaceFirst(" [1-9][0-9]$", "");
    }

    public static boolean yields(long localSince, String localUid, boolean remoteActive, long remoteSince, String remoteUid) {
        // True when the local side gives way: the remote is inactive, has no positive time,
        // claimed earlier, or tied and has the smaller uid.
        return !remoteActive || remoteSince <= 0 || remoteSince < localSince || remoteSince == localSince && remoteUid.compareTo(localUid) < 0;
    }

    private static long hash(String value) {
        try {
            byte[] data = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            long result = 0;
            // The first four digest bytes, big-endian, give a value from 0 to 2^32-1, so the
            // remainders below are never negative.
            for (int i = 0; i < 4; i++) {
                result = result << 8 | data[i] & 0xff;
            }
            return result;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String numbered(String name, int number) {
        // Long names are cut to 45 characters, or 44 to avoid splitting a surrogate pair, then
        // trimmed before the suffix.
        String base = name.length() > 45 ? name.substring(0, Character.isHighSurrogate(name.charAt(44)) ? 44 : 45).trim() : name;
        return base + " " + number;
    }

    // Tries numbered variants of the name first, then anonymous words and their numbered variants
    public static String available(String name, String seed, Set<String> reserved) {
        if (!reserved.contains(key(name))) {
            return name;
        }
        long beginning = hash(seed);
        // Stepping by 37 modulo 90 visits each suffix 10 to 99 once; start 5 gives 15, 52, 89, 36.
        int start = (int) (beginning % 90);
        for (int i = 0; i < 90; i++) {
            String generated = numbered(name, (start + i * 37) % 90 + 10);
            if (!reserved.contains(key(generated))) {
                return generated;
            }
        }
        // 127 shares no factor with 4224, so the walk reaches every word index once.
        int wordStart = (int) (beginning % 4224);
        for (int word = 0; word < 4224; word++) {
            String generatedWord = NearbyAnonymousWords.at((wordStart + word * 127) % 4224);
            if (!reserved.contains(key(generatedWord))) {
                return generatedWord;
            }
            for (int i = 0; i < 90; i++) {
                String generated = numbered(generatedWord, (start + i * 37) % 90 + 10);
                if (!reserved.contains(key(generated))) {
                    return generated;
                }
            }
        }
        // Reached only when every word and every numbered form of it are reserved.
        throw new IllegalStateException("Nickname vocabulary exhausted");
    }

    public static boolean validClaim(long value, long current) {
        // With current 1000, values 1 to 121000 are accepted.
        return value > 0 && value <= current + 120000;
    }
}
