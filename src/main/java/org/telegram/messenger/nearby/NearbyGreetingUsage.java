/*
 * Meters automatic greetings against monthly grants kept in a local SQLite database, and keeps
 * those grants in step with a server. reserve enforces a 24-hour limit per recipient, then takes
 * the first grant for the current month that has room and whose signed certificate matches its
 * row; record then stores the greeting against that slot. sync, started from UI-thread runnables,
 * reads up to 32 unreported sends on the global queue and posts them with any mode change. It then
 * marks them reported and stores any new grant in one transaction, and saves the server's state to
 * preferences. Subscribed listeners run on the UI thread after each sync or send.
 */
package org.telegram.messenger.nearby;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.owpengram.TgCheckout;
import org.telegram.tgnet.ConnectionsManager;

public abstract class NearbyGreetingUsage {
    /**
     * Listeners run by changed(); each access locks the set, so subscribe and unsubscribe can be
     * called from any thread.
     */
    private static final Set<Runnable> listeners = new HashSet<>();
    /**
     * Created lazily inside database(), under the class lock.
     */
    private static NearbyInbox meter;
    /**
     * True while a sync request is in flight; sync returns early and setInvoiceMode queues its
     * request instead.
     */
    private static boolean busy;
    /**
     * Set when reserve found no usable grant; sent as extra_requested and cleared once a saved
     * response carries a grant, or when the owner or month changes.
     */
    private static boolean needsExtra;
    /**
     * SystemClock.elapsedRealtime deadline before which refreshIfNeeded will not sync; 0 lets the
     * next refresh sync at once.
     */
    private static long nextSync;
    /**
     * Owner and month of the last refresh, as "owner:month"; a change resets throttling and the
     * extra-credit request.
     */
    private static String lastScope = "";
    /**
     * This and the next four fields hold one setInvoiceMode call made while busy; a later call
     * made while still busy overwrites all of them.
     */
    private static Runnable queuedDone;
    private static String queuedOwner;
    /**
     * -1 means no queued request.
     */
    private static int queuedAccount = -1;
    private static Boolean queuedMode;
    private static String queuedTariff;
    /**
     * Synchronized so that concurrent callers cannot create two helpers.
     */
    private static synchronized SQLiteDatabase database() {
        if (meter == null) meter = new NearbyInbox(ApplicationLoader.applicationContext);
        return meter.getWritableDatabase();
    }
    /**
     * greeting_grants keeps one row per grant: its allowance, how much is used and its signed
     * certificate. greeting_sent keeps one row per greeting; UNIQUE(grant_id,ordinal) stops one
     * grant slot from being recorded twice.
     */
    static void create(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS greeting_grants(owner TEXT NOT NULL," +
                "id TEXT PRIMARY KEY," +
                "month TEXT NOT NULL," +
                "allowance INTEGER NOT NULL," +
                "used INTEGER NOT NULL DEFAULT 0," +
                "paid INTEGER NOT NULL," +
                "certificate TEXT NOT NULL)");
        // Serves reserve's lookup of grants by owner and month.
        database.execSQL("CREATE INDEX IF NOT EXISTS greeting_grant_owner ON greeting_grants(owner,month)");
        database.execSQL("CREATE TABLE IF NOT EXISTS greeting_sent(owner TEXT NOT NULL," +
                "grant_id TEXT NOT NULL," +
                "ordinal INTEGER NOT NULL," +
                "id TEXT PRIMARY KEY," +
                "month TEXT NOT NULL," +
                "recipient TEXT NOT NULL," +
                "at INTEGER NOT NULL," +
                "reported INTEGER NOT NULL DEFAULT 0," +
                "UNIQUE(grant_id,ordinal))");
        // Serves countText's count and sync's scan of unreported sends.
        database.execSQL("CREATE INDEX IF NOT EXISTS greeting_sent_owner ON greeting_sent(owner,month,reported)");
        // Serves the 24-hour per-recipient check in reserve.
        database.execSQL("CREATE INDEX IF NOT EXISTS greeting_sent_recipient ON greeting_sent(owner,recipient,at)");
    }
    /**
     * Buckets instants by calendar month at a fixed UTC+3 offset, so a greeting sent at 22:00 UTC
     * on a month's last day already counts toward the next month.
     */
    static String month(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:00"), Locale.US);
        calendar.setTimeInMillis(millis);
        // Calendar.MONTH is zero-based, hence the +1 to get "01" to "12".
        return String.format(Locale.US, "%04d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
    }
    /**
     * Returns the stored business account index only if it lies in 0..49, is activated, is
     * supported by TgCheckout, and its user id equals the stored business_owner; otherwise -1.
     */
    private static int account() {
        int account = NearbySettings.preferences().getInt("business_account", -1);
        if (account < 0 || account >= 50 || !UserConfig.getInstance(account).isClientActivated() ||
                !TgCheckout.supports(account) ||
                NearbySettings.preferences().getLong("business_owner", 0) != UserConfig.getInstance(account).getClientUserId()) return -1;
        return account;
    }
    /**
     * Prefers the account string from NearbyBusiness.own(); if that is empty, falls back to the
     * owner that the last successful sync cached for this account and user, or "" when no valid
     * account exists.
     */
    private static String owner() {
        String account = NearbyBusiness.own().account;
        if (!account.isEmpty()) return account;
        int identity = account();
        if (identity < 0) return "";
        return NearbySettings.preferences().getString("greeting_owner_" + identity + "_" +
                UserConfig.getInstance(identity).getClientUserId(), "");
    }
    /**
     * Last greetings object saved by sync; a missing or unparsable value gives an empty object, so
     * readers get their defaults.
     */
    private static JSONObject state(String owner) {
        try {
            return new JSONObject(NearbySettings.preferences().getString("greeting_state_" + owner, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
    public static boolean invoiceMode() {
        return state(owner()).optBoolean("invoice_mode", false);
    }
    public static String priceVersion() {
        return state(owner()).optString("tariff_version");
    }
    public static String modeText() {
        return LocaleController.getString(invoiceMode() ? R.string.TgNearbyGreetingInvoiceShort : R.string.TgNearbyGreetingStop);
    }
    /**
     * Adds the server's sent count to local sends that are still unreported; reported rows are
     * taken to be inside the server's count.
     */
    public static String countText() {
        long time = NearbyBusiness.ownTimeMillis();
        String owner = owner();
        String currentMonth = time == Long.MAX_VALUE ? "" : month(time);
        JSONObject state = state(owner);
        // The server count is used only when the saved state is for the current month. For
        // example, 10 sent on the server plus 3 unreported rows shows 13.
        int total = currentMonth.equals(state.optString("month")) ? state.optInt("sent") : 0;
        try (android.database.Cursor cursor = database().rawQuery("SELECT COUNT(*) FROM greeting_sent WHERE owner=? AND month=? AND reported=0",
                new String[]{owner, currentMonth})) {
            if (cursor.moveToFirst()) total += cursor.getInt(0);
        } catch (Exception exception) {
            FileLog.e(exception);
        }
        return LocaleController.formatString(R.string.TgNearbyGreetingCount, total);
    }
    public static String priceText() {
        // Shows the loading text until the saved state carries a positive price_stars.
        long price = state(owner()).optLong("price_stars");
        return price > 0 ? String.format(LocaleController.getInstance().getCurrentLocale(), "%d \u2605", price) :
                LocaleController.getString(R.string.Loading);
    }
    public static void subscribe(Runnable runnable) {
        synchronized (listeners) {
            listeners.add(runnable);
        }
    }
    public static void unsubscribe(Runnable runnable) {
        synchronized (listeners) {
            listeners.remove(runnable);
        }
    }
    /**
     * Posts to the UI thread and runs a copy of the set, so a listener may subscribe or
     * unsubscribe while the loop runs.
     */
    private static void changed() {
        AndroidUtilities.runOnUIThread(() -> {
            ArrayList<Runnable> items;
            synchronized (listeners) {
                items = new ArrayList<>(listeners);
            }
            for (Runnable item : items) {
                item.run();
            }
        });
    }
    /**
     * Returns null when advanced mode is off, when owner is not the current business account, when
     * the recipient was greeted in the last 24 hours, or when no grant has room. In that last case
     * it also asks the server for more credits.
     */
    static Slot reserve(SQLiteDatabase database, String owner, String recipient, long now) throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException, JSONException {
        if (!NearbyBusiness.advanced() || !owner.equals(NearbyBusiness.own().account)) return null;
        // At most one greeting per recipient within 24 hours
        try (android.database.Cursor history = database.rawQuery(
                "SELECT 1 FROM greeting_sent WHERE owner=? AND recipient=? AND at>? LIMIT 1",
                new String[]{owner, recipient, Long.toString(now - 86400000L)})) {
            if (history.moveToFirst()) return null;
        }
        String month = month(now);
        // ORDER BY rowid uses grants in the order they were inserted.
        try (android.database.Cursor cursor = database.rawQuery(
                "SELECT id,allowance,used,paid,certificate FROM greeting_grants " +
                        "WHERE owner=? AND month=? AND used<allowance ORDER BY rowid",
                new String[]{owner, month})) {
            while (cursor.moveToNext()) {
                // Each candidate's certificate is checked again at the current time for the
                // greetings scope. Rows are skipped when the certificate fails or names another
                // account, or when the id, month, allowance or paid flag differs from the signed
                // payload.
                JSONObject certificate = new JSONObject(cursor.getString(4));
                NearbyBusiness.Limits grant = NearbyBusiness.verify(certificate,
                        NearbyBusiness.node(), now / 1000, "tg.nearby.greetings.v1");
                if (grant == NearbyBusiness.FREE || !owner.equals(grant.account)) continue;
                JSONObject payload = new JSONObject(new String(Base64.decode(certificate.getString("payload"), Base64.NO_WRAP), "UTF-8"));
                if (!cursor.getString(0).equals(payload.optString("grant")) ||
                        !month.equals(payload.optString("month")) ||
                        cursor.getInt(1) != payload.optInt("allowance") ||
                        (cursor.getInt(3) != 0) != payload.optBoolean("paid")) continue;
                Slot slot = new Slot();
                slot.grant = cursor.getString(0);
                slot.month = month;
                // Ordinal is the 1-based slot in the grant: used 4 of allowance 10 gives ordinal 5
                // and remaining 5.
                slot.ordinal = cursor.getInt(2) + 1;
                slot.remaining = cursor.getInt(1) - slot.ordinal;
                // Counted at once, so the next reserve on this database gets the following
                // ordinal.
                database.execSQL("UPDATE greeting_grants SET used=used+1 WHERE id=?", new Object[]{slot.grant});
                return slot;
            }
        }
        needCredits(owner);
        return null;
    }
    /**
     * Runs on the UI thread and does nothing if the owner has changed since or greetings are
     * disabled. Only the first request clears nextSync, so repeated shortfalls do not force
     * repeated syncs.
     */
    private static void needCredits(String owner) {
        AndroidUtilities.runOnUIThread(() -> {
            if (!owner.equals(owner()) || !NearbyBusinessFeatures.greetingEnabled()) return;
            if (!needsExtra) {
                needsExtra = true;
                nextSync = 0;
            }
            refreshIfNeeded();
        });
    }
    /**
     * insertOrThrow makes a duplicate id, or a grant and ordinal pair used twice, throw instead of
     * being ignored.
     */
    static void record(SQLiteDatabase database, String owner, String recipient, String id, Slot slot, long now) {
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("recipient", recipient);
        values.put("id", id);
        values.put("grant_id", slot.grant);
        values.put("ordinal", slot.ordinal);
        values.put("month", slot.month);
        values.put("at", now);
        database.insertOrThrow("greeting_sent", null, values);
    }
    static void sent(boolean wantExtra) {
        changed();
        // Clearing nextSync makes the refresh below sync now rather than waiting out the backoff.
        if (wantExtra) {
            AndroidUtilities.runOnUIThread(() -> {
                nextSync = 0;
                refreshIfNeeded();
            });
        }
    }
    public static void refreshIfNeeded() {
        AndroidUtilities.runOnUIThread(() -> {
            // The scope check resets throttling and needsExtra whenever the owner or the month
            // changes.
            if (!NearbyBusiness.advanced()) return;
            String owner = owner();
            String scope = owner + ":" + month(NearbyBusiness.ownTimeMillis());
            if (!scope.equals(lastScope)) {
                lastScope = scope;
                nextSync = 0;
                needsExtra = false;
            }
            if (!busy && SystemClock.elapsedRealtime() >= nextSync) sync("reserve", null, null, null);
        });
    }
    /**
     * Runs on the UI thread; while a sync is busy, the request is parked with the owner and
     * account of that moment, and the callback path replays it later.
     */
    public static void setInvoiceMode(boolean product, String version, Runnable done) {
        AndroidUtilities.runOnUIThread(() -> {
            if (busy) {
                queuedDone = done;
                queuedMode = product;
                queuedOwner = owner();
                queuedAccount = account();
                queuedTariff = version;
            } else {
                sync("mode", product, version, done);
            }
        });
    }
    /**
     * Called only from UI-thread runnables, since it reads and writes busy and nextSync without
     * locks.
     */
    private static void sync(String action, Boolean product, String version, Runnable done) {
        int account = account();
        String owner = owner();
        // With no valid account or no connection, only user-started calls (done not null) get a
        // toast and their callback; sync is retried after 60 s.
        if (account < 0 || ConnectionsManager.getInstance(account).getConnectionState() != ConnectionsManager.ConnectionStateConnected) {
            if (done != null) {
                Toast.makeText(ApplicationLoader.applicationContext, LocaleController.getString(R.string.TgSubscriptionLoadFailed), Toast.LENGTH_LONG).show();
                done.run();
            }
            nextSync = SystemClock.elapsedRealtime() + 60000;
            return;
        }
        // Checked after the connection test, so an offline call still pushes nextSync back.
        if (busy) return;
        busy = true;
        // Provisional backoff; the response handler replaces it.
        nextSync = SystemClock.elapsedRealtime() + 60000;
        String command = UUID.randomUUID().toString();
        // Snapshot taken on the UI thread, so later changes to needsExtra do not alter this
        // request.
        boolean needGrant = needsExtra;
        Utilities.globalQueue.postRunnable(() -> {
            JSONArray reports = new JSONArray();
            // Sends at most the 32 oldest unreported greetings per request; the rest wait for
            // later syncs.
            try (android.database.Cursor cursor = database().rawQuery(
                    "SELECT grant_id,ordinal,id,at FROM greeting_sent " +
                            "WHERE owner=? AND reported=0 ORDER BY at,id LIMIT 32",
                    new String[]{owner})) {
                while (cursor.moveToNext()) {
                    reports.put(new JSONObject()
                            .put("grant", cursor.getString(0))
                            .put("ordinal", cursor.getInt(1))
                            .put("id", cursor.getString(2))
                            .put("at", cursor.getLong(3) / 1000));
                }
                JSONObject request = new JSONObject()
                        .put("greeting_action", action)
                        .put("command", command)
                        .put("extra_requested", needGrant)
                        .put("greeting_events", reports);
                // Mode fields are sent only for setInvoiceMode requests.
                if (product != null) {
                    request.put("invoice_mode", product)
                            .put("tariff_version", version)
                            .put("charge_model", "stars-v1");
                }
                AndroidUtilities.runOnUIThread(() -> NearbyBusiness.request(account, "greetings", request, (response, error) ->
                        Utilities.globalQueue.postRunnable(() -> {
                            boolean saved = false;
                            try {
                                // A response is dropped if the owner changed while it was in
                                // flight.
                                if (error == null && owner.equals(owner())) {
                                    JSONObject state = response.getJSONObject("greetings");
                                    SQLiteDatabase database = database();
                                    // Marking reports and storing the grant commit together; any
                                    // exception, including a rejected grant, rolls both back, so
                                    // the reports stay unreported and are sent again.
                                    database.beginTransaction();
                                    try {
                                        for (int i = 0, n = reports.length(); i < n; i++) {
                                            database.execSQL("UPDATE greeting_sent SET reported=1 WHERE owner=? AND id=?",
                                                    new Object[]{owner, reports.getJSONObject(i).getString("id")});
                                        }
                                        JSONObject grant = state.optJSONObject("grant");
                                        JSONObject certificate = state.optJSONObject("certificate");
                                        if (grant != null && certificate != null) {
                                            NearbyBusiness.Limits limits = NearbyBusiness.verify(certificate,
                                                    NearbyBusiness.node(), NearbyBusiness.now(account), "tg.nearby.greetings.v1");
                                            JSONObject payload = new JSONObject(new String(Base64.decode(
                                                    certificate.getString("payload"), Base64.NO_WRAP), "UTF-8"));
                                            int allowance = grant.optInt("allowance");
                                            // Checked like reserve's candidates, and the allowance
                                            // must also lie in 1..1000.
                                            if (limits == NearbyBusiness.FREE || !limits.account.equals(owner) ||
                                                    !grant.optString("id").equals(payload.optString("grant")) ||
                                                    !grant.optString("month").equals(payload.optString("month")) ||
                                                    allowance < 1 || allowance > 1000 ||
                                                    allowance != payload.optInt("allowance") ||
                                                    grant.optBoolean("paid") != payload.optBoolean("paid")) {
                                                throw new Exception("Invalid greeting grant");
                                            }
                                            ContentValues values = new ContentValues();
                                            values.put("owner", owner);
                                            values.put("id", grant.getString("id"));
                                            values.put("month", grant.getString("month"));
                                            values.put("allowance", allowance);
                                            values.put("paid", grant.optBoolean("paid") ? 1 : 0);
                                            values.put("certificate", certificate.toString());
                                            // CONFLICT_IGNORE keeps an existing row's used count;
                                            // the update then replaces only the certificate.
                                            database.insertWithOnConflict("greeting_grants", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                                            ContentValues update = new ContentValues();
                                            update.put("certificate", certificate.toString());
                                            database.update("greeting_grants", update, "owner=? AND id=?",
                                                    new String[]{owner, grant.getString("id")});
                                        }
                                        database.setTransactionSuccessful();
                                    } finally {
                                        database.endTransaction();
                                    }
                                    // commit writes at once; the owner key here is the fallback
                                    // owner() reads when NearbyBusiness.own() has no account.
                                    NearbySettings.preferences().edit()
                                            .putString("greeting_state_" + owner, state.toString())
                                            .putString("greeting_owner_" + account + "_" +
                                                            UserConfig.getInstance(account).getClientUserId(), owner)
                                            .commit();
                                    saved = true;
                                }
                            } catch (Exception exception) {
                                FileLog.e(exception);
                            }
                            boolean success = saved;
                            AndroidUtilities.runOnUIThread(() -> {
                                busy = false;
                                // needsExtra is cleared only when the saved response actually
                                // includes a grant key.
                                if (success && response.optJSONObject("greetings") != null &&
                                        response.optJSONObject("greetings").has("grant")) needsExtra = false;
                                // Backoff: a full batch of 32 retries in 5 s to drain the backlog;
                                // another success waits 2 minutes; a failure waits 1 minute.
                                nextSync = SystemClock.elapsedRealtime() + (success ?
                                        (reports.length() == 32 ? 5000 : 120000) : 60000);
                                changed();
                                if (done != null) {
                                    // The server saved invoice mode as off although it was
                                    // requested, so the user is told credits are insufficient.
                                    if (success && Boolean.TRUE.equals(product) && !invoiceMode()) {
                                        Toast.makeText(ApplicationLoader.applicationContext, LocaleController.getString(R.string.TgNearbyGreetingInsufficient), Toast.LENGTH_LONG).show();
                                    }
                                    if (!success) {
                                        Toast.makeText(ApplicationLoader.applicationContext, LocaleController.getString(R.string.TgSubscriptionLoadFailed), Toast.LENGTH_LONG).show();
                                    }
                                    done.run();
                                }
                                // A queued mode change is replayed only if account and owner are
                                // unchanged; otherwise its callback runs without a sync.
                                Boolean nextMode = queuedMode;
                                if (nextMode != null) {
                                    Runnable nextDone = queuedDone;
                                    String nextOwner = queuedOwner;
                                    String nextTariff = queuedTariff;
                                    int waitingAccount = queuedAccount;
                                    queuedMode = null;
                                    queuedDone = null;
                                    queuedOwner = null;
                                    queuedAccount = -1;
                                    queuedTariff = null;
                                    if (waitingAccount == account() && nextOwner.equals(owner())) {
                                        sync("mode", nextMode, nextTariff, nextDone);
                                    } else if (nextDone != null) {
                                        nextDone.run();
                                    }
                                }
                            });
                        })));
            } catch (Exception exception) {
                // Failure while building the request clears busy and runs the callback; nextSync
                // stays at the 60 s set earlier.
                FileLog.e(exception);
                AndroidUtilities.runOnUIThread(() -> {
                    busy = false;
                    if (done != null) done.run();
                });
            }
        });
    }
    /**
     * One reserved greeting slot: grant id, month, 1-based ordinal within the grant, and slots
     * left after it.
     */
    static final class Slot {
        String grant;
        String month;
        int ordinal;
        int remaining;
    }
}
