/*
 * Keeps a local SQLite store of identity certificates, this device's enrolled reward identities
 * and queued claims, enrolls the device's public key with each eligible logged-in account, and
 * submits queued claims one at a time. Notifications arrive on the UI thread and are posted to the
 * worker handler, which runs refresh (enrollment requests) and then schedule and flush (claim
 * submission). Both request paths pair a generation counter with a 15 s timeout runnable, so a
 * response that arrives after its request was given up on is ignored. own() picks the first stored
 * identity that still verifies and binds the current key, and caches it; refresh clears that cache
 * whenever it writes a new row. Only `closed` is volatile; the other mutable fields are used
 * without locking.
 */
package org.telegram.messenger.nearby;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.owpengram.TgCheckout;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

class NearbyRewardAccounts extends SQLiteOpenHelper implements NotificationCenter.NotificationCenterDelegate, AutoCloseable {
    private final Handler worker;
    /**
     * Raw supplier whose value is cast to KeyPair at each use; a null value makes own() and
     * refresh() return early.
     */
    private final Supplier keys;
    private final Runnable changed;
    private final boolean enabled;
    /**
     * Account slot to the generation of its in-flight enrollment request; refresh skips any slot
     * with an entry, and only the handler holding the matching generation may remove it.
     */
    private final Map<Integer, Long> enrolling = new HashMap<>();
    /**
     * Slots registered with NotificationCenter, so close() unregisters exactly those.
     */
    private final Set<Integer> observed = new HashSet<>();
    /**
     * Time of the last enrollment attempt per slot; refresh skips a slot for 3600000 ms unless
     * forced, and failures store now - 3540000, which allows the next attempt after 60000 ms.
     */
    private final Map<Integer, Long> checked = new HashMap<>();
    private volatile boolean closed;
    /**
     * True while flushTask is posted, so schedule() does not stack posts.
     */
    private boolean scheduled;
    /**
     * Set while a claim request is in flight; flush() returns early, so at most one claim is
     * pending.
     */
    private boolean claiming;
    /**
     * Slot whose user's rows sort first in own(); -1 means none.
     */
    private int preferred = -1;
    /**
     * Bumped for each claim request and on its timeout, so a stale response fails the generation
     * check.
     */
    private long claimGeneration;
    private long enrollGeneration;
    /**
     * The cached* fields hold the last certificate own() accepted: expiry in ms, owning user,
     * slot, active flag and the public key it was checked against.
     */
    private long cachedExpires;
    private long cachedOwner;
    private boolean cachedActive;
    private long emptyUntil;
    private JSONObject cachedOwn;
    private PublicKey cachedKey;
    private int cachedSlot = -1;
    /**
     * scheduled is cleared before flush() so the schedule() calls inside flush can post again.
     */
    private final Runnable flushTask = () -> {
        scheduled = false;
        flush();
    };

    NearbyRewardAccounts(Context context, Handler worker, Supplier keys, Runnable changed, boolean enabled) {
        this(context, worker, keys, changed, enabled, "nearby_relay_rewards.db");
    }

    NearbyRewardAccounts(Context context, Handler worker, Supplier keys, Runnable changed, boolean enabled, String name) {
        // Schema version 1 with no upgrade steps.
        super(context, name, null, 1);
        this.worker = worker;
        this.keys = keys;
        this.changed = changed;
        this.enabled = enabled;
        // Registration runs on the UI thread and checks closed first, so closing before it runs
        // registers nothing; slots 0 to 49 are each recorded in observed.
        AndroidUtilities.runOnUIThread(() -> {
            if (!closed && enabled) {
                for (int a = 0; a < 50; ++a) {
                    observed.add(a);
                    NotificationCenter notificationCenter = NotificationCenter.getInstance(a);
                    notificationCenter.addObserver(this, NotificationCenter.didReceiveNewMessages);
                    notificationCenter.addObserver(this, NotificationCenter.didUpdateConnectionState);
                    notificationCenter.addObserver(this, NotificationCenter.mainUserInfoChanged);
                }
            }
        });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Certificates keyed by the hash that remember() returns; the expiry index serves
        // pruneCertificates.
        db.execSQL("CREATE TABLE certificates(hash TEXT PRIMARY KEY,certificate TEXT NOT NULL,expires INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX certificates_expiry ON certificates(expires)");
        // One row per alias; the active flag and the checked time decide the order in which own()
        // tries rows.
        db.execSQL("CREATE TABLE own(alias TEXT PRIMARY KEY,user INTEGER NOT NULL,issuer TEXT NOT NULL,certificate TEXT NOT NULL,active INTEGER NOT NULL,expires INTEGER NOT NULL,checked INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE peer(peer TEXT PRIMARY KEY,certificate TEXT NOT NULL,expires INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE candidates(id TEXT PRIMARY KEY,sender TEXT NOT NULL,relay TEXT NOT NULL,origin TEXT NOT NULL,kind TEXT NOT NULL,media TEXT NOT NULL,media_size INTEGER NOT NULL,expires INTEGER NOT NULL,first_wall INTEGER NOT NULL DEFAULT 0,first_mono INTEGER NOT NULL DEFAULT 0,retry INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX candidates_retry ON candidates(retry)");
        db.execSQL("CREATE INDEX candidates_expiry ON candidates(expires)");
        // One receipt per (id, relay); cert1 to cert3 hold certificate hashes, so
        // pruneCertificates can see which certificates are still referenced.
        db.execSQL("CREATE TABLE receipts(id TEXT NOT NULL,relay TEXT NOT NULL,receipt TEXT NOT NULL,cert1 TEXT NOT NULL,cert2 TEXT NOT NULL,cert3 TEXT NOT NULL,expires INTEGER NOT NULL,retry INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(id,relay))");
        db.execSQL("CREATE INDEX receipts_retry ON receipts(retry)");
        db.execSQL("CREATE INDEX receipts_expiry ON receipts(expires)");
        // Queued claims; owner and issuer pick the account that submits each one, and retry is the
        // earliest time in ms at which flush may send it.
        db.execSQL("CREATE TABLE claims(id TEXT PRIMARY KEY,owner INTEGER NOT NULL,issuer TEXT NOT NULL,claim TEXT NOT NULL,cert1 TEXT NOT NULL,cert2 TEXT NOT NULL,cert3 TEXT NOT NULL,expires INTEGER NOT NULL,retry INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX claims_retry ON claims(retry)");
        db.execSQL("CREATE INDEX claims_expiry ON claims(expires)");
        // Matches flush's per-account lookup, which filters on owner and issuer and orders by
        // retry.
        db.execSQL("CREATE INDEX claims_wallet ON claims(owner,issuer,retry)");
        // Builds six indexes, claims_cert1..3 and receipts_cert1..3, for the NOT EXISTS lookups in
        // pruneCertificates.
        for (String table : new String[] {"claims", "receipts"}) {
            for (int certificate = 1; certificate <= 3; ++certificate)
                db.execSQL("CREATE INDEX " + table + "_cert" + certificate + " ON " + table + "(cert" + certificate + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Decodes the identity payload, with 2048 passed to decode, and looks up the own row by alias
     * and iss; returns that row's user, or 0 when no row matches or any step throws.
     */
    static long owner(JSONObject identity, SQLiteDatabase db) {
        try {
            JSONObject payload = new JSONObject(new String(NearbyRewardProof.decode(identity.getString("payload"), 2048), StandardCharsets.UTF_8));
            try (Cursor cursor = db.rawQuery("SELECT user FROM own WHERE alias=? AND issuer=?", new String[] { payload.getString("alias"), payload.getString("iss") })) {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the first slot from 0 to 49 that is activated, supported, logged in as owner and
     * reports the same issuer; a slot that throws is skipped, and -1 means no match.
     */
    private int account(long owner, String issuer) {
        for (int a = 0; a < 50; ++a) {
            try {
                if (UserConfig.getInstance(a).isClientActivated() && TgCheckout.supports(a) && UserConfig.getInstance(a).getClientUserId() == owner && NearbyIdentityCertificates.issuer(a).equals(issuer))
                    return a;
            } catch (Exception ignored) {
            }
        }
        return -1;
    }

    /**
     * Returns the stored identity certificate for the current key, or null; with active set, only
     * a row flagged active qualifies. A cache hit needs an unexpired entry, the same public key
     * and the cached slot still logged in as cachedOwner. A hit with active requested but an
     * inactive entry returns null without querying.
     */
    JSONObject own(boolean active) {
        if (!enabled || keys.get() == null) return null;
        long now = System.currentTimeMillis();
        if (cachedOwn != null && cachedExpires > now && ((KeyPair) keys.get()).getPublic().equals(cachedKey) && UserConfig.getInstance(cachedSlot).isClientActivated() && UserConfig.getInstance(cachedSlot).getClientUserId() == cachedOwner) {
            return active && !cachedActive ? null : cachedOwn;
        }
        if (now < emptyUntil) return null;
        // Rows sort active first, then those of the preferred slot's user, then the most recently
        // checked. With no preferred slot the parameter is 0, and refresh only stores users above
        // 0.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT user,issuer,certificate,active FROM own WHERE expires>? ORDER BY active DESC,CASE WHEN user=? THEN 0 ELSE 1 END,checked DESC", new String[] { now + "", (preferred >= 0 ? UserConfig.getInstance(preferred).getClientUserId() : 0L) + "" })) {
            while (cursor.moveToNext()) {
                int account = account(cursor.getLong(0), cursor.getString(1));
                // Rows whose owner is not logged in now, or that are inactive when active is
                // required, are passed over.
                if (account < 0 || (active && cursor.getInt(3) == 0)) continue;
                try {
                    JSONObject certificate = new JSONObject(cursor.getString(2));
                    JSONObject valid = NearbyRewardProof.verifyIdentity(certificate, NearbyIdentityCertificates.authority(account), now);
                    // The certificate must bind the current key, so rows enrolled under an older
                    // key are skipped.
                    if (valid.getString("key_sha256").equals(NearbyRewardProof.hash(((KeyPair) keys.get()).getPublic().getEncoded()))) {
                        cachedOwn = certificate;
                        // exp is in seconds and is scaled to ms so that it can be compared with
                        // currentTimeMillis.
                        cachedExpires = valid.getLong("exp") * 1000L;
                        cachedOwner = cursor.getLong(0);
                        cachedSlot = account;
                        cachedActive = cursor.getInt(3) != 0;
                        cachedKey = ((KeyPair) keys.get()).getPublic();
                        return certificate;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        // Negative cache: for 5 s after a plain-lookup miss, calls return null without querying.
        // Clearing emptyUntil ends it early.
        if (!active) emptyUntil = now + 5000;
        return null;
    }

    /**
     * Verifies against the authority of the first eligible slot and tries the next slot whenever
     * authority lookup or verification throws. If every slot fails it throws the last exception,
     * or "issuer unavailable" when no slot was eligible.
     */
    JSONObject verify(JSONObject certificate, long now) {
        Exception failure = new GeneralSecurityException("issuer unavailable");
        for (int a = 0; a < 50; ++a) {
            try {
                if (UserConfig.getInstance(a).isClientActivated() && TgCheckout.supports(a))
                    return NearbyRewardProof.verifyIdentity(certificate, NearbyIdentityCertificates.authority(a), now);
            } catch (Exception e) {
                failure = e;
            }
        }
        // The throw keyword tells the compiler the method ends here.
        throw sneakyThrow(failure);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * For each eligible slot, sends an enroll request that binds the device key to that account,
     * then schedules a flush.
     */
    void refresh(boolean force) {
        if (closed || !enabled || keys.get() == null) return;
        long now = System.currentTimeMillis();
        for (int a = 0; a < 50; ++a) {
            long user = UserConfig.getInstance(a).getClientUserId();
            // && binds tighter than ||, so the one-hour throttle applies only when force is false;
            // a slot must also be connected and have no request pending.
            if (!UserConfig.getInstance(a).isClientActivated() || !TgCheckout.supports(a) || user <= 0 || enrolling.containsKey(a) || !force && now - checked.getOrDefault(a, 0L) < 3600000 || ConnectionsManager.getInstance(a).getConnectionState() != ConnectionsManager.ConnectionStateConnected)
                continue;
            // Stamped before sending, so a repeat call within the hour does not resend even if
            // sending throws.
            checked.put(a, now);
            int account = a;
            try {
                KeyPair pair = (KeyPair) keys.get();
                String key = NearbyRewardProof.encode(pair.getPublic().getEncoded());
                String authority = NearbyIdentityCertificates.issuer(a);
                // The signed text joins a fixed label, the issuer, the user id and the encoded key
                // with newlines, tying the proof to this user and issuer.
                JSONObject params = new JSONObject().put("key", key).put("proof", NearbyRewardProof.sign(pair, ("tg.nearby.relay.bind.v1\n" + authority + "\n" + user + "\n" + key).getBytes(StandardCharsets.UTF_8)));
                long generation = ++enrollGeneration;
                enrolling.put(a, generation);
                // A one-element array lets expire read the request id, which is only known after
                // sendRequest returns.
                int[] handle = new int[] { 0 };
                // Runs 15 s after sending unless the response removed it, and acts only if its
                // generation is still current: it cancels the request and sets checked so that a
                // retry is allowed after 60 s.
                Runnable expire = () -> {
                    if (enrolling.getOrDefault(account, 0L) == generation) {
                        enrolling.remove(account);
                        ConnectionsManager.getInstance(account).cancelRequest(handle[0], true);
                        checked.put(account, System.currentTimeMillis() - 3540000L);
                    }
                };
                handle[0] = ConnectionsManager.getInstance(a).sendRequest(new Request("tg.nearby.relay.enroll", params), (response, error) -> worker.post(() -> {
                    // The generation check that follows drops a response for a request that expire
                    // already abandoned.
                    worker.removeCallbacks(expire);
                    if (closed || enrolling.getOrDefault(account, 0L) != generation) return;
                    enrolling.remove(account);
                    try {
                        if (error != null || !(response instanceof TLRPC.TL_dataJSON)) throw new GeneralSecurityException("enrollment unavailable");
                        // The account may have logged out or changed user or issuer while the
                        // request was pending; the result is then dropped, and the return skips
                        // the 60 s retry stamp.
                        if (!UserConfig.getInstance(account).isClientActivated() || UserConfig.getInstance(account).getClientUserId() != user || !authority.equals(NearbyIdentityCertificates.issuer(account)))
                            return;
                        JSONObject result = new JSONObject(((TLRPC.TL_dataJSON) response).data);
                        JSONObject identity = result.getJSONObject("certificate");
                        JSONObject valid = NearbyRewardProof.verifyIdentity(identity, NearbyIdentityCertificates.authority(account), System.currentTimeMillis());
                        // A stored certificate for the same alias and issuer with more than
                        // 86400000 ms left, which binds the same key hash, is kept in place of the
                        // new one.
                        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT certificate FROM own WHERE alias=? AND issuer=? AND expires>?", new String[] { valid.getString("alias"), authority, (System.currentTimeMillis() + 86400000L) + "" })) {
                            if (cursor.moveToFirst()) {
                                JSONObject stored = new JSONObject(cursor.getString(0));
                                JSONObject accepted = NearbyRewardProof.verifyIdentity(stored, NearbyIdentityCertificates.authority(account), System.currentTimeMillis());
                                if (accepted.getString("key_sha256").equals(valid.getString("key_sha256"))) {
                                    identity = stored;
                                    valid = accepted;
                                }
                            }
                        }
                        // Rejects a certificate that binds a key other than the one that signed
                        // the enrollment proof.
                        if (!valid.getString("key_sha256").equals(NearbyRewardProof.hash(pair.getPublic().getEncoded())))
                            return;
                        ContentValues values = new ContentValues();
                        values.put("alias", valid.getString("alias"));
                        values.put("user", user);
                        values.put("issuer", authority);
                        values.put("certificate", identity.toString());
                        values.put("active", result.optBoolean("active") ? 1 : 0);
                        values.put("expires", valid.getLong("exp") * 1000L);
                        values.put("checked", System.currentTimeMillis());
                        // Clearing the cache and the negative cache makes the next own() re-read
                        // the table.
                        cachedOwn = null;
                        emptyUntil = 0;
                        // Stored by hash before the own row is written.
                        remember(identity);
                        getWritableDatabase().insertWithOnConflict("own", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        // The first active enrollment becomes preferred only when no slot is
                        // preferred yet.
                        if (result.optBoolean("active") && preferred < 0) preferred = account;
                        changed.run();
                        schedule(0);
                        return;
                    } catch (Exception ignored) {
                    }
                    // Any failure above allows another attempt after 60 s.
                    checked.put(account, System.currentTimeMillis() - 3540000L);
                }));
                worker.postDelayed(expire, 15000);
            } catch (Exception ignored) {
                // Frees the slot for later calls; checked stays stamped, so an unforced retry
                // waits the full hour.
                enrolling.remove(a);
            }
        }
        schedule(0);
    }

    /**
     * Keys the certificate by the hash of its payload string's UTF-8 bytes and stores exp scaled
     * from seconds to ms. On a duplicate hash the existing row is kept, and the hash is returned
     * either way.
     */
    String remember(JSONObject certificate) throws GeneralSecurityException, JSONException {
        String hash = NearbyRewardProof.hash(certificate.getString("payload").getBytes(StandardCharsets.UTF_8));
        JSONObject payload = new JSONObject(new String(NearbyRewardProof.decode(certificate.getString("payload"), 2048), StandardCharsets.UTF_8));
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("certificate", certificate.toString());
        values.put("expires", payload.getLong("exp") * 1000L);
        getWritableDatabase().insertWithOnConflict("certificates", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return hash;
    }

    JSONObject certificate(String hash) throws JSONException {
        // Input that is not 64 lowercase hex characters returns null without a query, just like a
        // missing row.
        if (!hash.matches("[a-f0-9]{64}")) return null;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT certificate FROM certificates WHERE hash=?", new String[] { hash })) {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        }
    }

    /**
     * Works on a copy made through toString; the sender, relay and recipient certificates are each
     * stored and replaced by their hashes.
     */
    JSONObject compact(JSONObject payload) throws GeneralSecurityException, JSONException {
        JSONObject copy = new JSONObject(payload.toString());
        for (String name : new String[] { "sender", "relay", "recipient" }) copy.put(name, remember(payload.getJSONObject(name)));
        return copy;
    }

    /**
     * Reverses compact on a copy: string fields are looked up as hashes, object fields are left as
     * they are, and an unknown hash throws.
     */
    JSONObject hydrate(JSONObject payload) throws GeneralSecurityException, JSONException {
        JSONObject copy = new JSONObject(payload.toString());
        for (String name : new String[] { "sender", "relay", "recipient" }) {
            Object stored = copy.get(name);
            if (stored instanceof String) {
                JSONObject certificate = certificate((String) stored);
                if (certificate == null) throw new GeneralSecurityException("missing receipt certificate");
                copy.put(name, certificate);
            }
        }
        return copy;
    }

    /**
     * Stores the compacted receipt's three certificate hashes in their own columns, where
     * pruneCertificates checks for references.
     */
    void certificateColumns(ContentValues values, JSONObject receipt) throws JSONException {
        values.put("cert1", receipt.getString("sender"));
        values.put("cert2", receipt.getString("relay"));
        values.put("cert3", receipt.getString("recipient"));
    }

    void pruneCertificates(long now) {
        // Deletes at most 100 expired certificates per call, and only those that no receipt or
        // claim references.
        getWritableDatabase().execSQL("DELETE FROM certificates WHERE hash IN (SELECT hash FROM certificates c WHERE expires<=? AND NOT EXISTS(SELECT 1 FROM receipts r WHERE r.cert1=c.hash OR r.cert2=c.hash OR r.cert3=c.hash) AND NOT EXISTS(SELECT 1 FROM claims q WHERE q.cert1=c.hash OR q.cert2=c.hash OR q.cert3=c.hash) LIMIT 100)", new Object[] { now });
    }

    /**
     * A delayed request leaves an existing post alone, while delay 0 replaces it. For example,
     * with a flush pending in 30 s, schedule(0) reposts it to run at once, and schedule(1000) is
     * ignored.
     */
    void schedule(long delay) {
        if (closed || !enabled) return;
        if (scheduled) {
            if (delay > 0) return;
            worker.removeCallbacks(flushTask);
        }
        scheduled = true;
        worker.postDelayed(flushTask, delay);
    }

    /**
     * Drops expired claims, finds the first connected slot with a claim that is due, and sends
     * that single claim.
     */
    private void flush() {
        if (closed || !enabled || claiming) return;
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.delete("claims", "expires<=?", new String[] { now + "" });
        String id = null, claim = null;
        int account = -1;
        long wake = Long.MAX_VALUE;
        for (int a = 0; a < 50; ++a) {
            if (!UserConfig.getInstance(a).isClientActivated() || !TgCheckout.supports(a) || ConnectionsManager.getInstance(a).getConnectionState() != ConnectionsManager.ConnectionStateConnected)
                continue;
            // Per slot, the claim for its user and issuer with the earliest retry time, ties
            // broken by id.
            try (Cursor cursor = db.rawQuery("SELECT id,claim,retry FROM claims WHERE owner=? AND issuer=? ORDER BY retry,id LIMIT 1", new String[] { UserConfig.getInstance(a).getClientUserId() + "", NearbyIdentityCertificates.issuer(a) })) {
                if (!cursor.moveToFirst()) continue;
                long retry = cursor.getLong(2);
                // Claims not yet due only lower wake, so flush can sleep until the earliest one
                // across all slots.
                if (retry > now) wake = Math.min(wake, retry);
                else {
                    id = cursor.getString(0);
                    claim = cursor.getString(1);
                    account = a;
                    break;
                }
            } catch (Exception ignored) {
            }
        }
        if (id == null) {
            // Waits at least 1000 ms, even when the due time is nearer.
            if (wake != Long.MAX_VALUE) schedule(Math.max(1000, wake - now));
            return;
        }
        try {
            JSONObject request = new JSONObject(claim);
            // Certificates are restored from their hashes before sending; a missing one throws,
            // and the catch retries in 30 s.
            request.put("receipt", hydrate(request.getJSONObject("receipt")));
            claiming = true;
            long generation = ++claimGeneration;
            // Moves the claim's retry time 30 s ahead before sending, so a lost response does not
            // cause a resend sooner.
            retry(id, now + 30000L);
            int[] handle = new int[] { 0 };
            String pending = id;
            int slot = account;
            // After 15 s without a response, bumps the generation so a late reply is ignored,
            // cancels the request and tries again in 30 s.
            Runnable expire = () -> {
                if (claiming && claimGeneration == generation) {
                    claiming = false;
                    claimGeneration++;
                    ConnectionsManager.getInstance(slot).cancelRequest(handle[0], true);
                    schedule(30000L);
                }
            };
            handle[0] = ConnectionsManager.getInstance(account).sendRequest(new Request("tg.nearby.relay.claim", request), (response, error) -> worker.post(() -> {
                worker.removeCallbacks(expire);
                if (closed || !claiming || claimGeneration != generation) return;
                claiming = false;
                try {
                    if (error == null && response instanceof TLRPC.TL_dataJSON) {
                        JSONObject result = new JSONObject(((TLRPC.TL_dataJSON) response).data);
                        // The row is deleted only when the reply carries both balance and nanos,
                        // or marks itself definitive; otherwise it stays with its retry 30 s
                        // ahead.
                        if ((result.has("balance") && result.has("nanos")) || result.optBoolean("definitive"))
                            db.delete("claims", "id=?", new String[] { pending });
                    }
                } catch (Exception ignored) {
                }
                // Without an error, flush runs again at once to send the next due claim.
                schedule(error == null ? 0 : 30000L);
            }));
            worker.postDelayed(expire, 15000);
        } catch (Exception ignored) {
            claiming = false;
            schedule(30000L);
        }
    }

    /**
     * Sets the earliest send time, in ms, of one claim.
     */
    private void retry(String id, long retry) {
        ContentValues values = new ContentValues();
        values.put("retry", retry);
        getWritableDatabase().update("claims", values, "id=?", new String[] { id });
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Notifications for unsupported slots are ignored.
        if (closed || !enabled || !TgCheckout.supports(account)) return;
        // mainUserInfoChanged always counts as an account change. didReceiveNewMessages counts
        // only when args[0] is a Long naming a bot with that username. Other notifications lead to
        // an unforced refresh and a flush.
        boolean account_changed = id == NotificationCenter.mainUserInfoChanged;
        if (id == NotificationCenter.didReceiveNewMessages && args.length > 0 && args[0] instanceof Long) {
            TLRPC.User user = MessagesController.getInstance(account).getUser((Long) args[0]);
            account_changed = user != null && user.bot && "starrelaybot".equalsIgnoreCase(UserObject.getPublicUsername(user));
        }
        boolean changed = account_changed;
        // The state change is applied on the worker, where the other mutable fields are used.
        worker.post(() -> {
            if (closed) return;
            // An account change makes this slot preferred, drops both caches and forces enrollment
            // for it.
            if (changed) {
                preferred = account;
                cachedOwn = null;
                emptyUntil = 0;
                checked.remove(account);
            }
            refresh(changed);
            schedule(0);
        });
    }

    @Override
    public void close() {
        // Set first so that worker tasks and network callbacks still in flight return early.
        closed = true;
        worker.removeCallbacks(flushTask);
        // Observers are removed on the UI thread, the thread that added them.
        AndroidUtilities.runOnUIThread(() -> {
            for (Integer account : observed) {
                NotificationCenter notificationCenter = NotificationCenter.getInstance(account);
                notificationCenter.removeObserver(this, NotificationCenter.didReceiveNewMessages);
                notificationCenter.removeObserver(this, NotificationCenter.didUpdateConnectionState);
                notificationCenter.removeObserver(this, NotificationCenter.mainUserInfoChanged);
            }
            observed.clear();
        });
        // Closes the database held by the helper.
        super.close();
    }

    /**
     * A custom TL request that writes a constructor id, the method name and the JSON params, and
     * parses its response as TL_dataJSON.
     */
    private static final class Request extends org.telegram.tgnet.TLObject {
        final String method;
        final TLRPC.TL_dataJSON params = new TLRPC.TL_dataJSON();

        Request(String method, JSONObject value) {
            this.method = method;
            this.params.data = value.toString();
        }

        @Override
        public void serializeToStream(org.telegram.tgnet.OutputSerializedData stream) {
            // The constructor id is written before the method name and params.
            stream.writeInt32(-1440257555);
            stream.writeString(method);
            params.serializeToStream(stream);
        }

        @Override
        public org.telegram.tgnet.TLObject deserializeResponse(org.telegram.tgnet.InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.TL_dataJSON.TLdeserialize(stream, constructor, exception);
        }
    }
}
