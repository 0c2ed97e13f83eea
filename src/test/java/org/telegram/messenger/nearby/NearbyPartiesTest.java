/*
 * Tests the party store by wiring several NearbyParties instances in memory, each one a Member
 * with its own EC identity and encryption key pairs and its own no-backup folder. A new Member
 * exchanges encryption keys with every member made before it and then joins the shared members
 * map. flush takes each member's outbox, hands every delivery to the peer it names, then replays
 * the queued acknowledgements to their targets, and repeats until a pass moves nothing. Both tests
 * start from the two-member party that party() builds through an invitation and an acceptance.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Party rules the mesh rests on, between party stores wired as the mesh wires them: every copy of
 * a post is sealed for one member, so a tampered copy or a frame from someone outside the group
 * is refused and not acknowledged; an owner who leaves closes the party for everyone.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyPartiesTest {
    /**
     * Keyed by fingerprint id in creation order; the key set doubles as the list of reachable
     * peers passed to pending, and flush looks recipients up here.
     */
    private final Map<String, Member> members = new LinkedHashMap<>();
    /**
     * Each entry is {acknowledging member id, peer to deliver to, reply JSON text}; nothing here
     * is delivered until flush runs, so a test can check whether a receive produced an
     * acknowledgement at all.
     */
    private final ArrayDeque<String[]> acks = new ArrayDeque<>();

    /**
     * Inner rather than static so the constructor can read and extend the test's members map.
     */
    private final class Member {
        /**
         * The identity key signs, and its fingerprint becomes the id; only the encryption public
         * key is handed to other members.
         */
        final KeyPair identity = key(), encryption = key();
        final String id;
        final NearbyParties parties;

        Member(String name) throws Exception {
            id = MeshMessage.fingerprint(identity.getPublic());
            // Each member gets its own folder, and a context that reports it as the no-backup
            // directory, so two stores never share files.
            File folder = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), name);
            assertTrue(folder.isDirectory() || folder.mkdirs());
            Context own = new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override public File getNoBackupFilesDir() { return folder; }
            };
            parties = new NearbyParties(own);
            // Keys are set before any learnKey call below.
            parties.identity(identity, encryption);
            // The loop runs before this member is added to the map, so it never learns its own
            // key; keys go both ways with every earlier member.
            for (Member other : members.values()) {
                // Their presences carried the keys, as they do on the mesh.
                parties.learnKey(other.id, other.encryption.getPublic());
                other.parties.learnKey(id, encryption.getPublic());
            }
            members.put(id, this);
        }

        /** Hands one frame to this member as the mesh does; acknowledgements go back later. */
        void receive(String from, JSONObject frame) throws Exception {
            // The reply callback tags the acknowledgement with this member as its sender and the
            // peer that should receive it.
            parties.receive(from, frame, System.currentTimeMillis(),
                    (peer, reply) -> acks.add(new String[] {id, peer, reply.toString()}));
        }

        NearbyParties.Party party() {
            // Both tests hold at most one party per member, so the first one is the party under
            // test.
            return parties.snapshot().parties.get(0);
        }

        boolean shows(String text) {
            NearbyParties.Party party = party();
            // Only the party's general group timeline is searched.
            for (MeshTimeline.Entry entry : parties.snapshot().timeline(party.id, party.general).entries.values()) {
                if (text.equals(entry.content.optString("text"))) return true;
            }
            return false;
        }
    }

    /**
     * secp256r1 key pairs; the checked exception becomes an AssertionError so the helper can run
     * in a field initialiser.
     */
    private static KeyPair key() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers what every outbox holds to its member, and the acknowledgements back, until quiet. */
    private void flush() throws Exception {
        while (true) {
            int moved = 0;
            for (Member from : members.values()) {
                // Every member id is offered as reachable, so each pending delivery can be handed
                // on.
                for (Object item : from.parties.pending(members.keySet(), System.currentTimeMillis())) {
                    NearbyInbox.Delivery delivery = (NearbyInbox.Delivery) item;
                    members.get(delivery.peer).receive(from.id, delivery.data);
                    moved++;
                }
            }
            // Acknowledgements go after the outboxes; receiving one may queue more, which this
            // inner loop also drains.
            while (!acks.isEmpty()) {
                String[] ack = acks.poll();
                members.get(ack[1]).receive(ack[0], new JSONObject(ack[2]));
                moved++;
            }
            // A full pass with no frame moved means every store is quiet.
            if (moved == 0) return;
        }
    }

    /** An owner and a member who accepted the invitation, both active. */
    private Member[] party() throws Exception {
        // The owner is made first, so the member's constructor trades keys with it.
        Member owner = new Member("owner"), member = new Member("member");
        owner.parties.create("Picnic", Collections.singletonList(member.id));
        flush();
        // State 0 before the invitation is answered, 1 after accepting.
        assertEquals(0, member.party().state);
        member.parties.accept(member.party().id, true);
        flush();
        assertEquals(1, member.party().state);
        assertTrue(owner.party().members.contains(member.id));
        return new Member[] {owner, member};
    }

    @Test
    public void tamperedOrNonMemberFramesAreRefused() throws Exception {
        Member[] joined = party();
        Member owner = joined[0], member = joined[1], outsider = new Member("outsider");
        NearbyParties.Party party = owner.party();

        owner.parties.post(party.id, party.general, MeshContent.of("text").put("text", "Meet at noon"));
        JSONObject sealed = null;
        // The owner's outbox is read without flushing, so the member has not received the post;
        // the last delivery is kept as the genuine sealed copy.
        for (Object item : owner.parties.pending(members.keySet(), System.currentTimeMillis())) {
            sealed = ((NearbyInbox.Delivery) item).data;
        }
        assertNotNull(sealed);
        assertEquals("party_direct", sealed.getString("kind"));

        JSONObject data = new JSONObject(sealed.toString());
        String cipher = data.getJSONObject("sealed").getString("data");
        // Swaps the first character of the sealed data between 'A' and 'B', so the ciphertext
        // changes while its length stays the same.
        data.getJSONObject("sealed").put("data", (cipher.charAt(0) == 'A' ? "B" : "A") + cipher.substring(1));
        // Effectively final copies for the lambdas below.
        Member target = member;
        JSONObject tamperedData = data;
        assertThrows(Exception.class, () -> target.receive(owner.id, tamperedData));
        JSONObject meta = new JSONObject(sealed.toString());
        // Only the clear meta changes, moved back 1000 ms; the frame is still refused because the
        // meta is sealed together with the data as its context.
        meta.getJSONObject("meta").put("at", meta.getJSONObject("meta").getLong("at") - 1000);
        assertThrows(Exception.class, () -> target.receive(owner.id, meta));

        // The outsider seals a post of its own for the member, naming the party's general group.
        long now = System.currentTimeMillis();
        // The content has the same shape as a genuine party post, naming the party, its general
        // group and that group's current epoch.
        JSONObject content = MeshContent.of("text").put("text", "Let me in").put("party", party.id)
                .put("group", party.general).put("epoch", party.groupEpochs.get(party.general)).put("v", 2);
        // Signed with the outsider's own identity and valid for 3_600_000 ms, one hour.
        MeshMessage forged = MeshMessage.create(outsider.identity, MeshContent.encode(content), now, 3_600_000);
        // Mirrors the meta of a genuine copy and is passed to PartyCipher.seal as the context, so
        // the frame is well formed and only its sender is outside the group.
        JSONObject context = new JSONObject().put("v", 2).put("id", forged.id).put("party", party.id)
                .put("group", party.general).put("epoch", content.getLong("epoch")).put("from", outsider.id)
                .put("to", member.id).put("kind", "text").put("action", "").put("target", "")
                .put("at", forged.created).put("expires", forged.expires);
        JSONObject frame = new JSONObject().put("kind", "party_direct").put("meta", context)
                .put("sealed", PartyCipher.seal(outsider.encryption, member.encryption.getPublic(), context, forged.wire()))
                .put("event", UUID.randomUUID().toString()).put("party", party.id);
        assertThrows(Exception.class, () -> target.receive(outsider.id, frame));
        // None of the three refusals queued an acknowledgement.
        assertTrue("nothing refused is acknowledged", acks.isEmpty());
        assertFalse(member.shows("Let me in"));
        // The genuine post has not been delivered yet, so it must not show either.
        assertFalse(member.shows("Meet at noon"));

        // The untouched copy is still accepted after the refusals and yields exactly one
        // acknowledgement.
        member.receive(owner.id, sealed);
        assertEquals(1, acks.size());
        assertTrue(member.shows("Meet at noon"));
    }

    @Test
    public void ownerLeavingClosesTheParty() throws Exception {
        Member[] joined = party();
        Member owner = joined[0], member = joined[1];
        NearbyParties.Party party = member.party();

        // The owner leaves; after the flush, both copies of the party show state -1.
        owner.parties.leave(party.id);
        flush();
        assertEquals(-1, owner.party().state);
        assertEquals(-1, member.party().state);
        // Posting to a closed party throws.
        assertThrows(Exception.class, () -> member.parties.post(party.id, party.general,
                MeshContent.of("text").put("text", "Anyone here?")));
    }
}
