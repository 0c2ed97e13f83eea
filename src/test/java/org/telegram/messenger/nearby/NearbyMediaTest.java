/*
 * Tests nearby media between several NearbySession instances in one Robolectric process, each peer
 * on its own key and no-backup folder, linked over connections clients. The end-to-end tests send
 * through the entries real screens use, NearbyNativeMedia routes and SendMessagesHelper. They then
 * poll the receiver's room listener, inbox or media store, while every session reports errors into
 * one shared list that must stay empty. The later tests check single pieces directly, some of them
 * on an Ogg Opus file built in code.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.LocalConnections;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.tasks.Task;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.StreamingMedia;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.messenger.nearby.nativecore.transfer.PortableFileFrame;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.tgnet.TLRPC;

/**
 * Nearby media between sessions in one process over the Nearby Connections stand-in: the program's
 * session and peers on folders and keys of their own. Each job is sent through the entry its
 * screen uses and checked on the other peer; then the rules the media layer rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyMediaTest {
    /**
     * Every session built here, stopped in teardown.
     */
    private final List<NearbySession> sessions = new ArrayList<>();
    /**
     * Filled from listener threads and read by the test thread in failure messages and assertions.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * A fixed seed, so payload bytes, store keys and therefore hashes repeat on every run.
     */
    private final Random random = new Random(16);

    /** A stand-in radio that never sees the endpoints named in {@code hidden} and sends each payload {@code delay} ms late. */
    private static final class Apart extends TestRadio {
        /**
         * Set from the test thread and read on sending threads. The sleep runs in the calling
         * thread before the inner send, holding each single-endpoint payload back by this many ms.
         */
        volatile long delay;

        @Override public Task<Void> sendPayload(String endpointId, Payload payload) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends, so an interrupt only cuts the delay
                // short.
                Thread.currentThread().interrupt();
            }
            return inner.sendPayload(endpointId, payload);
        }
    }

    /** Room messages as the room screen is shown them. */
    private static final class Room implements NearbyMesh.Listener {
        /**
         * Replaced whole on each state callback; volatile so the polling thread sees the newest
         * list.
         */
        volatile List<MeshMessage> messages = Collections.emptyList();

        @Override public void onState(String state, String identity, int peers, List<MeshMessage> list) {
            messages = list;
        }

        /**
         * Keeps, in list order, the parsed content of messages that MeshContent.media accepts.
         */
        List<JSONObject> media() {
            List<JSONObject> out = new ArrayList<>();
            for (MeshMessage message : messages) {
                JSONObject content = MeshContent.read(message.text);
                if (MeshContent.media(content)) out.add(content);
            }
            return out;
        }
    }

    @Before
    public void consent() {
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
        NearbySettings.setRelay(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // The main interface counts as running during the test; teardown sets it back to paused.
        ApplicationLoader.mainInterfacePaused = false;
    }

    @After
    public void stop() throws Exception {
        for (NearbySession session : sessions) session.mesh.stop();
        Thread.sleep(200);
        ApplicationLoader.mainInterfacePaused = true;
        // Clears the static NearbySession field instance by reflection, so this test's session is
        // not left for the next get().
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Drops tracks registered with ShadowMediaExtractor, so later tests start with none.
        ShadowMediaExtractor.reset();
    }

    /**
     * The program's singleton session. A non-null room both shows the room and receives its state.
     */
    private NearbySession program(Room room) {
        NearbySession session = NearbySession.get();
        watch(session, room);
        session.foreground(true);
        return session;
    }

    private static KeyPair key() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * Short form that makes a fresh key. The longer form lets a test know a peer's fingerprint
     * before its session exists.
     */
    private NearbySession peer(String name, ConnectionsClient radio, Room room) throws Exception {
        return peer(name, radio, room, key());
    }

    private NearbySession peer(String name, ConnectionsClient radio, Room room, KeyPair key) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getNoBackupFilesDir(), name);
        assertTrue(folder.isDirectory() || folder.mkdirs());
        Context own = new ContextWrapper(app) {
            @Override public File getNoBackupFilesDir() { return folder; }
        };
        NearbySession session = new NearbySession(own, radio, key);
        watch(session, room);
        session.refreshConnectivity();
        return session;
    }

    /**
     * Registers the session for teardown, attaches the room or an empty listener, and adds a
     * second listener that records every error the session reports.
     */
    private void watch(NearbySession session, Room room) {
        sessions.add(session);
        if (room != null) session.showRoom(true);
        session.attach(room != null ? room : new NearbyMesh.Listener() {});
        session.attach(new NearbyMesh.Listener() {
            @Override public void onError(String error) {
                errors.add(error);
            }
        });
    }

    /**
     * Like the other waits, but with a 20 s limit and the errors so far in the failure message.
     */
    private void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + errors, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void linked(NearbySession a, NearbySession b) {
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() &&
                a.online(b.identity()) && b.online(a.identity()));
    }

    /**
     * Writes the bytes to a named file in the app cache directory, replacing any earlier file with
     * that name.
     */
    private File file(String name, byte[] bytes) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private byte[] bytes(int size) {
        byte[] out = new byte[size];
        random.nextBytes(out);
        return out;
    }

    /**
     * SHA-256 in MeshMessage's hex form. It is compared with the "hash" field of received content
     * and used to look files up in a store.
     */
    private static String sha256(byte[] bytes) {
        try {
            return MeshMessage.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the session stores the file of the hash with exactly these bytes. */
    private static boolean holds(NearbySession session, String hash, byte[] bytes) {
        // A missing file, a read error or different bytes all give false.
        File stored = session.mesh.media.file(hash);
        try {
            return stored.isFile() && Arrays.equals(bytes, Files.readAllBytes(stored.toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    private static JSONObject inbox(NearbySession session, String peer) {
        for (NearbyInbox.Message message : session.inbox.messages) {
            if (message.peer.equals(peer) && MeshContent.media(message.content)) return message.content;
        }
        return null;
    }

    /** A private chat route as the conversation screen registers it. */
    private static long chat(NearbySession from, String peer) {
        // Snapshots a route from from's mesh to peer and registers it. The long handle returned is
        // what the send entries below take in place of a chat id.
        return NearbyNativeMedia.register(NearbyNativeMedia.snapshotRoute(from.mesh, peer, "", "", new JSONObject()));
    }

    @Test
    public void roomFileReachesPeerOutOfReachThroughTheMiddle() throws Exception {
        // Each radio hides the other end's key fingerprint, known before the sessions exist, so
        // with relay on the file can only go A to B to C.
        Apart radioA = new Apart(), radioC = new Apart();
        Room roomA = new Room(), roomC = new Room();
        KeyPair keyA = key(), keyC = key();
        radioA.hidden.add(MeshMessage.fingerprint(keyC.getPublic()));
        radioC.hidden.add(MeshMessage.fingerprint(keyA.getPublic()));
        NearbySession b = program(new Room());
        NearbySession a = peer("a", radioA, roomA, keyA), c = peer("c", radioC, roomC, keyC);
        linked(a, b);
        linked(b, c);

        byte[] sent = bytes(300_000);
        // The room screen's route: the session mesh of the sender.
        long room = NearbyNativeMedia.register(NearbyNativeMedia.snapshotRoute(a.mesh, "", "", "", new JSONObject()));
        // 300 000 random bytes go out as a "file" with text "report" on the room route.
        NearbyNativeMedia.send(0, file("report.bin", sent).getPath(), "file", null, new JSONObject().put("text", "report"), room);
        String hash = sha256(sent);
        // The room message describing the media reaches C first. The stored bytes are waited for
        // separately below.
        waitUntil(() -> !roomC.media().isEmpty());
        JSONObject content = roomC.media().get(0);
        assertEquals(hash, content.getString("hash"));
        assertEquals(sent.length, content.getLong("size"));
        waitUntil(() -> holds(c, hash, sent));
        // A still lists C as not direct, so the file did travel through B.
        assertFalse(a.participant(c.identity()).direct);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void albumArrivesGroupedWithOneCaptionAndTheVideoEdited() throws Exception {
        Room roomB = new Room();
        NearbySession a = program(new Room());
        NearbySession b = peer("b", new LocalConnections(), roomB);
        linked(a, b);

        // A video the gallery offers, cut by the editor to its first of two samples.
        File video = file("clip.mp4", new byte[64]);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // The shadow extractor answers for this path with the given avc 320x240 format and 4000
        // sample bytes, whatever the 64 bytes on disk hold.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, bytes(4000));
        VideoEditedInfo edit = new VideoEditedInfo();
        edit.muted = true;
        edit.endTime = 1;
        MediaController.PhotoEntry first = new MediaController.PhotoEntry(0, 1, 0, file("one.bin", bytes(5000)).getPath(), 0, false, 0, 0, 5000);
        MediaController.PhotoEntry second = new MediaController.PhotoEntry(0, 2, 0, video.getPath(), 0, true, 320, 240, 64);
        second.editedInfo = edit;
        long room = NearbyNativeMedia.register(NearbyNativeMedia.snapshotRoute(a.mesh, "", "", "", new JSONObject()));
        // One caption for the whole album, "Holiday".
        NearbyNativeMedia.sendAlbum(0, new ArrayList<>(Arrays.asList(first, second)), "Holiday", false, room);

        // Both parts arrive as separate room messages, told apart by album_index.
        waitUntil(() -> roomB.media().size() == 2);
        JSONObject one = null, two = null;
        for (JSONObject content : roomB.media()) {
            if (content.getInt("album_index") == 0) one = content;
            else two = content;
        }
        // Only part 0 carries the caption; the video part's text is empty.
        assertEquals("image", one.getString("media"));
        assertEquals("Holiday", one.getString("text"));
        assertEquals("video", two.getString("media"));
        assertEquals("", two.getString("text"));
        // The video's size differs from its 64-byte source, so the edit was applied before
        // sending.
        assertNotEquals(64, two.getLong("size"));
        String sender = a.identity();
        // Both parts must give the same non-empty album key and the same group id for the sender.
        assertNotEquals("", NearbyMediaAlbum.key(sender, one));
        assertEquals(NearbyMediaAlbum.key(sender, one), NearbyMediaAlbum.key(sender, two));
        assertEquals(NearbyMediaAlbum.groupId(sender, one), NearbyMediaAlbum.groupId(sender, two));
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stickerAndGifFromTheComposerReachThePeer() throws Exception {
        NearbySession a = program(null);
        NearbySession b = peer("b", new LocalConnections(), null);
        linked(a, b);
        long route = chat(a, b.identity());

        // A sticker document with webp mime type and a sticker attribute whose alt is "cat", sent
        // from its file on the private route.
        byte[] sticker = bytes(3000);
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.mime_type = "image/webp";
        TLRPC.TL_documentAttributeSticker attribute = new TLRPC.TL_documentAttributeSticker();
        attribute.alt = "cat";
        document.attributes.add(attribute);
        SendMessagesHelper.getInstance(0).sendMessage(SendMessagesHelper.SendMessageParams.of(document, null,
                file("cat.webp", sticker).getPath(), route, null, null, null, null, null, null, true, 0, 0, 0, null, null, false));
        // The inbox entry can show before the bytes are stored, so the media kind is checked first
        // and the stored file after.
        waitUntil(() -> inbox(b, a.identity()) != null);
        assertEquals("sticker", inbox(b, a.identity()).getString("media"));
        waitUntil(() -> holds(b, sha256(sticker), sticker));

        // A GIF picked from the inline results is fetched from its URL first.
        // A 1x1 GIF, padded past the store's smallest size.
        byte[] gif = Arrays.copyOf(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 0,
                0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b}, 4000);
        // Port 0 lets the system pick a free port; the URL below reads it back from the bound
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the padded GIF with its exact length in the response headers.
        server.createContext("/dance.gif", exchange -> {
            exchange.sendResponseHeaders(200, gif.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(gif);
            }
        });
        server.start();
        try {
            TLRPC.TL_botInlineResult result = new TLRPC.TL_botInlineResult();
            result.type = "gif";
            result.content = new TLRPC.TL_webDocument();
            result.content.mime_type = "image/gif";
            result.content.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dance.gif";
            // The inline-result entry fetches the URL first; the stored file must hash to the
            // served bytes.
            SendMessagesHelper.getInstance(0).sendInlineResult(result, route, true);
            String hash = sha256(gif);
            waitUntil(() -> holds(b, hash, gif));
        } finally {
            // The server stops even when the wait times out.
            server.stop(0);
        }
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void voiceNoteLengthComesFromItsOpusData() throws Exception {
        NearbySession a = program(null);
        NearbySession b = peer("b", new LocalConnections(), null);
        linked(a, b);

        // The composer's recording: a voice document with no duration of its own.
        byte[] voice = opus(false);
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.mime_type = "audio/ogg";
        TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
        audio.voice = true;
        document.attributes.add(audio);
        SendMessagesHelper.getInstance(0).sendMessage(SendMessagesHelper.SendMessageParams.of(document, null,
                file("note.ogg", voice).getPath(), chat(a, b.identity()), null, null, null, null, null, null, true, 0, 0, 0, null, null, false));
        waitUntil(() -> inbox(b, a.identity()) != null);
        JSONObject content = inbox(b, a.identity());
        assertEquals("voice", content.getString("media"));
        // Expected length: the last page's granule of 96000 minus the 312-sample pre-skip leaves
        // 95688 samples. At 48000 per second that is 1.9935 s, read from the Opus data since the
        // document gives no duration.
        assertEquals(95688 / 48000.0, content.getDouble("duration"), 1e-9);
        waitUntil(() -> holds(b, sha256(voice), voice));
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void videoPlaysInTheViewerBeforeItHasArrived() throws Exception {
        Room roomB = new Room();
        NearbySession b = program(roomB);
        Apart slow = new Apart();
        NearbySession a = peer("a", slow, new Room());
        // Linked while A's radio still has no delay, so only the media is slowed.
        linked(a, b);
        // A radio slow enough that the whole file takes seconds to arrive.
        slow.delay = 5;

        // 4 000 000 random bytes sent as video on the room route.
        byte[] video = bytes(4_000_000);
        long room = NearbyNativeMedia.register(NearbyNativeMedia.snapshotRoute(a.mesh, "", "", "", new JSONObject()));
        NearbyNativeMedia.send(0, file("film.mp4", video).getPath(), "video", null, new JSONObject().put("text", ""), room);
        waitUntil(() -> !roomB.messages.isEmpty());
        // The room screen's row of the message, opened in the media viewer.
        MeshMessage message = roomB.messages.get(0);
        // Builds the MessageObject the room screen shows for the first message, from its id,
        // sender, time and parsed content.
        MessageObject row = new NearbyMessageObject().create(0, message.id, message.sender, message.created,
                MeshContent.read(message.text), false, null);
        StreamingMedia.Reader reader = StreamingMedia.reader(StreamingMedia.viewerMessage(row));
        // open already reports the full 4 000 000 bytes, a size known from the message before the
        // data arrives.
        assertEquals(video.length, reader.open(0, -1));
        File stored = b.mesh.media.file(sha256(video));
        boolean early = false;
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        // Reads until read returns 0 or less. Each pass notes whether the stored file is still
        // missing and advances the looper 10 ms so receiving goes on.
        for (int read; (read = reader.read(buffer, 0, buffer.length)) > 0; ) {
            early |= !stored.isFile();
            played.write(buffer, 0, read);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        reader.close();
        // early is true if any chunk was read while the store had no finished file, so playback
        // ran ahead of arrival.
        assertTrue("played before the whole file arrived", early);
        assertArrayEquals(video, played.toByteArray());
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void receivedVideoShowsItsRenderedPreview() throws Exception {
        // Graphics in native mode run in a class loader of their own, which needs its own copy of the renderer.
        File renderer = File.createTempFile("nearby_preview", ".so");
        renderer.deleteOnExit();
        // The copy comes from target/native and replaces the empty temp file created above.
        Files.copy(new File("target/native/libnearby_preview.so").toPath(), renderer.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.load(renderer.getAbsolutePath());
        Room roomB = new Room();
        NearbySession b = program(roomB);
        NearbySession a = peer("a", new LocalConnections(), new Room());
        linked(a, b);

        byte[] video;
        // A clip from the test resources. Its preview is expected at 480x270 with a strongly red
        // centre.
        try (InputStream in = getClass().getResourceAsStream("/nearby/clip.mp4")) {
            video = in.readAllBytes();
        }
        long room = NearbyNativeMedia.register(NearbyNativeMedia.snapshotRoute(a.mesh, "", "", "", new JSONObject()));
        NearbyNativeMedia.send(0, file("red.mp4", video).getPath(), "video", null, new JSONObject().put("text", ""), room);
        String hash = sha256(video);
        waitUntil(() -> holds(b, hash, video));
        // The chat row asks the session for the preview of the video it shows.
        File preview = NearbySession.get().mesh.preview(hash);
        // The preview is made after the file is stored, so it is polled until a non-empty file
        // exists.
        waitUntil(() -> preview.isFile() && preview.length() > 0);
        Bitmap shown = BitmapFactory.decodeFile(preview.getPath());
        assertEquals(480, shown.getWidth());
        assertEquals(270, shown.getHeight());
        // Centre pixel (240, 135) must be red: red over 200, green and blue under 60.
        int pixel = shown.getPixel(240, 135);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    // ---------------------------------------------------------------- rules

    /** A store whose disk reports the given free space and a fixed headroom. */
    private MeshMedia store(long available, long headroom) {
        // Each store gets a random key. materialized reports the file's length and the allocation
        // unit is 4096 bytes.
        String key = "test:" + random.nextLong();
        return new MeshMedia(RuntimeEnvironment.getApplication(), new MeshMedia.DiskSpace() {
            @Override public long available(File directory) { return available; }
            @Override public long headroom(File directory) { return headroom; }
            @Override public String key(File directory) { return key; }
            @Override public long materialized(File file) { return file.length(); }
            @Override public long allocationUnit(File directory) { return 4096; }
        });
    }

    @Test
    public void storeKeepsItsDiskHeadroom() throws Exception {
        // 20 MiB free with 8 MiB headroom leaves 12 MiB. One 7 MiB reservation fits, but a second
        // would bring the total to 14 MiB and is refused with IOException while the first is held.
        MeshMedia media = store(20L << 20, 8L << 20);
        MeshMedia.Reservation first = media.reserve(7L << 20, null);
        assertThrows(IOException.class, () -> media.reserve(7L << 20, null));
        // Closing the first reservation frees its 7 MiB, so the same request then succeeds.
        first.close();
        media.reserve(7L << 20, null).close();
        // Below its headroom the disk takes nothing, not even a small file.
        MeshMedia full = store(8L << 20, 8L << 20);
        // Free space equal to the headroom leaves nothing, so copying even 100 bytes fails.
        assertThrows(IOException.class, () -> full.copy(new ByteArrayInputStream(bytes(100)), null, -1));
    }

    @Test
    public void fileArrivingInShortReadsIsStored() throws Exception {
        byte[] bytes = bytes(1000);
        // The first read can return only the first 10 bytes before the stream moves on. The stored
        // item's hash must still cover all 1000.
        InputStream input = new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 10), new ByteArrayInputStream(bytes, 10, 990));
        assertEquals(sha256(bytes), new MeshMedia(RuntimeEnvironment.getApplication()).copy(input, null, -1).hash);
    }

    @Test
    public void opusLengthIsReadOnlyFromAnIntactStream() throws Exception {
        // Runs both an intact file and one whose last page has a broken checksum through the
        // observer.
        for (boolean damaged : new boolean[]{false, true}) {
            byte[] ogg = opus(damaged);
            // Built on the process memory budget; try-with-resources closes each observer after
            // its case.
            try (NearbyOpusMetadata.Observer observer = NearbyOpusMetadata.tryCreate(NearbyMemoryBudget.process())) {
                InputStream in = observer.observe(new ByteArrayInputStream(ogg));
                byte[] buffer = new byte[100];
                // Reads the wrapped stream to its end in 100-byte steps so the observer sees every
                // byte.
                while (in.read(buffer) >= 0) { }
                // A damaged stream gives null; the intact one gives 95688 / 48000 seconds, as in
                // the voice note test.
                NearbyOpusMetadata.Result result = observer.published(sha256(ogg), ogg.length);
                if (damaged) assertNull(result);
                else assertEquals(95688 / 48000.0, result.seconds(), 1e-9);
            }
        }
    }

    @Test
    public void albumKeysNeedAValidAlbum() throws Exception {
        // A valid image part: index 1 of 3 with a UUID album id and album_at 1000.
        JSONObject part = new JSONObject().put("kind", "media").put("media", "image").put("hash", "00")
                .put("album", "0f8fad5b-d9cb-469f-a165-70867728950e").put("album_index", 1)
                .put("album_count", 3).put("album_at", 1000);
        // The key is sender, colon, album id; the part key adds the index; the group id changes
        // with the sender.
        assertEquals("s:0f8fad5b-d9cb-469f-a165-70867728950e", NearbyMediaAlbum.key("s", part));
        assertEquals("s:0f8fad5b-d9cb-469f-a165-70867728950e:1", NearbyMediaAlbum.partKey("s", part));
        assertNotEquals(NearbyMediaAlbum.groupId("s", part), NearbyMediaAlbum.groupId("t", part));
        // Each copy breaks one rule: an index equal to the count, a count of 1, a non-UUID id, or
        // media "file". Each must give an empty key and group id 0.
        for (JSONObject bad : new JSONObject[]{
                new JSONObject(part.toString()).put("album_index", 3),
                new JSONObject(part.toString()).put("album_count", 1),
                new JSONObject(part.toString()).put("album", "NOT-A-UUID"),
                new JSONObject(part.toString()).put("media", "file")}) {
            assertEquals("", NearbyMediaAlbum.key("s", bad));
            assertEquals(0, NearbyMediaAlbum.groupId("s", bad));
        }
        // An album_at more than 604 800 000 ms (7 days) beyond the given now of 5000 is replaced
        // by 5000. The in-range 1000 is kept.
        assertEquals(5000, NearbyMediaAlbum.at(new JSONObject(part.toString()).put("album_at", 5000 + 604_800_001L), 5000));
        assertEquals(1000, NearbyMediaAlbum.at(part, 5000));
    }

    @Test
    public void privateFileIsServedOnlyUnderALiveGrant() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MeshMedia media = new MeshMedia(app);
        byte[] bytes = bytes(1000);
        MeshMedia.Item item = media.copy(new ByteArrayInputStream(bytes), null, -1);
        List<String> served = new CopyOnWriteArrayList<>();
        // Runs on a main-looper handler with Runnable::run as executor. Both checks return true
        // for every argument, and the last callback does nothing.
        NearbyPrivateMedia grants = new NearbyPrivateMedia(app, media, new Handler(Looper.getMainLooper()), Runnable::run,
                (peer, scope) -> true, peer -> true, () -> { });
        // The transport records the peer of each frame sent back instead of sending it, and offers
        // no paths.
        grants.attachStream(app, new NearbyPrivateStream.Transport() {
            @Override public List<BulkPathPolicy.Path> paths(String peer) { return Collections.emptyList(); }
            @Override public boolean send(String peer, String endpoint, byte[] frame) {
                served.add(peer);
                return true;
            }
        }, peer -> true);
        JSONObject content = new JSONObject().put("hash", item.hash).put("size", item.size);
        // A grant for "friend" alone, expiring 500 ms from now.
        grants.grant(content, Collections.singletonList("friend"), "", System.currentTimeMillis() + 500);
        byte[] hash = new byte[32];
        // Turns the 64-digit hex hash back into its 32 bytes, two digits per byte.
        for (int i = 0; i < 32; i++) hash[i] = (byte) Integer.parseInt(item.hash.substring(2 * i, 2 * i + 2), 16);
        // One request frame for this file's hash and size, reused for every ask below.
        byte[] ask = PortableFileFrame.request(new byte[16], hash, "", bytes.length, 0, bytes.length);

        // receiveBinary returns true in every case here, so serving is judged by the transport's
        // record alone. The stranger gets nothing.
        assertTrue(grants.receiveBinary("stranger", "e1", ask));
        assertTrue(served.isEmpty());
        // The granted peer gets exactly one frame back.
        assertTrue(grants.receiveBinary("friend", "e2", ask));
        assertEquals(Collections.singletonList("friend"), served);
        // After 600 ms the 500 ms grant has lapsed, so the same request from friend is no longer
        // served.
        Thread.sleep(600);
        served.clear();
        assertTrue(grants.receiveBinary("friend", "e2", ask));
        assertTrue(served.isEmpty());
        grants.close();
    }

    private static NearbyPlaybackFile playback(File file, long size, long timeoutNs) throws IOException {
        // A playback file whose callbacks do nothing, so data counts as present only once the test
        // marks it with received.
        return new NearbyPlaybackFile(file, size, bytes -> () -> { }, () -> { }, timeoutNs);
    }

    @Test
    public void playbackReadWaitsForItsRangeOrTimesOut() throws Exception {
        File file = file("partial.mp4", new byte[1000]);
        // 5 s timeout. The 1000 bytes exist on disk, but none are marked received yet.
        NearbyPlaybackFile waiting = playback(file, 1000, 5_000_000_000L);
        StreamingMedia.Reader reader = waiting.reader();
        // Opens at offset 500. A helper thread marks bytes 0 to 600 after 100 ms, so a 400-byte
        // read gets only the 100 bytes from 500 up to 600.
        reader.open(500, -1);
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            waiting.received(0, 600);
        }).start();
        long start = System.nanoTime();
        assertEquals(100, reader.read(new byte[400], 0, 400));
        // At least 90 ms passed, so the read blocked until its range came in.
        assertTrue(System.nanoTime() - start >= 90_000_000L);
        reader.close();

        // 200 ms timeout with nothing ever marked: the read fails with "video buffer deadline".
        NearbyPlaybackFile stalled = playback(file, 1000, 200_000_000L);
        StreamingMedia.Reader late = stalled.reader();
        late.open(0, -1);
        IOException failure = assertThrows(IOException.class, () -> late.read(new byte[10], 0, 10));
        assertEquals("video buffer deadline", failure.getMessage());
        late.close();
    }

    // ---------------------------------------------------------------- an Ogg Opus file

    /** Two seconds of 20 ms Opus frames after a 312-sample pre-skip; damaged breaks the last page's CRC. */
    private static byte[] opus(boolean damaged) {
        // An identification page, a comment page and one audio page of 100 two-byte packets. At 48
        // kHz, 100 frames of 20 ms are 960 samples each, 96000 in all, which becomes the last
        // page's granule.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd', 1, 1, 56, 1, (byte) 0x80, (byte) 0xbb, 0, 0, 0, 0, 0};
        byte[] tags = {'O', 'p', 'u', 's', 'T', 'a', 'g', 's', 0, 0, 0, 0, 0, 0, 0, 0};
        // Header type 2 marks the first page and 4 the last, as Ogg defines them; sequence numbers
        // run 0, 1, 2.
        page(out, 2, 0, 0, Collections.singletonList(head), false);
        page(out, 0, 0, 1, Collections.singletonList(tags), false);
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < 100; i++) frames.add(new byte[]{(byte) 0xf8, (byte) i});
        page(out, 4, 96000, 2, frames, damaged);
        return out.toByteArray();
    }

    /**
     * Writes one Ogg page. The header holds "OggS", version 0, the header type, an 8-byte
     * little-endian granule, serial number 7 and the sequence number. Then come 4 zero checksum
     * bytes, the segment count and one lacing byte per packet, and then the packets. Each packet
     * must be at most 254 bytes, since 255 would mean it continues, and there can be at most 255
     * packets per page.
     */
    private static void page(ByteArrayOutputStream out, int type, long granule, int sequence, List<byte[]> packets, boolean damaged) {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.write('O');
        page.write('g');
        page.write('g');
        page.write('S');
        page.write(0);
        page.write(type);
        for (int i = 0; i < 8; i++) page.write((int) (granule >>> (8 * i)));
        for (int i = 0; i < 4; i++) page.write(i == 0 ? 7 : 0);
        for (int i = 0; i < 4; i++) page.write(sequence >>> (8 * i));
        for (int i = 0; i < 4; i++) page.write(0);
        page.write(packets.size());
        for (byte[] packet : packets) page.write(packet.length);
        for (byte[] packet : packets) page.write(packet, 0, packet.length);
        byte[] bytes = page.toByteArray();
        // Ogg's CRC-32: polynomial 0x04c11db7, high bit first, initial value 0, no final xor. It
        // runs over the whole page while the checksum field is still zero.
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 255) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
        }
        // Flipping the lowest bit leaves a checksum that cannot match the page.
        if (damaged) crc ^= 1;
        // The checksum is stored little-endian in bytes 22 to 25 of the page.
        for (int i = 0; i < 4; i++) bytes[22 + i] = (byte) (crc >>> (8 * i));
        out.write(bytes, 0, bytes.length);
    }
}
