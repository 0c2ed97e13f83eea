package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules nearby calls rest on: room choice, public call listing, stream grants, direct-call setup, cellular calls. */
@RunWith(RobolectricTestRunner.class)
public class NearbyCallRulesTest {
    private static final String A = "aaaaaaaaaaaaaaaa", B = "bbbbbbbbbbbbbbbb", C = "cccccccccccccccc";

    @Test
    public void everyPeerChoosesTheSameRoom() {
        List<String> seen = Arrays.asList("r2", "r1", "", "r2", "r1", "r3");
        List<String> shuffled = new ArrayList<>(seen);
        Collections.reverse(shuffled);
        // r1 and r2 tie at two; desired counts once and breaks the tie, otherwise the smaller id wins.
        assertEquals("r1", GroupCallRoom.select("", seen));
        assertEquals("r1", GroupCallRoom.select("", shuffled));
        assertEquals("r2", GroupCallRoom.select("r2", shuffled));
        assertEquals("r1", GroupCallRoom.select("r3", seen));
        assertEquals("mine", GroupCallRoom.select("mine", Arrays.asList("", "")));
        assertEquals("", GroupCallRoom.select("", Collections.emptyList()));
    }

    private static MeshParticipant peer(String id, String call, String owner, long started, long until) {
        MeshParticipant participant = new MeshParticipant(id, "name-" + id, "ep-" + id, false, call, 0, true, 0, null, true, 1);
        participant.streamOwner = owner;
        participant.streamStarted = started;
        participant.streamUntil = until;
        return participant;
    }

    @Test
    public void publicCallsListStreamsByHostAndCallsByPeople() {
        long now = 1_000_000;
        MeshParticipant host = peer(B, "s:1", B, now - 1_000, now + 60_000);
        List<MeshParticipant> people = Arrays.asList(host, peer(C, "s:1", B, now - 1_000, now + 60_000),
                peer("dddddddddddddddd", "room", "", 0, 0), peer("eeeeeeeeeeeeeeee", "room", "", 0, 0),
                peer("ffffffffffffffff", "s:2", "ffffffffffffffff", now - 1_000, now - 1), peer(A, "room", "", 0, 0));
        List<NearbyPublicCalls.Announcement> calls = NearbyPublicCalls.available(people, A, now, id -> id.equals("eeeeeeeeeeeeeeee"));
        assertEquals(2, calls.size());
        assertEquals("s:1", calls.get(0).call);
        assertEquals(B, calls.get(0).owner);
        assertEquals(2, calls.get(0).participants);
        assertEquals("room", calls.get(1).call);
        assertFalse(calls.get(1).streaming());
        assertEquals("self and blocked peers don't count", 1, calls.get(1).participants);

        assertTrue(NearbyPublicCalls.streamHost(host, now));
        assertFalse("a viewer is no host", NearbyPublicCalls.streamHost(people.get(1), now));
        assertFalse("an ended stream", NearbyPublicCalls.streamHost(host, now + 60_000));
        assertFalse("a start too far ahead", NearbyPublicCalls.streamHost(host, now - 122_000));
        host.personalOnly = true;
        assertFalse(NearbyPublicCalls.streamHost(host, now));
    }

    @Test
    public void streamGrantsTravelInVerifiedPages() throws Exception {
        Map<String, Integer> grants = new TreeMap<>();
        for (int i = 0; i < 130; i++) grants.put(String.format("%016x", i), i % 2 == 0 ? 1 : 3);
        List<?> pages = StreamPermissions.pages("s:1", grants);
        assertEquals(3, pages.size());
        String digest = StreamPermissions.digest(grants);
        assertEquals(digest, StreamPermissions.digest(new java.util.HashMap<>(grants)));

        StreamPermissions.Receiver receiver = new StreamPermissions.Receiver(digest);
        assertNull(receiver.accept((JSONObject) pages.get(2)));
        assertNull("a resent page replaces itself", receiver.accept((JSONObject) pages.get(2)));
        assertNull(new StreamPermissions.Receiver("other").accept((JSONObject) pages.get(0)));
        assertNull(receiver.accept((JSONObject) pages.get(0)));
        assertEquals(grants, receiver.accept((JSONObject) pages.get(1)));
        assertEquals(1, StreamPermissions.pages("s:1", Collections.emptyMap()).size());

        // A grant on two pages, a page count that changes, a bad role, and a set that is not the digest's.
        JSONObject first = new JSONObject(pages.get(0).toString()), second = new JSONObject(pages.get(1).toString());
        second.getJSONObject("grants").remove(String.format("%016x", 64));
        second.getJSONObject("grants").put(String.format("%016x", 0), 1);
        StreamPermissions.Receiver twice = new StreamPermissions.Receiver(digest);
        twice.accept(first);
        twice.accept(second);
        assertRefused("duplicate grant", twice, (JSONObject) pages.get(2));
        StreamPermissions.Receiver count = new StreamPermissions.Receiver(digest);
        count.accept(first);
        assertRefused("control pages", count, new JSONObject(pages.get(1).toString()).put("pages", 4));
        assertRefused("grant", new StreamPermissions.Receiver(digest), new JSONObject(pages.get(0).toString())
                .put("grants", new JSONObject().put(A, 2)));
        Map<String, Integer> one = Collections.singletonMap(A, 1);
        JSONObject forged = (JSONObject) StreamPermissions.pages("s:1", one).get(0);
        forged.put("grants", new JSONObject().put(A, 3));
        assertRefused("control digest", new StreamPermissions.Receiver(StreamPermissions.digest(one)), forged);
    }

    private static void assertRefused(String message, StreamPermissions.Receiver receiver, JSONObject page) {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> receiver.accept(page));
        assertEquals(message, error.getMessage());
    }

    /** Both sides of one direct call, each with its sent signals, the end reasons and a clock. */
    private static final class Side implements DirectCallProtocol.Delegate {
        final List<String> sent = new ArrayList<>();
        final List<String> ended = new ArrayList<>();
        final DirectCallProtocol protocol = new DirectCallProtocol(this);

        @Override public boolean available(String peer, boolean video) { return true; }
        @Override public void send(String peer, String id, String type, boolean video) { sent.add(type + " " + id); }
        @Override public void ended(String reason) { ended.add(reason); }
        @Override public void changed() {}

        String last() {
            return sent.get(sent.size() - 1);
        }
    }

    @Test
    public void directCallSetupResendsTimesOutAndKeepsRetiredIdsEnded() {
        Side a = new Side(), b = new Side();
        assertTrue(a.protocol.start(B, false, 0));
        String id = a.protocol.id();
        assertEquals("invite " + id, a.last());
        a.protocol.tick(1_700);
        assertEquals(1, a.sent.size());
        a.protocol.tick(1_800);
        assertEquals("resent every 1.8 s", Arrays.asList("invite " + id, "invite " + id), a.sent);
        a.protocol.tick(45_001);
        assertEquals(Collections.singletonList("timeout"), a.ended);
        assertFalse(a.protocol.busy());
        a.protocol.receive(B, id, "accept", false, 46_000);
        assertEquals("a retired call is answered with end", "end " + id, a.last());
        assertFalse(a.protocol.busy());

        // An accepted call goes silent for 20 s and ends.
        a.protocol.start(B, false, 50_000);
        String call = a.protocol.id();
        b.protocol.receive(A, call, "invite", false, 50_000);
        b.protocol.accept(50_000);
        a.protocol.receive(B, call, "accept", false, 50_100);
        b.protocol.receive(A, call, "ready", false, 50_200);
        a.protocol.receive(B, call, "start", false, 50_300);
        assertEquals(DirectCallProtocol.State.ACTIVE, a.protocol.state());
        assertEquals(DirectCallProtocol.State.ACTIVE, b.protocol.state());
        a.protocol.tick(52_300);
        assertEquals("alive " + call, a.last());
        a.protocol.tick(70_301);
        assertEquals("disconnected", a.ended.get(a.ended.size() - 1));
    }

    @Test
    public void crossedInvitesKeepTheLowerId() {
        Side a = new Side(), b = new Side();
        a.protocol.start(B, false, 0);
        b.protocol.start(A, false, 0);
        String ofA = a.protocol.id(), ofB = b.protocol.id();
        String lower = ofA.compareTo(ofB) < 0 ? ofA : ofB;
        a.protocol.receive(B, ofB, "invite", false, 10);
        b.protocol.receive(A, ofA, "invite", false, 10);
        assertEquals(lower, a.protocol.id());
        assertEquals(lower, b.protocol.id());
        Side loser = lower.equals(ofA) ? b : a, winner = loser == a ? b : a;
        assertEquals(DirectCallProtocol.State.INCOMING, loser.protocol.state());
        assertEquals(Collections.singletonList("superseded"), loser.ended);
        assertEquals(DirectCallProtocol.State.OUTGOING, winner.protocol.state());
        assertTrue(winner.last().startsWith("busy "));
    }

    @Test
    public void cellularCallModesAreNoticed() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int[] changes = new int[1];
        NearbyCellularCalls calls = new NearbyCellularCalls(audio, new Handler(Looper.getMainLooper()), () -> changes[0]++);
        assertFalse(calls.active());
        int[] cellular = {AudioManager.MODE_RINGTONE, AudioManager.MODE_IN_CALL, AudioManager.MODE_CALL_SCREENING, AudioManager.MODE_CALL_REDIRECT};
        for (int mode : cellular) {
            audio.setMode(mode);
            calls.refresh();
            assertTrue("mode " + mode, calls.active());
        }
        assertEquals("changes within the cellular modes are not raised", 1, changes[0]);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        calls.refresh();
        assertFalse("our own call is no cellular call", calls.active());
        assertEquals(2, changes[0]);
        calls.close();
        audio.setMode(AudioManager.MODE_IN_CALL);
        calls.refresh();
        assertFalse(calls.active());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voiceAndVideoPacketsRoundTripAndRejectBadHeaders() {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < 2; i++) frames.add(new org.telegram.messenger.nearby.voice.VoicePacket(0, 7, 3 + i, (3 + i) * 320L, new byte[]{(byte) i, 9}).bytes());
        List<org.telegram.messenger.nearby.voice.VoicePacket> voice = org.telegram.messenger.nearby.voice.VoiceDatagram.unpack(
                org.telegram.messenger.nearby.voice.VoiceDatagram.pack(frames));
        assertEquals(2, voice.size());
        assertEquals(4, voice.get(1).sequence);
        assertArrayEquals(new byte[]{1, 9}, voice.get(1).payload);
        frames.set(1, new org.telegram.messenger.nearby.voice.VoicePacket(0, 7, 5, 5 * 320L, new byte[]{1}).bytes());
        assertThrows("a gap", IllegalArgumentException.class, () -> org.telegram.messenger.nearby.voice.VoiceDatagram.pack(frames));
        assertThrows("kind 0 off its timestamp", IllegalArgumentException.class, () -> org.telegram.messenger.nearby.voice.VoicePacket.parse(
                new org.telegram.messenger.nearby.voice.VoicePacket(0, 7, 3, 1, new byte[]{1}).bytes()));

        byte[] frame = new byte[30_000];
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) i;
        List<?> parts = org.telegram.messenger.nearby.video.VideoPacket.pack(42, 1, 5, 100, 1, 320, 240, 90, frame);
        assertEquals(3, parts.size());
        org.telegram.messenger.nearby.video.VideoPacket.Assembler assembler = new org.telegram.messenger.nearby.video.VideoPacket.Assembler();
        byte[] whole = null;
        for (int i = parts.size() - 1; i >= 0; i--) whole = assembler.receive(org.telegram.messenger.nearby.video.VideoPacket.parse((byte[]) parts.get(i)), 0);
        assertArrayEquals(frame, whole);
        byte[] rotated = ((byte[]) parts.get(2)).clone();
        java.nio.ByteBuffer.wrap(rotated).putShort(4 + 8 + 1 + 4 + 8 + 1 + 4, (short) 45);
        assertThrows(IllegalArgumentException.class, () -> org.telegram.messenger.nearby.video.VideoPacket.parse(rotated));
        assertThrows(IllegalArgumentException.class, () -> org.telegram.messenger.nearby.video.VideoPacket.parse(new byte[40]));
        assertFalse(org.telegram.messenger.nearby.video.VideoPacket.matches(new byte[41]));
    }

    @Test
    public void voiceRateFallsOnLossAndClimbsAfterHealthySeconds() {
        org.telegram.messenger.nearby.voice.VoiceRateControl rate = new org.telegram.messenger.nearby.voice.VoiceRateControl();
        rate.update(0, 5, 0, 0);
        assertEquals(25_600, rate.bitrate);
        rate.update(40, 0, 0, 500);
        assertEquals("once per second", 25_600, rate.bitrate);
        assertEquals(40, rate.loss);
        rate.update(0, 0, 0, 1_500);
        rate.update(0, 0, 0, 6_499);
        assertEquals(25_600, rate.bitrate);
        rate.update(0, 0, 0, 6_500);
        assertEquals(26_600, rate.bitrate);
        for (long now = 7_000; now < 100_000; now += 1_000) rate.update(0, 0, 0, now);
        assertEquals(32_000, rate.bitrate);
        rate.update(10, 0, 0, 100_000);
        assertTrue("loss protection at high rates", rate.loss >= 20);
        for (long now = 101_000; now < 120_000; now += 1_000) rate.update(0, 0, 150, now);
        assertEquals("never below 8 kbps", 8_000, rate.bitrate);
    }
}
