/*
 * Keeps every stored Max account on the main thread: load() reads the session file on one disk
 * thread, builds a Session per entry and opens its MaxConnection, and save() writes a string
 * snapshot of all account data in call order. Each open() raises the session's epoch, and every
 * reply, push or retry checks live() first, so work from a closed or replaced link is dropped.
 * Public calls hop to the main thread, go through request() only while online, apply the answer to
 * the cached JSON, then changed() rebuilds the account list and runs the watchers before the
 * callback.
 */
package org.telegram.messenger.max;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

/**
 * The Max account engine. Accounts live in the encrypted session file ({@link MaxSessionVault},
 * root {"accounts": [...]}, each entry the op-19 sync plus uuid, device and token). Each account
 * keeps one {@link MaxConnection}: handshake, then op 19 with the stored token; a refused token
 * leaves the account offline with error "auth_required". State is kept on the main thread;
 * callbacks and watchers run there.
 */
public final class MaxAccounts {
    /** One hit of {@link #searchCached}. */
    public static final class Found {
        /**
         * Chat id the cached message belongs to, taken from the key of Session.messages.
         */
        public final long chat;
        public final MaxModels.Message message;

        Found(long chat, MaxModels.Message message) {
            this.chat = chat;
            this.message = message;
        }
    }

    /**
     * Failures of the link itself rather than of the token; open() treats them as a drop and
     * retries, while any other LOGIN error means the token is refused.
     */
    private static final List<String> LINK_ERRORS = Arrays.asList("connect_failed", "connection_lost", "closed", "not_connected", "already_connected");
    /**
     * Chat keys only this device sets; keepFlags copies them onto each chat the server sends, and
     * localChat accepts no other key.
     */
    private static final List<String> LOCAL_FLAGS = Arrays.asList("localPinned", "localArchived", "localMuted");
    /**
     * Milliseconds dropped() waits before opening the link again.
     */
    private static final long RETRY = 5_000;
    // One thread for every read and write of the session file, so a write is never overtaken.
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor(r -> {
        // Daemon, so the idle disk thread does not keep the process alive.
        Thread thread = new Thread(r, "MaxAccountsDisk");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile for the double-checked locking in get(); restart() clears it, and live() compares
     * against it so a dropped engine ignores its own late callbacks.
     */
    private static volatile MaxAccounts instance;

    /**
     * Main thread only; changed() iterates a copy, so a watcher may unwatch itself while running.
     */
    private final ArrayList<Runnable> watchers = new ArrayList<>();
    /**
     * Keyed by uuid; insertion order is the order of the account list and of the saved file.
     */
    private final LinkedHashMap<String, Session> sessions = new LinkedHashMap<>();
    /**
     * Rebuilt by changed() as an unmodifiable list, so other threads may read it without locking.
     */
    private volatile List<MaxModels.Account> accounts = Collections.emptyList();
    private volatile boolean ready;
    /**
     * Raised on the main thread by synced, remove and upsertContact.
     */
    private long contactsRevision;

    /** One stored account: its data, link, cached messages and outbox. Main thread only. */
    private static final class Session {
        final String uuid;
        JSONObject data;
        MaxConnection link;
        String state = "offline", error = "";
        /**
         * Raised by each open, by remove, by restart and by a refused token; a callback captured
         * with an older value fails live() and does nothing.
         */
        int epoch;
        /**
         * Chat id to message id to raw message, filled by store(); never written to the session
         * file, so it starts empty after each load.
         */
        final Map<Long, Map<String, JSONObject>> messages = new HashMap<>();
        /**
         * Local rows with ids "local:<cid>" shown until the server answers; failOutbox empties it.
         */
        final JSONArray outbox = new JSONArray();
        /**
         * Local id to {request payload, callback, in-flight Boolean}; the flag keeps transmit from
         * sending the same row twice.
         */
        final Map<String, Object[]> sending = new HashMap<>();
        /**
         * One read-mark throttle per chat, created on the first read() for that chat.
         */
        final Map<Long, MaxReadReceipt> receipts = new HashMap<>();

        Session(String uuid, JSONObject data) {
            this.uuid = uuid;
            this.data = data;
        }

        long self() {
            // Own id comes from profile.contact.id when there is a contact object, else from
            // profile.id, else 0; {"profile":{"id":7}} gives 7.
            JSONObject profile = data.optJSONObject("profile");
            JSONObject contact = profile == null ? null : profile.optJSONObject("contact");
            return contact != null ? contact.optLong("id") : profile == null ? 0 : profile.optLong("id");
        }
    }

    /**
     * Double-checked locking: load() starts inside the lock, so each new instance reads the file
     * once; the list stays empty and ready() false until the disk read returns.
     */
    public static MaxAccounts get() {
        MaxAccounts local = instance;
        if (local == null) {
            synchronized (MaxAccounts.class) {
                local = instance;
                if (local == null) {
                    instance = local = new MaxAccounts();
                    local.load();
                }
            }
        }
        return local;
    }

    /** Drops this engine (links closed); the next {@link #get()} reads the session file again. */
    static void restart() {
        // Swapped out under the lock, then links are closed on the main thread, where Session
        // fields are owned; raising the epochs cancels pending retries and login answers.
        MaxAccounts old;
        synchronized (MaxAccounts.class) {
            old = instance;
            instance = null;
        }
        if (old != null) old.onUi(() -> {
            for (Session session : old.sessions.values()) {
                session.epoch++;
                if (session.link != null) session.link.close();
            }
        });
    }

    private void load() {
        Context context = ApplicationLoader.applicationContext;
        // The read runs on DISK, so it is ordered after any save already queued.
        DISK.execute(() -> {
            ArrayList<JSONObject> loaded = new ArrayList<>();
            try {
                JSONArray stored = new MaxSessionVault(context).read().optJSONArray("accounts");
                if (stored != null) for (int i = 0; i < stored.length(); i++) {
                    JSONObject item = stored.optJSONObject(i);
                    // An entry without a uuid is skipped, not the whole list.
                    if (item != null && !item.optString("uuid").isEmpty()) loaded.add(item);
                }
            } catch (Exception e) {
                // An unreadable file leaves the list empty, so start-up still goes on.
                FileLog.e("max accounts", e);
            }
            AndroidUtilities.runOnUIThread(() -> {
                // A uuid seen twice keeps the later entry's data in the earlier entry's position.
                for (JSONObject item : loaded) sessions.put(item.optString("uuid"), new Session(item.optString("uuid"), item));
                // Ready and the first changed() come before any link opens, so watchers see the
                // stored accounts at once, all still offline or connecting.
                ready = true;
                changed();
                for (Session session : sessions.values()) open(session);
            });
        });
    }

    /** The vault needs the Android keystore of API 23. */
    public boolean available() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /** True once the stored list has been loaded. */
    public boolean ready() {
        return ready;
    }

    public List<MaxModels.Account> accounts() {
        return accounts;
    }

    public MaxModels.Account account(String uuid) {
        // Linear search over the current snapshot; null when no account has that uuid.
        for (MaxModels.Account account : accounts) if (account.uuid.equals(uuid)) return account;
        return null;
    }

    /** The account whose own user id is self. */
    public MaxModels.Account owner(long self) {
        for (MaxModels.Account account : accounts) if (account.self == self) return account;
        return null;
    }

    /** Grows on every change of any account's contacts. */
    public long contactsRevision() {
        return contactsRevision;
    }

    /** Watchers run on the main thread after every change. */
    public void watch(Runnable watcher) {
        // Duplicates are ignored, so a watcher added twice still runs once per change.
        if (!watchers.contains(watcher)) watchers.add(watcher);
    }

    public void unwatch(Runnable watcher) {
        watchers.remove(watcher);
    }

    // ---- accounts

    /**
     * Stores a signed-in account from its op-19 sync (the same user replaces its older entry) and
     * opens its link; the callback gets {uuid} once the session file is written.
     */
    public void add(String device, String token, JSONObject sync, MaxConnection.Callback callback) {
        onUi(() -> {
            JSONObject data;
            try {
                // Round trip through a string gives a private copy, so the caller's sync object is
                // never changed.
                data = new JSONObject(sync.toString());
                long self = new Session("", data).self();
                // No own id or an empty token goes to the same catch as malformed JSON and reports
                // "account_missing".
                if (self == 0 || token == null || token.isEmpty()) throw new JSONException("account");
                String uuid = null;
                // Signing in again as a known user reuses its uuid, so the new entry takes the old
                // one's place in the map and the file.
                for (Session session : sessions.values()) if (session.self() == self) uuid = session.uuid;
                if (uuid == null) uuid = UUID.randomUUID().toString();
                data.put("uuid", uuid).put("device", device).put("token", token);
            } catch (JSONException e) {
                post(callback, null, "account_missing");
                return;
            }
            String uuid = data.optString("uuid");
            // Taking the old entry out is enough to silence its callbacks, since live() requires
            // the map to hold that very Session.
            Session old = sessions.remove(uuid);
            if (old != null && old.link != null) old.link.close();
            Session session = new Session(uuid, data);
            // Marked online before any link exists, so until the save returns request() answers
            // "offline" because session.link is null.
            session.state = "online";
            sessions.put(uuid, session);
            save(error -> {
                // If another add or remove replaced this entry while the disk write ran, the
                // result is dropped and the callback is not called.
                if (sessions.get(uuid) != session) return;
                if (error != null) {
                    // A failed write takes the new account back out, so it is not listed without
                    // being stored; the caller hears "storage".
                    sessions.remove(uuid);
                    changed();
                    callback.complete(null, "storage");
                    return;
                }
                open(session);
                callback.complete(MaxConnection.json("uuid", uuid), null);
            });
        });
    }

    /** Logs out: tells the server, closes the link, forgets the account and its cached media. */
    public void remove(String uuid, MaxConnection.Callback callback) {
        onUi(() -> {
            // Taken out of the map first, so live() fails for every callback of this session from
            // now on.
            Session session = sessions.remove(uuid);
            if (session == null) {
                post(callback, null, "account_missing");
                return;
            }
            session.epoch++;
            failOutbox(session, "closed");
            MaxConnection link = session.link;
            // LOGOUT is sent only when online; the link closes once the server answers, whatever
            // the answer.
            if (link != null && "online".equals(session.state)) link.request(MaxOps.LOGOUT, new JSONObject(), (r, e) -> link.close());
            else if (link != null) link.close();
            MaxMedia.clearAccount(uuid);
            // The account's contacts leave with it, so readers keyed on the revision reload.
            contactsRevision++;
            changed();
            // The callback gets an empty object on success or "storage" if the file could not be
            // written; the account is gone from memory either way.
            save(error -> callback.complete(error == null ? new JSONObject() : null, error == null ? null : "storage"));
        });
    }

    /** Reopens the account's link: handshake, then op 19 with the stored token. */
    public void reconnect(String uuid) {
        onUi(() -> {
            Session session = sessions.get(uuid);
            if (session != null) open(session);
        });
    }

    private void open(Session session) {
        // The new epoch is captured by every callback below; a later open, remove or refusal makes
        // them stale.
        int epoch = ++session.epoch;
        if (session.link != null) session.link.close();
        session.state = "connecting";
        MaxConnection link = new MaxConnection(new MaxConnection.Events() {
            @Override
            public void event(MaxFrame frame) {
                AndroidUtilities.runOnUIThread(() -> {
                    // Pushes hop to the main thread and are applied only while this link is still
                    // the session's current one.
                    if (live(session, epoch)) push(session, frame);
                });
            }

            @Override
            public void disconnected() {
                AndroidUtilities.runOnUIThread(() -> {
                    if (live(session, epoch)) dropped(session, epoch);
                });
            }
        }, session.uuid);
        session.link = link;
        changed();
        // Order: connect with the stored device, then LOGIN (op 19) with the stored token; a
        // connect error is treated as a drop and retried.
        link.connect(session.data.optString("device"), (config, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!live(session, epoch)) return;
            if (error != null) {
                dropped(session, epoch);
                return;
            }
            // Asks for 40 chats and passes 0 for each of the sync markers.
            link.request(MaxOps.LOGIN, MaxConnection.json("token", session.data.optString("token"), "chatsCount", 40,
                    "interactive", true, "chatsSync", 0, "contactsSync", 0, "presenceSync", 0, "draftsSync", 0), (sync, failure) ->
                    AndroidUtilities.runOnUIThread(() -> {
                        if (!live(session, epoch)) return;
                        if (failure == null) {
                            synced(session, sync);
                        } else if (LINK_ERRORS.contains(failure)) {
                            dropped(session, epoch);
                        } else {
                            // The server refused the stored token: only a new sign-in helps.
                            session.epoch++;
                            link.close();
                            session.link = null;
                            session.state = "offline";
                            session.error = "auth_required";
                            // Waiting messages cannot go out without a new sign-in, so their
                            // callbacks get "auth_required".
                            failOutbox(session, "auth_required");
                            changed();
                        }
                    }));
        }));
    }

    private boolean live(Session session, int epoch) {
        // Live only while the map still holds this Session, no open or refusal has raised its
        // epoch, and restart() has not dropped this engine.
        return sessions.get(session.uuid) == session && session.epoch == epoch && instance == this;
    }

    private void dropped(Session session, int epoch) {
        session.state = "offline";
        changed();
        // The retry re-checks live(), so a reconnect, removal or restart in the 5 s gap cancels
        // it; of several retries scheduled with one epoch only the first can pass, because open
        // raises the epoch.
        AndroidUtilities.runOnUIThread(() -> {
            if (live(session, epoch)) open(session);
        }, RETRY);
    }

    /** Takes a fresh op-19 sync; local chat flags survive it. */
    private void synced(Session session, JSONObject sync) {
        try {
            // Built on a copy, so on a JSON error the old data stays whole; the state still
            // becomes online.
            JSONObject data = new JSONObject(sync.toString());
            // The sync carries none of the local keys, so uuid, device and token are copied from
            // the stored data.
            for (String key : new String[]{"uuid", "device", "token"}) data.put(key, session.data.opt(key));
            JSONArray chats = data.optJSONArray("chats");
            // Must run before session.data is replaced: keepFlags looks each chat up in the old
            // data.
            if (chats != null) for (int i = 0; i < chats.length(); i++) keepFlags(session, chats.optJSONObject(i));
            session.data = data;
        } catch (JSONException e) {
            FileLog.e("max sync", e);
        }
        session.state = "online";
        session.error = "";
        // A sync may bring other contacts, so the revision is raised on each one.
        contactsRevision++;
        changed();
        save(null);
        // Retries every waiting row; transmit skips rows already in flight or without a sending
        // entry.
        for (int i = 0; i < session.outbox.length(); i++) transmit(session, session.outbox.optJSONObject(i).optString("id"));
    }

    // ---- messages

    /** The cached messages of a chat, oldest first, with unsent ones as local rows. */
    public void messages(String uuid, long chat, Consumer<List<MaxModels.Message>> result) {
        onUi(() -> {
            Session session = sessions.get(uuid);
            ArrayList<MaxModels.Message> list = new ArrayList<>();
            if (session != null) {
                Map<String, JSONObject> cached = session.messages.get(chat);
                // Rows come from the cache and from the outbox; sorting by time, then id, gives a
                // fixed order whatever the map order.
                if (cached != null) for (JSONObject message : cached.values()) list.add(new MaxModels.Message(message));
                for (int i = 0; i < session.outbox.length(); i++) {
                    JSONObject row = session.outbox.optJSONObject(i);
                    if (row.optLong("chatId") == chat) list.add(new MaxModels.Message(row));
                }
            }
            list.sort(Comparator.comparingLong((MaxModels.Message m) -> m.time).thenComparing(m -> m.id));
            // Posted even when already on the main thread, so result never runs inside this call.
            AndroidUtilities.runOnUIThread(() -> result.accept(list));
        });
    }

    /** Loads older messages: before is a time bound, 0 for the newest. Answers {messages}. */
    public void history(String uuid, long chat, long before, MaxConnection.Callback callback) {
        // Pages of 40 going backward from the time bound; the answer's messages are cached before
        // the callback runs.
        page(uuid, MaxConnection.json("chatId", chat, "from", before, "backward", 40, "forward", 0), chat, callback);
    }

    /** Loads messages newer than the time after. Answers {messages}. */
    public void historyAfter(String uuid, long chat, long after, MaxConnection.Callback callback) {
        page(uuid, MaxConnection.json("chatId", chat, "from", after, "backward", 0, "forward", 40), chat, callback);
    }

    private void page(String uuid, JSONObject payload, long chat, MaxConnection.Callback callback) {
        request(uuid, MaxOps.HISTORY, payload, callback, (session, response) -> storeAll(session, chat, response.optJSONArray("messages")));
    }

    /** Server search in one chat; found messages join the cache. */
    public void search(String uuid, long chat, String query, MaxConnection.Callback callback) {
        request(uuid, MaxOps.SEARCH, MaxConnection.json("chatId", chat, "query", query, "count", 50), callback,
                (session, response) -> storeAll(session, chat, response.optJSONArray("messages")));
    }

    /** Searches the cached messages of every chat of the account, newest first. */
    public void searchCached(String uuid, String query, Consumer<List<Found>> result) {
        onUi(() -> {
            Session session = sessions.get(uuid);
            ArrayList<Found> found = new ArrayList<>();
            // Case is ignored by lower-casing both sides with the root locale; a null or blank
            // query finds nothing.
            String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            if (session != null && !needle.isEmpty()) for (Map.Entry<Long, Map<String, JSONObject>> chat : session.messages.entrySet()) {
                for (JSONObject message : chat.getValue().values()) {
                    if (message.optString("text").toLowerCase(Locale.ROOT).contains(needle)) found.add(new Found(chat.getKey(), new MaxModels.Message(message)));
                }
            }
            // Newest first by message time.
            found.sort((a, b) -> Long.compare(b.message.time, a.message.time));
            AndroidUtilities.runOnUIThread(() -> result.accept(found));
        });
    }

    public void send(String uuid, long chat, String text, JSONArray attaches, MaxConnection.Callback callback) {
        send(uuid, chat, text, attaches, null, callback);
    }

    /**
     * Sends a message. Until the server confirms it, it shows as a row "local:<cid>" with
     * localState "sending"; a row waits for the link when the account is not online.
     */
    public void send(String uuid, long chat, String text, JSONArray attaches, JSONObject link, MaxConnection.Callback callback) {
        onUi(() -> {
            Session session = sessions.get(uuid);
            // A message can only go to a chat present in the stored chat list.
            JSONObject target = session == null ? null : chat(session, chat);
            if (target == null) {
                post(callback, null, session == null ? "account_missing" : "chat_missing");
                return;
            }
            try {
                long now = System.currentTimeMillis();
                // MaxOutbox picks the client id from the chat and the clock; an
                // ArithmeticException from it is reported as "invalid_request".
                long cid = MaxOutbox.nextCid(target, now);
                JSONObject message = MaxConnection.json("text", text == null ? "" : text, "cid", cid,
                        "attaches", attaches == null ? new JSONArray() : attaches);
                if (link != null) message.put("link", link);
                String id = "local:" + cid;
                // The local row is a copy of the outgoing message plus the fields messages()
                // shows; cid 42 gives row id "local:42" in state "sending".
                JSONObject row = new JSONObject(message.toString()).put("id", id).put("chatId", chat)
                        .put("sender", session.self()).put("time", now).put("localState", "sending");
                session.outbox.put(row);
                // The third slot is the in-flight flag, false until transmit sends the row.
                session.sending.put(id, new Object[]{MaxConnection.json("chatId", chat, "message", message, "notify", true), callback, false});
                changed();
                // When offline the row just waits; synced() sends it after the next login.
                if ("online".equals(session.state)) transmit(session, id);
            } catch (JSONException | ArithmeticException e) {
                post(callback, null, "invalid_request");
            }
        });
    }

    private void transmit(Session session, String id) {
        Object[] pending = session.sending.get(id);
        // Nothing to do for an unknown id, a row already sent or a session without a link.
        if (pending == null || Boolean.TRUE.equals(pending[2]) || session.link == null) return;
        pending[2] = true;
        JSONObject payload = (JSONObject) pending[0];
        MaxConnection.Callback callback = (MaxConnection.Callback) pending[1];
        long chat = payload.optLong("chatId");
        session.link.request(MaxOps.SEND, payload, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // On any answer, failed or not, the row leaves sending and its id goes to
            // MaxOutbox.confirmed, even if the session was replaced meanwhile.
            session.sending.remove(id);
            MaxOutbox.confirmed(session.outbox, id);
            JSONObject message = response == null ? null : response.optJSONObject("message");
            if (error == null && message != null) {
                // On success the server copy joins the cache, and MaxMedia is given both the sent
                // and the returned message for their photos.
                store(session, chat, message);
                MaxMedia.bindPhotos(session.uuid, payload.optJSONObject("message"), message);
            }
            // Watchers are told only while the session is still current; the callback runs
            // regardless.
            if (sessions.get(session.uuid) == session) changed();
            callback.complete(response, error);
        }));
    }

    private void failOutbox(Session session, String error) {
        for (Object[] pending : new ArrayList<>(session.sending.values())) {
            // Rows already in flight are left to the answer handler in transmit, which still runs
            // their callbacks; iterating a copy keeps the loop intact if a callback changes
            // sending.
            if (!Boolean.TRUE.equals(pending[2])) ((MaxConnection.Callback) pending[1]).complete(null, error);
        }
        session.sending.clear();
        while (session.outbox.length() > 0) session.outbox.remove(0);
    }

    public void edit(String uuid, long chat, MaxModels.Message message, String text, MaxConnection.Callback callback) {
        JSONObject payload;
        try {
            // Built on the calling thread; a message MaxActions rejects is reported as
            // "invalid_request" without touching the link.
            payload = MaxActions.edit(chat, message, text);
        } catch (IllegalArgumentException e) {
            post(callback, null, "invalid_request");
            return;
        }
        request(uuid, MaxOps.EDIT, payload, callback, (session, response) -> {
            JSONObject edited = response.optJSONObject("message");
            // The edited copy replaces the cached one and may become the chat's last message.
            if (edited != null) store(session, chat, edited);
        });
    }

    /** Deletes sent messages (for everyone or only here); the answer may carry "partial". */
    public void delete(String uuid, long chat, List<MaxModels.Message> messages, boolean everyone, MaxConnection.Callback callback) {
        JSONObject payload;
        try {
            payload = MaxActions.delete(chat, messages, everyone);
        } catch (IllegalArgumentException e) {
            post(callback, null, "invalid_request");
            return;
        }
        // The ids removed locally are those of the request payload, not ones read from the answer.
        request(uuid, MaxOps.DELETE, payload, callback, (session, response) -> removeAll(session, chat, payload.optJSONArray("messageIds")));
    }

    /** Drops an unsent local row. */
    public void discard(String uuid, String id) {
        onUi(() -> {
            Session session = sessions.get(uuid);
            if (session == null) return;
            Object[] pending = session.sending.remove(id);
            // A row already sent cannot be recalled, so its entry is put back and the answer
            // handler in transmit settles it.
            if (pending != null && Boolean.TRUE.equals(pending[2])) session.sending.put(id, pending);
            else MaxOutbox.confirmed(session.outbox, id);
            changed();
        });
    }

    public void draft(String uuid, long chat, String text) {
        onUi(() -> {
            Session session = sessions.get(uuid);
            JSONObject target = session == null ? null : chat(session, chat);
            // An unknown chat or an unchanged draft does nothing, so repeated calls send nothing
            // twice.
            if (target == null || text.equals(target.optString("draft"))) return;
            put(target, "draft", text);
            changed();
            // Saved locally first; the server call afterwards ignores its result, "offline"
            // included.
            save(null);
            request(uuid, MaxOps.DRAFT, MaxConnection.json("chatId", chat, "text", text), (r, e) -> {}, null);
        });
    }

    /** Marks the chat read up to a message; {@link MaxReadReceipt} throttles the marks. */
    public void read(String uuid, long chat, String message, long time) {
        onUi(() -> {
            Session session = sessions.get(uuid);
            if (session == null) return;
            MaxReadReceipt receipt = session.receipts.get(chat);
            if (receipt == null) session.receipts.put(chat, receipt = new MaxReadReceipt());
            try {
                // A mark the receipt rejects is dropped without a word.
                receipt.offer(message, time);
            } catch (IllegalArgumentException e) {
                return;
            }
            pump(session, chat, receipt);
        });
    }

    private void pump(Session session, long chat, MaxReadReceipt receipt) {
        // At most one timer per chat, and no mark leaves while the session is replaced or not
        // online; a later read() calls pump again.
        if (receipt.scheduled || sessions.get(session.uuid) != session || !"online".equals(session.state)) return;
        // The spacing runs on the uptime clock; a confirmation covers the mark's own message time.
        long now = SystemClock.elapsedRealtime();
        long delay = receipt.delay(now);
        // A negative delay means nothing is waiting to be sent.
        if (delay < 0) return;
        if (delay > 0) {
            // Waits out the spacing, then pumps again.
            receipt.scheduled = true;
            AndroidUtilities.runOnUIThread(() -> {
                receipt.scheduled = false;
                pump(session, chat, receipt);
            }, delay);
            return;
        }
        MaxReadReceipt.Mark mark = receipt.take(now);
        if (mark == null) return;
        // On the answer the receipt learns the outcome, a success zeroes the chat's unread count,
        // and pump runs again for any mark that arrived meanwhile.
        session.link.request(MaxOps.READ, mark.payload(chat), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            receipt.complete(mark, error == null);
            JSONObject target = chat(session, chat);
            if (error == null && target != null) {
                put(target, "newMessages", 0);
                changed();
            }
            pump(session, chat, receipt);
        }));
    }

    /** Sets (or with "" removes) the own reaction on a message. */
    public void reaction(String uuid, long chat, MaxModels.Message message, String emoji, MaxConnection.Callback callback) {
        JSONObject payload;
        try {
            // An id or emoji MaxActions rejects reports "invalid_request" without a request.
            payload = MaxActions.reaction(chat, message.id, emoji);
        } catch (IllegalArgumentException e) {
            post(callback, null, "invalid_request");
            return;
        }
        // The answer's reactionInfo replaces the cached message's; a missing one removes it.
        request(uuid, MaxOps.REACTION, payload, callback, (session, response) -> react(session, chat, message.id, response.optJSONObject("reactionInfo")));
    }

    /** Fetches the chat's reaction rules into its raw data. */
    public void reactionSettings(String uuid, long chat) {
        // The callback is empty; only a present reactionSettings object is stored in the chat.
        request(uuid, MaxOps.REACTION_SETTINGS, MaxConnection.json("chatId", chat), (r, e) -> {}, (session, response) -> {
            JSONObject target = chat(session, chat);
            if (target != null && response.optJSONObject("reactionSettings") != null) put(target, "reactionSettings", response.optJSONObject("reactionSettings"));
        });
    }

    /** Asks for (or stops) live updates of a chat the user looks at. */
    public void subscribe(String uuid, long chat, boolean subscribe, MaxConnection.Callback callback) {
        request(uuid, MaxOps.SUBSCRIBE, MaxConnection.json("chatId", chat, "subscribe", subscribe), callback, null);
    }

    public void unread(String uuid, long chat, MaxConnection.Callback callback) {
        // The server's copy of the chat replaces the stored one, with local flags kept.
        request(uuid, MaxOps.UNREAD, MaxConnection.json("chatId", chat), callback, (session, response) -> putChat(session, response.optJSONObject("chat")));
    }

    public void mute(String uuid, long chat, boolean muted, MaxConnection.Callback callback) {
        request(uuid, MaxOps.MUTE, MaxActions.mute(chat, muted), callback, (session, response) -> {
            JSONObject target = chat(session, chat);
            // localMuted mirrors the server mute, so the flag survives the next sync through
            // keepFlags.
            if (target != null) put(target, "localMuted", muted);
            save(null);
        });
    }

    /** Sets a flag kept on this device only: localPinned, localArchived or localMuted. */
    public void localChat(String uuid, long chat, String key, boolean enabled, MaxConnection.Callback callback) {
        onUi(() -> {
            Session session = sessions.get(uuid);
            JSONObject target = session == null ? null : chat(session, chat);
            // An unknown key is reported as "chat_missing" too.
            if (target == null || !LOCAL_FLAGS.contains(key)) {
                post(callback, null, "chat_missing");
                return;
            }
            put(target, key, enabled);
            changed();
            save(null);
            // Posted after the change and the queued save.
            post(callback, new JSONObject(), null);
        });
    }

    /** Clears a chat's history, or with remove also drops the chat from the list. */
    public void clear(String uuid, long chat, boolean remove, MaxConnection.Callback callback) {
        request(uuid, MaxOps.CLEAR, MaxConnection.json("chatId", chat, "remove", remove), callback, (session, response) -> {
            session.messages.remove(chat);
            JSONArray chats = session.data.optJSONArray("chats");
            // Walks backwards so removing an entry does not skip the next one.
            if (chats != null) for (int i = chats.length() - 1; i >= 0; i--) {
                JSONObject item = chats.optJSONObject(i);
                if (item == null || item.optLong("id") != chat) continue;
                if (remove) chats.remove(i);
                else {
                    // Without remove the chat stays, with no last message and unread 0.
                    item.remove("lastMessage");
                    put(item, "newMessages", 0);
                }
            }
            save(null);
        });
    }

    /** The dialog with a user ({chatId}); the own id gives Saved Messages, chat 0. */
    public void personal(String uuid, long peer, MaxConnection.Callback callback) {
        onUi(() -> {
            Session session = sessions.get(uuid);
            MaxModels.Account account = account(uuid);
            if (session == null || account == null) {
                post(callback, null, "account_missing");
                return;
            }
            // The own id maps to chat 0; any other peer uses a personal chat already in the
            // account.
            MaxModels.Chat known = peer == account.self ? account.chat(0) : account.personal(peer);
            // A known chat answers at once without a request; peer 0 that is not the own id always
            // goes to the server.
            if (known != null && (peer == account.self || peer != 0)) {
                post(callback, MaxConnection.json("chatId", known.id), null);
                return;
            }
            // The chat from PERSONAL is stored before the callback; an answer without a chat gives
            // chatId 0.
            request(uuid, MaxOps.PERSONAL, MaxConnection.json("userId", peer), (response, error) -> callback.complete(
                    error == null ? MaxConnection.json("chatId", response.optJSONObject("chat") == null ? 0 : response.optJSONObject("chat").optLong("id")) : null, error),
                    (s, response) -> putChat(s, response.optJSONObject("chat")));
        });
    }

    // ---- contacts, profile, bots

    /** ADD, REMOVE, UPDATE (with names), BLOCK or UNBLOCK a contact. */
    public void contact(String uuid, long contact, String action, String first, String last, MaxConnection.Callback callback) {
        JSONObject payload;
        try {
            payload = MaxActions.contact(contact, action, first, last);
        } catch (IllegalArgumentException e) {
            post(callback, null, "invalid_request");
            return;
        }
        request(uuid, MaxOps.CONTACT, payload, callback, (session, response) -> {
            try {
                // The stored contact is built from the action and the answer; if that fails it is
                // only logged, and the callback still gets the server answer.
                upsertContact(session, MaxActions.acknowledgedContact(contact, action, response));
            } catch (JSONException | IllegalArgumentException e) {
                FileLog.e("max contact", e);
            }
        });
    }

    public void refreshContact(String uuid, long contact, MaxConnection.Callback callback) {
        request(uuid, MaxOps.CONTACT_INFO, MaxConnection.json("contactIds", new JSONArray().put(contact)), callback, (session, response) -> {
            JSONArray contacts = response.optJSONArray("contacts");
            // Each returned contact is merged into the stored one with the same id.
            if (contacts != null) for (int i = 0; i < contacts.length(); i++) upsertContact(session, contacts.optJSONObject(i));
        });
    }

    public void botInfo(String uuid, long bot, MaxConnection.Callback callback) {
        request(uuid, MaxOps.BOT_INFO, MaxConnection.json("botId", bot), callback, (session, response) -> upsertContact(session, response.optJSONObject("contact")));
    }

    /** Changes the own names and bio; the answer carries the new {profile}. */
    public void profile(String uuid, String first, String last, String description, MaxConnection.Callback callback) {
        request(uuid, MaxOps.PROFILE, MaxConnection.json("firstName", first, "lastName", last, "description", description), callback, (session, response) -> {
            // Replacing the profile can change what self() returns for this session.
            if (response.optJSONObject("profile") != null) put(session.data, "profile", response.optJSONObject("profile"));
            save(null);
        });
    }

    /** Presses a CALLBACK or CHAT button of a bot keyboard. */
    public void botButton(String uuid, long chat, MaxBotButtons.Button button, MaxConnection.Callback callback) {
        JSONObject payload;
        try {
            // The button payload is stamped with the current time; a button MaxBotButtons cannot
            // turn into a request reports "unsupported".
            payload = MaxBotButtons.callback(button, System.currentTimeMillis()).put("chatId", chat);
        } catch (IllegalArgumentException | JSONException e) {
            post(callback, null, "unsupported");
            return;
        }
        request(uuid, MaxOps.BOT_BUTTON, payload, callback, (session, response) -> {
            JSONObject message = response.optJSONObject("message");
            // A message in the answer is cached and may move the chat's last message.
            if (message != null) store(session, chat, message);
        });
    }

    /** Opens a bot's mini app: answers {url}. */
    public void webApp(String uuid, JSONObject request, MaxConnection.Callback callback) {
        request(uuid, MaxOps.WEB_APP, request, callback, null);
    }

    /** Any request on the account's link; the callback runs on the main thread. */
    public void query(String uuid, int opcode, JSONObject payload, MaxConnection.Callback callback) {
        request(uuid, opcode, payload, callback, null);
    }

    // ---- files

    /** A download link for a FILE attachment: {url}. */
    public void file(String uuid, long chat, String message, long file, MaxConnection.Callback callback) {
        long id;
        try {
            // Only ids MaxActions.remoteId accepts can be fetched; others report "message_id".
            id = MaxActions.remoteId(message);
        } catch (IllegalArgumentException e) {
            post(callback, null, "message_id");
            return;
        }
        request(uuid, MaxOps.FILE, MaxConnection.json("chatId", chat, "messageId", id, "fileId", file), callback, null);
    }

    /** Links of a photo: {media:[{photoId, baseUrl|url}]}. */
    public void photo(String uuid, long chat, String message, long photo, MaxConnection.Callback callback) {
        JSONObject payload;
        try {
            payload = MaxActions.photoSources(chat, message, photo);
        } catch (IllegalArgumentException e) {
            post(callback, null, "download");
            return;
        }
        request(uuid, MaxOps.PHOTO, payload, callback, null);
    }

    /** Links of a voice message (op 301): {m4a, opus, mp3}. */
    public void audio(String uuid, long chat, String message, JSONObject audio, MaxConnection.Callback callback) {
        JSONObject payload;
        try {
            payload = MaxVoice.sources(chat, message, audio);
        } catch (IllegalArgumentException e) {
            post(callback, null, "message_id");
            return;
        }
        request(uuid, MaxOps.AUDIO_SOURCES, payload, callback, null);
    }

    /** Uploads a photo or file into a slot; the callback gets the attachment to send. */
    public void upload(String uuid, Uri uri, boolean photo, MaxConnection.Callback callback) {
        // Two steps: ask for one upload slot, then MaxMedia sends the content into it; the final
        // result is posted to the main thread.
        request(uuid, photo ? MaxOps.UPLOAD_PHOTO : MaxOps.UPLOAD_FILE, MaxConnection.json("count", 1), (slot, error) -> {
            if (error != null) callback.complete(null, error);
            else MaxMedia.upload(uuid, uri, photo, slot, (attachment, failure) -> post(callback, attachment, failure));
        }, null);
    }

    /** Uploads a recorded voice message (duration in ms); the callback gets the AUDIO attachment. */
    public void voice(String uuid, File file, int duration, byte[] wave, MaxConnection.Callback callback) {
        request(uuid, MaxOps.UPLOAD_MEDIA, MaxVoice.allocation(false), (slot, error) -> {
            if (error != null) {
                callback.complete(null, error);
                return;
            }
            JSONObject attachment;
            try {
                // The AUDIO attachment is built from the slot before any bytes are sent, so a bad
                // slot fails as "upload" with nothing uploaded.
                attachment = MaxVoice.attachment(slot, duration, wave);
            } catch (JSONException | IllegalArgumentException e) {
                callback.complete(null, "upload");
                return;
            }
            MaxMedia.uploadVoice(uuid, file, slot, attachment, (done, failure) -> post(callback, done, failure));
        }, null);
    }

    /** Uploads a prepared video ({duration, width, height, round}); gives the VIDEO attachment. */
    public void video(String uuid, File file, JSONObject descriptor, MaxConnection.Callback callback) {
        request(uuid, MaxOps.UPLOAD_MEDIA, MaxVideo.allocation(descriptor.optBoolean("round")), (slot, error) -> {
            if (error != null) {
                callback.complete(null, error);
                return;
            }
            JSONObject attachment;
            try {
                // Any exception while building the VIDEO attachment reports "upload".
                attachment = MaxVideo.attachment(slot, descriptor);
            } catch (Exception e) {
                callback.complete(null, "upload");
                return;
            }
            MaxMedia.uploadVideo(uuid, file, slot, attachment, (done, failure) -> post(callback, done, failure));
        }, null);
    }

    // ---- plumbing

    private interface Apply {
        void apply(Session session, JSONObject response);
    }

    /**
     * Sends a request on the account's link. On success apply (if any) updates the state before
     * the watchers and the callback run, on the main thread.
     */
    private void request(String uuid, int opcode, JSONObject payload, MaxConnection.Callback callback, Apply apply) {
        onUi(() -> {
            Session session = sessions.get(uuid);
            if (session == null) {
                post(callback, null, "account_missing");
                return;
            }
            // An offline account answers "offline" unless its token was refused, in which case
            // "auth_required" tells the caller to sign in again.
            if (session.link == null || !"online".equals(session.state)) {
                post(callback, null, "auth_required".equals(session.error) ? "auth_required" : "offline");
                return;
            }
            session.link.request(opcode, payload, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                // The answer is applied only on success and only while the same Session is still
                // in the map; the epoch is not checked here.
                if (error == null && apply != null && sessions.get(uuid) == session) {
                    apply.apply(session, response);
                    changed();
                }
                // The callback always runs, after apply and the watchers, with the raw answer and
                // error.
                callback.complete(response, error);
            }));
        });
    }

    private void push(Session session, MaxFrame frame) {
        JSONObject payload = frame.payload;
        long chat = payload.optLong("chatId");
        switch (frame.opcode) {
            case MaxOps.PUSH_MESSAGE: {
                JSONObject message = payload.optJSONObject("message");
                if (message == null) return;
                Map<String, JSONObject> cached = session.messages.get(chat);
                // Freshness is checked before store(), so a re-delivered message id is not counted
                // as unread twice.
                boolean fresh = cached == null || !cached.containsKey(message.optString("id"));
                store(session, chat, message);
                JSONObject target = chat(session, chat);
                // The chat as the server sees it now (unread count included), else count here.
                if (payload.optJSONObject("chat") != null) putChat(session, payload.optJSONObject("chat"));
                else if (fresh && target != null && message.optLong("sender") != session.self()) put(target, "newMessages", target.optInt("newMessages") + 1);
                break;
            }
            case MaxOps.PUSH_REMOVED:
                removeAll(session, chat, payload.optJSONArray("messageIds"));
                break;
            case MaxOps.PUSH_REACTION:
                react(session, chat, payload.optString("messageId"), payload.optJSONObject("reactionInfo"));
                break;
            case MaxOps.PUSH_CHAT:
                putChat(session, payload.optJSONObject("chat"));
                break;
            default:
                // Unknown opcodes change nothing and wake no watchers.
                return;
        }
        changed();
    }

    /**
     * Linear search of the stored chat list; the first entry with the id wins, null if none or if
     * there is no list.
     */
    private JSONObject chat(Session session, long id) {
        JSONArray chats = session.data.optJSONArray("chats");
        if (chats != null) for (int i = 0; i < chats.length(); i++) {
            JSONObject chat = chats.optJSONObject(i);
            if (chat != null && chat.optLong("id") == id) return chat;
        }
        return null;
    }

    private void keepFlags(Session session, JSONObject chat) {
        JSONObject old = chat == null ? null : chat(session, chat.optLong("id"));
        if (old == null) return;
        // Copies local flags from the stored chat onto the incoming one, and lastMessageTime never
        // goes back: stored 200 and incoming 150 keeps 200.
        for (String key : LOCAL_FLAGS) if (old.has(key)) put(chat, key, old.opt(key));
        if (old.has("lastMessageTime") && chat.optLong("lastMessageTime") < old.optLong("lastMessageTime")) put(chat, "lastMessageTime", old.opt("lastMessageTime"));
    }

    private void putChat(Session session, JSONObject chat) {
        if (chat == null || !chat.has("id")) return;
        keepFlags(session, chat);
        JSONArray chats = session.data.optJSONArray("chats");
        // Creates the chat list when the data has none.
        if (chats == null) put(session.data, "chats", chats = new JSONArray());
        for (int i = 0; i < chats.length(); i++) {
            JSONObject item = chats.optJSONObject(i);
            if (item != null && item.optLong("id") == chat.optLong("id")) {
                try {
                    // Replaced in place so the chat keeps its position; a new chat is appended.
                    chats.put(i, chat);
                } catch (JSONException ignored) {
                }
                return;
            }
        }
        chats.put(chat);
    }

    private void storeAll(Session session, long chat, JSONArray messages) {
        if (messages != null) for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null) store(session, chat, message);
        }
    }

    /** Caches a message (a removed one leaves the cache) and moves the chat's last message on. */
    private void store(Session session, long chat, JSONObject message) {
        String id = message.optString("id");
        if (id.isEmpty()) return;
        Map<String, JSONObject> cached = session.messages.get(chat);
        // A LinkedHashMap keeps arrival order; messages() sorts anyway.
        if (cached == null) session.messages.put(chat, cached = new LinkedHashMap<>());
        // A message with status REMOVED leaves the cache and does not touch the chat's last
        // message.
        if ("REMOVED".equals(message.optString("status"))) {
            cached.remove(id);
            return;
        }
        cached.put(id, message);
        JSONObject target = chat(session, chat);
        JSONObject last = target == null ? null : target.optJSONObject("lastMessage");
        // Moves the last message when there is none, when the new one is as new or newer (ties
        // count), or when it is the same message again; last at 100 and a message at 90 stays put
        // unless it has the same id.
        if (target != null && (last == null || last.optLong("time") <= message.optLong("time") || id.equals(last.optString("id")))) {
            put(target, "lastMessage", message);
            // lastEventTime only grows.
            put(target, "lastEventTime", Math.max(target.optLong("lastEventTime"), message.optLong("time")));
        }
    }

    private void removeAll(Session session, long chat, JSONArray ids) {
        Map<String, JSONObject> cached = session.messages.get(chat);
        // Without cached messages for the chat nothing changes, even if the chat's last message is
        // among the ids.
        if (ids == null || cached == null) return;
        for (int i = 0; i < ids.length(); i++) cached.remove(ids.optString(i));
        JSONObject target = chat(session, chat);
        JSONObject last = target == null ? null : target.optJSONObject("lastMessage");
        if (last != null && !cached.containsKey(last.optString("id"))) {
            JSONObject newest = null;
            // The newest remaining cached message by time becomes the last one; with none left the
            // field is removed.
            for (JSONObject message : cached.values()) if (newest == null || message.optLong("time") > newest.optLong("time")) newest = message;
            if (newest == null) target.remove("lastMessage");
            else put(target, "lastMessage", newest);
        }
    }

    private void react(Session session, long chat, String message, JSONObject info) {
        Map<String, JSONObject> cached = session.messages.get(chat);
        JSONObject target = cached == null ? null : cached.get(message);
        // Reactions apply only to cached messages; others are ignored.
        if (target == null) return;
        if (info == null) target.remove("reactionInfo");
        else put(target, "reactionInfo", info);
    }

    private void upsertContact(Session session, JSONObject contact) {
        if (contact == null || contact.optLong("id") == 0) return;
        JSONArray contacts = session.data.optJSONArray("contacts");
        if (contacts == null) put(session.data, "contacts", contacts = new JSONArray());
        JSONObject existing = null;
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject item = contacts.optJSONObject(i);
            // With duplicate ids the last matching entry is the one updated.
            if (item != null && item.optLong("id") == contact.optLong("id")) existing = item;
        }
        if (existing == null) contacts.put(existing = new JSONObject());
        // Merges key by key, so fields the new data lacks keep their stored values.
        for (Iterator<String> keys = contact.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(existing, key, contact.opt(key));
        }
        contactsRevision++;
        save(null);
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            // Turns the checked error into an unchecked one, so the lambdas that call it need no
            // try block.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Writes every account to the session file on the disk thread; done (if any) hears the error
     * ("storage") or null on the main thread.
     */
    private void save(Consumer<String> done) {
        JSONArray list = new JSONArray();
        for (Session session : sessions.values()) list.put(session.data);
        // The snapshot is a string taken on the calling thread, so later changes do not reach this
        // write; DISK writes snapshots in call order, the last one winning.
        String snapshot = MaxConnection.json("accounts", list).toString();
        Context context = ApplicationLoader.applicationContext;
        DISK.execute(() -> {
            String error = null;
            try {
                new MaxSessionVault(context).write(new JSONObject(snapshot));
            } catch (Exception e) {
                FileLog.e("max vault", e);
                error = "storage";
            }
            String result = error;
            // done hears null or "storage" on the main thread; with no done the outcome is only
            // logged.
            if (done != null) AndroidUtilities.runOnUIThread(() -> done.accept(result));
        });
    }

    private void changed() {
        ArrayList<MaxModels.Account> list = new ArrayList<>();
        for (Session session : sessions.values()) {
            try {
                // An account whose data MaxModels.Account cannot build is logged and left out,
                // without failing the others.
                list.add(new MaxModels.Account(session.data, session.state, session.error));
            } catch (RuntimeException e) {
                FileLog.e("max account " + session.uuid, e);
            }
        }
        accounts = Collections.unmodifiableList(list);
        // Watchers run on a copy, after accounts is replaced, so they read the new list.
        for (Runnable watcher : new ArrayList<>(watchers)) watcher.run();
    }

    private void onUi(Runnable action) {
        // On the main thread the action runs inline, so it has finished by the time the public
        // method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else AndroidUtilities.runOnUIThread(action);
    }

    private static void post(MaxConnection.Callback callback, JSONObject response, String error) {
        // Always posted, even from the main thread, so callbacks never run inside the caller's own
        // call.
        AndroidUtilities.runOnUIThread(() -> callback.complete(response, error));
    }
}
