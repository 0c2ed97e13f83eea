/*
 * Tests one peer link between two endpoints in one process. Construction refuses a server URI that
 * is not STUN and returns the execution memory it had reserved. A read whose expected SHA-256
 * doesn't match the bytes yields null and closes both ends. The Peer listener hands each signal
 * straight to the other link's accept, serves reads from its own array, and completes futures on
 * ready and closed. All link work is posted to one HandlerThread, while the test thread waits on
 * those futures for up to 10 s.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One peer link: STUN servers only, and chunks checked against their SHA-256. */
@RunWith(RobolectricTestRunner.class)
public class TgRuVideoLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverThatIsNotStunIsRefusedAndItsMemoryReturned() {
        HandlerThread thread = new HandlerThread("link-test");
        thread.start();
        NearbyMemoryBudget budget = NearbyMemoryBudget.process();
        // Sampled before construction, so the equality check after the refused constructor shows
        // that nothing stayed reserved.
        long available = budget.availableBytes(NearbyMemoryBudget.Category.EXECUTION);
        // Only the second server URI is not STUN. The true flag is the one the fetching end gets
        // in the next test.
        assertThrows(IllegalArgumentException.class, () -> new TgRuVideoLink(context, new Handler(thread.getLooper()), 1000,
                List.of("stun:127.0.0.1:3478", "turn:127.0.0.1:3478"), true, new Peer(new byte[0])));
        assertEquals(available, budget.availableBytes(NearbyMemoryBudget.Category.EXECUTION));
        thread.quit();
    }

    @Test
    public void chunkWhoseHashDoesNotMatchIsRefused() throws Exception {
        byte[] video = new byte[200_000];
        new Random(3).nextBytes(video);
        HandlerThread thread = new HandlerThread("link-test");
        thread.start();
        Handler worker = new Handler(thread.getLooper());
        Peer fetching = new Peer(new byte[0]), serving = new Peer(video);
        CompletableFuture<TgRuVideoLink> opened = new CompletableFuture<>();
        // Both links are built on the worker thread, and each later read is posted there too, so
        // all link calls run on that one looper.
        worker.post(() -> {
            serving.link = new TgRuVideoLink(context, worker, video.length, List.of("stun:127.0.0.1:3478"), false, serving);
            fetching.link = new TgRuVideoLink(context, worker, video.length, List.of("stun:127.0.0.1:3478"), true, fetching);
            fetching.other = serving;
            serving.other = fetching;
            fetching.opened = opened;
        });
        // Completes only when the fetching link reports ready, which needs the signals each Peer
        // relays to the other link.
        TgRuVideoLink link = opened.get(10, TimeUnit.SECONDS);

        // 70,000 bytes starting at offset 50,000. With the matching hash, the read returns exactly
        // these bytes.
        byte[] chunk = Arrays.copyOfRange(video, 50_000, 120_000);
        assertArrayEquals(chunk, read(worker, link, 50_000, chunk.length, sha256(chunk)));
        byte[] wrong = sha256(chunk);
        // Flipping the lowest bit of the first hash byte is enough for the read to hand back null.
        wrong[0] ^= 1;
        assertNull(read(worker, link, 50_000, chunk.length, wrong));
        // The refusal also fails the link, and the other side closes with it.
        fetching.closed.get(10, TimeUnit.SECONDS);
        serving.closed.get(10, TimeUnit.SECONDS);
        thread.quit();
    }

    /**
     * Returns whatever the link passes to its callback, which is null for a refused chunk. If read
     * returns false, the request was not taken and the future fails with an AssertionError
     * instead.
     */
    private static byte[] read(Handler worker, TgRuVideoLink link, long offset, int limit, byte[] hash) throws Exception {
        CompletableFuture<byte[]> result = new CompletableFuture<>();
        worker.post(() -> {
            if (!link.read(offset, limit, hash, SystemClock.elapsedRealtime() + 30_000, result::complete)) result.completeExceptionally(new AssertionError("not asked"));
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** One side of the link; its signals go straight to the other side, as the server would relay them. */
    private static final class Peer implements TgRuVideoLink.Listener {
        final byte[] file;
        TgRuVideoLink link;
        Peer other;
        CompletableFuture<TgRuVideoLink> opened;
        final CompletableFuture<Void> closed = new CompletableFuture<>();

        Peer(byte[] file) {
            this.file = file;
        }

        @Override
        public void read(long offset, byte[] target, Consumer<Boolean> done) {
            // Copies exactly target.length bytes from the requested offset. The int cast holds for
            // the 200,000-byte file.
            System.arraycopy(file, (int) offset, target, 0, target.length);
            done.accept(true);
        }

        @Override
        public void signal(String kind, JSONObject payload) {
            // Each relayed signal gets a deadline 60 s from now on the elapsed-realtime clock.
            other.link.accept(kind, payload, SystemClock.elapsedRealtime() + 60_000);
        }

        @Override
        public boolean allowed() {
            return true;
        }

        @Override
        public void ready() {
            if (opened != null) opened.complete(link);
        }

        @Override
        public void closed() {
            closed.complete(null);
        }
    }
}
