/*
 * Keeps a registry from negative peer ids to Sender callbacks: register hands out ids counting
 * down, dispatch routes a send aimed at such a peer to its sender with the duration in
 * milliseconds and an unpacked waveform, and unregister drops the mapping. unpack reverses the
 * 5-bit layout of MaxVoice.packWave.
 */
package org.telegram.messenger.max;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.telegram.messenger.SendMessagesHelper;
import org.telegram.tgnet.TLRPC;

/**
 * SendMessagesHelper interception for MAX voice messages. Each registered
 * sender gets a fake peer; voice documents sent to that peer are handed to
 * the sender instead of going out through Telegram.
 */
public abstract class MaxVoiceTransport {
    /**
     * Counter shared by all registrations; each register takes the next lower id.
     */
    private static final AtomicLong next = new AtomicLong(-9000000000000L);
    /**
     * A concurrent map, so registration and dispatch may run on different threads.
     */
    private static final ConcurrentHashMap<Long, Sender> senders = new ConcurrentHashMap<>();

    public interface Sender {
        void send(File file, int durationMs, byte[] waveform);
    }

    public static long register(Sender sender) {
        long peer = next.decrementAndGet(); // -9000000000001 downward
        senders.put(peer, sender);
        return peer;
    }

    public static void unregister(long peer) {
        senders.remove(peer);
    }

    public static boolean owns(long peer) {
        // Covers the ids register hands out, the 999,999,999,999 values below the start, without
        // checking whether they are registered.
        return peer < -9000000000000L && peer > -9001000000000L;
    }

    public static boolean dispatch(SendMessagesHelper.SendMessageParams params) {
        // Peers outside the range return false and are left to the caller.
        if (!owns(params.peer)) return false;
        Sender sender = senders.get(params.peer);
        if (sender != null && params.document != null && params.path != null) {
            ArrayList<TLRPC.DocumentAttribute> attributes = params.document.attributes;
            for (TLRPC.DocumentAttribute attribute : attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeAudio && attribute.voice) {
                    File file = new File(params.path);
                    if (file.isFile()) {
                        // attribute.duration is in seconds and is turned into milliseconds; only
                        // the first voice attribute is used, and a missing file sends nothing.
                        sender.send(file, (int) Math.round(attribute.duration * 1000.0), unpack(attribute.waveform));
                    }
                    break;
                }
            }
        }
        // Any owned peer returns true, even when no sender, document or voice attribute matched
        // and nothing was sent.
        return true;
    }

    // Expands 5-bit waveform groups back to at most 100 values in 0..255.
    public static byte[] unpack(byte[] packed) {
        if (packed == null) return new byte[0];
        // One value per full 5 bits, capped at 100: 63 bytes give 100 values, 10 bytes give 16.
        byte[] samples = new byte[Math.min(100, packed.length * 8 / 5)];
        for (int i = 0; i < samples.length; i++) {
            int bit = i * 5, value = (packed[bit / 8] & 0xff) >>> (bit % 8);
            // High bits come from the next byte only when that byte exists.
            if (bit % 8 > 3 && bit / 8 + 1 < packed.length) value |= (packed[bit / 8 + 1] & 0xff) << (8 - bit % 8);
            // Scales 0..31 back to 0..255: 31 gives 255 and 16 gives 131.
            samples[i] = (byte) ((value & 31) * 255 / 31);
        }
        return samples;
    }
}
