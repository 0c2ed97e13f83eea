/*
 * Fetches media files from several nearby peers in parallel and serves verified or partly
 * downloaded files back to them, using frames tagged by an operation byte, a per-download token
 * and the asset id. Wanted files persist as wide_pending rows; pump() loads them, obtains and
 * verifies a chunk index, walks each file page by page requesting missing blocks from the
 * best-scoring peers, checkpoints written blocks into an availability map and finally commits the
 * file. Disk and hash work runs as Jobs on a file executor and posts results back to the worker
 * Handler, where epoch and current() checks discard stale outcomes.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.SystemClock;
import android.system.Os;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.telegram.messenger.StreamingMedia;

final class NearbySwarmWide implements AutoCloseable {
    /**
     * Creates the queue of wanted downloads: one row per content hash with the asset id, an expiry
     * time, a verified flag set during commit and a retry_after time in wall-clock milliseconds.
     * The index on retry_after serves load(), which selects rows whose retry time has passed in
     * retry order, and defer() pushes a row 30 s ahead.
     */
    static void schema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS wide_pending(hash TEXT PRIMARY KEY,id TEXT NOT NULL,expires INTEGER NOT NULL,verified INTEGER NOT NULL DEFAULT 0,retry_after INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS wide_pending_retry ON wide_pending(retry_after)");
    }
    /**
     * Callbacks into the owner. asset(id, control) returns the allowed asset for an id or null;
     * this class passes true on the serving and control paths and false on the download path.
     * grant and granted mark and test an installed file as shareable, received, served and invalid
     * report traffic, and the last three methods feed executor sampling and compression epochs.
     */
    interface Host {
        NearbySwarmMedia.Asset asset(String id, boolean control);
        void grant(NearbySwarmMedia.Asset asset);
        boolean granted(NearbySwarmMedia.Asset asset);
        SQLiteDatabase db();
        void received(String peer, int bytes, int in_flight);
        void served(int bytes);
        void invalid();
        void changed();
        boolean callHealthy();
        int allowedWorkers();
        long bulkContextEpoch();
    }
    /**
     * Per-asset download state. Block numbers are absolute, page * 8192 + block within the page; a
     * block moves from blocks (requested) to writing (being written by a job) to checkpoint
     * (written, awaiting the map checkpoint), and each stage carries the Claim that bounds its
     * memory until the checkpoint batch releases it.
     */
    static final class Download {
        final NearbySwarmMedia.Asset asset;
        final File file;
        final File map_file;
        /**
         * Echoed in every frame of this download; receive drops replies whose token differs, so
         * late answers meant for an earlier download of the same hash are ignored.
         */
        final long token;
        /**
         * The 32768-byte ticket taken by load(); it is closed only during disposal in cleanup().
         */
        final NearbyMemoryBudget.Ticket metadata;
        final Map<String, Source> sources = new TreeMap<>();
        final Map<Long, Claim> blocks = new TreeMap<>();
        /**
         * Outstanding index page requests keyed by page number, each holding an ingress Claim.
         */
        final Map<Long, Claim> index_requests = new TreeMap<>();
        /**
         * The owner's map of retired downloads; disposal removes this entry so load() can start
         * the same hash again.
         */
        private final ConcurrentMap retiring;
        /**
         * The owner passes pumpLater here, so draining jobs or finishing disposal makes the
         * scheduler look at the download again.
         */
        private final Runnable drained;
        private boolean disposed;
        final Set<Long> writing = new TreeSet<>();
        /**
         * index_written holds stored index pages above the contiguous frontier; index_writing
         * holds pages still being written by a job.
         */
        final Set<Long> index_written = new TreeSet<>();
        final Set<Long> index_writing = new TreeSet<>();
        /**
         * Peers whose data failed verification; pump and choose skip them for this download, and
         * peers() trims the set to connected peers.
         */
        final Set<String> bad = new TreeSet<>();
        final Map<Long, Claim> checkpoint = new TreeMap<>();
        /**
         * Bitmap of blocks of the current page still to request: 128 words of 64 bits cover the
         * 8192 blocks of a page. candidate_words summarizes it with one bit per nonzero word, 128
         * bits in two longs, so searches skip empty words.
         */
        final long[] candidates = new long[128];
        final long[] candidate_words = new long[2];
        /**
         * Space reservation for the .part file and for map growth; jobs lock on it while writing
         * to disk, and commit closes it before installing the file.
         */
        MeshMedia.Reservation disk;
        /**
         * map_allocated is the map file's last observed allocation in bytes; map_remaining is the
         * part of the reservation still set aside for future map growth.
         */
        long map_allocated;
        long map_remaining;
        /**
         * Lease on the .part path taken in load(); released during disposal, which lets a waiter
         * on the same path start.
         */
        NearbyStagingLease.Lease stageLease;
        /**
         * Claim held for the download's lifetime and used by its preparation, index, page and
         * commit jobs in mode 1, which leaves it open; retire() closes it.
         */
        Claim service;
        MeshAvailability availability;
        /**
         * Verified chunk index; block requests and received blocks wait for it, since every block
         * is checked against it before it is written.
         */
        MeshChunkIndex index;
        /**
         * Current page number; a page spans 8192 blocks of PATCH bytes, so block numbers on it
         * start at page * 8192.
         */
        long page;
        /**
         * Page to go back to after a playback seek moved the download elsewhere, or -1;
         * playback_seek_epoch is the last seek epoch handled by playbackPage.
         */
        long playback_resume_page = -1L;
        long playback_seek_epoch = -1L;
        NearbyPlaybackFile playback;
        /**
         * Verified-block bitmap of the current page from the availability map, null until loadPage
         * installs it; unready counts its clear bits within the page.
         */
        byte[] ready;
        int unready;
        /**
         * Block position where the next candidate search begins; it wraps at 8192 and playback
         * seeks move it to the wanted block.
         */
        int candidate_cursor;
        /**
         * Number of index pages allowed requested, being written or stored beyond the frontier;
         * starts at 2 and grows by 1/window per stored page.
         */
        double index_window = 2;
        /**
         * Counter advanced by choose() to rotate through candidate peers.
         */
        long selection;
        /**
         * Time of the last useful progress; pump retires an idle download after 5 s and a stuck
         * one after 30 s without progress.
         */
        long progress = SystemClock.elapsedRealtime();
        MeshChunkIndex.Receiver receiver;
        /**
         * True until the preparation job installs the disk reservation and map; pump skips the
         * download meanwhile.
         */
        boolean loading = true;
        /**
         * Bumped by resetIndex; posted index results carrying an older epoch are dropped.
         * index_next is the next page to request, index_frontier the count of stored pages
         * contiguous from 0.
         */
        long index_epoch;
        long index_next;
        long index_frontier;
        /**
         * Peer supplying the index; empty while no index transfer is set up.
         */
        String index_peer = "";
        /**
         * Peer chosen last by choose(); it keeps being chosen unless another available peer scores
         * more than 15% higher.
         */
        String preferred = "";
        /**
         * Desired in-flight blocks times PATCH, set by pump and read by playback and profiling.
         */
        long window_bytes;
        /**
         * Each flag marks a service job in flight for the index, page load, commit or checkpoint,
         * so pump never starts a second one of the same kind.
         */
        boolean index_busy;
        boolean page_busy;
        boolean committing;
        boolean checkpoint_busy;
        /**
         * Size of the batch a checkpoint job is writing; the batch has left the checkpoint map, so
         * inFlight counts it through this field.
         */
        int checkpoint_count;
        /**
         * IO job stages and transport credits that reference this download; disposal and commit
         * wait for zero.
         */
        final AtomicInteger jobs = new AtomicInteger();
        /**
         * Index receivers dropped by resetIndex; they are closed only after jobs drain because a
         * running job may still write to them.
         */
        final List<MeshChunkIndex.Receiver> obsolete = new LinkedList<>();
        /**
         * compared and compared_window_bucket let refreshProfile bump the sample epoch only when
         * the window's power-of-two bucket changes.
         */
        boolean compared;
        long compared_window_bucket;
        /**
         * Derives the data file hash.part and the map file hash.map in the given directory; the
         * ticket becomes metadata, owned until disposal.
         */
        Download(NearbySwarmMedia.Asset asset, File directory, long token,
                 NearbyMemoryBudget.Ticket ticket, ConcurrentMap retiring, Runnable drained) {
            this.retiring = retiring;
            this.drained = drained;
            this.asset = asset;
            file = new File(directory, asset.hash + ".part");
            map_file = new File(directory, asset.hash + ".map");
            this.token = token;
            metadata = ticket;
        }

        /**
         * Set by retire() under the download's lock; jobs check it before touching disk so a
         * retired download is not written.
         */
        volatile boolean cancelled;
        /**
         * Queues the receiver for closing and tries cleanup; with jobs still running, the close
         * waits for the last one to call cleanup.
         */
        synchronized void abandon(MeshChunkIndex.Receiver value) {
            if (value != null) obsolete.add(value);
            cleanup();
        }
        /**
         * Does nothing while jobs remain. Otherwise it closes abandoned receivers and, for a live
         * download, runs drained to trigger a pump. A cancelled download is disposed once:
         * reservation, map, receiver and lease are closed, the retiring entry removed only if it
         * is still this download, the metadata ticket returned and drained run so load() may
         * restart the hash.
         */
        synchronized void cleanup() {
            if (jobs.get() != 0) return;
            for (MeshChunkIndex.Receiver obsolete_value : obsolete) close(obsolete_value);
            obsolete.clear();
            if (!cancelled) drained.run();
            if (!cancelled || disposed) return;
            disposed = true;
            close(disk);
            close(availability);
            close(receiver);
            close(stageLease);
            stageLease = null;
            retiring.remove(asset.hash, this);
            metadata.close();
            drained.run();
        }
    }
    /**
     * Serving-side record of a peer that asked about an asset: the token and page it asked for and
     * a deadline 90 s after its last request. It keeps records of op 5 responses awaiting op 9
     * acknowledgements, from which acknowledge() derives wire_rate, and a compression policy
     * opened lazily by serve jobs. Each live Watcher adds one to its peer's count in controls.
     */
    private static final class Watcher {
        NearbySwarmMedia.Asset asset;
        long token;
        /**
         * Page the peer asked about last; announce() sends per-page bitmap updates only to
         * watchers on that page.
         */
        long page;
        long until;
        NearbyBulkRecords.Policy policy;
        /**
         * The 1024-byte ticket from remember(), returned on disposal.
         */
        final NearbyMemoryBudget.Ticket credit;
        final String peer;
        final ConcurrentMap controls;
        /**
         * Compression route, context and receiver epochs last seen by serve(); any change clears
         * acknowledgements and bumps policyEpoch so old rate data is not mixed into new decisions.
         */
        long routeEpoch = Long.MIN_VALUE;
        long contextEpoch = Long.MIN_VALUE;
        long policyEpoch = 1;
        long receiverEpoch = Long.MIN_VALUE;
        private boolean retired;
        /**
         * Serve jobs holding this watcher; disposal waits until it falls to zero.
         */
        private int jobs;
        AckRecord oldest;
        AckRecord newest;
        /**
         * Pending acknowledgement records keyed by block number, also chained oldest to newest
         * through oldest and newest so expire() can stop at the first young record.
         */
        final NavigableMap<Long, AckRecord> acknowledgements = new TreeMap<>();
        /**
         * Bytes per second acknowledged by the peer, smoothed 0.3 new, 0.7 old; ack_sequence
         * counts acknowledgements and is passed to the policy with each observation.
         */
        double wire_rate;
        long rate_bytes;
        long rate_started;
        long ack_sequence;
        /**
         * Counts this watcher for the peer in controls; the lock on controls keeps the
         * create-or-increment step from racing with dispose's decrement-and-remove.
         */
        Watcher(NearbyMemoryBudget.Ticket credit, String peer, ConcurrentMap controls) {
            this.credit = credit;
            this.peer = peer;
            this.controls = controls;
            synchronized (controls) {
                AtomicInteger count = (AtomicInteger) controls.get(peer);
                if (count == null) {
                    count = new AtomicInteger();
                    controls.put(peer, count);
                }
                count.incrementAndGet();
            }
        }
        /**
         * Returns false once retired, so a serve job cannot pick up a watcher whose policy is
         * being closed; otherwise counts one more job.
         */
        synchronized boolean retain() {
            if (retired) return false;
            jobs++;
            return true;
        }
        /**
         * Throws on an unmatched release; the last release after close() disposes the watcher.
         */
        synchronized void release() {
            jobs--;
            if (jobs < 0) throw new IllegalStateException("codec source ownership");
            if (retired && jobs == 0) dispose();
        }
        /**
         * Clears acknowledgements at once, but defers closing the policy and the per-peer count
         * until no serve job holds the watcher.
         */
        synchronized void close() {
            if (retired) return;
            retired = true;
            clearAcks();
            if (jobs == 0) dispose();
        }
        /**
         * Closes the policy, decrements the peer's count in controls and removes the entry at
         * zero, so canReceiveOwnedControlFrom returns false once no watcher remains for that peer;
         * a missing or negative count throws.
         */
        private void dispose() {
            if (policy != null) {
                policy.close();
                policy = null;
            }
            synchronized (controls) {
                AtomicInteger count = (AtomicInteger) controls.get(peer);
                if (count == null || count.decrementAndGet() < 0) {
                    throw new IllegalStateException("control watcher ownership");
                }
                if (count.get() == 0) controls.remove(peer, count);
            }
            credit.close();
        }
        /**
         * Removes a record from the send-order chain, fixing oldest or newest when the record was
         * at an end.
         */
        void unlink(AckRecord value) {
            AckRecord previous = value.previous;
            AckRecord next = value.next;
            if (previous == null) oldest = next; else previous.next = next;
            if (next == null) newest = previous; else next.previous = previous;
            value.previous = value.next = null;
        }
        /**
         * A second record for the same block number replaces the first, whose credit is closed;
         * the new record is appended as newest.
         */
        void remember(AckRecord value) {
            AckRecord previous = acknowledgements.put(value.number, value);
            if (previous != null) {
                unlink(previous);
                previous.credit.close();
            }
            value.previous = newest;
            if (newest == null) oldest = value; else newest.next = value;
            newest = value;
        }
        AckRecord take(long number) {
            AckRecord value = acknowledgements.remove(number);
            if (value != null) unlink(value);
            return value;
        }
        /**
         * Drops records more than 10000 ms old from the oldest end and returns their credits.
         * Records are appended in creation order and sent is set at construction, so the loop
         * stops at the first record within the limit.
         */
        void expire(long now) {
            while (oldest != null && now - oldest.sent > 10000) {
                AckRecord value = oldest;
                take(value.number);
                value.credit.close();
            }
        }
        /**
         * Returns every pending credit and resets the rate estimate, so a new token or compression
         * epoch starts measuring from zero.
         */
        void clearAcks() {
            for (AckRecord value : acknowledgements.values()) value.credit.close();
            acknowledgements.clear();
            oldest = newest = null;
            wire_rate = 0;
            rate_bytes = rate_started = ack_sequence = 0;
        }
    }
    /**
     * One op 5 response awaiting the peer's op 9 acknowledgement; credit is the 256-byte ticket
     * taken in serve(), and wire_bytes is the frame length after any compression.
     */
    private static final class AckRecord {
        final NearbyMemoryBudget.Ticket credit;
        final int wire_bytes;
        final long sent;
        final long number;
        AckRecord previous;
        AckRecord next;
        AckRecord(NearbyMemoryBudget.Ticket credit, int wire_bytes, long number) {
            this.credit = credit;
            this.wire_bytes = wire_bytes;
            this.number = number;
            sent = SystemClock.elapsedRealtime();
        }
    }
    /**
     * An inbound op 1, 3 or 5 request waiting to be served. It lives in serve_queue under key,
     * which deduplicates repeats, and on a FIFO list while queued is true. After a claim is
     * granted it is off the list with accepted set, and pruneServes removes or re-queues it once
     * completed.
     */
    private static final class ServeRequest {
        final String peer;
        final NearbySwarmMedia.Asset asset;
        final MeshSwarmV2.Frame frame;
        final NearbyMemoryBudget.Ticket credit;
        Claim accepted;
        /**
         * The 256-byte acknowledgement ticket for op 5; ownership moves to an AckRecord when
         * ack_transferred is set.
         */
        NearbyMemoryBudget.Ticket ack_credit;
        /**
         * Watcher retained for an op 5 serve job, released in returned().
         */
        Watcher source_owner;
        volatile boolean ack_transferred;
        boolean retry;
        private boolean retired;
        volatile boolean completed;
        String key;
        ServeRequest previous;
        ServeRequest next;
        boolean queued;

        ServeRequest(String peer, NearbySwarmMedia.Asset asset, MeshSwarmV2.Frame frame,
                     NearbyMemoryBudget.Ticket credit) {
            this.peer = peer;
            this.asset = asset;
            this.frame = frame;
            this.credit = credit;
        }

        /**
         * Runs as the claim's resourcesReturned once the claim is fully released: drops the
         * watcher hold, returns the ack credit unless an AckRecord took it, and closes the
         * request's own ticket if the request was already retired.
         */
        synchronized void returned() {
            completed = true;
            if (source_owner != null) {
                source_owner.release();
                source_owner = null;
            }
            if (!ack_transferred) close(ack_credit);
            if (retired) credit.close();
        }

        /**
         * An accepted request still running keeps its ticket until returned(); one never accepted,
         * or already completed, returns it now.
         */
        synchronized void retire() {
            retired = true;
            if (accepted == null || completed) credit.close();
        }
    }
    /**
     * Node of the least-recently-used index cache; credit is the 17408-byte ticket taken by
     * cache().
     */
    private static final class IndexEntry {
        final String hash;
        final MeshChunkIndex index;
        final NearbyMemoryBudget.Ticket credit;
        IndexEntry previous;
        IndexEntry next;

        IndexEntry(String hash, MeshChunkIndex index, NearbyMemoryBudget.Ticket credit) {
            this.hash = hash;
            this.index = index;
            this.credit = credit;
        }
    }
    /**
     * Per-peer scheduling state within one download, costing a 2048-byte ticket returned when the
     * peer leaves or the download retires.
     */
    private static final class Source {
        /**
         * Op 5 requests to this peer that are still outstanding; available() and candidate()
         * compare it with window.
         */
        int pending;
        /**
         * Time of the first request; score() measures bytes per second from it until goodput has a
         * sample.
         */
        long firstSent;
        long useful;
        long samples;
        long measure_bytes;
        /**
         * Start of the current goodput measurement interval; measure_bytes are the bytes stored
         * since then.
         */
        long last_measure;
        double goodput;
        long losses;
        /**
         * Elapsed-realtime before which the peer is skipped: 1 s after a block timeout, 5 s after
         * a stalled index transfer.
         */
        long cooldown;
        /**
         * Congestion window in blocks: starts at 2, grows by 1/window per stored block, halves to
         * at least 1 on timeout and is raised to the bandwidth-delay estimate when goodput is
         * sampled.
         */
        double window = 2;
        /**
         * Smoothed round-trip time in milliseconds, starting at 1000.
         */
        double rtt = 1_000;
        /**
         * all means the peer reported the whole file; index means it can serve the chunk index.
         * Both come from the flags of its op 2 reply.
         */
        boolean all;
        boolean index;
        /**
         * Bitmap the peer reported for page; it is cleared when the download changes page and left
         * null when all is set.
         */
        byte[] bits;
        long page = -1;
        /**
         * Page last asked with op 1 and the time asked; pump repeats the query after 30 s or on a
         * page change.
         */
        long queried = -1;
        long last_query;
        boolean codec_compressed;
        final NearbyMemoryBudget.Ticket credit;
        boolean compared;
        boolean compared_useful;
        boolean compared_codec_compressed;
        long compared_window_bucket;
        Source(NearbyMemoryBudget.Ticket credit) {
            this.credit = credit;
        }
    }
    /**
     * Admission token for one request: a 131072-byte GENERAL ticket plus a drain hold on the file
     * executor. It is released only after close() was called, no job stages are running and no
     * transport credits are out; release returns both, decrements the ingress count and runs
     * resourcesReturned. Passed to wire.sendOwned as a ProducerCredit, it stays alive while
     * retained transport credits remain.
     */
    private static final class Claim
            implements NearbyImmutableFrame.ProducerCredit, AutoCloseable {
        /**
         * Creation time; pump and requestIndex drop requests older than 10 s measured from it.
         */
        final long sent = SystemClock.elapsedRealtime();
        final String peer;
        final NearbyMemoryBudget.Ticket credit;
        final NearbyAdaptiveIo.DrainHold drain;
        private final NearbyMemoryBudget resources;
        private final Runnable resourcesReturned;
        final Download download;
        private final ConcurrentMap receivers;
        /**
         * Ingress claims count toward receiverPeers for their peer, which canReceiveFrom reads to
         * accept inbound data from that peer.
         */
        private final boolean ingress;
        private int jobs;
        private int transports;
        private boolean returned;
        private boolean released;
        Claim(String peer, NearbyMemoryBudget.Ticket credit,
              NearbyAdaptiveIo.DrainHold drain, Download download,
              NearbyMemoryBudget resources, ConcurrentMap receivers,
              boolean ingress, Runnable resourcesReturned) {
            this.resourcesReturned = resourcesReturned;
            this.resources = resources;
            this.peer = peer;
            this.credit = credit;
            this.drain = drain;
            this.download = download;
            this.receivers = receivers;
            this.ingress = ingress;
            // The per-peer count is created or incremented under the map's lock, matching the
            // decrement in release().
            if (!ingress) return;
            synchronized (receivers) {
                AtomicInteger count = (AtomicInteger) receivers.get(peer);
                if (count == null) {
                    count = new AtomicInteger();
                    receivers.put(peer, count);
                }
                count.incrementAndGet();
            }
        }
        /**
         * Refuses new work once released, so a finished claim cannot run again; each job also pins
         * the owning download.
         */
        synchronized void startJob() {
            if (released) throw new RejectedExecutionException("returned claim");
            jobs++;
            if (download != null) download.jobs.incrementAndGet();
        }
        /**
         * Ends one stage, attempts release, and lets the download clean up when its last job or
         * credit finishes.
         */
        synchronized void finishJob() {
            jobs--;
            if (jobs < 0) throw new IllegalStateException("claim job ownership");
            release();
            if (download != null && download.jobs.decrementAndGet() == 0) download.cleanup();
        }
        /**
         * Runs once: returned, idle and without transports. The ingress count is decremented and
         * removed at zero under the map's lock, and a count that is missing or goes negative
         * throws.
         */
        private void release() {
            if (!returned || jobs != 0 || transports != 0 || released) return;
            released = true;
            if (ingress) {
                synchronized (receivers) {
                    AtomicInteger count = (AtomicInteger) receivers.get(peer);
                    if (count == null || count.decrementAndGet() < 0) {
                        throw new IllegalStateException("receiver credit ownership");
                    }
                    if (count.get() == 0) receivers.remove(peer, count);
                }
            }
            credit.close();
            drain.close();
            resourcesReturned.run();
        }
        @Override public NearbyMemoryBudget budget() {
            return resources;
        }
        @Override public long reservedBytes() {
            return 131072L;
        }
        /**
         * Each transport credit costs a 128-byte EXECUTION ticket; returns null when released,
         * when the count would overflow, or when that ticket is unavailable, and undoes the ticket
         * if construction fails.
         */
        @Override public synchronized NearbyImmutableFrame.ProducerCredit retain() {
            if (released || transports == Integer.MAX_VALUE) return null;
            NearbyMemoryBudget.Ticket metadata = resources.tryAcquire(
                    128, NearbyMemoryBudget.Category.EXECUTION);
            if (metadata == null) return null;
            ProducerTransportCredit owner;
            try {
                owner = new ProducerTransportCredit(metadata);
                transports++;
                if (download != null) download.jobs.incrementAndGet();
                return owner;
            } catch (RuntimeException | Error failure) {
                metadata.close();
                throw failure;
            }
        }
        @Override public synchronized void close() {
            returned = true;
            release();
        }

        /**
         * A transport credit given out by retain(); it can itself be retained, which asks the
         * claim for another independent credit, and it is closed once.
         */
        private final class ProducerTransportCredit
                implements NearbyImmutableFrame.ProducerCredit, AutoCloseable {
            private final NearbyMemoryBudget.Ticket metadata;
            private boolean closed;

            ProducerTransportCredit(NearbyMemoryBudget.Ticket metadata) {
                this.metadata = metadata;
            }
            @Override public NearbyMemoryBudget budget() {
                return resources;
            }
            @Override public long reservedBytes() {
                return 131072L;
            }
            @Override public NearbyImmutableFrame.ProducerCredit retain() {
                synchronized (this) {
                    return closed ? null : Claim.this.retain();
                }
            }
            /**
             * The closed flag is set under this credit's lock and released before taking the
             * claim's lock; a second close returns early, and the metadata ticket is returned even
             * if the count check throws.
             */
            @Override public void close() {
                synchronized (this) {
                    if (closed) return;
                    closed = true;
                }
                try {
                    synchronized (Claim.this) {
                        transports--;
                        if (transports < 0) {
                            throw new IllegalStateException("producer transport ownership");
                        }
                        release();
                        if (download != null && download.jobs.decrementAndGet() == 0) {
                            download.cleanup();
                        }
                    }
                } finally {
                    metadata.close();
                }
            }
        }
    }
    @FunctionalInterface private interface Work {
        void run(Job job);
    }

    /**
     * One unit of file-executor work tied to a Claim. state is 0 queued, 1 running, 2 finished or
     * discarded, 3 cancelled while queued. stages starts at 1 for the executor stage and post()
     * adds one for the worker callback; each ends through terminal(). mode 0 means execute()
     * already closed the claim, 1 leaves a download's service claim open, and 2 makes the job
     * close the claim unless the work handed it to a worker callback.
     */
    private final class Job implements NearbyAdaptiveIo.DrainTask {
        private final long id = jobIds.incrementAndGet();
        private final Claim claim;
        private final AtomicInteger state = new AtomicInteger();
        private final AtomicBoolean ioFinished = new AtomicBoolean();
        private final AtomicInteger stages = new AtomicInteger(1);
        private final Work work;
        private final int mode;
        private final Runnable cancelled;
        private boolean handed;
        Job(Claim claim, Work work, int mode, Runnable cancelled) {
            this.claim = claim;
            this.work = work;
            this.mode = mode;
            this.cancelled = cancelled;
            claim.startJob();
        }
        /**
         * Each stage ends one claim job. The last stage also runs the cancelled callback, removes
         * the job from jobs and may close the codec; nested finally blocks make one failure not
         * skip the later steps.
         */
        private void terminal() {
            int remaining = stages.decrementAndGet();
            if (remaining < 0) throw new IllegalStateException("job terminal ownership");
            try {
                if (remaining == 0 && cancelled != null) cancelled.run();
            } finally {
                try {
                    claim.finishJob();
                } finally {
                    if (remaining == 0) {
                        jobs.remove(this);
                        closeCodecIfRetired();
                    }
                }
            }
        }
        /**
         * The executor stage ends once, whether the job ran or was discarded.
         */
        private void finishIo() {
            if (ioFinished.compareAndSet(false, true)) terminal();
        }
        /**
         * Only a queued job can be cancelled; the executor may still call run(), which then sees
         * state 3, skips the work and ends the stage.
         */
        void cancelQueued() {
            if (!state.compareAndSet(0, 3)) return;
            claim.close();
        }
        /**
         * A job already running or done is left alone; otherwise it is marked finished, its claim
         * closed and the executor stage ended.
         */
        @Override public void discardedBeforeRun() {
            do {
                int current = state.get();
                if (current == 1 || current == 2) return;
                if (state.compareAndSet(current, 2)) break;
            } while (true);
            claim.close();
            finishIo();
        }
        /**
         * Hands a follow-up action to the worker thread, at most once per job. The extra stage and
         * claim job keep the claim alive until the action has run. If posting fails or throws, the
         * stage is ended here and in mode 2 the claim is closed, since no callback will take it.
         */
        boolean post(Runnable action) {
            if (handed) throw new IllegalStateException("duplicate IO handoff");
            handed = true;
            claim.startJob();
            stages.incrementAndGet();
            boolean posted;
            try {
                posted = worker.post(() -> {
                    try {
                        action.run();
                    } finally {
                        terminal();
                    }
                });
            } catch (Throwable failure) {
                if (mode == 2) claim.close();
                terminal();
                throw failure;
            }
            if (!posted) {
                if (mode == 2) claim.close();
                terminal();
            }
            return posted;
        }
        /**
         * Takes state 1 by compare-and-set, so a job discarded or already run returns at once.
         * Work is skipped if cancelled while queued or after close, and the claim is closed when
         * nothing was handed off and the job owns it.
         */
        @Override public void run() {
            int current;
            while (true) {
                current = state.get();
                if (current == 1 || current == 2) return;
                if (state.compareAndSet(current, 1)) break;
            }
            boolean rejected = current == 3;
            try {
                if (!rejected && !closed) work.run(this);
            } catch (Exception failure) {
                // Failures are settled by the finally block below.
            } finally {
                state.set(2);
                if (!handed && (mode == 2 || rejected)) claim.close();
                finishIo();
            }
        }
    }
    /**
     * Bytes spanned by one page: 8192 blocks of PATCH bytes, 8192 * 24576 = 201326592.
     */
    private static final long PAGE = 192 * 1_024 * 1_024L;
    /**
     * Block size in bytes; also the largest raw payload of one op 6 frame.
     */
    private static final long PATCH = 24_576L;
    private static final long CONTROL_METADATA = 128;
    private static final long SAMPLE_DELAY = 1_000;
    private static final byte[] EMPTY = new byte[0];
    private final MeshMedia media;
    private final Handler worker;
    private final NearbySwarmMedia.Wire wire;
    private final Host host;
    private final File directory;
    private NearbyFileExecutor io;
    private final NearbyMemoryBudget budget;
    /**
     * Live ingress claims per peer, read by canReceiveFrom.
     */
    private final ConcurrentMap<String, AtomicInteger> receiverPeers = new ConcurrentSkipListMap<>();
    /**
     * Live watchers per peer, read by canReceiveOwnedControlFrom.
     */
    private final ConcurrentMap<String, AtomicInteger> controlPeers =
            new ConcurrentSkipListMap<>();
    /**
     * Subscriptions waiting for another holder to release a staging path, keyed by path.
     */
    private final Map<String, NearbyStagingLease.Subscription> stageWaits =
            new TreeMap<>();
    /**
     * Downloads in progress keyed by hash; pump steps through it with higherKey so entries can be
     * retired during the walk.
     */
    private final NavigableMap<String, Download> active = new TreeMap<>();
    private final ConcurrentMap<String, Download> retiring =
            new ConcurrentSkipListMap<>();
    /**
     * Peers in mode 2, each holding a 512-byte ticket; only these are sent requests or served.
     */
    private final Map<String, NearbyMemoryBudget.Ticket> peers = new TreeMap<>();
    private final AtomicLong jobIds = new AtomicLong();
    /**
     * Jobs not yet finished, ordered by id; pause() and close() cancel them, and the codec is
     * closed only when it is empty.
     */
    private final Set<Job> jobs = new ConcurrentSkipListSet<>(
            Comparator.comparingLong(job -> job.id));
    private final Map<String, IndexEntry> indexes = new TreeMap<>();
    private final Map<String, Map<String, Watcher>> watchers = new TreeMap<>();
    private final Map<String, ServeRequest> serve_queue = new TreeMap<>();
    /**
     * Bumped by pause() and resume(); a serve callback from an older epoch is dropped.
     */
    private long lifecycle_epoch = 1;
    /**
     * Seeded from SecureRandom and incremented for each download, so tokens differ across
     * downloads and restarts.
     */
    private long next_token;
    private IndexEntry oldest_index;
    private IndexEntry newest_index;
    private ServeRequest first_serve;
    private ServeRequest last_serve;
    /**
     * CONTROL ticket that backs the budget observer registered by creditWake.
     */
    private NearbyMemoryBudget.Ticket wake_slot;
    private NearbyMemoryBudget.Observer credit_wake;
    private long credit_wake_minimum;
    /**
     * Coalesces pumpLater calls into one posted wake until it runs.
     */
    private final AtomicBoolean wake_queued = new AtomicBoolean();
    private volatile boolean paused;
    /**
     * Guards against reentry: pump calls made from inside pump return at once.
     */
    private boolean pumping;
    private boolean sampling;
    private volatile boolean closed;
    private long last_useful_at;
    /**
     * Sampling state: the context epoch and capacity last seen, the epoch bumped by any profile
     * change, and the summed window and slowest round trip handed to the executor.
     */
    private long sampled_context = Long.MIN_VALUE;
    private long sampled_capacity = -1;
    private long sample_epoch = 1;
    private long observed_window;
    private long observed_rtt_ns = 1_000_000;
    /**
     * Compression workspace, opened lazily and guarded by codec_lock; codec_decode_cost is its
     * calibrated decode cost, 0 while none is open, and codec_epoch changes with every open or
     * close.
     */
    private NearbyBulkRecords.Workspace codec;
    private volatile double codec_decode_cost;
    private volatile long codec_epoch;
    private volatile boolean codec_shed_requested;
    private final Object codec_lock = new Object();
    /**
     * Counters for diagnostics, written by this class without further use here.
     */
    volatile long candidateCoordinates;
    volatile long candidateWordChecks;
    volatile long requestRetries;
    volatile long receivedBytes;
    volatile long servedBytes;
    volatile long compressedReceivedFrames;
    volatile long compressedSentFrames;
    volatile long compressedWireBytes;
    volatile long compressedRawBytes;
    volatile int peakInFlight;
    /**
     * Clears the queued flag before pumping, so a pumpLater during the pump schedules another
     * pass.
     */
    private final Runnable wake = () -> {
        wake_queued.set(false);
        pump();
    };
    private final Runnable sample = this::sampleUseful;
    private final Runnable tick = this::pump;

    /**
     * Returns the open workspace or opens one when nothing is closing, no shed was requested and
     * optional work is healthy. A new workspace is calibrated before it is published; if
     * calibration fails it is closed and null returned, except that an Error is rethrown.
     */
    private NearbyBulkRecords.Workspace codecForIo() {
        synchronized (codec_lock) {
            if (closed || paused || codec_shed_requested ||
                    !budget.optionalWorkHealthy()) return null;
            if (codec != null) return codec;
            NearbyBulkRecords.Workspace opened =
                    NearbyBulkRecords.Workspace.tryOpen(budget);
            if (opened == null) return null;
            try {
                double calibrated = opened.calibrateDecode();
                codec = opened;
                codec_decode_cost = calibrated;
                codec_epoch++;
                return codec;
            } catch (IOException | RuntimeException | Error failure) {
                opened.close();
                if (failure instanceof Error error) throw error;
                return null;
            }
        }
    }

    /**
     * Reports 0 while compression is unavailable, so peers are not told a decode cost that this
     * side would not honour.
     */
    double compressionDecodeNsPerByte() {
        return closed || paused || codec_shed_requested ||
                !budget.optionalWorkHealthy() ? 0 : codec_decode_cost;
    }

    /**
     * Epoch of the current decode profile, or 0 when compression is off.
     */
    long compressionProfileEpoch() {
        return compressionDecodeNsPerByte() > 0 ? codec_epoch : 0;
    }

    /**
     * Checked before and again under codec_lock, because a job may finish or the executor may
     * resume between the checks; only when paused or closed with no jobs left is the workspace
     * closed.
     */
    private void closeCodecIfRetired() {
        if ((!closed && !paused) || !jobs.isEmpty()) return;
        synchronized (codec_lock) {
            if ((!closed && !paused) || !jobs.isEmpty()) return;
            codec_decode_cost = 0;
            if (codec != null) {
                codec_epoch++;
                codec.close();
                codec = null;
            }
        }
    }

    /**
     * After memory pressure, drops the workspace once no job runs and no download has block
     * requests outstanding, since such requests may come back compressed.
     */
    private void shedIdleCodec() {
        if (!codec_shed_requested || !jobs.isEmpty()) return;
        for (Download download : active.values()) {
            if (!download.blocks.isEmpty()) return;
        }
        synchronized (codec_lock) {
            if (jobs.isEmpty()) {
                codec_decode_cost = 0;
                if (codec != null) {
                    codec_epoch++;
                    codec.close();
                    codec = null;
                }
            }
        }
    }

    /**
     * Runs the shedding on the worker thread: compression is disabled for new decisions, the wire
     * is told to refresh its offer, the index cache is dropped and an idle codec closed; pump
     * later re-enables compression when the budget is healthy.
     */
    void memoryPressure() {
        if (closed) return;
        worker.post(() -> {
            if (closed) return;
            codec_shed_requested = true;
            wire.compressionReady();
            clearCache();
            shedIdleCodec();
            pumpLater();
        });
    }

    /**
     * The CONTROL slot may be unavailable now; creditWake tries again later. The directory must
     * already be canonical, so a symbolic link in its place fails construction and returns the
     * slot.
     */
    NearbySwarmWide(Context context, MeshMedia media, Handler worker,
                    NearbySwarmMedia.Wire wire, Host host, NearbyMemoryBudget budget) {
        this.media = media;
        this.worker = worker;
        this.wire = wire;
        this.host = host;
        this.budget = budget;
        wake_slot = budget.tryAcquire(CONTROL_METADATA, NearbyMemoryBudget.Category.CONTROL);
        try {
            directory = new File(context.getNoBackupFilesDir().getCanonicalFile(), "nearby-swarm-wide");
            if (!directory.equals(directory.getCanonicalFile()) || (!directory.isDirectory() && !directory.mkdirs())) throw new IOException("wide directory");
        } catch (IOException failure) {
            close(wake_slot);
            wake_slot = null;
            throw new IllegalStateException(failure);
        }
        next_token = new SecureRandom().nextLong();
        io = new NearbyFileExecutor();
    }
    /**
     * Keeps a 512-byte ticket per peer in mode 2 and drops the rest; sources of departed peers are
     * closed and an index transfer from them reset. Retry delays are cleared so the new peer set
     * is tried at once.
     */
    void peers(Map<String, Integer> peer_modes) {
        if (closed) return;
        Iterator<Map.Entry<String, NearbyMemoryBudget.Ticket>> found = peers.entrySet().iterator();
        while (found.hasNext()) {
            Map.Entry<String, NearbyMemoryBudget.Ticket> entry = found.next();
            if (peer_modes.getOrDefault(entry.getKey(), 0) != 2) {
                found.remove();
                entry.getValue().close();
            }
        }
        for (Map.Entry<String, Integer> entry : peer_modes.entrySet()) {
            if (entry.getValue() == 2 && !peers.containsKey(entry.getKey())) {
                NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(512L, NearbyMemoryBudget.Category.GENERAL);
                if (ticket != null) peers.put(entry.getKey(), ticket);
            }
        }
        for (Download download : active.values()) {
            download.bad.retainAll(peers.keySet());
            Iterator<Map.Entry<String, Source>> sources = download.sources.entrySet().iterator();
            while (sources.hasNext()) {
                Map.Entry<String, Source> entry = sources.next();
                if (!peers.containsKey(entry.getKey())) {
                    sources.remove();
                    sample_epoch++;
                    entry.getValue().credit.close();
                    if (download.index_peer.equals(entry.getKey())) resetIndex(download);
                }
            }
        }
        host.db().execSQL("UPDATE wide_pending SET retry_after=0");
        pump();
    }
    /**
     * Requires a descriptor asset with a non-empty root. An installed file needs no row; otherwise
     * the row is added, and a duplicate hash leaves the existing row untouched.
     */
    boolean want(NearbySwarmMedia.Asset asset) {
        if (closed) return false;
        if (!asset.descriptor() || asset.root.isEmpty()) return false;
        if (media.file(asset.hash).isFile()) return true;
        host.db().execSQL("INSERT OR IGNORE INTO wide_pending(hash,id,expires) VALUES(?,?,?)", new Object[]{asset.hash, asset.id, asset.expires});
        pump();
        return true;
    }
    /**
     * For an installed file the reader comes from a complete playback file whose producer is
     * closed at once. Otherwise a download must be active and allowed; its playback file is marked
     * received from byte 0 up to the current page's start, capped at size, plus the current page's
     * verified blocks.
     */
    StreamingMedia.Reader playback(NearbySwarmMedia.Asset asset) {
        try {
            File verified = media.file(asset.hash);
            if (verified.isFile()) {
                NearbyPlaybackFile playback = new NearbyPlaybackFile(
                        verified, asset.size,
                        bytes -> budget.tryAcquire(
                                bytes, NearbyMemoryBudget.Category.GENERAL),
                        this::pumpLater);
                playback.complete(verified);
                StreamingMedia.Reader reader = playback.reader();
                playback.closeProducer();
                return reader;
            }
            if (!want(asset)) throw new IOException("video unavailable");
            Download download = active.get(asset.hash);
            if (download == null || allowed(download) == null) {
                throw new IOException("video download pressure");
            }
            if (download.playback == null) {
                download.playback = new NearbyPlaybackFile(
                        download.file, asset.size,
                        bytes -> budget.tryAcquire(
                                bytes, NearbyMemoryBudget.Category.GENERAL),
                        this::pumpLater);
                // Example: page 2 gives min(size, 2 * 201326592) = 402653184 bytes reported as
                // received.
                long pageStart = Math.min(asset.size,
                        Math.multiplyExact(download.page, PAGE));
                download.playback.received(0, pageStart);
                if (download.ready != null) publishPlaybackPage(download);
            }
            return download.playback.reader();
        } catch (IOException failure) {
            // Checked IO failures leave through rethrow without a throws clause.
            throw rethrow(failure);
        }
    }

    /**
     * True only for the download still registered under its hash while nothing is paused, closed
     * or cancelled; posted callbacks use it to drop stale results.
     */
    private boolean current(Download download) {
        return !closed && !paused && !download.cancelled &&
                active.get(download.asset.hash) == download;
    }

    /**
     * Re-resolves the asset on the download path and accepts it only with the same hash, root and
     * size, so a revoked or changed asset stops the download.
     */
    private NearbySwarmMedia.Asset allowed(Download download) {
        NearbySwarmMedia.Asset asset = host.asset(download.asset.id, false);
        return asset != null && same(asset, download.asset) ? asset : null;
    }

    private static boolean same(NearbySwarmMedia.Asset a, NearbySwarmMedia.Asset b) {
        return a.hash.equals(b.hash) && a.root.equals(b.root) && a.size == b.size;
    }

    private Claim claim(String peer, Download download) {
        return claim(peer, download, false);
    }

    private void clearCreditWake() {
        close(credit_wake);
        credit_wake = null;
        credit_wake_minimum = 0;
    }

    /**
     * Registers one observer that calls pumpLater when at least minimum GENERAL bytes are free; it
     * needs the CONTROL slot and is not replaced when the same minimum is already registered.
     */
    private void creditWake(long minimum) {
        if (closed || paused) return;
        if (wake_slot == null) {
            wake_slot = budget.tryAcquire(
                    CONTROL_METADATA, NearbyMemoryBudget.Category.CONTROL);
        }
        if (wake_slot == null) return;
        if (credit_wake != null && credit_wake_minimum == minimum) return;
        clearCreditWake();
        credit_wake_minimum = minimum;
        credit_wake = budget.onAvailable(
                NearbyMemoryBudget.Category.GENERAL,
                minimum, this::pumpLater, wake_slot);
    }

    private Claim claim(String peer, Download download, boolean ingress) {
        return claim(peer, download, ingress, this::pumpLater);
    }

    /**
     * Before taking the 131072-byte ticket, evicts cached indexes until the ticket plus the
     * executor's drain admission fits. Without a ticket, or when the executor rejects a drain
     * hold, null is returned after a budget wake is registered; other failures are rethrown after
     * returning both resources.
     */
    private Claim claim(String peer, Download download, boolean ingress,
                        Runnable resourcesReturned) {
        long required_bytes = io.drainAdmissionBytes() + 131072L;
        trimCache(required_bytes);
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(131072L, NearbyMemoryBudget.Category.GENERAL);
        if (ticket == null) {
            creditWake(required_bytes);
            return null;
        }
        NearbyAdaptiveIo.DrainHold drain = null;
        try {
            drain = io.holdDrain();
            clearCreditWake();
            if (wake_slot == null) {
                wake_slot = budget.tryAcquire(
                        CONTROL_METADATA, NearbyMemoryBudget.Category.CONTROL);
            }
            return new Claim(peer, ticket, drain, download, budget,
                    receiverPeers, ingress, resourcesReturned);
        } catch (RuntimeException | Error failure) {
            ticket.close();
            close(drain);
            if (!(failure instanceof RejectedExecutionException)) throw failure;
            creditWake(io.drainAdmissionBytes() + 131072L);
            return null;
        }
    }

    /**
     * Inbound data is accepted only from a peer with at least one live ingress claim.
     */
    boolean canReceiveFrom(String peer) {
        AtomicInteger count = receiverPeers.get(peer);
        return !closed && count != null && count.get() > 0;
    }

    boolean canReceiveOwnedControlFrom(String peer) {
        AtomicInteger count = controlPeers.get(peer);
        return !closed && count != null && count.get() > 0;
    }

    private void execute(Claim claim, Work action) {
        execute(claim, action, 0, null);
    }

    /**
     * The job is listed before submission so pause() can see it. In mode 0 the claim is closed
     * now, so it releases once the job's stages end; a failed submission settles the job as
     * discarded.
     */
    private void execute(Claim claim, Work action, int mode, Runnable cancelled) {
        Job job = new Job(claim, action, mode, cancelled);
        try {
            jobs.add(job);
            if (mode == 0) claim.close();
            io.execute(job);
        } catch (RuntimeException | Error failure) {
            // The job never reached the executor; settle it before rethrowing.
            job.discardedBeforeRun();
            throw failure;
        }
    }

    private void service(Download download, Work action) {
        execute(download.service, action, 1, null);
    }

    /**
     * False unless the download is current and allowed, the peer connected and the wire accepted
     * the frame; any exception also counts as not sent.
     */
    private boolean send(String peer, int op, Download download, long number) {
        try {
            if (!current(download) || allowed(download) == null || !peers.containsKey(peer) || !wire.send(peer, MeshSwarmV2.frame(op, download.token, download.asset.id, number, 0, 0, EMPTY))) return false;
            return true;
        } catch (Exception failure) {
            return false;
        }
    }
    /**
     * Needs the drain admission plus 262144 free GENERAL bytes, then an ingress claim. The entry
     * is recorded before sending and removed with the claim closed if the send fails; only op 5
     * raises the source's pending count.
     */
    private boolean request(Download download, String peer, int op, long number, Map<Long, Claim> pending) {
        long admission = io.drainAdmissionBytes() + 262144L;
        if (budget.availableBytes(NearbyMemoryBudget.Category.GENERAL) < admission) {
            creditWake(admission);
            return false;
        }
        Claim claim = claim(peer, download, true);
        if (claim == null) return false;
        pending.put(number, claim);
        if (!send(peer, op, download, number)) {
            pending.remove(number);
            claim.close();
            return false;
        }
        Source source = download.sources.get(peer);
        if (source != null) {
            if (op == 5) source.pending++;
            if (source.firstSent == 0) source.firstSent = SystemClock.elapsedRealtime();
        }
        return true;
    }
    /**
     * Starts downloads for due rows while peers exist and rich mode is on. Rows already active or
     * retiring are skipped and rows with an unknown asset deleted. Each start needs peers * 2048 +
     * 557056 + drain bytes free, a 32768-byte ticket, the staging lease and a service claim;
     * missing budget stops the pass, a busy path waits for release.
     */
    private void load() {
        if (peers.isEmpty() || !NearbySettings.rich()) return;
        try (Cursor cursor = host.db().rawQuery("SELECT hash,id,verified FROM wide_pending WHERE retry_after<=? ORDER BY retry_after,rowid", new String[]{"" + System.currentTimeMillis()})) {
            while (cursor.moveToNext()) {
                String hash = cursor.getString(0);
                if (active.containsKey(hash) || retiring.containsKey(hash)) continue;
                NearbySwarmMedia.Asset asset = host.asset(cursor.getString(1), false);
                if (asset == null) {
                    host.db().delete("wide_pending", "hash=?", new String[]{hash});
                    continue;
                }
                // Example: 3 peers and a drain admission of 65536 need 6144 + 557056 + 65536 =
                // 628736 free bytes.
                long metadata = peers.size() * 2048L + 557056L + io.drainAdmissionBytes();
                if (budget.availableBytes(NearbyMemoryBudget.Category.GENERAL) < metadata) {
                    creditWake(metadata);
                    break;
                }
                NearbyMemoryBudget.Ticket metadata_ticket = budget.tryAcquire(32768L, NearbyMemoryBudget.Category.GENERAL);
                if (metadata_ticket == null) break;
                String stage_path = new File(
                        directory, hash + ".part").getAbsolutePath();
                NearbyStagingLease.Lease stage_lease =
                        NearbyStagingLease.tryAcquire(stage_path, budget);
                if (stage_lease == null) {
                    metadata_ticket.close();
                    if (NearbyStagingLease.occupied(stage_path)) {
                        waitStage(stage_path);
                    } else {
                        creditWake(metadata + 512L +
                                stage_path.length() * 2L);
                    }
                    continue;
                }
                close(stageWaits.remove(stage_path));
                Download download;
                try {
                    // The token is incremented before use, so each download gets a new one.
                    download = new Download(asset, directory, ++next_token,
                            metadata_ticket, retiring, this::pumpLater);
                    download.stageLease = stage_lease;
                } catch (RuntimeException | Error failure) {
                    stage_lease.close();
                    metadata_ticket.close();
                    throw failure;
                }
                Claim claim = claim("", download);
                if (claim == null) {
                    stage_lease.close();
                    metadata_ticket.close();
                    break;
                }
                download.service = claim;
                active.put(hash, download);
                sample_epoch++;
                boolean verified = cursor.getInt(2) != 0;
                try {
                    // Preparation runs on the executor. An installed file is verified only if the
                    // row was marked verified; otherwise the .part file is created if needed, disk
                    // is reserved, map growth is accounted for, the map opened and any stored
                    // index matching size and root picked up.
                    service(download, job -> {
                        codecForIo();
                        MeshMedia.Reservation prepared = null;
                        MeshAvailability prepared_availability = null;
                        boolean install_verified = false;
                        boolean prepared_ok = false;
                        long prepared_map_allocated = 0;
                        MeshChunkIndex prepared_index = null;
                        try {
                            if (media.file(hash).isFile()) {
                                install_verified = verified && media.verify(hash, asset.size);
                            } else {
                                if (!download.file.isFile()) (new RandomAccessFile(download.file, "rw")).close();
                                prepared = media.reserve(asset.size, download.file);
                                long future = MeshAvailability.fileBytes(asset.size);
                                // Allocation is measured before and after opening the map; growth
                                // it causes is consumed from the reservation, extending first when
                                // growth exceeds what was set aside.
                                long before = allocated(download.map_file);
                                download.map_remaining =
                                        media.futureFileBytes(
                                                future, download.map_file);
                                prepared.extend(download.map_remaining);
                                prepared_availability = new MeshAvailability(
                                        download.map_file, asset.size,
                                        asset.hash, asset.root);
                                long after = allocated(download.map_file);
                                if (after > before) {
                                    long grown = after - before;
                                    if (grown > download.map_remaining) {
                                        prepared.extend(
                                                grown - download.map_remaining);
                                    }
                                    prepared.consume(grown);
                                    download.map_remaining = Math.max(
                                            0, download.map_remaining - grown);
                                }
                                prepared_map_allocated = after;
                                // The projection is recomputed from the new allocation and the
                                // reservation adjusted by the difference, so map_remaining matches
                                // what the map may still need.
                                long remaining = media.futureFileBytes(
                                        future, after);
                                if (remaining > download.map_remaining) {
                                    prepared.extend(remaining -
                                            download.map_remaining);
                                } else if (remaining < download.map_remaining) {
                                    prepared.consume(download.map_remaining -
                                            remaining);
                                }
                                download.map_remaining = remaining;
                                try {
                                    prepared_index = media.index(hash);
                                    if (prepared_index.size != asset.size ||
                                            !prepared_index.root.equals(asset.root)) {
                                        prepared_index = null;
                                    }
                                } catch (Exception ignored) {}
                                if (prepared_index != null) {
                                    // A reusable index consumes its storage twice from the
                                    // reservation, the same amount finishIndex consumes after
                                    // writing one.
                                    prepared.consume(media.indexStorageBytes(asset.size) * 2L);
                                }
                                prepared_ok = true;
                            }
                        } catch (Exception failure) {
                            // Whatever was prepared is released by the scheduler below.
                        }
                        MeshMedia.Reservation prepared_reservation = prepared;
                        MeshAvailability prepared_map = prepared_availability;
                        boolean whole_file_verified = install_verified;
                        boolean usable = prepared_ok;
                        long map_allocated = prepared_map_allocated;
                        MeshChunkIndex discovered = prepared_index;
                        // Results are installed on the worker thread; if posting fails the
                        // prepared reservation and map are closed here because no callback will
                        // own them.
                        if (!job.post(() -> {
                            if (!current(download)) {
                                close(prepared_reservation);
                                close(prepared_map);
                                return;
                            }
                            // An installed file is granted and announced only when verified and
                            // still allowed; otherwise the row is deferred. Either way the
                            // download retires.
                            if (media.file(hash).isFile()) {
                                if (whole_file_verified && allowed(download) != null) {
                                    host.grant(asset);
                                    announce(asset, 0, null, true);
                                    host.db().delete("wide_pending", "hash=?", new String[]{hash});
                                } else {
                                    defer(download);
                                }
                                retire(download);
                                pump();
                                return;
                            }
                            if (!usable || prepared_reservation == null ||
                                    prepared_map == null) {
                                close(prepared_reservation);
                                close(prepared_map);
                                defer(download);
                                retire(download);
                                pump();
                                return;
                            }
                            // Publishing the reservation, map and index and clearing loading lets
                            // pump start scheduling.
                            download.disk = prepared_reservation;
                            download.availability = prepared_map;
                            download.map_allocated = map_allocated;
                            download.index = discovered;
                            download.loading = false;
                            wire.compressionReady();
                            pump();
                        })) {
                            close(prepared_reservation);
                            close(prepared_map);
                        }
                    });
                } catch (RejectedExecutionException failure) {
                    retire(download);
                }
            }
        }
    }

    /**
     * One subscription per path. If subscribing cannot get budget, a credit wake retries; a
     * subscription already done is closed at once because the path is free.
     */
    private void waitStage(String stagePath) {
        if (stageWaits.containsKey(stagePath)) return;
        NearbyStagingLease.Subscription wait =
                NearbyStagingLease.whenReleased(
                        stagePath, budget, this::pumpLater);
        if (wait == null) {
            creditWake(stagePath.length() * 2L + 512L);
        } else if (wait.isDone()) {
            wait.close();
        } else {
            stageWaits.put(stagePath, wait);
        }
    }

    private void pruneStageWaits() {
        for (Iterator<NearbyStagingLease.Subscription> waits =
                stageWaits.values().iterator(); waits.hasNext();) {
            NearbyStagingLease.Subscription wait = waits.next();
            if (wait.isDone()) {
                waits.remove();
                wait.close();
            }
        }
    }

    private void clearStageWaits() {
        for (NearbyStagingLease.Subscription wait : stageWaits.values()) {
            wait.close();
        }
        stageWaits.clear();
    }

    /**
     * Allocated bytes are st_blocks * 512; a missing file counts as 0, and a failed stat or
     * overflow becomes an IOException.
     */
    private static long allocated(File file) throws IOException {
        if (!file.isFile()) return 0;
        try {
            return Math.multiplyExact(Os.stat(file.getPath()).st_blocks, 512L);
        } catch (Exception failure) {
            throw new IOException(failure);
        }
    }

    private static void close(AutoCloseable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
        throw (T) failure;
    }
    /**
     * Pushes the row 30 s into the future; the download will be loaded again afterwards.
     */
    private void defer(Download download) {
        host.db().execSQL("UPDATE wide_pending SET retry_after=? WHERE hash=?", new Object[]{System.currentTimeMillis() + 30_000, download.asset.hash});
    }
    /**
     * Moves the download from active to retiring and marks it cancelled under its lock, then
     * closes every claim, source credit and the service claim. Disposal happens in cleanup once
     * running jobs finish.
     */
    private void retire(Download download) {
        if (download.playback != null) download.playback.closeProducer();
        synchronized (download) {
            if (active.remove(download.asset.hash, download)) sample_epoch++;
            retiring.put(download.asset.hash, download);
            download.cancelled = true;
        }
        for (Claim claim : download.blocks.values()) claim.close();
        download.blocks.clear();
        resetIndex(download);
        for (Claim claim : download.checkpoint.values()) claim.close();
        download.checkpoint.clear();
        for (Source source : download.sources.values()) source.credit.close();
        download.sources.clear();
        close(download.service);
        download.cleanup();
    }
    /**
     * Bumps the index epoch so pending index callbacks drop out, closes outstanding index claims,
     * clears progress and hands the receiver to abandon.
     */
    private void resetIndex(Download download) {
        download.index_epoch++;
        for (Claim claim : download.index_requests.values()) claim.close();
        download.index_requests.clear();
        download.index_written.clear();
        download.index_writing.clear();
        download.index_frontier = download.index_next = 0;
        download.index_peer = "";
        download.index_busy = false;
        download.abandon(download.receiver);
        download.receiver = null;
    }

    /**
     * Counts requested, writing, queued-for-checkpoint and checkpointing blocks over all active
     * downloads.
     */
    private int inFlight() {
        int count = 0;
        for (Download download : active.values()) count += download.blocks.size() + download.writing.size() + download.checkpoint.size() + download.checkpoint_count;
        return count;
    }
    private boolean pageComplete(Download download) {
        return download.ready != null && download.unready == 0;
    }
    /**
     * Resets the candidate bitmaps and marks every block the map reports missing. Example: a page
     * of 10 blocks with blocks 0 and 3 verified marks 8 candidates and unready 8.
     */
    private void installPage(Download download, byte[] ready) throws IOException {
        download.ready = ready;
        download.candidate_cursor = 0;
        download.unready = 0;
        Arrays.fill(download.candidates, 0);
        Arrays.fill(download.candidate_words, 0);
        int blocks = MeshSwarmV2.bits(download.asset.size, download.page);
        for (int block = 0; block < blocks; block++) {
            if (!MeshSwarmV2.bit(ready, block)) {
                setCandidate(download, block, true);
                download.unready++;
            }
        }
        publishPlaybackPage(download);
    }

    /**
     * Reports each verified block of the current page to playback as one PATCH range starting at
     * the block's offset, capped at the file size.
     */
    private void publishPlaybackPage(Download download) throws IOException {
        if (download.playback == null || download.ready == null) return;
        long page_block = Math.multiplyExact(download.page, 8192L);
        int blocks = MeshSwarmV2.bits(download.asset.size, download.page);
        for (int block = 0; block < blocks; block++) {
            if (!MeshSwarmV2.bit(download.ready, block)) continue;
            long start = MeshChunkIndex.offset(page_block + block);
            download.playback.received(start, Math.min(
                    download.asset.size, start + PATCH));
        }
    }

    /**
     * Runs only while the download has no disk work pending. On a new seek whose wanted block is
     * not already requested, all block requests are cancelled back into candidates. With none
     * outstanding, the page moves to the one holding the wanted offset, or back to the saved
     * resume page when playback wants nothing, and the cursor moves to the wanted block.
     */
    private void playbackPage(Download download, long now) {
        if (download.playback == null || download.index == null ||
                download.page_busy || download.checkpoint_busy ||
                download.checkpoint_count != 0 || download.jobs.get() != 0 ||
                !download.writing.isEmpty() || !download.checkpoint.isEmpty()) {
            return;
        }
        long wanted = download.playback.wanted(Math.max(
                PATCH, download.window_bytes));
        long epoch = download.playback.seekEpoch();
        if (epoch != download.playback_seek_epoch) {
            download.playback_seek_epoch = epoch;
            if (wanted >= 0 &&
                    !download.blocks.containsKey(wanted / PATCH)) {
                for (Map.Entry<Long, Claim> request :
                        download.blocks.entrySet()) {
                    retryCandidate(download, request.getKey());
                    Source source = download.sources.get(request.getValue().peer);
                    if (source != null) source.pending--;
                    request.getValue().close();
                }
                download.blocks.clear();
                download.progress = now;
            }
        }
        if (download.blocks.isEmpty()) {
            // Example: wanted 400000000 gives 400000000 / 24576 = 16276, then 16276 / 8192 = page
            // 1, and the cursor becomes 16276 % 8192 = 8084.
            long desired_page = wanted < 0
                    ? download.playback_resume_page
                    : wanted / PATCH / 8192L;
            if (desired_page >= 0 && desired_page != download.page) {
                // The page being left is remembered once, so pump returns to it after the seek
                // target page completes.
                if (wanted >= 0 && download.playback_resume_page < 0) {
                    download.playback_resume_page = download.page;
                }
                if (wanted < 0) download.playback_resume_page = -1;
                download.page = desired_page;
                download.ready = null;
                download.progress = now;
                for (Source source : download.sources.values()) {
                    source.bits = null;
                    source.page = -1;
                }
            }
            if (desired_page == download.playback_resume_page) {
                download.playback_resume_page = -1;
            }
            if (wanted >= 0 && download.ready != null) {
                download.candidate_cursor = (int) ((wanted / PATCH
                        % 8192L));
            }
        }
    }
    /**
     * Sets or clears a block's bit and keeps the summary in step. Example: block 4100 is word 64,
     * bit 4; its summary bit is bit 0 of summary word 1.
     */
    private static void setCandidate(Download download, int block, boolean missing) {
        int word = block >>> 6;
        long mask = 1L << (block & 63);
        if (missing) download.candidates[word] |= mask; else download.candidates[word] &= ~mask;
        long summary = 1L << (word & 63);
        if (download.candidates[word] != 0) download.candidate_words[block >>> 12] |= summary;
        else download.candidate_words[block >>> 12] &= ~summary;
    }
    /**
     * Re-marks a block as a candidate only if the page bitmap still shows it missing.
     */
    private void retryCandidate(Download download, long number) {
        int block = (int) (number % 8192L);
        if (download.ready != null && !MeshSwarmV2.bit(download.ready, block)) setCandidate(download, block, true);
    }
    /**
     * Page-level check: the peer is good, cooled down, connected, below its window, and either has
     * the whole file or reported this page.
     */
    private boolean available(Download download, String peer, Source source, long now) {
        return !download.bad.contains(peer) && source.cooldown <= now && peers.containsKey(peer) && source.pending < source.window && (source.all || (source.page == download.page && source.bits != null));
    }
    /**
     * Reads a 64-bit word of a peer bitmap with byte 0 in the lowest bits, stopping at the array
     * end so short bitmaps read as zero beyond it.
     */
    private static long bitmapWord(byte[] bits, int word) {
        long result = 0;
        int start = word * Long.BYTES;
        for (int value = 0; value < Long.BYTES; value++) {
            int index = start + value;
            if (index >= bits.length) break;
            result |= ((long) bits[index] & 0xffL) << (value * Byte.SIZE);
        }
        return result;
    }

    /**
     * Finds the first nonzero candidate word at or after word using the summary, or -1. A search
     * in summary word 0 that finds nothing there continues with all of summary word 1.
     */
    private static int nextCandidateWord(Download download, int word) {
        if (word >= download.candidates.length) return -1;
        int summary_word = word >>> 6;
        long value = download.candidate_words[summary_word] &
                (-1L << (word & 63));
        if (value != 0) {
            return (summary_word << 6) + Long.numberOfTrailingZeros(value);
        }
        if (summary_word == 0) {
            long summary = download.candidate_words[1];
            if (summary != 0) {
                return 64 + Long.numberOfTrailingZeros(summary);
            }
        }
        return -1;
    }

    /**
     * Finds the next missing block at or after the cursor, wrapping once to the start. Example:
     * cursor 70 is word 1, bit 6; phase 0 checks word 1 from bit 6 up and later words, phase 1
     * checks word 0 and bits below 6 of word 1. Unless an available peer has the whole file,
     * missing bits are limited to blocks some available peer reported.
     */
    private int nextCandidate(Download download, long now) {
        boolean any = false;
        boolean all = false;
        for (Map.Entry<String, Source> entry : download.sources.entrySet()) {
            if (!available(download, entry.getKey(), entry.getValue(), now)) {
                continue;
            }
            any = true;
            all |= entry.getValue().all;
        }
        if (!any) return -1;
        int start = download.candidate_cursor;
        int start_word = start >>> 6;
        int start_bit = start & 63;
        for (int phase = 0; phase < 2; phase++) {
            int word = nextCandidateWord(
                    download, phase == 0 ? start_word : 0);
            while (word >= 0 && (phase == 0 || word <= start_word)) {
                long values = download.candidates[word];
                candidateWordChecks++;
                if (word == start_word) {
                    values &= phase == 0
                            ? -1L << start_bit
                            : (1L << start_bit) - 1;
                }
                if (values != 0) {
                    if (!all) {
                        long advertised = 0;
                        for (Map.Entry<String, Source> entry :
                                download.sources.entrySet()) {
                            if (!available(download, entry.getKey(),
                                    entry.getValue(), now)) continue;
                            advertised |= bitmapWord(
                                    entry.getValue().bits, word);
                        }
                        values &= advertised;
                    }
                    if (values != 0) {
                        int number = (word << 6) +
                                Long.numberOfTrailingZeros(values);
                        download.candidate_cursor =
                                (number + 1) % 8192;
                        candidateCoordinates++;
                        return number;
                    }
                }
                word++;
                word = nextCandidateWord(download, word);
            }
        }
        return -1;
    }
    /**
     * The scheduler pass. It retires downloads no longer allowed, loads due rows, serves queued
     * requests, then for each download drops timed-out requests, refreshes peer sources, handles
     * stalls, fetches the index and page map, checkpoints, advances pages and fills the request
     * window; the pass reschedules itself.
     */
    void pump() {
        if (closed || paused || pumping) return;
        pumping = true;
        try {
            // When the shed codec is gone and the budget is healthy again, compression is offered
            // to peers again.
            shedIdleCodec();
            if (codec_shed_requested && codec_decode_cost <= 0 &&
                    budget.optionalWorkHealthy()) {
                codec_shed_requested = false;
                wire.compressionReady();
            }
            // The previous tick is removed so only the one posted at the end is pending.
            worker.removeCallbacks(tick);
            pruneStageWaits();
            pruneWatchers();
            long now = SystemClock.elapsedRealtime();
            String key = firstActive();
            while (key != null) {
                Download possible = active.get(key);
                // The next key is taken before retire() removes the current entry.
                key = active.higherKey(key);
                if (possible != null && allowed(possible) == null) {
                    host.db().delete("wide_pending", "hash=?", new String[]{possible.asset.hash});
                    retire(possible);
                }
            }
            load();
            drainServes();
            key = firstActive();
            while (key != null) {
                Download download = active.get(key);
                key = active.higherKey(key);
                if (download == null || download.loading || download.committing || !NearbySettings.rich()) continue;
                playbackPage(download, now);
                // A request to a departed peer, or older than 10 s, counts as a loss: the block
                // returns to candidates, the window halves to at least 1 and the peer cools down
                // for 1 s.
                for (Iterator<Map.Entry<Long, Claim>> request = download.blocks.entrySet().iterator(); request.hasNext(); ) {
                    Map.Entry<Long, Claim> value = request.next();
                    if (!peers.containsKey(value.getValue().peer) || now - value.getValue().sent > 10_000) {
                        request.remove();
                        retryCandidate(download, value.getKey());
                        Source source = download.sources.get(value.getValue().peer);
                        if (source != null) {
                            source.pending--;
                            source.losses++;
                            requestRetries++;
                            source.window = Math.max(1, source.window / 2);
                            source.cooldown = now + 1_000;
                        }
                        value.getValue().close();
                    }
                }
                if (download.index != null && download.page >= MeshSwarmV2.pages(download.asset.size)) {
                    commit(download);
                    continue;
                }
                // Every good peer gets a Source when the budget allows and is asked about the
                // current page on a page change or after 30 s.
                for (String peer : peers.keySet()) {
                    if (download.bad.contains(peer)) continue;
                    Source source = download.sources.get(peer);
                    if (source == null) {
                        if (budget.availableBytes(NearbyMemoryBudget.Category.GENERAL) < io.drainAdmissionBytes() + 264192L) continue;
                        NearbyMemoryBudget.Ticket source_ticket = budget.tryAcquire(2048L, NearbyMemoryBudget.Category.GENERAL);
                        if (source_ticket == null) continue;
                        source = new Source(source_ticket);
                        download.sources.put(peer, source);
                        sample_epoch++;
                    }
                    if (source.queried != download.page || now - source.last_query >= 30_000) {
                        source.queried = download.page;
                        source.last_query = now;
                        send(peer, 1, download, download.page);
                    }
                }
                // After 5 s without progress and with no work of any kind outstanding, the
                // download is deferred and retired; this also covers a download still waiting for
                // an index peer.
                if (now - download.progress >= 5_000 && download.blocks.isEmpty() && download.writing.isEmpty() && download.index_requests.isEmpty() && download.index_writing.isEmpty() && download.checkpoint.isEmpty() && !download.checkpoint_busy && download.checkpoint_count == 0 && download.jobs.get() == 0 && !download.index_busy && !download.page_busy) {
                    defer(download);
                    retire(download);
                    pumpLater();
                    continue;
                }
                if (download.index == null) {
                    requestIndex(download, now);
                    continue;
                }
                if (download.page >= MeshSwarmV2.pages(download.asset.size)) {
                    commit(download);
                    continue;
                }
                if (download.ready == null) {
                    loadPage(download);
                    continue;
                }
                if (download.page_busy || download.checkpoint_busy) continue;
                // A checkpoint batch is written once it holds 8 blocks, or earlier when nothing
                // else is requested or being written.
                if (!download.checkpoint.isEmpty() && (download.checkpoint.size() >= 8 || (download.blocks.isEmpty() && download.writing.isEmpty()))) {
                    checkpoint(download);
                    continue;
                }
                // A completed page moves to the saved playback resume page if any, else to the
                // next page; peer bitmaps are cleared because they describe the old page.
                if (pageComplete(download) && download.writing.isEmpty() && download.checkpoint.isEmpty()) {
                    long playback_page = download.playback_resume_page;
                    if (playback_page >= 0) {
                        download.page = playback_page;
                        download.playback_resume_page = -1;
                    } else {
                        download.page++;
                    }
                    download.ready = null;
                    for (Source source : download.sources.values()) {
                        source.bits = null;
                        source.page = -1;
                    }
                    pumpLater();
                    continue;
                }
                if (now - download.progress >= 30_000 && download.blocks.isEmpty() && download.writing.isEmpty() && download.checkpoint.isEmpty()) {
                    defer(download);
                    retire(download);
                    pumpLater();
                    continue;
                }
                // Splits the budget's 131072-byte claims plus current in-flight blocks over active
                // downloads. Example: 2097152 free bytes give 16, plus 4 in flight is 20, over 2
                // downloads is 10.
                int minimum = Math.max(1, (int) Math.min(Integer.MAX_VALUE, budget.availableBytes(NearbyMemoryBudget.Category.GENERAL) / 131072L + inFlight()) / Math.max(1, active.size()));
                double windows = 0;
                for (Source source : download.sources.values()) windows += source.window;
                // The target is the sum of source windows, at least 1, capped at that share; three
                // fresh sources give 2 + 2 + 2 = 6.
                int desired = (int) Math.min(minimum, Math.max(1.0, windows));
                download.window_bytes = desired * PATCH;
                refreshProfile(download);
                int flight = download.blocks.size() + download.writing.size() + download.checkpoint.size();
                while (flight < desired) {
                    int cursor = nextCandidate(download, now);
                    if (cursor < 0) break;
                    long number = Math.addExact(Math.multiplyExact(download.page, 8192L), cursor);
                    String peer = choose(download, cursor, now);
                    if (peer == null || !request(download, peer, 5, number, download.blocks)) break;
                    // The candidate bit is cleared only after the request was sent; a failed
                    // request leaves it for a later pass.
                    setCandidate(download, cursor, false);
                    flight++;
                    peakInFlight = Math.max(peakInFlight, inFlight());
                }
            }
            // The tick runs every 1 s while downloads are active and every 30 s otherwise, only
            // while peers exist in rich mode.
            if (!peers.isEmpty() && NearbySettings.rich()) worker.postDelayed(tick, active.isEmpty() ? 30_000 : 1_000);
        } catch (ArithmeticException failure) {
            // An overflowing block number ends this pass.
        } finally {
            pumping = false;
        }
    }
    /**
     * Block-level check like available(), but requires the peer's bitmap to show this block unless
     * it has the whole file.
     */
    private boolean candidate(Download download, String peer, Source source, int block, long now) {
        if (download.bad.contains(peer) || source.cooldown > now || !peers.containsKey(peer)) return false;
        if (!source.all && (source.page != download.page || !MeshSwarmV2.bit(source.bits == null ? EMPTY : source.bits, block))) return false;
        return source.pending < source.window;
    }
    /**
     * Usually returns the highest-scoring eligible peer, staying with the previous choice unless
     * the best scores over 1.15 times it. While any eligible peer has fewer than 3 samples, and
     * when selection is a multiple of 16 after increment, it rotates through eligible peers by
     * selection count instead.
     */
    private String choose(Download download, int block, long now) {
        String best = null;
        double best_score = -1;
        int scanned = 0;
        boolean fresh = false;
        for (Map.Entry<String, Source> entry : download.sources.entrySet()) {
            if (!candidate(download, entry.getKey(), entry.getValue(), block, now)) continue;
            scanned++;
            fresh |= entry.getValue().samples < 3;
            double score = score(entry.getValue());
            if (best == null || score > best_score) {
                best = entry.getKey();
                best_score = score;
            }
        }
        if (scanned == 0) return null;
        long turn = download.selection++;
        int target = (int) ((turn & Long.MAX_VALUE) % scanned);
        if (fresh || (download.selection & 15) == 0) {
            scanned = 0;
            for (Map.Entry<String, Source> entry : download.sources.entrySet()) {
                if (!candidate(download, entry.getKey(), entry.getValue(), block, now)) continue;
                if (scanned++ == target) return entry.getKey();
            }
        }
        Source preferred = download.sources.get(download.preferred);
        if (preferred != null && candidate(download, download.preferred, preferred, block, now) && best_score < score(preferred) * 1.15) {
            return download.preferred;
        }
        download.preferred = best;
        return best;
    }
    /**
     * Goodput in bytes per second, or average bytes per second since the first request, divided by
     * 1 plus losses per sample. Example: goodput 100000 with 2 losses over 8 samples scores 100000
     * / 1.25 = 80000.
     */
    private static double score(Source source) {
        double rate = source.goodput > 0 ? source.goodput :
                source.useful * 1_000.0 / Math.max(
                        1, SystemClock.elapsedRealtime() - source.firstSent);
        return rate / (1 + (double) source.losses / Math.max(1, source.samples));
    }
    /**
     * Posts at most one wake; if the post fails the flag is cleared so a later call can try again.
     */
    private void pumpLater() {
        if (closed || paused || !wake_queued.compareAndSet(false, true)) return;
        if (!worker.post(wake)) wake_queued.set(false);
    }
    /**
     * A request older than 10 s, or to a departed peer, resets the transfer and cools the index
     * peer for 5 s. Without a peer, the first good cooled-down source offering the index is picked
     * and a receiver created on the executor; after that, pages are requested while in-flight plus
     * unflushed pages stay below index_window.
     */
    private void requestIndex(Download download, long now) {
        if (download.index_busy) return;
        for (Claim claim : download.index_requests.values()) {
            if (!peers.containsKey(claim.peer) || now - claim.sent > 10_000) {
                Source stalled = download.sources.get(download.index_peer);
                if (stalled != null) stalled.cooldown = now + 5_000;
                resetIndex(download);
                break;
            }
        }
        if (download.index_peer.isEmpty()) {
            for (Map.Entry<String, Source> entry : download.sources.entrySet()) {
                if (entry.getValue().index && entry.getValue().cooldown <= now && !download.bad.contains(entry.getKey())) {
                    download.index_peer = entry.getKey();
                    break;
                }
            }
            if (download.index_peer.isEmpty()) return;
            download.index_busy = true;
            long epoch = ++download.index_epoch;
            try {
                service(download, job -> {
                    MeshChunkIndex.Receiver next = null;
                    try {
                        next = new MeshChunkIndex.Receiver(directory, download.asset.size);
                    } catch (Exception failure) { }
                    MeshChunkIndex.Receiver created = next;
                    if (!job.post(() -> {
                        // A reset or retirement while the receiver was being created makes it
                        // stale; it is closed instead of installed.
                        if (!current(download) || epoch != download.index_epoch) {
                            close(created);
                            return;
                        }
                        download.index_busy = false;
                        download.receiver = created;
                        if (created == null) resetIndex(download);
                        pump();
                    })) close(created);
                });
            } catch (RejectedExecutionException failure) {
                resetIndex(download);
            }
            return;
        }
        if (download.receiver == null) return;
        // Index pages of 8192 bytes, rounded up; example: 20000 hash bytes give 19999 / 8192 + 1 =
        // 3 pages.
        long hashes = (MeshChunkIndex.hashBytes(download.asset.size) - 1) / 8192L + 1;
        while (download.index_next < hashes && download.index_requests.size() + download.index_written.size() + download.index_writing.size() < download.index_window) {
            if (!request(download, download.index_peer, 3, download.index_next, download.index_requests)) return;
            download.index_next++;
        }
    }
    /**
     * Validates the current page against the index and data file on the executor and installs the
     * result if the download is still on that page; a failed validation defers and retires the
     * download.
     */
    private void loadPage(Download download) {
        if (download.page_busy) return;
        download.page_busy = true;
        long expected = download.page;
        try {
            service(download, job -> {
                byte[] page = null;
                try {
                    page = download.availability.validatePage(expected, download.index, download.file);
                } catch (Exception failure) {
                    // A page that fails validation is handled as invalid below.
                }
                byte[] ready = page;
                job.post(() -> {
                    if (!current(download) || download.page != expected) return;
                    download.page_busy = false;
                    try {
                        if (ready == null) throw new IOException("page");
                        installPage(download, ready);
                    } catch (IOException failure) {
                        defer(download);
                        retire(download);
                    }
                    pump();
                });
            });
        } catch (RejectedExecutionException failure) {
            download.page_busy = false;
        }
    }
    /**
     * Takes the whole checkpoint map as a batch. The first claim carries the job and the others
     * are closed once the map write is done, or by the cancel callback. The map is updated under
     * the disk lock and its growth charged to the reservation.
     */
    private void checkpoint(Download download) {
        if (download.checkpoint_busy || download.checkpoint.isEmpty()) return;
        download.checkpoint_busy = true;
        Map<Long, Claim> batch = new TreeMap<>(download.checkpoint);
        download.checkpoint.clear();
        download.checkpoint_count = batch.size();
        Claim ownership = batch.values().iterator().next();
        long page = download.page;
        try {
            execute(ownership, job -> {
                byte[] bits = null;
                try {
                    synchronized (download.disk) {
                        if (!download.cancelled && !download.disk.isClosed()) {
                            byte[] updated = download.availability.checkpoint(
                                    page, batch.keySet(), download.file);
                            long physical = allocated(download.map_file);
                            long grown = Math.max(0, physical -
                                    download.map_allocated);
                            if (grown > 0) {
                                if (grown > download.map_remaining) {
                                    download.disk.extend(
                                            grown - download.map_remaining);
                                }
                                download.disk.consume(grown);
                                download.map_remaining = Math.max(
                                        0, download.map_remaining - grown);
                            }
                            download.map_allocated = Math.max(
                                    download.map_allocated, physical);
                            bits = updated;
                        }
                    }
                } catch (Exception failure) {
                    // A null result rolls the batch back below.
                }
                for (Claim claim : batch.values()) if (claim != ownership) claim.close();
                byte[] verified = bits;
                job.post(() -> {
                    if (!current(download)) return;
                    download.checkpoint_busy = false;
                    download.checkpoint_count = 0;
                    // Blocks newly shown verified reduce unready; the new bitmap is announced to
                    // watchers and each block's sender gets an op 9 acknowledgement. A failed
                    // checkpoint defers and retires the download.
                    if (verified != null) {
                        for (long number : batch.keySet()) {
                            int block = (int) (number % 8192L);
                            if (!MeshSwarmV2.bit(download.ready, block) && MeshSwarmV2.bit(verified, block)) download.unready--;
                        }
                        download.ready = verified;
                        download.progress = SystemClock.elapsedRealtime();
                        announce(download.asset, download.page, verified, false);
                        for (Map.Entry<Long, Claim> entry : batch.entrySet()) send(entry.getValue().peer, 9, download, entry.getKey());
                    } else {
                        defer(download);
                        retire(download);
                    }
                    pump();
                });
            }, 0, () -> {
                // A cancelled job still releases the batch's other claims.
                for (Claim claim : batch.values()) if (claim != ownership) claim.close();
            });
        } catch (RejectedExecutionException failure) {
            for (Claim claim : batch.values()) claim.close();
            download.checkpoint_busy = false;
            defer(download);
            retire(download);
        }
    }
    /**
     * Frames shorter than 51 bytes or from unknown peers are ignored. Serve requests and
     * acknowledgements are routed before download matching; other replies must match the active
     * download's asset, id and token and come from a good peer.
     */
    void receive(String peer, byte[] value) {
        if (closed || paused || !peers.containsKey(peer) || value.length < 51) return;
        try {
            if (NearbyBulkRecords.isCompressed(value)) {
                receiveCompressed(peer, value);
                return;
            }
            DataInputStream header = new DataInputStream(new ByteArrayInputStream(value));
            // Byte 0 must be 11 and byte 1 must be 2; byte 2 carries the operation.
            if (header.readUnsignedByte() != 11 || header.readUnsignedByte() != 2) return;
            int operation = header.readUnsignedByte();
            long token = header.readLong();
            String id = NearbyHistory.readId(header);
            // Requests to be served look up the asset on the control path; replies look it up on
            // the download path.
            boolean replay = operation == 1 ||
                    operation == 3 ||
                    operation == 5;
            NearbySwarmMedia.Asset asset = host.asset(id, replay);
            if (asset == null) return;
            MeshSwarmV2.Frame frame;
            frame = MeshSwarmV2.parse(value, asset.size);
            switch (operation) {
                case 1:
                case 3:
                case 5:
                    queueServe(peer, asset, frame);
                    return;
                case 9:
                    acknowledge(peer, asset, frame);
                    return;
            }
            Download download = active.get(asset.hash);
            if (download == null || !same(asset, download.asset) || !id.equals(download.asset.id) || token != download.token || download.bad.contains(peer)) return;
            switch (operation) {
                case 2: {
                    Source source = download.sources.get(peer);
                    // A bitmap reply counts only for the page last queried; a reply without the
                    // whole-file flag must name that page.
                    if (source == null || source.queried != download.page || ((frame.flags & 2) == 0 && frame.number != source.queried)) return;
                    source.all = (frame.flags & 2) != 0;
                    source.index = (frame.flags & 1) != 0;
                    source.page = frame.number;
                    // The bitmap is copied out of the frame; flag 2 means the whole file, flag 1
                    // that the index can be served.
                    source.bits = source.all ? null : Arrays.copyOfRange(value, frame.offset, value.length);
                    pump();
                    return;
                }
                case 4: {
                    Claim claim = download.index_requests.get(frame.number);
                    // An index page is accepted only from the peer it was requested from, while a
                    // receiver exists and no index is installed.
                    if (claim == null || !claim.peer.equals(peer) || download.receiver == null || download.index != null) return;
                    download.index_requests.remove(frame.number);
                    download.index_writing.add(frame.number);
                    MeshChunkIndex.Receiver receiver = download.receiver;
                    long epoch = download.index_epoch;
                    byte[] page = Arrays.copyOfRange(value, frame.offset, value.length);
                    try {
                        execute(claim, job -> {
                            boolean written = false;
                            try {
                                synchronized (download.disk) {
                                    if (!download.cancelled && !download.disk.isClosed()) {
                                        receiver.page(frame.number, page);
                                        written = true;
                                    }
                                }
                            } catch (Exception failure) {
                                // A failed write resets the index below.
                            }
                            boolean stored = written;
                            job.post(() -> {
                                if (!current(download) || epoch != download.index_epoch) return;
                                download.index_writing.remove(frame.number);
                                if (stored) download.progress = SystemClock.elapsedRealtime();
                                if (!stored) {
                                    resetIndex(download);
                                    pump();
                                    return;
                                }
                                // Additive growth: a window of 2 becomes 2.5, then 2.9.
                                download.index_window += 1 / Math.max(1.0, download.index_window);
                                download.index_written.add(frame.number);
                                while (download.index_written.remove(download.index_frontier)) download.index_frontier++;
                                long hashes = (MeshChunkIndex.hashBytes(download.asset.size) - 1) / 8192L + 1;
                                if (download.index_frontier == hashes && download.index_requests.isEmpty()) finishIndex(download); else pump();
                            });
                        });
                    } catch (RejectedExecutionException failure) {
                        resetIndex(download);
                    }
                    return;
                }
                case 6: {
                    receiveBlock(peer, asset, download, frame, null, null);
                    return;
                }
            }
        } catch (IOException failure) {
            throw rethrow(failure);
        }
    }

    /**
     * Accepts only exact 51-byte frames with op 5 or 9 from a watcher that is still live and
     * matches the id at offset 11 and the token at offset 3. The asset must be installed and
     * granted, or downloading with an index, before the frame is acknowledged or queued.
     */
    boolean receiveOwnedControl(String peer, byte[] value) {
        if (closed || paused || !peers.containsKey(peer) ||
                value == null || value.length != 51 ||
                value[0] != 11 || value[1] != 2) {
            return false;
        }
        int operation = value[2] & 0xff;
        if (operation != 5 &&
                operation != 9) return false;
        String id = id(value, 11);
        NearbySwarmMedia.Asset asset = host.asset(id, true);
        if (asset == null) return false;
        Map<String, Watcher> watchers_for_asset = watchers.get(asset.hash);
        Watcher watcher = watchers_for_asset == null ? null
                : watchers_for_asset.get(peer);
        if (watcher == null ||
                watcher.until < SystemClock.elapsedRealtime() ||
                !id.equals(watcher.asset.id) ||
                watcher.token != number(value, 3) ||
                !same(asset, watcher.asset)) return false;
        MeshSwarmV2.Frame frame;
        try {
            frame = MeshSwarmV2.parse(value, asset.size);
        } catch (IOException | ArithmeticException failure) {
            return false;
        }
        Download download = active.get(asset.hash);
        boolean verified = media.file(asset.hash).isFile() &&
                host.granted(asset);
        boolean map = download != null && same(download.asset, asset) &&
                download.asset.id.equals(id) && !download.cancelled &&
                download.index != null;
        if (!verified && !map) return false;
        if (operation == 9) {
            return acknowledge(peer, asset, frame);
        }
        return queueServe(peer, asset, frame);
    }

    /**
     * Compressed frames are accepted only in the public layout while this side has a calibrated
     * decoder. The id, token, block range and declared raw payload length are checked from the
     * record header before the block is processed.
     */
    private void receiveCompressed(String peer, byte[] value)
            throws IOException {
        NearbyBulkRecords.Header record = NearbyBulkRecords.peek(value);
        if (record.layout != NearbyBulkRecords.Layout.PUBLIC ||
                codec_decode_cost <= 0) return;
        String id = id(record.bytes, record.hashOffset);
        NearbySwarmMedia.Asset asset = host.asset(id, false);
        if (asset == null) return;
        Download download = active.get(asset.hash);
        long token = number(record.bytes, record.tokenOffset);
        if (download == null || !same(asset, download.asset) ||
                !id.equals(download.asset.id) || token != download.token ||
                download.bad.contains(peer) ||
                record.number >= MeshChunkIndex.countLong(asset.size) ||
                record.rawPayloadLength != (int) Math.min(PATCH,
                        asset.size - MeshChunkIndex.offset(record.number))) return;
        receiveBlock(peer, asset, download,
                new MeshSwarmV2.Frame(6, token, id,
                        record.number, 0, 0, value, record.prefixBytes),
                value, record);
    }

    /**
     * Reads 8 bytes big-endian starting at offset.
     */
    private static long number(byte[] value, int offset) {
        long out = 0;
        for (int i = 0; i < Long.BYTES; i++) {
            out = out << 8 | value[offset + i] & 0xff;
        }
        return out;
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Renders 32 bytes starting at offset as 64 lowercase hex characters.
     */
    private static String id(byte[] value, int offset) {
        char[] out = new char[64];
        for (int i = 0; i < 32; i++) {
            int v = value[offset + i] & 0xff;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 15];
        }
        return new String(out);
    }

    /**
     * Matches the block to its request from the same peer and moves it to writing. On the executor
     * a compressed frame is decoded and its inner identity checked, the data validated against the
     * index and written at the block's offset. Stored blocks join the checkpoint map with their
     * claim; others return to candidates, and failed validation marks the peer bad.
     */
    private void receiveBlock(String peer, NearbySwarmMedia.Asset asset,
                              Download download, MeshSwarmV2.Frame frame,
                              byte[] compressed,
                              NearbyBulkRecords.Header identity) {
        Claim claim = download.blocks.get(frame.number);
        if (claim == null || !claim.peer.equals(peer) ||
                download.index == null) return;
        download.blocks.remove(frame.number);
        Source source = download.sources.get(peer);
        if (source != null) source.pending--;
        download.writing.add(frame.number);
        byte[] payload = compressed != null ? null : Arrays.copyOfRange(
                frame.bytes, frame.offset, frame.bytes.length);
        if (compressed != null) compressedReceivedFrames++;
        try {
            execute(claim, job -> {
                byte[] data = payload;
                boolean checked = false;
                boolean stored = false;
                try {
                    if (compressed != null) {
                        NearbyBulkRecords.Workspace open;
                        synchronized (codec_lock) {
                            open = codec;
                        }
                        if (open == null) {
                            throw new IOException("compression reservation retired");
                        }
                        byte[] raw = new byte[identity.rawLength];
                        open.decodeInto(raw, 0, compressed, 0,
                                compressed.length, true);
                        MeshSwarmV2.Frame decoded = MeshSwarmV2.parse(
                                raw, asset.size);
                        if (decoded.token != download.token ||
                                !decoded.id.equals(download.asset.id) ||
                                decoded.number != frame.number ||
                                decoded.op != 6) {
                            throw new IOException("compressed identity");
                        }
                        data = Arrays.copyOfRange(
                                raw, decoded.offset, raw.length);
                    }
                    checked = download.index.valid(frame.number, data);
                    if (checked && !download.cancelled && !closed &&
                            allowed(download) != null) {
                        download.disk.write(MeshChunkIndex.offset(
                                frame.number), data);
                        stored = true;
                    }
                } catch (Exception failure) {
                    // The outcome is reported to the scheduler below.
                }
                int writtenBytes = data == null ? 0
                        : data.length;
                boolean prepared = checked;
                boolean committed = stored;
                if (committed) {
                    job.post(() -> {
                        if (!current(download)) {
                            claim.close();
                            return;
                        }
                        download.writing.remove(frame.number);
                        if (download.playback != null) {
                            long start =
                                    MeshChunkIndex.offset(frame.number);
                            download.playback.received(
                                    start, start + writtenBytes);
                        }
                        download.checkpoint.put(frame.number, claim);
                        receivedBytes += writtenBytes;
                        Source writtenSource = download.sources.get(peer);
                        if (writtenSource != null) {
                            long now = SystemClock.elapsedRealtime();
                            writtenSource.codec_compressed =
                                    compressed != null;
                            writtenSource.samples++;
                            writtenSource.useful += writtenBytes;
                            writtenSource.measure_bytes += writtenBytes;
                            // Round trip is smoothed 0.8 old, 0.2 new, and goodput 0.7 old, 0.3
                            // new over intervals of at least 100 ms.
                            writtenSource.rtt = writtenSource.rtt * .8 +
                                    Math.max(1, now - claim.sent) * .2;
                            writtenSource.window += 1 /
                                    Math.max(1.0, writtenSource.window);
                            if (writtenSource.last_measure == 0) {
                                writtenSource.last_measure =
                                        writtenSource.firstSent;
                            }
                            long elapsed = now - writtenSource.last_measure;
                            if (elapsed >= 100) {
                                double sampled = writtenSource.measure_bytes *
                                        1_000.0 / Math.max(1, elapsed);
                                writtenSource.goodput = writtenSource.goodput == 0
                                        ? sampled : sampled * .3 +
                                        writtenSource.goodput * .7;
                                writtenSource.measure_bytes = 0;
                                writtenSource.last_measure = now;
                                // The window is raised to the bandwidth-delay product plus 2.
                                // Example: 1000000 bytes/s and 100 ms give 100000 bytes, 4.07
                                // blocks, ceiling 5, so at least 7.
                                writtenSource.window = Math.max(
                                        writtenSource.window,
                                        Math.ceil(writtenSource.goodput *
                                                writtenSource.rtt / 1_000 /
                                                PATCH) + 2);
                            }
                        }
                        recordUseful(download, writtenSource, writtenBytes);
                        host.received(peer, writtenBytes, inFlight());
                        pump();
                    });
                } else {
                    // The claim is closed before posting because nothing downstream keeps a block
                    // that was not stored.
                    claim.close();
                    job.post(() -> {
                        if (!current(download)) return;
                        download.writing.remove(frame.number);
                        retryCandidate(download, frame.number);
                        if (!prepared) {
                            host.invalid();
                            download.bad.add(peer);
                            Source rejected = download.sources.get(peer);
                            if (rejected != null) {
                                rejected.bits = null;
                                rejected.index = false;
                            }
                        }
                        pump();
                    });
                }
            }, 2, null);
        } catch (RejectedExecutionException failure) {
            download.writing.remove(frame.number);
            retryCandidate(download, frame.number);
        }
        pump();
    }

    /**
     * Accepts an acknowledgement only from the watcher of this asset and peer with the same token.
     * It updates a wire rate smoothed 0.3 new, 0.7 old, restarting measurement after each interval
     * of at least 100 ms, and always returns the record's credit.
     */
    private boolean acknowledge(String peer, NearbySwarmMedia.Asset asset,
                                MeshSwarmV2.Frame frame) {
        Map<String, Watcher> source_watchers = watchers.get(asset.hash);
        Watcher owner = source_watchers == null ? null : source_watchers.get(peer);
        if (owner == null || owner.token != frame.token || !asset.id.equals(owner.asset.id) ||
                !same(owner.asset, asset)) return false;
        AckRecord sent = owner.take(frame.number);
        if (sent == null) return false;
        try {
            long now = SystemClock.elapsedRealtime();
            if (owner.rate_started == 0) owner.rate_started = sent.sent;
            owner.rate_bytes += sent.wire_bytes;
            owner.ack_sequence++;
            long elapsed = now - owner.rate_started;
            if (elapsed >= 100) {
                double sampled = owner.rate_bytes * 1_000.0 /
                        Math.max(1, elapsed);
                owner.wire_rate = owner.wire_rate == 0 ? sampled
                        : sampled * .3 + owner.wire_rate * .7;
                owner.rate_bytes = 0;
                owner.rate_started = now;
            }
        } finally {
            sent.credit.close();
        }
        return true;
    }
    private String firstActive() {
        return active.isEmpty() ? null : active.firstKey();
    }
    private void retireActive() {
        while (!active.isEmpty()) retire(active.firstEntry().getValue());
    }

    /**
     * Bumps the sample epoch when the window's highest set bit changes. Example: 147456 and 196608
     * bytes share bucket 131072; 270336 moves to 262144.
     */
    private void refreshProfile(Download download) {
        long bucket = Long.highestOneBit(download.window_bytes);
        if (download.compared &&
                download.compared_window_bucket == bucket) return;
        download.compared = true;
        download.compared_window_bucket = bucket;
        sample_epoch++;
    }

    /**
     * Same bucket rule per source, also bumping when the source gets its first sample or switches
     * between compressed and plain frames; a huge window saturates to Long.MAX_VALUE.
     */
    private void refreshProfile(Source source) {
        boolean useful = source.samples > 0;
        long window = source.window >= (double) Long.MAX_VALUE / PATCH
                ? Long.MAX_VALUE
                : (long) Math.ceil(source.window) * PATCH;
        long bucket = Long.highestOneBit(window);
        if (source.compared &&
                source.compared_useful == useful &&
                source.compared_codec_compressed ==
                        source.codec_compressed &&
                source.compared_window_bucket == bucket) return;
        source.compared = true;
        source.compared_useful = useful;
        source.compared_codec_compressed = source.codec_compressed;
        source.compared_window_bucket = bucket;
        sample_epoch++;
    }

    /**
     * Bumps the epoch when the host's bulk context or the budget capacity changes.
     */
    private void profileContext() {
        long context = host.bulkContextEpoch();
        long capacity = budget.snapshot().capacityBytes;
        if (context == sampled_context && capacity == sampled_capacity) return;
        sampled_context = context;
        sampled_capacity = capacity;
        sample_epoch++;
    }

    /**
     * Sums window bytes over active downloads, saturating at Long.MAX_VALUE, and takes the slowest
     * sampled round trip in nanoseconds, at least 1 ms, for the executor sample.
     */
    private long profile() {
        profileContext();
        long desired_window = 0;
        long sampled_rtt = 1_000_000;
        for (Download download : active.values()) {
            refreshProfile(download);
            long desired = download.window_bytes;
            desired_window = desired > Long.MAX_VALUE - desired_window
                    ? Long.MAX_VALUE : desired_window + desired;
            for (Source source : download.sources.values()) {
                refreshProfile(source);
                if (source.samples <= 0) continue;
                long nanos = Math.max(1_000_000, Math.min(
                        Long.MAX_VALUE >> 4,
                        (long) (source.rtt * 1_000_000.0)));
                sampled_rtt = Math.max(sampled_rtt, nanos);
            }
        }
        observed_window = Math.max(PATCH, desired_window);
        observed_rtt_ns = sampled_rtt;
        return sample_epoch;
    }

    private void recordUseful(Download download, Source source, int bytes) {
        profileContext();
        refreshProfile(download);
        if (source != null) refreshProfile(source);
        last_useful_at = SystemClock.elapsedRealtime();
        io.recordUseful(bytes, sample_epoch);
        // At most one sample is scheduled, 1 s after useful data.
        if (!sampling) sampling = worker.postDelayed(sample, SAMPLE_DELAY);
    }

    /**
     * Sampling stops once no useful data has arrived for more than 2 s, or when nothing is active.
     */
    private void sampleUseful() {
        sampling = false;
        if (closed || paused || active.isEmpty() ||
                SystemClock.elapsedRealtime() - last_useful_at >
                        2 * SAMPLE_DELAY) return;
        long epoch = profile();
        io.sampleUsefulObserved(epoch, System.nanoTime(),
                host.callHealthy(), observed_rtt_ns, observed_window,
                host.allowedWorkers());
        if (!closed && !paused && !active.isEmpty()) {
            sampling = worker.postDelayed(sample, SAMPLE_DELAY);
        }
    }
    /**
     * Writes the finished index file and charges its storage twice under the disk lock, then
     * reopens it from storage. Success installs and caches the index; failure marks the index peer
     * bad and restarts the transfer.
     */
    private void finishIndex(Download download) {
        download.index_busy = true;
        MeshChunkIndex.Receiver receiver = download.receiver;
        long epoch = download.index_epoch;
        String peer = download.index_peer;
        try {
            service(download, job -> {
                MeshChunkIndex value = null;
                try {
                    synchronized (download.disk) {
                        if (!download.cancelled && !download.disk.isClosed()) {
                            receiver.finish(download.asset.root).write(media.indexFile(download.asset.hash));
                            download.disk.consume(
                                    media.indexStorageBytes(
                                            download.asset.size) * 2);
                            value = media.index(download.asset.hash);
                        }
                    }
                } catch (Exception failure) {
                    // A missing index marks the peer bad below.
                }
                MeshChunkIndex verified = value;
                job.post(() -> {
                    if (!current(download) || epoch != download.index_epoch) return;
                    download.index_busy = false;
                    close(receiver);
                    download.receiver = null;
                    if (verified != null) {
                        download.progress = SystemClock.elapsedRealtime();
                        download.index = verified;
                        cache(download.asset.hash, verified);
                    } else {
                        host.invalid();
                        download.bad.add(peer);
                        resetIndex(download);
                    }
                    pump();
                });
            });
        } catch (RejectedExecutionException failure) {
            download.index_busy = false;
        }
    }
    private void unlinkIndex(IndexEntry entry) {
        if (entry.previous == null) oldest_index = entry.next;
        else entry.previous.next = entry.next;
        if (entry.next == null) newest_index = entry.previous;
        else entry.next.previous = entry.previous;
        entry.previous = entry.next = null;
    }

    private void newestIndex(IndexEntry entry) {
        entry.previous = newest_index;
        if (newest_index == null) oldest_index = entry;
        else newest_index.next = entry;
        newest_index = entry;
    }

    /**
     * Returns a cached index and moves it to the newest end.
     */
    private MeshChunkIndex cachedIndex(String hash) {
        IndexEntry entry = indexes.get(hash);
        if (entry == null) return null;
        if (entry != newest_index) {
            unlinkIndex(entry);
            newestIndex(entry);
        }
        return entry.index;
    }

    /**
     * Evicts from the oldest end until requiredBytes are free or the cache is empty.
     */
    private void trimCache(long requiredBytes) {
        while (budget.availableBytes(NearbyMemoryBudget.Category.GENERAL) <
                requiredBytes && oldest_index != null) {
            IndexEntry oldest = oldest_index;
            unlinkIndex(oldest);
            indexes.remove(oldest.hash);
            oldest.credit.close();
        }
    }

    private void clearCache() {
        for (IndexEntry entry : indexes.values()) entry.credit.close();
        indexes.clear();
        newest_index = oldest_index = null;
    }

    /**
     * Caches only when at least 148480 bytes are free and a 17408-byte ticket is granted.
     */
    private void cache(String hash, MeshChunkIndex index) {
        if (cachedIndex(hash) != null) return;
        if (budget.availableBytes(NearbyMemoryBudget.Category.GENERAL) <
                148480L) return;
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(
                17408L, NearbyMemoryBudget.Category.GENERAL);
        if (ticket == null) return;
        IndexEntry entry = new IndexEntry(hash, index, ticket);
        indexes.put(hash, entry);
        newestIndex(entry);
    }
    /**
     * Requests for op 1 and 5 refresh the peer's watcher. A request is queued only if the asset is
     * installed and granted or downloading with an index; an identical pending request is not
     * queued twice, and each queued one holds a 768-byte ticket.
     */
    private boolean queueServe(String peer, NearbySwarmMedia.Asset asset,
                               MeshSwarmV2.Frame frame) {
        Download download = active.get(asset.hash);
        boolean verified = media.file(asset.hash).isFile() &&
                host.granted(asset);
        boolean partial = download != null &&
                same(download.asset, asset) && !download.cancelled;
        if ((frame.op == 1 ||
                frame.op == 5) &&
                (verified || partial)) {
            remember(peer, asset, frame.token,
                    frame.op == 5
                            ? frame.number / 8192L
                            : frame.number);
        }
        if (!verified && (!partial || download.index == null)) return false;
        String pending_key = peer + "/" + asset.id + "/" + frame.token +
                "/" + frame.op + "/" + frame.number;
        if (serve_queue.containsKey(pending_key)) return true;
        NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(
                768L, NearbyMemoryBudget.Category.GENERAL);
        if (ticket == null) return false;
        ServeRequest request = new ServeRequest(peer, asset, frame, ticket);
        request.key = pending_key;
        serve_queue.put(pending_key, request);
        enqueueServe(request);
        drainServes();
        return true;
    }

    private void enqueueServe(ServeRequest request) {
        request.queued = true;
        request.previous = last_serve;
        if (last_serve == null) first_serve = request;
        else last_serve.next = request;
        last_serve = request;
    }

    private void unlinkServe(ServeRequest request) {
        if (!request.queued) return;
        request.queued = false;
        if (request.previous == null) first_serve = request.next;
        else request.previous.next = request.next;
        if (request.next == null) last_serve = request.previous;
        else request.next.previous = request.previous;
        request.previous = request.next = null;
    }

    private void removeServe(ServeRequest request) {
        serve_queue.remove(request.key, request);
        unlinkServe(request);
        request.retire();
    }

    private void clearServes() {
        for (ServeRequest request : serve_queue.values()) {
            unlinkServe(request);
            request.retire();
        }
        serve_queue.clear();
    }

    /**
     * Completed requests leave the map unless marked for retry while running, in which case they
     * are reset and queued again.
     */
    private void pruneServes() {
        for (Iterator<ServeRequest> requests =
                serve_queue.values().iterator(); requests.hasNext();) {
            ServeRequest request = requests.next();
            if (request.queued || !request.completed) continue;
            if (request.retry && !closed && !paused) {
                request.accepted = null;
                request.ack_credit = null;
                request.ack_transferred = false;
                request.completed = false;
                request.retry = false;
                enqueueServe(request);
                continue;
            }
            requests.remove();
            request.retire();
        }
    }

    /**
     * Serves requests in FIFO order. A request whose peer left or asset changed is dropped. When
     * serve() lacks resources the loop stops with the request still first; an accepted request
     * stays in the map until its claim returns.
     */
    private void drainServes() {
        pruneServes();
        while (first_serve != null) {
            ServeRequest request = first_serve;
            NearbySwarmMedia.Asset current = host.asset(
                    request.asset.id, true);
            if (peers.containsKey(request.peer) && current != null &&
                    same(current, request.asset)) {
                if (!serve(request)) return;
                unlinkServe(request);
                if (request.accepted != null) continue;
            }
            removeServe(request);
        }
    }

    /**
     * Builds the response on the executor: op 1 gets a bitmap or whole-file reply, op 3 an index
     * page, op 5 a verified block, possibly compressed. The worker callback sends it only if the
     * lifecycle epoch, asset, peer and grant still hold; a compressed response is sent only if
     * compression conditions are unchanged, otherwise the request is retried.
     */
    private boolean serve(ServeRequest request) {
        String peer = request.peer;
        NearbySwarmMedia.Asset asset = request.asset;
        MeshSwarmV2.Frame frame = request.frame;
        Download download = active.get(asset.hash);
        boolean verified = media.file(asset.hash).isFile() &&
                host.granted(asset);
        boolean partial = download != null &&
                same(download.asset, asset) && !download.cancelled;
        boolean map = partial && download.index != null;
        if ((frame.op == 1 ||
                frame.op == 5) &&
                (verified || partial)) {
            remember(peer, asset, frame.token,
                    frame.op == 5
                            ? frame.number / 8192L
                            : frame.number);
        }
        // Nothing can be served, so the request counts as handled and is dropped.
        if (!verified && !map) return true;
        long generation = lifecycle_epoch;
        if (frame.op == 5) {
            request.ack_credit = budget.tryAcquire(
                    256L, NearbyMemoryBudget.Category.GENERAL);
            if (request.ack_credit == null) {
                creditWake(io.drainAdmissionBytes() + 131328L);
                return false;
            }
        }
        // The claim pins the download only when serving from its partial file; its return
        // completes the request and pumps.
        Claim claim = claim(peer, map && !verified ? download : null,
                false, () -> {
                    request.returned();
                    pumpLater();
                });
        if (claim == null) {
            close(request.ack_credit);
            request.ack_credit = null;
            return false;
        }
        request.accepted = claim;
        MeshChunkIndex value = cachedIndex(asset.hash);
        if (value == null && map) value = download.index;
        File source = verified ? media.file(asset.hash) : download.file;
        Map<String, Watcher> source_watchers = watchers.get(asset.hash);
        Watcher watcher = source_watchers == null ? null
                : source_watchers.get(peer);
        // The watcher is held only for block requests, the ones that can be compressed and
        // acknowledged.
        if (frame.op != 5 || watcher == null ||
                !watcher.retain()) {
            watcher = null;
        }
        Watcher owner = watcher;
        request.source_owner = owner;
        NearbyBulkCompression.Context context =
                wire.compressionContext(peer, null);
        long route_epoch = wire.compressionRouteEpoch(peer);
        long context_epoch = host.bulkContextEpoch();
        long profile_epoch = wire.compressionProfileEpoch(peer);
        if (owner != null && (owner.routeEpoch != route_epoch ||
                owner.contextEpoch != context_epoch ||
                owner.receiverEpoch != profile_epoch)) {
            owner.clearAcks();
            owner.routeEpoch = route_epoch;
            owner.contextEpoch = context_epoch;
            owner.receiverEpoch = profile_epoch;
            owner.policyEpoch++;
        }
        long source_epoch = owner == null ? 0 : owner.policyEpoch;
        long source_ack = owner == null ? 0 : owner.ack_sequence;
        NearbyBulkCompression.Context immutable_context = context == null
                || owner == null ? null
                : new NearbyBulkCompression.Context(
                context.peerSupports, context.cpuAvailable,
                context.memoryAvailable, owner.wire_rate,
                context.receiverDecodeNsPerByte);
        MeshChunkIndex serving_index = value;
        try {
        execute(claim, job -> {
            MeshChunkIndex serving_value = serving_index;
            byte[] response = null;
            try {
                if (serving_value == null) {
                    serving_value = media.index(asset.hash);
                }
                if (serving_value.size != asset.size ||
                        !serving_value.root.equals(asset.root)) {
                    throw new IOException("serve index");
                }
                if (context != null &&
                        context.peerSupports &&
                        context.cpuAvailable &&
                        context.memoryAvailable) {
                    codecForIo();
                }
                switch (frame.op) {
                case 1: {
                    if (verified) {
                        response = MeshSwarmV2.frame(2,
                                frame.token, asset.id, 0, 3, 0, EMPTY);
                    } else {
                        byte[] bits = download.availability.validatePage(
                                frame.number, serving_value, source);
                        response = MeshSwarmV2.frame(2,
                                frame.token, asset.id, frame.number, 1,
                                MeshSwarmV2.bits(asset.size, frame.number), bits);
                    }
                    break;
                }
                case 3: {
                    byte[] page = serving_value.page(frame.number);
                    response = MeshSwarmV2.frame(4, frame.token,
                            asset.id, frame.number, 0, 0, page);
                    break;
                }
                default: {
                    if (!verified) {
                        byte[] bits = download.availability.validatePage(
                                frame.number / 8192L, serving_value, source);
                        // A partial file serves only blocks its map has verified.
                        if (!MeshSwarmV2.bit(bits, (int) (frame.number % 8192L))) throw new IOException("unverified partial");
                    }
                    byte[] block = new byte[serving_value.length(frame.number)];
                    try (RandomAccessFile random = new RandomAccessFile(source, "r")) {
                        random.seek(MeshChunkIndex.offset(frame.number));
                        random.readFully(block);
                    }
                    // The block read back is checked against the index before it is sent; a
                    // mismatch leaves no response.
                    if (serving_value.valid(frame.number, block)) response = MeshSwarmV2.frame(
                            6, frame.token, asset.id,
                            frame.number, 0, 0, block);
                    if (response == null || immutable_context == null
                            || NearbyBulkCompression.veto(
                            immutable_context) != null) break;
                    NearbyBulkRecords.Workspace codec =
                            codecForIo();
                    if (codec == null) break;
                    synchronized (owner) {
                        if (owner.policy == null) {
                            owner.policy =
                                    NearbyBulkRecords.Policy.tryOpen(budget);
                        }
                    }
                    NearbyBulkRecords.Policy ratios = owner.policy;
                    if (ratios == null) break;
                    ratios.observeWireRate(source_epoch, source_ack,
                            immutable_context.wireBytesPerSecond);
                    long source_offset = MeshChunkIndex.offset(frame.number);
                    NearbyBulkCompression.Decision decision =
                            owner.policy.select(source,
                                    source_offset,
                                    asset.size - source_offset,
                                    immutable_context, source_epoch,
                                    profile_epoch, codec);
                    int compressed = codec.encodeInto(
                            response, 0, response, 0, response.length,
                            decision, immutable_context);
                    if (compressed != response.length) {
                        response = Arrays.copyOf(response, compressed);
                    }
                    break;
                }
                }
            } catch (Exception failure) {
                // Whatever response was built is handed to the scheduler below.
            }
            byte[] ready = response;
            MeshChunkIndex cacheable = serving_value;
            job.post(() -> {
                if (closed || paused || generation != lifecycle_epoch) return;
                NearbySwarmMedia.Asset current = host.asset(asset.id, true);
                if (current == null || !same(current, asset) || !peers.containsKey(peer) ||
                        (verified && !host.granted(asset))) return;
                // If the partial source retired but the file has since been installed and granted,
                // a built response is still sent and a missing one retried.
                if (!verified && (download.cancelled || allowed(download) == null)) {
                    if (!media.file(asset.hash).isFile() || !host.granted(asset)) return;
                    if (ready == null) {
                        request.retry = true;
                        return;
                    }
                }
                boolean queued_preparing_compressed =
                        ready != null && NearbyBulkRecords.isCompressed(ready);
                if (queued_preparing_compressed) {
                    NearbyBulkCompression.Context current_context =
                            wire.compressionContext(peer, null);
                    if (current_context == null ||
                            !current_context.peerSupports ||
                            !current_context.cpuAvailable ||
                            !current_context.memoryAvailable ||
                            wire.compressionProfileEpoch(peer) !=
                                    profile_epoch ||
                            wire.compressionRouteEpoch(peer) !=
                                    route_epoch ||
                            host.bulkContextEpoch() != context_epoch) {
                        request.retry = true;
                        return;
                    }
                }
                if (cacheable != null) cache(asset.hash, cacheable);
                if (ready != null) {
                    AckRecord record = null;
                    if (owner != null && frame.op == 5) {
                        record = new AckRecord(request.ack_credit,
                                ready.length, frame.number);
                    }
                    boolean sent;
                    try {
                        if (frame.op == 1) {
                            sent = wire.send(peer, ready);
                        } else {
                            sent = wire.sendOwned(peer, ready, claim);
                        }
                    } catch (Throwable thrown) {
                        if (record != null) record.credit.close();
                        throw thrown;
                    }
                    if (record != null) {
                        // The acknowledgement record is kept only if the frame went out and the
                        // same watcher with the same token is still registered; otherwise its
                        // credit is returned.
                        if (sent && source_watchers.get(peer) == owner &&
                                owner.token == frame.token) {
                            owner.remember(record);
                            request.ack_transferred = true;
                        } else record.credit.close();
                    }
                    if (sent && frame.op == 5) {
                        int blockBytes = (int) Math.min(PATCH, asset.size -
                                MeshChunkIndex.offset(frame.number));
                        servedBytes += blockBytes;
                        host.served(blockBytes);
                        if (NearbyBulkRecords.isCompressed(ready)) {
                            compressedSentFrames++;
                            compressedWireBytes += ready.length;
                            compressedRawBytes += blockBytes;
                        }
                    }
                }
                pumpLater();
            });
        }, 0, null);
        } catch (RejectedExecutionException failure) {
            // The rejected job has already released its claim.
        }
        return true;
    }
    /**
     * Runs only with no outstanding or pending work of any kind. The reservation is closed before
     * media.commit, which marks the row verified and checks that the download is still wanted.
     * Success completes playback, grants, announces the whole file, deletes the row and map file
     * and retires; failure defers and retires.
     */
    private void commit(Download download) {
        if (download.committing || download.jobs.get() != 0 || !download.blocks.isEmpty() || !download.writing.isEmpty() ||
                !download.index_requests.isEmpty() || !download.index_writing.isEmpty() || !download.checkpoint.isEmpty() || download.checkpoint_busy || download.checkpoint_count != 0 || download.index_busy || download.page_busy) {
            return;
        }
        download.committing = true;
        SQLiteDatabase database = host.db();
        try {
            service(download, job -> {
                boolean installed = false;
                try {
                    close(download.disk);
                    download.disk = null;
                    media.commit(download.file, download.asset.hash, download.asset.size,
                            download.index,
                            () -> database.execSQL("UPDATE wide_pending SET verified=1 WHERE hash=?",
                                    new Object[]{download.asset.hash}),
                            () -> !closed && !download.cancelled &&
                                    allowed(download) != null);
                    installed = true;
                } catch (Exception failure) {
                    // A failed commit defers the download below.
                }
                boolean success = installed;
                job.post(() -> {
                    if (!current(download)) return;
                    download.committing = false;
                    if (success && allowed(download) != null) {
                        if (download.playback != null) {
                            download.playback.complete(
                                    media.file(download.asset.hash));
                        }
                        host.grant(download.asset);
                        announce(download.asset, 0, null, true);
                        host.db().delete("wide_pending", "hash=?", new String[]{download.asset.hash});
                        retire(download);
                        download.map_file.delete();
                        host.changed();
                    } else {
                        defer(download);
                        retire(download);
                    }
                    pump();
                });
            });
        } catch (RejectedExecutionException failure) {
            download.committing = false;
        }
    }
    /**
     * Expires old acknowledgements, then drops watchers past their deadline, of departed peers or
     * of changed assets.
     */
    private void pruneWatchers() {
        for (Iterator<Map.Entry<String, Map<String, Watcher>>> assets = watchers.entrySet().iterator(); assets.hasNext(); ) {
            Map<String, Watcher> peer_watchers = assets.next().getValue();
            for (Iterator<Map.Entry<String, Watcher>> peer_watcher = peer_watchers.entrySet().iterator(); peer_watcher.hasNext(); ) {
                Map.Entry<String, Watcher> entry = peer_watcher.next();
                Watcher value = entry.getValue();
                value.expire(SystemClock.elapsedRealtime());
                NearbySwarmMedia.Asset current = host.asset(value.asset.id, true);
                if (value.until >= SystemClock.elapsedRealtime() && peers.containsKey(entry.getKey()) && current != null && same(current, value.asset)) continue;
                peer_watcher.remove();
                value.close();
            }
            if (peer_watchers.isEmpty()) assets.remove();
        }
    }
    /**
     * Creates a watcher only with the drain admission plus 132096 bytes free and a 1024-byte
     * ticket. A new token or id clears its acknowledgements; each request extends its deadline to
     * 90 s.
     */
    private void remember(String peer, NearbySwarmMedia.Asset asset, long token,
                          long page) {
        Map<String, Watcher> peer_watchers = watchers.get(asset.hash);
        Watcher value = peer_watchers == null ? null : peer_watchers.get(peer);
        if (value == null) {
            long required = io.drainAdmissionBytes() + 132096L;
            if (budget.availableBytes(NearbyMemoryBudget.Category.GENERAL) <
                    required) return;
            NearbyMemoryBudget.Ticket ticket = budget.tryAcquire(
                    1024L, NearbyMemoryBudget.Category.GENERAL);
            if (ticket == null) return;
            value = new Watcher(ticket, peer, controlPeers);
            if (peer_watchers == null) {
                peer_watchers = new TreeMap<>();
                watchers.put(asset.hash, peer_watchers);
            }
            peer_watchers.put(peer, value);
        }
        if (value.token != token ||
                (value.asset != null &&
                        !value.asset.id.equals(asset.id))) {
            value.clearAcks();
        }
        value.asset = asset;
        value.token = token;
        value.page = page;
        value.until = SystemClock.elapsedRealtime() + 90_000;
    }
    /**
     * Sends op 2 to each live watcher: the whole-file flag with no bitmap, or the page bitmap only
     * to watchers on that page. Stale watchers are removed and send failures ignored.
     */
    private void announce(NearbySwarmMedia.Asset asset, long page,
                          byte[] bits, boolean whole) {
        Map<String, Watcher> peer_watchers = watchers.get(asset.hash);
        if (peer_watchers == null) return;
        for (Iterator<Map.Entry<String, Watcher>> entries = peer_watchers.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry<String, Watcher> entry = entries.next();
            Watcher watcher = entry.getValue();
            NearbySwarmMedia.Asset current = host.asset(watcher.asset.id, true);
            if (watcher.until < SystemClock.elapsedRealtime() || !peers.containsKey(entry.getKey()) || current == null || !same(current, asset)) {
                entries.remove();
                watcher.close();
                continue;
            }
            if (whole || watcher.page == page) try {
                wire.send(entry.getKey(), MeshSwarmV2.frame(2, watcher.token, watcher.asset.id, whole ? 0 : page, whole ? 3 : 1, whole ? 0 : MeshSwarmV2.bits(asset.size, page), whole ? EMPTY : bits));
            } catch (Exception failure) {
            }
        }
        if (peer_watchers.isEmpty()) watchers.remove(asset.hash);
    }
    void prune() {
        if (closed) return;
        host.db().delete("wide_pending", "expires<=?", new String[]{"" + System.currentTimeMillis()});
        pump();
    }
    /**
     * Bumps the lifecycle epoch, cancels wakes and samples, drops peers, downloads, serves,
     * watchers and cache, cancels listed and queued jobs and shuts the executor down.
     */
    void pause() {
        if (closed || paused) return;
        lifecycle_epoch++;
        paused = true;
        wire.compressionReady();
        clearStageWaits();
        clearCreditWake();
        worker.removeCallbacks(tick);
        worker.removeCallbacks(wake);
        worker.removeCallbacks(sample);
        wake_queued.set(false);
        sampling = false;
        for (NearbyMemoryBudget.Ticket ticket : peers.values()) ticket.close();
        peers.clear();
        retireActive();
        clearServes();
        for (Map<String, Watcher> peer_watchers : watchers.values()) {
            for (Watcher watcher : peer_watchers.values()) watcher.close();
        }
        watchers.clear();
        clearCache();
        for (Job job : jobs) {
            job.claim.close();
            job.cancelQueued();
        }
        for (Runnable queued : io.shutdownNow()) {
            if (queued instanceof Job) ((Job) queued).cancelQueued();
        }
        closeCodecIfRetired();
    }
    /**
     * The executor was shut down by pause, so a new one is created; sampling restarts and every
     * row becomes due again.
     */
    void resume() {
        if (closed || !paused) return;
        lifecycle_epoch++;
        paused = false;
        wire.compressionReady();
        // The previous executor was shut down on pause.
        io = new NearbyFileExecutor();
        sampled_context = Long.MIN_VALUE;
        observed_window = 0;
        host.db().execSQL("UPDATE wide_pending SET retry_after=0");
        pump();
    }
    /**
     * Runs pause() first, then marks closed and releases the wake slot and remaining state; a
     * second close finds each collection already empty.
     */
    @Override
    public void close() {
        pause();
        closed = true;
        clearStageWaits();
        clearCreditWake();
        close(wake_slot);
        wake_slot = null;
        worker.removeCallbacks(tick);
        clearServes();
        retireActive();
        for (Map<String, Watcher> peer_watchers : watchers.values()) {
            for (Watcher watcher : peer_watchers.values()) watcher.close();
        }
        watchers.clear();
        for (NearbyMemoryBudget.Ticket ticket : peers.values()) ticket.close();
        peers.clear();
        clearCache();
        for (Job job : jobs) {
            job.claim.close();
            job.cancelQueued();
        }
        for (Runnable queued : io.shutdownNow()) {
            if (queued instanceof Job) ((Job) queued).cancelQueued();
        }
        closeCodecIfRetired();
    }
}
