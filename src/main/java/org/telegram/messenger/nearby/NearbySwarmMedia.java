/*
 * Keeps a SQLite record of which media hashes are public and until when, in the app's no-backup
 * directory, and fronts a NearbySwarmWide engine that does the block exchange. The engine is
 * created lazily, on the first call that needs it. Callers feed in published messages, peer lists
 * and incoming frames. Many entry points return early once closed, and several act only after the
 * engine exists. The engine calls back through a Host for the database, the bulk-context
 * suppliers, asset authorization and the public-file table, and it reports traffic into the
 * counter fields. A pause is remembered, so an engine created later starts paused.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.json.JSONObject;
import org.telegram.messenger.StreamingMedia;

/**
 * Nearby swarm media store: remembers which files are public in a private
 * SQLite database and lazily starts a {@link NearbySwarmWide} engine for
 * block exchange with peers.
 */
final class NearbySwarmMedia extends SQLiteOpenHelper implements AutoCloseable {
    /**
     * Passed unchanged to the engine when it is created; this class never calls it itself.
     */
    interface Wire {
        boolean send(String device, byte[] frame);

        boolean sendOwned(String device, byte[] frame, NearbyImmutableFrame.ProducerCredit release);

        void compressionReady();

        NearbyBulkCompression.Context compressionContext(String device, String marker);

        long compressionRouteEpoch(String device);

        long compressionProfileEpoch(String device);
    }

    /**
     * The Host returns no asset when this lookup yields null, so a null result here means the
     * media id is not served.
     */
    interface Authorization {
        MeshMessage get(String mediaId, boolean roundVideo);
    }

    static final class Asset {
        final String id;
        final String hash;
        final String root;
        final long size;
        final long expires;
        final boolean attachment;

        /**
         * A missing "hash" or "chunk_root" reads as an empty string and a missing "size" as 0, so
         * an incomplete descriptor still constructs and is rejected only by descriptor().
         */
        Asset(MeshMessage message) {
            JSONObject descriptor = MeshContent.read(message.text);
            attachment = MeshContent.media(descriptor);
            id = message.id;
            hash = descriptor.optString("hash");
            root = descriptor.optString("chunk_root");
            size = descriptor.optLong("size");
            expires = message.expires;
        }

        /**
         * Requires an attachment, two 64-character lowercase hex digests and a size accepted by
         * MeshMedia.validSize; uppercase hex fails the patterns.
         */
        boolean descriptor() {
            return attachment && hash.matches("[a-f0-9]{64}") &&
                    root.matches("[a-f0-9]{64}") && MeshMedia.validSize(size);
        }
    }

    /**
     * Filled in only by the Host callbacks received(), invalid() and served().
     */
    volatile long servedBytes, receivedBytes, invalidBlocks;
    volatile int peakInFlight;
    /**
     * Counts blocks received per peer id; peers(Map) drops the entries of peers that are no longer
     * listed.
     */
    final Map blocksByPeer = new TreeMap<>();

    private LongSupplier bulkEpoch = () -> 0L;
    private BooleanSupplier bulkCallHealthy = () -> true;
    /**
     * Defaults to twice the processor count, and never below 1; 4 processors give 8 workers.
     */
    private IntSupplier bulkAllowance = () ->
            Math.max(1, Runtime.getRuntime().availableProcessors() * 2);
    private boolean paused;
    private volatile boolean closed;

    private final Context context;
    private final NearbyMemoryBudget resources;
    private final MeshMedia media;
    private final Handler worker;
    private final Wire wire;
    private final Authorization authorize;
    private final Runnable changed;
    private volatile NearbySwarmWide wide;

    /**
     * Canonicalizes the no-backup root first, so only the final name can differ from its canonical
     * form. A name that resolves elsewhere, such as through a symlink, raises an IOException,
     * which becomes an IllegalStateException and makes the constructor fail.
     */
    private static File privateLocation(Context target, String name) {
        try {
            File root = target.getNoBackupFilesDir().getCanonicalFile();
            File location = new File(root, name);
            if (!location.equals(location.getCanonicalFile())) {
                throw new IOException("symlink swarm storage");
            }
            return location;
        } catch (IOException e) {
            throw new IllegalStateException("swarm storage", e);
        }
    }

    NearbySwarmMedia(Context context, MeshMedia media, Handler worker, Wire wire,
                     Authorization authorize, Runnable changed) {
        this(context, media, worker, wire, authorize, changed,
                NearbyMemoryBudget.process());
    }

    NearbySwarmMedia(Context context, MeshMedia media, Handler worker, Wire wire,
                     Authorization authorize, Runnable changed,
                     NearbyMemoryBudget resources) {
        // Schema version 5; the onUpgrade steps are keyed to this number.
        super(context, privateLocation(context, "nearby-swarm.db")
                .getAbsolutePath(), null, 5);
        this.resources = Objects.requireNonNull(resources);
        this.context = context;
        this.media = media;
        this.worker = worker;
        this.wire = wire;
        this.authorize = authorize;
        this.changed = changed;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE public_files(hash TEXT PRIMARY KEY,expires INTEGER NOT NULL)");
        NearbySwarmWide.schema(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int old, int current) {
        // Each step checks only the old version, so upgrading from 1 applies every step in turn.
        if (old < 2) {
            database.execSQL("ALTER TABLE pending ADD COLUMN verified INTEGER NOT NULL DEFAULT 0");
        }
        if (old < 3) {
            database.execSQL("ALTER TABLE pending ADD COLUMN retry_after INTEGER NOT NULL DEFAULT 0");
            database.execSQL("CREATE INDEX pending_retry ON pending(retry_after)");
        }
        // Runs before the version 5 copy, so wide_pending exists when the copy runs; INSERT OR
        // IGNORE then keeps any rows already there.
        NearbySwarmWide.schema(database);
        if (old < 5) {
            database.execSQL("INSERT OR IGNORE INTO wide_pending(hash,id,expires,verified,retry_after) " +
                    "SELECT hash,id,expires,verified,retry_after FROM pending");
        }
    }

    private NearbySwarmWide wide() {
        // The Host methods read the supplier fields on every call, so a later setBulkContext also
        // reaches an engine that already exists.
        if (wide == null) {
            wide = new NearbySwarmWide(context, media, worker, wire,
                    new NearbySwarmWide.Host() {
                        @Override
                        public SQLiteDatabase db() {
                            return getWritableDatabase();
                        }

                        @Override
                        public int allowedWorkers() {
                            return bulkAllowance.getAsInt();
                        }

                        @Override
                        public long bulkContextEpoch() {
                            return bulkEpoch.getAsLong();
                        }

                        @Override
                        public boolean callHealthy() {
                            return bulkCallHealthy.getAsBoolean();
                        }

                        @Override
                        public NearbySwarmMedia.Asset asset(String id, boolean round) {
                            // Returns null when closed, when authorization fails, or when the
                            // authorized descriptor is invalid; the engine sees all three cases
                            // the same way.
                            if (closed) {
                                return null;
                            }
                            MeshMessage authorized = authorize.get(id, round);
                            if (authorized == null) {
                                return null;
                            }
                            NearbySwarmMedia.Asset value = new NearbySwarmMedia.Asset(authorized);
                            return value.descriptor() ? value : null;
                        }

                        @Override
                        public void grant(NearbySwarmMedia.Asset value) {
                            markPublic(value);
                        }

                        @Override
                        public boolean granted(NearbySwarmMedia.Asset value) {
                            return publicFile(value);
                        }

                        @Override
                        public void received(String peer, int bytes, int inFlight) {
                            receivedBytes += bytes;
                            // The first block from a peer stores 1, and later blocks add 1 to the
                            // stored count.
                            blocksByPeer.merge(peer, 1, (left, right) -> (Integer) left + (Integer) right);
                            peakInFlight = Math.max(peakInFlight, inFlight);
                        }

                        @Override
                        public void changed() {
                            NearbySwarmMedia.this.changed.run();
                        }

                        @Override
                        public void invalid() {
                            invalidBlocks++;
                        }

                        @Override
                        public void served(int bytes) {
                            servedBytes += bytes;
                        }
                    },
                    resources);
            // Carries over a pause() that came before the engine existed.
            if (paused) {
                wide.pause();
            }
        }
        return wide;
    }

    void setBulkContext(LongSupplier epoch, BooleanSupplier healthy,
                        IntSupplier allowance) {
        bulkEpoch = Objects.requireNonNull(epoch);
        bulkCallHealthy = Objects.requireNonNull(healthy);
        bulkAllowance = Objects.requireNonNull(allowance);
    }

    void pause() {
        paused = true;
        if (wide != null) {
            wide.pause();
        }
    }

    void resume() {
        // After close the paused flag stays as it was, so a closed store cannot be resumed.
        if (closed) {
            return;
        }
        paused = false;
        if (wide != null) {
            wide.resume();
        }
    }

    boolean canReceiveFrom(String sender) {
        // Reads the volatile field once, so the null check and the call use the same engine.
        NearbySwarmWide active = wide;
        return !closed && active != null && active.canReceiveFrom(sender);
    }

    boolean canReceiveOwnedControlFrom(String sender) {
        NearbySwarmWide active = wide;
        // Unlike canReceiveFrom, this also refuses while paused.
        return !closed && !paused && active != null &&
                active.canReceiveOwnedControlFrom(sender);
    }

    boolean receiveOwnedControl(String sender, byte[] frame) {
        NearbySwarmWide active = wide;
        return !closed && !paused && active != null &&
                active.receiveOwnedControl(sender, frame);
    }

    double compressionDecodeNsPerByte() {
        NearbySwarmWide active = wide;
        // Reports 0.0 until an engine has been created.
        return active == null ? 0.0 : active.compressionDecodeNsPerByte();
    }

    long compressionProfileEpoch() {
        NearbySwarmWide active = wide;
        return active == null ? 0L : active.compressionProfileEpoch();
    }

    void published(MeshMessage message) {
        if (closed) {
            return;
        }
        NearbySwarmMedia.Asset asset = new NearbySwarmMedia.Asset(message);
        // Marks the asset only if its descriptor is valid and the file already exists locally
        // under its hash.
        if (asset.descriptor() && media.file(asset.hash).isFile()) {
            markPublic(asset);
        }
    }

    private void markPublic(NearbySwarmMedia.Asset asset) {
        if (closed) {
            return;
        }
        // Two steps: insert the row if it is absent, then raise expires to the larger value. A
        // stored 1000 with a new 800 stays 1000, and a new 1200 becomes 1200.
        getWritableDatabase().execSQL(
                "INSERT OR IGNORE INTO public_files(hash,expires) VALUES(?,?)",
                new Object[]{asset.hash, asset.expires});
        getWritableDatabase().execSQL(
                "UPDATE public_files SET expires=MAX(expires,?) WHERE hash=?",
                new Object[]{asset.expires, asset.hash});
    }

    private boolean publicFile(NearbySwarmMedia.Asset asset) {
        if (closed) {
            return false;
        }
        // The current time is bound as a string. The row counts only while expires is strictly
        // later than now, which matches prune deleting rows at or before now.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT expires FROM public_files WHERE hash=? AND expires>?",
                new String[]{asset.hash, System.currentTimeMillis() + ""})) {
            return cursor.moveToFirst();
        }
    }

    boolean want(MeshMessage message) {
        if (closed) {
            return false;
        }
        NearbySwarmMedia.Asset asset = new NearbySwarmMedia.Asset(message);
        // An invalid descriptor returns false before wide() runs, so it never creates the engine.
        return asset.descriptor() && wide().want(asset);
    }

    StreamingMedia.Reader playback(MeshMessage message) {
        if (closed) {
            return null;
        }
        // Does not check the descriptor here; the asset goes to the engine as built.
        return wide().playback(new NearbySwarmMedia.Asset(message));
    }

    void peers(Collection<String> currentPeers) {
        Map<String, Integer> compatible = new TreeMap<>();
        for (String peer : currentPeers) {
            // Every peer gets the value 2 and goes through the map overload.
            compatible.put(peer, 2);
        }
        peers(compatible);
    }

    void peers(Map<String, Integer> currentPeers) {
        if (closed) {
            return;
        }
        // Trims the per-peer statistics before the engine is created or updated.
        blocksByPeer.keySet().retainAll(currentPeers.keySet());
        wide().peers(currentPeers);
    }

    void pump() {
        // Unlike peers or want, this never creates the engine.
        if (!closed && wide != null) {
            wide.pump();
        }
    }

    void memoryPressure() {
        NearbySwarmWide active = wide;
        if (!closed && active != null) {
            active.memoryPressure();
        }
    }

    /** Forwards frames of type 11 whose second byte is 2 or that carry a compressed record. */
    void receive(String sender, byte[] frame) {
        // Drops the frame when the store is closed or paused, when the frame is null, or when it
        // is shorter than 3 bytes. The length check comes before the byte reads. Only frames that
        // pass reach wide(), which may create the engine.
        if (closed || paused || frame == null || frame.length < 3 ||
                frame[0] != 11 ||
                (frame[1] != 2 &&
                        !NearbyBulkRecords.isCompressed(frame))) {
            return;
        }
        wide().receive(sender, frame);
    }

    void prune() {
        if (closed) {
            return;
        }
        long now = System.currentTimeMillis();
        // Removes hashes whose expiry has passed, then lets an existing engine prune its own
        // state.
        getWritableDatabase().delete("public_files", "expires<=?", new String[]{now + ""});
        if (wide != null) {
            wide.prune();
        }
    }

    @Override
    public synchronized void close() {
        // Synchronized and idempotent, so only the first call gets past the check.
        if (closed) {
            return;
        }
        // Set before anything is closed, so calls racing with close bail out on the flag.
        closed = true;
        if (wide != null) {
            // The engine is closed before the helper closes the database that it reaches through
            // Host.db().
            wide.close();
        }
        super.close();
    }
}
