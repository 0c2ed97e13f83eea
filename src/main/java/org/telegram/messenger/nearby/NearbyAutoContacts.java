/*
 * Finds which nearby mesh participants are the current user's mutual contacts, using identity
 * certificates fetched from a non-official server. Each account has a State whose scope combines
 * the server's certificate issuer with the signed-in user id. refresh throttles itself, restores
 * stored certificates once, and then starts fetch. fetch asks the server for certificates in
 * batches of mutual-contact user ids, verifies them and merges them into the entry map. match then
 * looks up a participant by identity key hash and peer id, so the UI thread must own the shared
 * per-account state.
 */
package org.telegram.messenger.nearby;

import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public abstract class NearbyAutoContacts {
    /**
     * Issuer per account, cached together with the server RSA key it was computed for, so the
     * issuer is only looked up again when that key changes.
     */
    private static final String[] issuers = new String[UserConfig.MAX_ACCOUNT_COUNT];
    private static final String[] pinnedKeys = new String[UserConfig.MAX_ACCOUNT_COUNT];
    private static final State[] states = new State[UserConfig.MAX_ACCOUNT_COUNT];
    /**
     * Set once so that the contactsDidLoad observers and the preference cleanup in observe run
     * only once per process.
     */
    private static boolean observing;

    private static final class State {
        final NavigableMap<String, Entry> entries = new TreeMap<>();
        /**
         * Empty when the account is not activated or uses the official servers, which turns
         * lookups and refreshes off for that account.
         */
        String scope = "";
        /**
         * Sorted list of the other participants' identity hashes, as a string, from the last fetch
         * that was started; used to detect changes in who is nearby.
         */
        String peers = "";
        /**
         * elapsedRealtime time before which an unforced refetch is skipped: 15 minutes after a
         * fetch starts, or 60 seconds after a failure or timeout.
         */
        long next;
        /**
         * Sets a 1 second minimum gap between refresh passes for this account, unless the refresh
         * is forced.
         */
        long nextCheck;
        /**
         * Counts merged server batches, so a restore from storage that finishes late cannot
         * overwrite fresher server results.
         */
        int revision;
        boolean busy;
        boolean retryScheduled;
        boolean loaded;
    }

    /**
     * A verified certificate, stored under entryKey, which is the identity key hash, a colon, then
     * the user id. Expiry is in Unix seconds.
     */
    static final class Entry {
        final long user;
        final long expires;
        final String peer;
        final String key;
        final JSONObject certificate;

        Entry(long user, long expires, String peer, String key, JSONObject certificate) {
            this.user = user;
            this.expires = expires;
            this.peer = peer;
            this.key = key;
            this.certificate = certificate;
        }
    }

    /**
     * Custom RPC that writes a fixed constructor id, then the method name, then the JSON
     * parameters wrapped in dataJSON. The reply is read back as dataJSON.
     */
    private static final class Request extends TLObject {
        String data;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(-1440257555);
            stream.writeString("tg.nearby.contacts");
            var query = new TLRPC.TL_dataJSON();
            query.data = data;
            query.serializeToStream(stream);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean fromServer) {
            return TLRPC.TL_dataJSON.TLdeserialize(stream, constructor, fromServer);
        }
    }

    /**
     * Returns "" on any exception as well as for inactive or official-server accounts, so a failed
     * lookup disables the account rather than throwing.
     */
    private static String scope(int account) {
        try {
            var accountState = UserConfig.getInstance(account);
            if (!accountState.isClientActivated() || OwpengramServers.serverIsOfficialTelegram(account)) {
                return "";
            }
            var server = OwpengramServers.getServerForAccount(account);
            if (server == null) {
                return "";
            }
            if (!server.rsaPublicKey.equals(pinnedKeys[account])) {
                issuers[account] = NearbyIdentityCertificates.issuer(account);
                pinnedKeys[account] = server.rsaPublicKey;
            }
            return issuers[account] + ':' + accountState.getClientUserId();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Per-scope preference key, so each issuer/user pair keeps its own stored certificate list. An
     * unavailable SHA-256 is treated as fatal.
     */
    private static String preference(String scope) {
        try {
            var digest = MessageDigest.getInstance("SHA-256").digest(scope.getBytes(StandardCharsets.UTF_8));
            return "auto_contacts_v1_" + MeshMessage.hex(digest);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Replaces the state with a fresh, unloaded one whenever the scope changes. Anything that
     * holds the old State then fails the current check and stops.
     */
    private static State state(int account) {
        var scope = scope(account);
        var state = states[account];
        if (state == null || !scope.equals(state.scope)) {
            state = new State();
            state.scope = scope;
            states[account] = state;
        }
        return state;
    }

    /**
     * Each contactsDidLoad clears the refetch timer and forces a refresh, because the set of
     * mutual contacts may have changed.
     */
    private static void observe() {
        if (observing) {
            return;
        }
        observing = true;
        for (int i = 0; i < UserConfig.MAX_ACCOUNT_COUNT; i++) {
            final int account = i;
            NotificationCenter.getInstance(i).addObserver((id, a, args) -> {
                var state = states[account];
                if (state != null) {
                    state.next = 0;
                }
                var session = NearbySession.existing();
                if (session != null) {
                    refresh(session, true);
                }
            }, NotificationCenter.contactsDidLoad);
        }
        // Removes every stored key with the trusted_contact_ prefix.
        var preferences = NearbySettings.preferences().edit();
        for (var key : NearbySettings.preferences().getAll().keySet()) {
            if (key.startsWith("trusted_contact_")) {
                preferences.remove(key);
            }
        }
        preferences.apply();
    }

    /**
     * Decodes the Base64 JSON payload and checks the wrapper signature against the user id and
     * subject. Returns null on a failed check or on any parse error, so callers treat bad
     * certificates as absent.
     */
    @Nullable
    static Entry verify(int account, JSONObject wrapper) {
        try {
            var payload = new JSONObject(new String(Base64.decode(wrapper.getString("payload"), Base64.NO_WRAP), StandardCharsets.UTF_8));
            long user = Long.parseLong(payload.getString("user_id"));
            var peer = payload.getString("sub");
            if (!NearbyIdentityCertificates.verifies(account, user, peer, wrapper)) {
                return null;
            }
            return new Entry(user, payload.getLong("exp"), peer, payload.getString("key_sha256"), NearbyProfile.copy(wrapper));
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * True only for an activated account, a mutual contact, and a user not in the blocked peers
     * list.
     */
    static boolean contact(int account, long user) {
        var pending = ContactsController.getInstance(account).contactsDict.get(user);
        return UserConfig.getInstance(account).isClientActivated() && pending != null && pending.mutual && MessagesController.getInstance(account).blockePeers.indexOfKey(user) < 0;
    }

    static String entryKey(Entry entry) {
        return entry.key + ':' + entry.user;
    }

    @Nullable
    static Entry match(int account, MeshParticipant participant) {
        return match(account, participant, 0);
    }

    @Nullable
    static Entry match(int account, MeshParticipant participant, long user) {
        var state = state(account);
        if (state.scope.isEmpty() || participant == null || participant.identityKeyHash.length() != 64) {
            return null;
        }
        var prefix = participant.identityKeyHash + ':';
        // With a user id, a single key lookup is done; a missing key yields null, which the loop
        // skips. Otherwise the TreeMap range from "hash:" to "hash:" plus Character.MAX_VALUE
        // returns every user id stored under that hash.
        Collection<Entry> values = user > 0
                ? Collections.singletonList(state.entries.get(prefix + user))
                : state.entries.subMap(prefix, true, prefix + Character.MAX_VALUE, true).values();
        for (var entry : values) {
            // Re-checks expiry, contact status and local blocking at lookup time, because entries
            // can go stale between fetches.
            if (entry != null && entry.peer.equals(participant.id) && entry.expires > System.currentTimeMillis() / 1000L && contact(account, entry.user) && !NearbySettings.blocked(entry.peer)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Async callbacks use this to stop when the session, the state object, the scope or the user's
     * consent or visibility has changed since they started.
     */
    private static boolean current(NearbySession owner, int account, State state) {
        return NearbySession.existing() == owner && states[account] == state && state.scope.equals(scope(account)) && NearbySettings.consent() && NearbySettings.visible();
    }

    /**
     * For each eligible account, restores stored certificates on the first call, then starts a
     * batched fetch when the peers changed, the timer ran out, or force is set.
     */
    public static void refresh(NearbySession session, boolean force) {
        observe();
        if (!NearbySettings.consent() || !NearbySettings.visible() || !NearbySettings.allowPrivateMessages()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            var state = state(account);
            if (state.scope.isEmpty() || state.busy || !force && now < state.nextCheck) {
                continue;
            }
            state.nextCheck = now + 1000L;
            // The restore runs only once per State. Stored certificates are verified again off the
            // UI thread, so expired or invalid ones are dropped before merging.
            if (!state.loaded) {
                state.loaded = true;
                int currentAccount = account;
                var stored = NearbySettings.preferences().getString(preference(state.scope), "[]");
                Utilities.globalQueue.postRunnable(() -> {
                    var restored = new HashMap<String, Entry>();
                    try {
                        var values = new JSONArray(stored);
                        for (int i = 0; i < values.length(); i++) {
                            var entry = verify(currentAccount, values.getJSONObject(i));
                            if (entry != null) {
                                restored.put(entryKey(entry), entry);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    AndroidUtilities.runOnUIThread(() -> {
                        if (!current(session, currentAccount, state) || state.revision != 0) {
                            return;
                        }
                        state.entries.putAll(restored);
                        session.contactsLinked();
                    });
                });
            }
            List<Long> users = new ArrayList<>();
            List<String> peerHashes = new ArrayList<>();
            for (var participant : session.participants()) {
                if (!participant.id.equals(session.identity())) {
                    peerHashes.add(participant.identityKeyHash);
                }
            }
            Collections.sort(peerHashes);
            var peers = peerHashes.toString();
            boolean unchanged = peers.equals(state.peers);
            // Skips when the timer is pending, peers are unchanged and the call is not forced.
            // Also skips within the first minute after a fetch starts, even if peers changed.
            // Example: a fetch at t=0 sets next to 15 min, so changed peers are ignored at 30 s
            // but cause a fetch at 90 s. Always skips when disconnected.
            if ((now < state.next && !force && unchanged) || (now < state.next - 14 * 60000L && !force) || ConnectionsManager.getInstance(account).getConnectionState() != ConnectionsManager.ConnectionStateConnected) {
                continue;
            }
            for (var contact : ContactsController.getInstance(account).contactsDict.values()) {
                if (contact.mutual) {
                    users.add(contact.user_id);
                }
            }
            Collections.sort(users);
            state.peers = peers;
            state.next = now + 15 * 60000L;
            state.busy = true;
            // When new peers appear, a forced refresh is scheduled 15 seconds later. The
            // retryScheduled flag keeps this to one pending retry.
            if (!unchanged && !peerHashes.isEmpty() && !state.retryScheduled) {
                state.retryScheduled = true;
                int currentAccount = account;
                AndroidUtilities.runOnUIThread(() -> {
                    state.retryScheduled = false;
                    if (current(session, currentAccount, state)) {
                        refresh(session, true);
                    }
                }, 15000);
            }
            int currentAccount = account;
            NearbyIdentityCertificates.prepareAutomatic(account, () -> {
                if (!current(session, currentAccount, state)) {
                    state.busy = false;
                    return;
                }
                fetch(session, currentAccount, state, users, 0);
            });
        }
    }

    /**
     * Fetches users from offset onward in batches of 128, calling itself after each merged batch.
     * Every exit path clears busy. After the last batch it prunes stale entries, persists them and
     * notifies the session.
     */
    private static void fetch(NearbySession session, int account, State state, List<Long> users, int offset) {
        if (!current(session, account, state)) {
            state.busy = false;
            return;
        }
        if (offset >= users.size()) {
            state.busy = false;
            state.entries.values().removeIf(entry -> !contact(account, entry.user) || entry.expires <= System.currentTimeMillis() / 1000L);
            persist(state);
            session.contactsLinked();
            return;
        }
        var batch = users.subList(offset, Math.min(offset + 128, users.size()));
        var query = new Request();
        try {
            query.data = new JSONObject().put("users", new JSONArray(batch)).toString();
        } catch (Exception error) {
            state.busy = false;
            return;
        }
        // The 12 second timeout and the response handler race on this flag, so only the first of
        // them clears busy or merges results.
        var completed = new AtomicBoolean();
        var requestId = new int[]{0};
        Runnable expire = () -> {
            if (completed.compareAndSet(false, true)) {
                ConnectionsManager.getInstance(account).cancelRequest(requestId[0], true);
                state.busy = false;
                state.next = SystemClock.elapsedRealtime() + 60000L;
            }
        };
        AndroidUtilities.runOnUIThread(expire, 12000);
        requestId[0] = ConnectionsManager.getInstance(account).sendRequest(query, (response, error) -> {
            boolean ok = error == null && response instanceof TLRPC.TL_dataJSON;
            var batchResults = new HashMap<String, Entry>();
            if (ok) {
                try {
                    var certificates = new JSONObject(((TLRPC.TL_dataJSON) response).data).getJSONArray("certificates");
                    for (int i = 0; i < certificates.length(); i++) {
                        var entry = verify(account, certificates.getJSONObject(i));
                        // Certificates for users outside this batch are ignored, so a reply cannot
                        // add entries for ids that were not asked for.
                        if (entry != null && batch.contains(entry.user)) {
                            batchResults.put(entryKey(entry), entry);
                        }
                    }
                } catch (Exception exception) {
                    ok = false;
                }
            }
            boolean success = ok;
            AndroidUtilities.runOnUIThread(() -> {
                if (!completed.compareAndSet(false, true)) {
                    return;
                }
                AndroidUtilities.cancelRunOnUIThread(expire);
                if (!current(session, account, state)) {
                    state.busy = false;
                    return;
                }
                if (!success) {
                    state.busy = false;
                    state.next = SystemClock.elapsedRealtime() + 60000L;
                    return;
                }
                // Before merging, every entry for this batch's users is dropped, so users the
                // server no longer returns lose their old certificates.
                state.revision++;
                state.entries.values().removeIf(entry -> batch.contains(entry.user) || !contact(account, entry.user) || entry.expires <= System.currentTimeMillis() / 1000L);
                state.entries.putAll(batchResults);
                session.contactsLinked();
                fetch(session, account, state, users, offset + batch.size());
            });
        });
    }

    /**
     * Stores the original certificate wrappers rather than the parsed entries, so a later restore
     * can verify them again.
     */
    private static void persist(State state) {
        var certificates = new JSONArray();
        for (var entry : state.entries.values()) {
            certificates.put(entry.certificate);
        }
        NearbySettings.preferences().edit().putString(preference(state.scope), certificates.toString()).apply();
    }
}
