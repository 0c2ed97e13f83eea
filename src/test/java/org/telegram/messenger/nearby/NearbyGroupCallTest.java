package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.nearby.connection.LocalConnections;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.host.ShadowAudioTrackShorts;
import org.telegram.messenger.nearby.video.AndroidVideoDevice;
import org.telegram.messenger.nearby.voice.VoiceEngine;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.NearbyCallActivity;
import org.telegram.ui.NearbyMeshActivity;

/**
 * Nearby calls between the program's session (driven from its screens) and a peer session in one
 * process over the Nearby Connections stand-in, with Robolectric's audio shadows as the devices.
 */
@RunWith(RobolectricTestRunner.class)
// NATIVE graphics, as the start command runs; OpusCodecTest shares the mode, since tgvoice loads in one sandbox per JVM.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyGroupCallTest {
    /**
     * One stub server is shared by every test in the class; it is started and stopped once.
     */
    private static MessagingServer server;
    private final List<NearbySession> sessions = new ArrayList<>();
    private final List<ActivityController<LaunchActivity>> screens = new ArrayList<>();
    /**
     * The track whose loud output sets heard. Both fields are volatile because the audio hook runs
     * on the track's thread while the test polls them.
     */
    private volatile AudioTrack listening;
    private volatile boolean heard;
    /**
     * Every track that has written at least one loud sample, for tests that check both sides at
     * once.
     */
    private final java.util.Set<AudioTrack> sounded = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    /** A signed-in device with radios on, nearby, microphone and camera granted, a tone at the microphone. */
    @Before
    public void device() {
        // Signs in account 0 as user 1 before any session is created.
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = 1;
        UserConfig.getInstance(0).setCurrentUser(user);
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
        NearbySettings.setVisible(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ApplicationLoader.mainInterfacePaused = false;
        // Each read fills the buffer with a 440 Hz sine of amplitude 8000 sampled at 16 kHz. The
        // at counter keeps the phase running across reads. Sleeping size/16 ms paces reads to real
        // time, for example 320 samples in 20 ms.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long at;

            @Override public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) samples[offset + i] = (short) (8_000 * Math.sin(2 * Math.PI * 440 * at++ / 16_000d));
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        // A sample above 500 in magnitude counts as sound, which silence and quiet noise stay
        // under. Every track with sound goes into sounded, but only the listening track sets
        // heard.
        ShadowAudioTrackShorts.written = (track, samples) -> {
            for (short sample : samples) if (Math.abs(sample) > 500) sounded.add(track);
            if (track != listening) return;
            for (short sample : samples) if (Math.abs(sample) > 500) heard = true;
        };
    }

    @After
    public void stop() throws Exception {
        // Calls stop before their screens and meshes go down. The sleep lets background threads
        // settle before the audio hooks are removed and the singletons and config are cleared.
        for (NearbySession session : sessions) session.call.stop();
        for (ActivityController<LaunchActivity> screen : screens) screen.pause().stop().destroy();
        for (NearbySession session : sessions) session.mesh.stop();
        Thread.sleep(200);
        ShadowAudioTrackShorts.written = null;
        ShadowAudioRecord.clearSource();
        ApplicationLoader.mainInterfacePaused = true;
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UserConfig.getInstance(0).clearConfig();
    }

    /** The program opened on the room screen from its notification intent. */
    private NearbySession program(Intent intent) {
        ActivityController<LaunchActivity> screen = Robolectric.buildActivity(LaunchActivity.class, intent);
        screens.add(screen.setup());
        NearbySession session = NearbySession.get();
        sessions.add(session);
        return session;
    }

    /** A second device showing its room: a session on its own folders and key over the stand-in radio. */
    private NearbySession peer(String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair key = generator.generateKeyPair();
        Context app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getNoBackupFilesDir(), name);
        assertTrue(folder.isDirectory() || folder.mkdirs());
        Context own = new ContextWrapper(app) {
            @Override public File getNoBackupFilesDir() { return folder; }
        };
        NearbySession session = new NearbySession(own, new LocalConnections(), key);
        sessions.add(session);
        session.showRoom(true);
        session.attach(new NearbyMesh.Listener() {});
        return session;
    }

    /**
     * Polls for up to 20 seconds, idling the main looper 20 ms per round so timers and posted work
     * run.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Searches the view tree depth first for the first view whose content description equals text.
     * A missing description becomes the string "null".
     */
    private static View described(View view, String text) {
        if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * One service controller is reused for every start, as the system keeps one instance, and
     * starts numbers the start ids from 1.
     */
    private org.robolectric.android.controller.ServiceController<NearbyService> service;
    private int starts;

    /** Runs the services the program asked for as the system would: one service, a start command per start. */
    private void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        // Drains every queued start intent before running any, so starts queued by a start command
        // wait for the next call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) started.add(intent);
        for (Intent intent : started) {
            // Only NearbyService starts are run; any other service intent is skipped.
            if (!NearbyService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(NearbyService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++starts);
        }
    }

    /**
     * Reaches the AudioTrack of a session's call through NearbyCall.voice and
     * AndroidVoiceDevice.track. It returns null while the call has no voice device yet.
     */
    private static AudioTrack track(NearbySession session) throws Exception {
        Field voice = NearbyCall.class.getDeclaredField("voice");
        voice.setAccessible(true);
        Object device = voice.get(session.call);
        if (device == null) return null;
        Field track = AndroidVoiceDevice.class.getDeclaredField("track");
        track.setAccessible(true);
        return (AudioTrack) track.get(device);
    }

    @Test
    public void groupCallFromTheRoomCarriesVoiceToThePeer() throws Exception {
        NearbySession a = program(NearbyNotifications.roomIntent(RuntimeEnvironment.getApplication()));
        NearbySession b = peer("b");
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));
        NearbyMeshActivity room = (NearbyMeshActivity) LaunchActivity.getLastFragment();

        // The Call button is found by its localised content description.
        described(room.getActionBar(), LocaleController.getString(R.string.Call)).performClick();
        // Starting the call queues a service start, which has to run before the call turns active.
        runServices();
        waitUntil(() -> a.call.active() && LaunchActivity.getLastFragment() instanceof NearbyCallActivity);
        String call = a.call.id();

        // The peer joins the call its room announces, muted: what it plays comes from A.
        waitUntil(() -> b.participants().stream().anyMatch(p -> p.id.equals(a.identity()) && call.equals(p.call)));
        b.call.start(b.call.groupToJoin(), false);
        // Muting b means any sound on b's track must come from a.
        b.call.mute(true);
        assertEquals(call, b.call.id());
        // The track is read again each round, since b's voice device may not exist yet or may be
        // replaced. heard is set by the output hook once that track plays the tone.
        waitUntil(() -> {
            try {
                listening = track(b);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return heard;
        });
    }

    @Test
    public void cameraTurnedOnInTheCallIsDecodedOntoThePeersSurface() throws Exception {
        // One camera and AVC codecs from Robolectric's shadows (with the list entry the encoder reports as its
        // info); the decoder notes the surface it draws on.
        Application app = RuntimeEnvironment.getApplication();
        // One front camera with id "1" that offers 320x240 output.
        CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(lens).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(lens).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(320, 240)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", lens);
        // The AVC encoder copies its input as output, and a matching codec-list entry is what the
        // encoder reports as its info. The decoder also copies, and it records each surface it is
        // configured with.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true).build());
        List<Surface> drawnOn = new java.util.concurrent.CopyOnWriteArrayList<>();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) { out.put(in); }
            @Override public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) { drawnOn.add(surface); }
        }));

        NearbySession a = program(NearbyNotifications.roomIntent(app));
        NearbySession b = peer("b");
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));
        described(((NearbyMeshActivity) LaunchActivity.getLastFragment()).getActionBar(), LocaleController.getString(R.string.Call)).performClick();
        runServices();
        waitUntil(() -> a.call.active() && LaunchActivity.getLastFragment() instanceof NearbyCallActivity);
        NearbyCallActivity callScreen = (NearbyCallActivity) LaunchActivity.getLastFragment();
        String call = a.call.id();
        waitUntil(() -> b.participants().stream().anyMatch(p -> p.id.equals(a.identity()) && call.equals(p.call)));
        b.call.start(b.call.groupToJoin(), false);

        List<View> buttons = new ArrayList<>();
        // Finds the call screen's toggle buttons and clicks the one whose label, its second child,
        // reads the camera string.
        collect(callScreen.getFragmentView(), org.telegram.ui.Components.voip.VoIPToggleButton.class, buttons);
        buttons.stream().filter(button -> ((android.widget.TextView) ((ViewGroup) button).getChildAt(1)).getText()
                .toString().equals(LocaleController.getString(R.string.VoipCamera))).findFirst().get().performClick();
        // Turning the camera on queues another service start.
        runServices();
        waitUntil(() -> a.call.videoEnabled());
        // B shows A's video once it is coming, which B reports to A.
        pass(2000);
        // B's tile: an image reader's surface, which stays valid under NATIVE graphics as the start command runs.
        ImageReader screen = ImageReader.newInstance(320, 240, PixelFormat.RGBA_8888, 2);
        Surface tile = screen.getSurface();
        // Gives b a surface for a's tile; decoding must then start and count rendered frames.
        b.call.videoSurface(a.identity(), tile);
        waitUntil(() -> rendered(b) > 0);
        // The decoder must have been configured with the tile's surface and with nothing else.
        assertEquals(java.util.Collections.singleton(tile), new java.util.HashSet<>(drawnOn));
        // B's report tick keeps A sending past the 3 s in which A waits for a peer's next feedback.
        pass(4000);
        // After the 4 s pass, the frame count must still rise, so a keeps sending.
        long seen = rendered(b);
        waitUntil(() -> rendered(b) > seen);
        screen.close();
    }

    /** Lets the clock run on by this many milliseconds. */
    private static void pass(long millis) {
        // Uses uptimeMillis, which waitUntil moves on by idling the main looper, so the pause
        // follows looper time rather than only wall time.
        long start = android.os.SystemClock.uptimeMillis();
        waitUntil(() -> android.os.SystemClock.uptimeMillis() - start > millis);
    }

    /**
     * Reads the renderedFrames counter of the session's AndroidVideoDevice through the private
     * videoDevice field.
     */
    private static long rendered(NearbySession session) {
        try {
            Field device = NearbyCall.class.getDeclaredField("videoDevice");
            device.setAccessible(true);
            return ((AndroidVideoDevice) device.get(session.call)).renderedFrames;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A peer's call listener that keeps the errors it hears. */
    private static List<String> errors(NearbySession session) {
        List<String> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        session.call.attach(new NearbyCall.Listener() {
            @Override public void changed() {}
            @Override public void error(String message) { errors.add(message); }
            @Override public boolean rendersVideo() { return false; }
            @Override public void video(String id, android.graphics.Bitmap frame) {}
        });
        return errors;
    }

    @Test
    public void streamHostedFromTheRoomMenuIsWatchedWithGrantsUntilItsLimit() throws Exception {
        NearbySession a = program(NearbyNotifications.roomIntent(RuntimeEnvironment.getApplication()));
        NearbySession b = peer("b");
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));
        NearbyMeshActivity room = (NearbyMeshActivity) LaunchActivity.getLastFragment();
        List<String> hostErrors = errors(a), viewerErrors = errors(b);

        List<View> items = new ArrayList<>();
        // Collects the room's action-bar menu items and clicks the last one. Then it clicks the
        // item tagged 117 in the popup that opens, which starts the stream checked below.
        collect(room.getActionBar(), org.telegram.ui.ActionBar.ActionBarMenuItem.class, items);
        items.get(items.size() - 1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(117).performClick();
        runServices();
        waitUntil(() -> a.call.streaming() && LaunchActivity.getLastFragment() instanceof NearbyCallActivity);
        String stream = a.call.id();
        // Stream ids start with "s:", unlike plain call ids.
        assertTrue(stream.startsWith("s:"));

        // B finds the stream the room announces and watches it, muted and unable to unmute.
        NearbyPublicCalls.Announcement shown = waitFor(() -> NearbyPublicCalls.available(b.participants(), b.identity(),
                System.currentTimeMillis(), NearbySettings::blocked).stream().filter(NearbyPublicCalls.Announcement::streaming).findFirst().orElse(null));
        assertEquals(stream, shown.call);
        // Rounds the time left to the nearest minute. For example, 39 min 45 s left gives (2385 s
        // + 30 s) / 60 s = 40.
        long minutes = (shown.until - System.currentTimeMillis() + 30_000) / 60_000;
        assertEquals("the free tier's limit", 40, minutes);
        MeshParticipant host = b.participants().stream().filter(p -> p.id.equals(a.identity())).findFirst().get();
        b.call.watchStream(host);
        // A viewer starts muted, and mute(false) must leave it muted while it has no grant.
        assertTrue(b.call.watching() && b.call.muted());
        b.call.mute(false);
        assertTrue(b.call.muted());

        // The host grants B speaking; the grant reaches B and B may speak.
        a.call.grantSpeaker(b.identity(), 1);
        waitUntil(() -> b.call.canSpeak());
        b.call.enableMicrophone();
        assertFalse(b.call.muted());

        // Moves looper time on by 40 minutes, the limit shown. The host must report "stream
        // minute", the viewer "stream limit", and the viewer's call must end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(40));
        assertTrue(hostErrors.contains("stream minute"));
        assertTrue(viewerErrors.contains("stream limit"));
        assertFalse(b.call.active());
    }

    /**
     * Adds every view of the given type in the tree, the root included, in depth-first order.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /**
     * Polls until the supplier gives a non-null value; the array carries that value out of the
     * lambda.
     */
    private static <T> T waitFor(java.util.function.Supplier<T> value) {
        Object[] result = new Object[1];
        waitUntil(() -> (result[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T found = (T) result[0];
        return found;
    }

    /**
     * Returns the first party the session knows of, or null if it has none.
     */
    private static NearbyParties.Party party(NearbySession session) {
        return session.parties.parties.isEmpty() ? null : session.parties.parties.get(0);
    }

    @Test
    public void partyCallFromTheChatCarriesVoiceAndEndsForAMemberWhoLeaves() throws Exception {
        NearbySession a = program(NearbyNotifications.roomIntent(RuntimeEnvironment.getApplication()));
        NearbySession b = peer("b");
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));
        // b creates a party inviting a. a accepts, and the test waits until a's party state is 1
        // and b's member list holds a.
        b.mesh.createParty("Picnic", java.util.Collections.singletonList(a.identity()));
        waitUntil(() -> party(a) != null);
        a.mesh.acceptParty(party(a).id, true);
        waitUntil(() -> party(a).state == 1 && party(b).members.contains(a.identity()));
        NearbyParties.Party joined = party(a);

        // Opens the party's chat screen directly on the running activity; its Call button starts
        // the party call.
        org.telegram.ui.ActionBar.BaseFragment chat = new org.telegram.ui.NearbyPartyChatActivity(joined.id, joined.general);
        LaunchActivity.instance.getActionBarLayout().presentFragment(chat);
        waitUntil(() -> chat.getFragmentView() != null);
        described(chat.getActionBar(), LocaleController.getString(R.string.Call)).performClick();
        runServices();
        waitUntil(() -> a.partyCalls.belongs(joined.id, joined.general) && LaunchActivity.getLastFragment() instanceof NearbyCallActivity);

        // B joins from its chat the same way, muted: what it plays comes from A.
        b.partyCalls.start(joined.id, joined.general, false);
        b.call.mute(true);
        assertEquals(a.call.id(), b.call.id());
        waitUntil(() -> {
            try {
                listening = track(b);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return heard;
        });

        // a leaving the party must end a's call.
        a.mesh.leaveParty(joined.id);
        waitUntil(() -> !a.call.active());
    }

    /** A voice datagram as NearbyCall frames it: marker, room token, then the voice bytes. */
    private static byte[] voice(String room, byte[] body) throws Exception {
        long token = java.nio.ByteBuffer.wrap(java.security.MessageDigest.getInstance("SHA-256")
                .digest(room.getBytes(java.nio.charset.StandardCharsets.UTF_8))).getLong();
        return java.nio.ByteBuffer.allocate(12 + body.length).putInt(0xFFFF564F).putLong(token).put(body).array();
    }

    /**
     * Reads the receivedPackets counter of the call's voice device through the private fields.
     */
    private static long received(NearbySession session) throws Exception {
        Field voice = NearbyCall.class.getDeclaredField("voice");
        voice.setAccessible(true);
        Field packets = AndroidVoiceDevice.class.getDeclaredField("receivedPackets");
        packets.setAccessible(true);
        return ((java.util.concurrent.atomic.AtomicLong) packets.get(voice.get(session.call))).get();
    }

    @Test
    public void callReceivesVoiceOnlyForItsRoomFromPeersNotBlockedAndGrantedInStreams() throws Exception {
        NearbySession b = peer("b");
        String other = "0123456789abcdef";
        // A participant that b's call is told about, so its voice is accepted in room-x.
        MeshParticipant sender = new MeshParticipant(other, other, "ep", false, "room-x", 0, true, 0, null, true, 1);
        b.call.update(java.util.Collections.singletonList(sender));
        b.call.start("room-x", false);
        // One three-byte voice packet packed into a single datagram.
        byte[] body = org.telegram.messenger.nearby.voice.VoiceDatagram.pack(java.util.Collections.singletonList(
                new org.telegram.messenger.nearby.voice.VoicePacket(0, 1, 1, 320, new byte[]{1, 2, 3}).bytes()));
        // The count goes up to 1 for the right room. A token for room-y, or a blocked sender,
        // leaves it at 1.
        b.call.receive(other, 2, voice("room-x", body));
        assertEquals(1, received(b));
        b.call.receive(other, 2, voice("room-y", body));
        assertEquals("another room's token", 1, received(b));
        NearbySettings.setBlocked(other, true);
        try {
            b.call.receive(other, 2, voice("room-x", body));
            assertEquals("a blocked peer", 1, received(b));
        } finally {
            // Unblocks the peer even if the assertion fails, so the blocked list does not leak
            // into other tests.
            NearbySettings.setBlocked(other, false);
        }
        b.call.stop();

        // A viewer without a grant: its voice is dropped by the host, and it can't unmute.
        String stream = b.call.startStream(false);
        MeshParticipant viewer = new MeshParticipant(other, other, "ep", false, stream, 0, true, 0, null, true, 1);
        viewer.streamOwner = b.mesh.localIdentity();
        b.call.update(java.util.Collections.singletonList(viewer));
        b.call.receive(other, 2, voice(stream, body));
        assertEquals("ungranted voice", 0, received(b));
        // Once granted speaking, the viewer's datagram is counted.
        b.call.grantSpeaker(other, 1);
        b.call.receive(other, 2, voice(stream, body));
        assertEquals(1, received(b));
    }

    /** A peer whose voice restarts in the call, its feedback counted anew, is still heard from: no severe pressure. */
    @Test
    public void peerWhoseVoiceRestartsIsStillHeardFrom() {
        // A simulated clock steps 20 ms at a time, each step 320 samples at 16 kHz. The b array
        // lets a's send callback reach whichever b engine is current.
        long[] now = {0};
        VoiceEngine[] b = new VoiceEngine[1];
        short[] tone = new short[320], out = new short[320];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8_000 * Math.sin(2 * Math.PI * 440 * i / 16_000d));
        try (VoiceEngine a = new VoiceEngine((peer, bytes) -> b[0].receive("a", bytes, now[0]))) {
            a.peers(java.util.Collections.singletonList("b"));
            // The first round creates b and the second replaces it with a fresh engine. After 10 s
            // of two-way audio in each round, a must report zero pressure, even though the new b
            // counts its feedback from scratch.
            for (int restart = 0; restart < 2; restart++) {
                if (b[0] != null) b[0].close();
                b[0] = new VoiceEngine((peer, bytes) -> a.receive("b", bytes, now[0]));
                b[0].peers(java.util.Collections.singletonList("a"));
                for (long end = now[0] + 10_000; now[0] < end; now[0] += 20) {
                    a.capture(tone, now[0], false);
                    b[0].capture(tone, now[0], false);
                    a.render(out, now[0], 0);
                    b[0].render(out, now[0], 0);
                }
                assertEquals("after " + restart + " restarts", 0, a.pressure(now[0]));
            }
        } finally {
            if (b[0] != null) b[0].close();
        }
    }

    /** The PendingIntent a notification keeps under extra. */
    private static android.app.PendingIntent action(android.app.Notification notification, String extra) {
        return notification.extras.getParcelable(extra, android.app.PendingIntent.class);
    }

    @Test
    public void directCallAnsweredFromTheRingingNotificationCarriesVoiceAndItsEndEndsBoth() throws Exception {
        // The call screen animates; unpaused, each frame moves the clock on within a single idle,
        // so a looper idle would outrun the service start that answers the media preparation.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        NearbySettings.setAllowPrivateMessages(true);
        // Here b is the program's session and a the peer, so the peer places the call and the
        // program rings.
        NearbySession b = program(NearbyNotifications.roomIntent(RuntimeEnvironment.getApplication()));
        NearbySession a = peer("a");
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));
        waitUntil(() -> a.directCall.available(b.identity(), false));
        assertTrue(a.directCall.start(b.identity(), false, -1, 0));

        // B's service rings under id 951; its accept intent opens B's call screen, which answers.
        android.app.NotificationManager manager = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Services run on each round, because the ringing notification is posted from a service
        // start.
        waitUntil(() -> {
            runServices();
            android.app.Notification shown = shadowOf(manager).getNotification(951);
            return shown != null && action(shown, android.app.Notification.EXTRA_ANSWER_INTENT) != null;
        });
        android.app.Notification ringing = shadowOf(manager).getNotification(951);
        assertEquals("tg_nearby_calls_v1", ringing.getChannelId());
        // Sending the answer intent starts an activity. Its intent is handed to the running
        // LaunchActivity as a new intent, as the system would deliver it.
        action(ringing, android.app.Notification.EXTRA_ANSWER_INTENT).send();
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screens.get(0).newIntent(answer);
        waitUntil(() -> {
            runServices();
            return a.directCall.protocol.state() == DirectCallProtocol.State.ACTIVE && a.call.active()
                    && b.directCall.protocol.state() == DirectCallProtocol.State.ACTIVE && b.call.active();
        });
        // Neither side may record a failure once both are active.
        assertEquals("", a.directCall.failure() + b.directCall.failure());
        waitUntil(() -> {
            try {
                AudioTrack ofA = track(a), ofB = track(b);
                return ofA != null && ofB != null && sounded.contains(ofA) && sounded.contains(ofB);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // The peer's media state applies only while media_seq grows.
        org.json.JSONObject media = new org.json.JSONObject().put("kind", "direct_call").put("v", 1)
                .put("id", b.directCall.id()).put("event", "alive").put("video", false);
        b.directCall.receive(a.identity(), media.put("media_seq", 5).put("media_video", true));
        assertTrue(b.directCall.remoteVideo());
        b.directCall.receive(a.identity(), media.put("media_seq", 3).put("media_video", false));
        assertTrue("an older media_seq", b.directCall.remoteVideo());

        // The ongoing notification's End ends the call on both sides.
        waitUntil(() -> {
            runServices();
            android.app.Notification shown = shadowOf(manager).getNotification(951);
            return shown != null && action(shown, android.app.Notification.EXTRA_ANSWER_INTENT) == null
                    && action(shown, android.app.Notification.EXTRA_HANG_UP_INTENT) != null;
        });
        action(shadowOf(manager).getNotification(951), android.app.Notification.EXTRA_HANG_UP_INTENT).send();
        waitUntil(() -> !a.directCall.busy() && !b.directCall.busy());
        // The side that did not press End records "end" as its reason.
        assertEquals("end", a.directCall.failure());
        assertFalse(a.call.active() || b.call.active());
    }

    @Test
    public void endActionEndsOnlyTheCallItNames() throws Exception {
        NearbySettings.setAllowPrivateMessages(true);
        NearbySession a = program(NearbyNotifications.roomIntent(RuntimeEnvironment.getApplication()));
        NearbySession b = peer("b");
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));
        waitUntil(() -> a.directCall.available(b.identity(), false));
        assertTrue(a.directCall.start(b.identity(), false, -1, 0));
        // Copies the End action's saved intent under another call id. Broadcasting that copy must
        // leave the current call running, and only the real End stops it.
        android.app.PendingIntent end = a.directCall.foregroundNotification().extras.getParcelable(android.app.Notification.EXTRA_HANG_UP_INTENT);
        Intent stale = new Intent(shadowOf(end).getSavedIntent()).putExtra("id", "older-call");
        RuntimeEnvironment.getApplication().sendBroadcast(stale);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("another call's End leaves this one", a.directCall.busy());
        end.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.directCall.busy());
    }
}
