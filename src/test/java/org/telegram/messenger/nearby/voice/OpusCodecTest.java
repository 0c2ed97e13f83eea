package org.telegram.messenger.nearby.voice;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;

import org.junit.Test;

/** The tgvoice library through OpusCodec: a tone round trip, concealment, FEC/DRED modes, rejects. */
@RunWith(RobolectricTestRunner.class)
// The graphics mode of the call tests: tgvoice loads in the class loader of one sandbox per JVM.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpusCodecTest {
    private static short[] tone(int frame) {
        short[] pcm = new short[OpusCodec.SAMPLES];
        for (int i = 0; i < pcm.length; i++) {
            double t = (frame * OpusCodec.SAMPLES + i) / (double) OpusCodec.RATE;
            pcm[i] = (short) Math.round(8_000 * Math.sin(2 * Math.PI * 440 * t));
        }
        return pcm;
    }

    private static double rms(short[] pcm) {
        double sum = 0;
        for (short sample : pcm) sum += (double) sample * sample;
        return Math.sqrt(sum / pcm.length);
    }

    @Test
    public void toneSurvivesEncodeAndDecode() {
        assertTrue(OpusCodec.version(), OpusCodec.version().startsWith("libopus"));
        try (OpusCodec.Encoder encoder = new OpusCodec.Encoder();
             OpusCodec.Decoder decoder = new OpusCodec.Decoder()) {
            encoder.configure(24_000, 10, 12);
            short[] out = new short[OpusCodec.SAMPLES];
            for (int frame = 0; frame < 12; frame++) {
                short[] in = tone(frame);
                byte[] packet = encoder.encode(in);
                assertTrue(packet.length > 2 && packet.length < 1_500);
                assertEquals(0, decoder.decode(packet, 0, out));
                // The codec delay settles within a few frames; after that the energy must match.
                if (frame >= 4) {
                    double ratio = rms(out) / rms(in);
                    assertTrue("frame " + frame + " energy ratio " + ratio, ratio > 0.8 && ratio < 1.2);
                }
            }
        }
    }

    @Test
    public void missingFramesAreRecoveredOrConcealed() {
        try (OpusCodec.Encoder encoder = new OpusCodec.Encoder();
             OpusCodec.Decoder decoder = new OpusCodec.Decoder()) {
            encoder.configure(24_000, 20, 12);
            short[] out = new short[OpusCodec.SAMPLES];
            byte[][] packets = new byte[8][];
            for (int frame = 0; frame < packets.length; frame++) packets[frame] = encoder.encode(tone(frame));
            for (int frame = 0; frame < 4; frame++) assertEquals(0, decoder.decode(packets[frame], 0, out));
            assertEquals(3, decoder.decode(null, 0, out));
            assertTrue(rms(out) > 0);
            // SILK and hybrid packets (TOC config below 16) carry in-band FEC; CELT-only ones conceal.
            assertEquals((packets[5][0] & 0xff) >> 3 < 16 ? 1 : 3, decoder.decode(packets[5], 1, out));
            int dred = decoder.decode(packets[7], 2, out);
            assertTrue("mode " + dred, dred == 2 || dred == 3);
        }
    }

    @Test
    public void undecodablePacketThrows() {
        try (OpusCodec.Decoder decoder = new OpusCodec.Decoder()) {
            short[] out = new short[OpusCodec.SAMPLES];
            // Code 3 (arbitrary frame count) announcing zero frames is not a valid packet.
            assertThrows(IllegalStateException.class, () -> decoder.decode(new byte[] {0x0B, 0x00}, 0, out));
            assertThrows(IllegalStateException.class, () -> decoder.decode(new byte[0], 0, out));
            assertEquals(3, decoder.decode(null, 0, out));
            decoder.close();
            assertThrows(IllegalStateException.class, () -> decoder.decode(null, 0, out));
        }
    }
}
