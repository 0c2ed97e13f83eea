/*
 * Maps nearby mesh participants to contacts of the local accounts, either through a local
 * auto-contact match or through an identity certificate the peer sent, and starts direct calls to
 * them. Accounts are scanned in slot order and the first match wins; a source account and user can
 * narrow the scan. CallContact records the account's logged-in user and certificate issuer when it
 * is created. Its card and certificate methods return null once either value has changed or the
 * user is no longer a contact. tryCall finds the live peer for a contact, falls back to an inbox
 * peer whose certificate verifies, and opens the call screen.
 */
package org.telegram.messenger.nearby;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.NearbyDirectCallActivity;

public abstract class NearbyContactLinks {
    public static final class CallContact {
        public final int account; public final long user;
        /**
         * Owner and issuer are captured at creation so that later calls can detect an account
         * switch or a changed issuer.
         */
        private final long owner; private final String issuer;

        String personKey() {
            // Issuer plus user id, so the same user id under a different issuer gives a different
            // key.
            return issuer + ":" + user;
        }

        private CallContact(int account, long user) throws NoSuchAlgorithmException {
            this.account = account; this.user = user;
            owner = UserConfig.getInstance(account).getClientUserId();
            issuer = NearbyIdentityCertificates.issuer(account);
        }

        public JSONObject card(String peer, String avatarSeed) {
            try {
                // Each call checks the peer block list again and confirms that the account, issuer
                // and contact status still match what was captured.
                if (NearbySettings.blocked(peer)
                        || UserConfig.getInstance(account).getClientUserId() != owner
                        || !issuer.equals(NearbyIdentityCertificates.issuer(account))
                        || !NearbyAutoContacts.contact(account, user)) return null;
                TLRPC.User user = MessagesController.getInstance(account).getUser(this.user);
                if (user == null) return null;
                return new JSONObject().put("name", UserObject.getUserName(user))
                        .put("avatar", avatarSeed);
            } catch (Exception ignored) {}
            return null;
        }

        public JSONObject localCertificate() {
            try {
                if (UserConfig.getInstance(account).getClientUserId() != owner
                        || !issuer.equals(NearbyIdentityCertificates.issuer(account))
                        || !NearbyAutoContacts.contact(account, user)) return null;
                return NearbyIdentityCertificates.cached(account);
            } catch (Exception ignored) {}
            return null;
        }
    }

    public static CallContact callContact(
            NearbySession session, String peer, int sourceAccount, long sourceUser) {
        // Blocked or unknown peers resolve to null before any account is examined.
        if (NearbySettings.blocked(peer)) return null;
        var participant = session.participant(peer);
        return participant == null ? null
                : callContact(session, participant, sourceAccount, sourceUser);
    }

    static String personKey(NearbySession session, MeshParticipant participant) {
        // An empty string stands for a blocked or unresolved participant.
        if (NearbySettings.blocked(participant.id)) return "";
        CallContact contact = callContact(session, participant, -1, 0);
        return contact == null ? "" : contact.personKey();
    }

    private static CallContact callContact(NearbySession session, MeshParticipant participant,
            int sourceAccount, long sourceUser) {
        String peer = participant.id;
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; ++account) {
            // A sourceAccount of zero or more limits the scan to that one slot; -1 scans all
            // slots.
            if (sourceAccount >= 0 && account != sourceAccount) continue;
            var local = NearbyAutoContacts.match(account, participant, sourceUser);
            if (local != null) {
                // If building the contact throws, null is returned at once and later accounts are
                // not tried.
                try { return new CallContact(account, local.user); }
                catch (Exception ignored) { return null; }
            }
            // The certificate from the peer's inbox data is checked only when there is no local
            // match, and only against this same account.
            NearbyInbox.Peer inboxPeer = session.inbox.peer(peer);
            if (inboxPeer != null && inboxPeer.received != null) {
                CallContact contact = callContact(participant,
                        inboxPeer.received.optJSONObject("identity_certificate"),
                        account, sourceUser);
                if (contact != null) return contact;
            }
        }
        return null;
    }

    static CallContact callContact(MeshParticipant participant, JSONObject certificate) {
        return callContact(participant, certificate, -1, 0);
    }

    static CallContact callContact(MeshParticipant participant, JSONObject certificate,
            int sourceAccount, long sourceUser) {
        if (participant == null || NearbySettings.blocked(participant.id) || certificate == null) return null;
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; ++account) {
            if (sourceAccount >= 0 && account != sourceAccount) continue;
            var local = NearbyAutoContacts.verify(account, certificate);
            // The verified certificate must name this peer and its identity key and,
            // if one is given, the expected user.
            if (local != null && (sourceUser == 0 || local.user == sourceUser)
                    && local.peer.equals(participant.id) && local.key.equals(participant.identityKeyHash)
                    && NearbyAutoContacts.contact(account, local.user)) try {
                return new CallContact(account, local.user);
            } catch (Exception ignored) { return null; }
        }
        return null;
    }

    // Resolves a peer's certificate, optionally only for local accounts logged in as sourceUser.
    public static CallContact callContact(NearbySession session, String peer,
            JSONObject certificate, long sourceUser) {
        // Only participants present in the session are considered, so a certificate for a peer
        // that has left resolves to null.
        if (certificate == null) return null;
        for (var participant : session.participants()) {
            if (peer.equals(participant.id)) {
                if (sourceUser == 0) return callContact(participant, certificate);
                for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; ++account) {
                    if (UserConfig.getInstance(account).getClientUserId() != sourceUser) continue;
                    // Here the account loop does the narrowing, so the inner call gets no user
                    // filter. Several slots logged in as the same user are tried in order.
                    CallContact match = callContact(participant, certificate, account, 0);
                    if (match != null) return match;
                }
            }
        }
        return null;
    }

    public static String peer(int account, long user) {
        // Returns an empty string when there is no session or no participant matches.
        NearbySession session = NearbySession.existing();
        if (session == null) return "";
        for (var participant : session.participants()) {
            var contact = NearbyAutoContacts.match(account, participant, user);
            // The match must be for the requested user itself, not just any contact of the
            // account.
            if (contact != null && contact.user == user) return participant.id;
        }
        return "";
    }

    public static JSONObject card(NearbySession session, String peer) {
        if (NearbySettings.blocked(peer)) return null;
        var participant = session.participant(peer);
        if (participant == null) return null;
        // The first local account that knows this participant as a contact supplies the card.
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; ++account) {
            var contact = NearbyAutoContacts.match(account, participant);
            if (contact == null) continue;
            TLRPC.User user = MessagesController.getInstance(account).getUser(contact.user);
            if (user == null) continue;
            try {
                return new JSONObject().put("name", UserObject.getUserName(user))
                        .put("avatar", participant.profile.optString("avatar", "seed:" + peer))
                        .put("user_id", Long.toString(user.id))
                        .put("username", user.username == null ? "" : user.username)
                        .put("server", OwpengramServers.serverNameForAccount(account));
            } catch (Exception ignored) { return null; }
        }
        return null;
    }

    /**
     * The certificate must verify for this account, user and peer id, and the key_sha256 in its
     * decoded payload must equal the identity key hash of the live participant with that id.
     * Returns false when that participant is absent, its hash is not 64 characters long, or the
     * payload cannot be decoded or parsed. peer.received must be non-null, which the caller
     * checks.
     */
    private static boolean verifiedIdentity(NearbySession session, int account, long user,
            NearbyInbox.Peer peer) {
        JSONObject certificate = peer.received.optJSONObject("identity_certificate");
        if (!NearbyIdentityCertificates.verifies(account, user, peer.id, certificate)) return false;
        try {
            JSONObject identity = new JSONObject(new String(Base64.decode(
                    certificate.getString("payload"), Base64.NO_WRAP),
                    StandardCharsets.UTF_8));
            for (MeshParticipant participant : session.participants()) {
                if (participant.id.equals(peer.id) && participant.identityKeyHash.length() == 64)
                    return participant.identityKeyHash.equals(identity.getString("key_sha256"));
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static boolean tryCall(int account, long user, boolean video) {
        // Only users that the account holds as auto-contacts can be called this way.
        if (!NearbyAutoContacts.contact(account, user)) return false;
        NearbySession session = NearbySession.existing();
        if (session == null) return false;
        String peer = peer(account, user);
        if (peer.isEmpty()) {
    // This fallback runs only when no live participant matches the contact, and the first inbox
    // peer in list order that passes every check is used.
    for (NearbyInbox.Peer candidate : session.inbox.peers) {
        if (candidate.received != null && !NearbySettings.blocked(candidate.id)
                && session.directCall.available(candidate.id, video)
                // Fall back to an inbox peer whose certificate verifies for this user.
                && verifiedIdentity(session, account, user, candidate)) {
            peer = candidate.id; break;
        }
    }
}
// The block list is checked here for whichever path chose the peer.
if (peer.isEmpty() || NearbySettings.blocked(peer)) return false;
        BaseFragment fragment = LaunchActivity.getLastFragment();
        // Opening the call screen needs a current fragment with an attached activity, and a direct
        // call must be available to that peer for the chosen audio or video mode.
        if (fragment == null || fragment.getParentActivity() == null
                || !session.directCall.available(peer, video)) return false;
        NearbyDirectCallActivity.open(fragment, peer, video, account, user);
        return true;
    }
}
