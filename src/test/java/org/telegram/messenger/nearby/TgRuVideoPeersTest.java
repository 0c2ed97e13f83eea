/*
 * Runs two signed-up accounts against one in-process messaging server. The first uploads a video
 * to its own chat and loads it through FileLoader as a post of channel 777, which makes it a
 * registered source. The second then loads the same document with an access hash the server would
 * refuse, so the bytes must come from the first over a peer link. The second test stops the first
 * account's peers and checks that the load is tried with peers first and then finishes from the
 * server. Progress is read from NotificationCenter events while waitUntil drives the Robolectric
 * main looper.
 */
package org.telegram.messenger.nearby;

import static org.telegram.stubserver.TestAccounts.call;
import org.telegram.stubserver.TestAccounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.stubserver.MessagingServer;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * Two users of a tg-ru server in one process: a channel video that one loads through FileLoader
 * becomes a registered source, and the other loads it from that source over the stand-in data
 * channel, or from the server when the source does not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class TgRuVideoPeersTest {
    private static MessagingServer server;
    /**
     * Slots signed up in the current test, whose peer services stopPeers stops afterwards.
     */
    private final ArrayList<Integer> slots = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    @Before
    public void foregroundOnWifi() {
        // Foreground and Wi-Fi without VPN are what the policy test shows transfers need, so each
        // test starts in that state.
        ApplicationLoader.mainInterfacePaused = false;
        TgRuVideoPolicyTest.network(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
    }

    @After
    public void stopPeers() {
        for (int slot : slots) TgRuVideoPeers.stop(slot);
        // Puts the paused flag back, so later tests start in the background.
        ApplicationLoader.mainInterfacePaused = true;
    }

    @Test
    public void channelVideoLoadedByOneUserIsFetchedByAnotherFromThatSource() throws Exception {
        TLRPC.User ann = signUp(30, "+7 900 555-30-01", "Ann");
        TLRPC.User bob = signUp(31, "+7 900 555-30-02", "Bob");
        // 2,097,152 + 300,000 = 2,397,152 bytes of seeded random data, so the full-array
        // comparison catches any misplaced range.
        byte[] content = new byte[2 * 1024 * 1024 + 300_000];
        new Random(11).nextBytes(content);
        TLRPC.Document video = upload(30, ann, content);
        TLRPC.Message post = channelPost(video);

        // Cache type 0 for the source's own load; the second account loads with 1 and finds its
        // file at getPathToAttach(copy, true).
        loadAndWait(30, video, 0);
        TgRuVideoInventory.Record source = registered(ann.id, video.id);
        // These are the channel id and message id that channelPost sets, so the registered source
        // keeps the post it came from.
        assertEquals(777, source.channel);
        assertEquals(12, source.message);

        // The server would refuse this copy's access hash, so the bytes can only come from Ann.
        TLRPC.TL_document copy = copy(video);
        copy.access_hash = video.access_hash + 1;
        File file = loadAndWait(31, copy, 1);
        assertEquals(FileLoader.getInstance(31).getPathToAttach(copy, true), file);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        // No file with the .peer suffix is left beside the finished download.
        assertFalse(new File(file.getPath() + ".peer").exists());
        // After loading from a peer, the second account is also registered as a source for the
        // same owner-scoped document.
        registered(bob.id, video.id);
    }

    @Test
    public void loadFallsBackToTheServerWhenNoSourceAnswers() throws Exception {
        TLRPC.User ann = signUp(32, "+7 900 555-30-03", "Ann");
        signUp(33, "+7 900 555-30-04", "Bob");
        byte[] content = new byte[1_500_000];
        new Random(12).nextBytes(content);
        TLRPC.Document video = upload(32, ann, content);
        loadAndWait(32, video, 0);
        registered(ann.id, video.id);
        // Ann's device stops serving while her ticket stays with the server.
        TgRuVideoPeers.stop(32);

        // Only fileLoaded is watched, because this load has to end in success from the server.
        ArrayList<Object[]> loaded = observe(33, NotificationCenter.fileLoaded);
        FileLoader.getInstance(33).loadFile(video, channelPost(video), 1, 1);
        // Checked straight after loadFile and before waitUntil runs the looper, so the peer
        // attempt has already been started by the call itself.
        assertTrue("asked of peers first", TgRuVideoPeers.isLoading(33, FileLoader.getAttachFileName(video)));
        waitUntil(() -> !loaded.isEmpty());
        assertArrayEquals(content, Files.readAllBytes(((File) loaded.get(0)[1]).toPath()));
    }

    /**
     * Loads the document as a post of channel 777 and returns the file carried by the first
     * fileLoaded event. The test fails if fileLoadFailed arrives before or instead of it.
     */
    private File loadAndWait(int account, TLRPC.Document document, int cacheType) throws Exception {
        ArrayList<Object[]> loaded = observe(account, NotificationCenter.fileLoaded);
        ArrayList<Object[]> failed = observe(account, NotificationCenter.fileLoadFailed);
        FileLoader.getInstance(account).loadFile(document, channelPost(document), 1, cacheType);
        waitUntil(() -> !loaded.isEmpty() || !failed.isEmpty());
        assertTrue("load failed", failed.isEmpty());
        return (File) loaded.get(0)[1];
    }

    /**
     * Opens the inventory at its default location and polls it until it holds a record for this
     * owner and document with a non-empty ticket. The inventory is closed on every exit path.
     */
    private static TgRuVideoInventory.Record registered(long owner, long document) throws Exception {
        TgRuVideoInventory inventory = new TgRuVideoInventory(RuntimeEnvironment.getApplication());
        try {
            AtomicReference<TgRuVideoInventory.Record> record = new AtomicReference<>();
            waitUntil(() -> {
                record.set(inventory.byDocument(owner, document));
                return record.get() != null && !record.get().ticket.isEmpty();
            });
            return record.get();
        } finally {
            inventory.close();
        }
    }

    /** A post of channel 777 whose media is the document. */
    private static TLRPC.Message channelPost(TLRPC.Document document) {
        // Id 12 and channel 777 are the values the tests later check on registered records.
        TLRPC.TL_message post = new TLRPC.TL_message();
        post.id = 12;
        post.peer_id = new TLRPC.TL_peerChannel();
        post.peer_id.channel_id = 777;
        // The dialog id is the negated channel id.
        post.dialog_id = -777;
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        media.document = document;
        post.media = media;
        return post;
    }

    /** Puts the video on the server by sending it to the user's own chat; returns the server's document. */
    private static TLRPC.Document upload(int account, TLRPC.User self, byte[] content) throws Exception {
        // One file per account slot, so uploads in different tests don't share a path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip" + account + ".mp4");
        Files.write(file.toPath(), content);
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.mime_type = "video/mp4";
        document.file_reference = new byte[0];
        TLRPC.TL_documentAttributeVideo attribute = new TLRPC.TL_documentAttributeVideo();
        attribute.w = 640;
        attribute.h = 360;
        attribute.duration = 30;
        document.attributes.add(attribute);
        ArrayList<Object[]> sent = observe(account, NotificationCenter.messageReceivedByServer);
        // Sent to the user's own id. The message in argument 2 of messageReceivedByServer carries
        // the document as the server stored it, and that is what later loads refer to.
        SendMessagesHelper.getInstance(account).sendMessage(SendMessagesHelper.SendMessageParams.of(document, null, file.getAbsolutePath(), self.id, null, null, "", null, null, null, true, 0, 0, 0, null, null, false));
        waitUntil(() -> !sent.isEmpty());
        TLRPC.Document stored = ((TLRPC.Message) sent.get(0)[2]).media.document;
        // The stored size must equal the upload, so later byte comparisons cover the whole file.
        assertEquals(content.length, stored.size);
        return stored;
    }

    /**
     * Used to change the access hash without touching the original. The attributes list and
     * file_reference array are assigned, not copied, so both documents share them.
     */
    private static TLRPC.TL_document copy(TLRPC.Document document) {
        TLRPC.TL_document copy = new TLRPC.TL_document();
        copy.id = document.id;
        copy.access_hash = document.access_hash;
        copy.file_reference = document.file_reference;
        copy.dc_id = document.dc_id;
        copy.mime_type = document.mime_type;
        copy.size = document.size;
        copy.attributes = document.attributes;
        return copy;
    }

    /** Signs a new user up on the slot, as the login screen does. */
    private TLRPC.User signUp(int account, String number, String firstName) {
        // Recorded before sign-up, so stopPeers covers the slot even if sign-up throws.
        slots.add(account);
        return TestAccounts.signUp(server, account, number, firstName);
    }


    private static ArrayList<Object[]> observe(int account, int event) {
        ArrayList<Object[]> events = new ArrayList<>();
        // Each event's arguments are appended in arrival order. The observer is never removed.
        NotificationCenter.getInstance(account).addObserver((id, acc, args) -> events.add(args), event);
        return events;
    }

    /** Runs the main looper while the clock moves on 50 ms a step, so the workers' timers fire too. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A 20 s wall-clock limit, separate from the looper clock that idleFor advances.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Moves the main looper's clock on by 50 ms and runs what falls due, so posted delays
            // elapse without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Lets threads outside the main looper make progress between steps.
            Thread.sleep(5);
        }
    }
}
