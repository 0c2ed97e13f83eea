/*
 * Drives the nearby chat screens of the running program through Robolectric and checks every
 * effect on a second session built in the same process. Before each test a signed-in user, granted
 * permissions, enabled Bluetooth and location, accepted consent and visibility are set up, the
 * launch activity starts, the program's session `a` goes to the foreground, `peer` builds session
 * `b`, and setup waits until each side sees the other online. Tests open screens with `open`, act
 * through taps, long presses, popups and dialogs, then poll with `clock`, which moves the main
 * looper in 50 ms steps until a condition holds or 30 s of wall time pass. The message server
 * lives for the whole class, while sessions, the session singleton and the user config are reset
 * after each test.
 */
package org.telegram.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.Screens.*;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.LocalConnections;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;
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
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.MeshTimeline;
import org.telegram.messenger.nearby.NearbyMesh;
import org.telegram.messenger.nearby.NearbyParties;
import org.telegram.messenger.nearby.NearbyRequirements;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.ChatActivityEnterView;
import org.telegram.ui.Components.NearbyChatLayout;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Components.ReactionsContainerLayout;
import org.telegram.ui.Components.RecyclerListView;

/**
 * The nearby chat jobs run from their screens on the program's session, each checked on a second
 * session in the same process (its own folders and key, over the Nearby Connections stand-in):
 * private chats, the chat list menu, parties, profiles and settings, and the rules they keep.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyChatJobsTest {
    /**
     * Shared by every test of the class: made once in startServer, handed to TestAccounts, and
     * stopped in stopServer.
     */
    private static MessagingServer server;
    /**
     * Each session that peer builds is kept here so close can stop its mesh; the program's own
     * session is not listed and is stopped through NearbySession.existing() instead.
     */
    private final List<NearbySession> peers = new ArrayList<>();
    /**
     * The launched activity; every screen that open presents goes onto its action bar layout, and
     * close ends it with pause, stop and destroy in that order.
     */
    private ActivityController<LaunchActivity> program;
    /**
     * a is the program's session from NearbySession.get() and b the second device from peer("b");
     * tests address each one by the other's identity string.
     */
    private NearbySession a, b;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    /** A signed-in device with radios and consent, the program started, and a second device in range. */
    @Before
    public void devices() throws Exception {
        // Account 0 gets a current user with id 1 so the program starts signed in; close clears
        // this config again.
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = 1;
        UserConfig.getInstance(0).setCurrentUser(user);
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permission list that NearbyRequirements gives for the running SDK level, so
        // the granted set follows the level Robolectric runs at.
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
        NearbySettings.setVisible(true);
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // the main-looper work those steps posted.
        program = Robolectric.buildActivity(LaunchActivity.class).setup();
        idle();
        // Set only after the activity is up; close sets it back to true once the sessions are
        // stopped.
        ApplicationLoader.mainInterfacePaused = false;
        a = NearbySession.get();
        a.foreground(true);
        // b is built after a is in the foreground, so both sessions exist before the online wait
        // below.
        b = peer("b");
        // The identity checks come first so online() is only asked about non-empty identities; the
        // wait ends only when each side reports the other online.
        clock(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));
    }

    @After
    public void close() throws Exception {
        // The activity is torn down before any mesh is stopped.
        program.pause().stop().destroy();
        for (NearbySession session : peers) session.mesh.stop();
        // The null check lets close run when no singleton session exists.
        NearbySession session = NearbySession.existing();
        if (session != null) session.mesh.stop();
        // Waits 200 ms of wall time after the stops, before the shared state below is reset.
        Thread.sleep(200);
        ApplicationLoader.mainInterfacePaused = true;
        // Sets the private static field named instance to null through reflection, so no session
        // of this test is left in it for the next.
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Undoes the current user set in devices.
        UserConfig.getInstance(0).clearConfig();
    }

    /** A second device: a session on its own folders and key, made with the package-private constructor. */
    private NearbySession peer(String name) throws Exception {
        // Every call makes a fresh EC key pair on the secp256r1 curve, so each peer gets its own
        // key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        Context app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getNoBackupFilesDir(), name);
        // Passes when the folder already exists or was just made, so a name can be used again.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        // Only getNoBackupFilesDir is overridden: the session's no-backup files land in its own
        // folder while every other call goes to the application.
        Context own = new ContextWrapper(app) {
            @Override public File getNoBackupFilesDir() { return folder; }
        };
        // NearbySession lives in another package, so its non-public constructor taking the
        // context, a ConnectionsClient and the key pair is reached by reflection.
        Constructor<NearbySession> make = NearbySession.class.getDeclaredConstructor(Context.class, ConnectionsClient.class, KeyPair.class);
        make.setAccessible(true);
        // Each peer gets its own LocalConnections instance as its ConnectionsClient.
        NearbySession session = make.newInstance(own, new LocalConnections(), generator.generateKeyPair());
        // Recorded before returning so close stops this mesh even if a later step fails.
        peers.add(session);
        session.refreshConnectivity();
        return session;
    }

    /**
     * Runs the main looper with its clock moving, so the mesh workers' timed work runs; 30 s at most,
     * as a private delivery that the peer didn't take (its key not known yet) goes again after 15 s.
     */
    private static <T> T clock(Supplier<T> value) {
        // The deadline is wall time, not looper time, since the mesh workers run on real threads.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Moves the main looper's clock 50 ms and runs whatever falls due in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A non-null value ends the wait; the boolean overload maps false to null so it keeps
            // polling.
            T result = value.get();
            if (result != null) return result;
            // Checked after each poll, so the condition gets one last look after the deadline is
            // reached before the test fails.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // The 10 ms real pause lets worker threads proceed between looper steps; with at
                // least 10 ms per round, 30 s allow at most 3000 rounds, that is up to 150 s of
                // looper time.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static void clock(BooleanSupplier condition) {
        // true becomes Boolean.TRUE and false becomes null, the value the generic loop keeps
        // waiting on.
        clock(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    private <T extends BaseFragment> T open(T screen) {
        // presentFragment must report true or the test fails; idle then runs the screen's posted
        // creation work before the caller reads its views.
        assertTrue(program.get().getActionBarLayout().presentFragment(screen));
        idle();
        // Returns the same screen so calls chain, as in composer(open(new
        // NearbyPrivateActivity(...))).
        return screen;
    }

    private static NearbyInbox.Message message(NearbySession session, String peer, String text) {
        // Linear scan of the session's inbox; the first message with this peer and exactly this
        // text wins, and null means none, which tests use to check a delete arrived.
        for (NearbyInbox.Message message : session.inbox.messages) {
            if (message.peer.equals(peer) && message.text.equals(text)) return message;
        }
        return null;
    }

    private static ChatActivityEnterView composer(BaseFragment chat) {
        // Only works for screens whose root view is a NearbyChatLayout, as the private and party
        // chats used here are.
        return ((NearbyChatLayout) chat.getFragmentView()).composer;
    }

    private static ChatMessageCell cell(BaseFragment chat, String text) {
        // Looks only at rows the list currently has attached, so an off-screen or not yet bound
        // message gives null and clock keeps waiting.
        RecyclerListView list = find(chat.getFragmentView(), RecyclerListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            MessageObject object = child instanceof ChatMessageCell ? ((ChatMessageCell) child).getMessageObject() : null;
            // contentEquals compares characters, so a spanned messageText still matches plain
            // text; children that are not ChatMessageCell are skipped.
            if (object != null && object.messageText != null && text.contentEquals(object.messageText)) return (ChatMessageCell) child;
        }
        return null;
    }



    private static View popup() {
        // The most recently shown popup window of the application, so it must be read right after
        // the action that opens the menu.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View dialog(BaseFragment screen) {
        // The decor view of the screen's visible dialog, so searches cover the whole dialog
        // window, buttons included.
        return screen.getVisibleDialog().getWindow().getDecorView();
    }

    private static long typings(List<JSONObject> signals) {
        // optString yields an empty string for a signal without kind, so such signals are never
        // counted.
        return signals.stream().filter(signal -> "dm_typing".equals(signal.optString("kind"))).count();
    }

    /** Lets looper time pass in 50 ms steps, the workers running in between. */
    private static void steps(int count) throws InterruptedException {
        // Each step is 50 ms of looper time plus 10 ms of real time: steps(6) is 300 ms and
        // steps(10) is 500 ms, with no condition and no timeout.
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** A press held past the long-press time, sent through list as real touches. */
    private static void longPress(View list, View row) {
        int[] listAt = new int[2], rowAt = new int[2];
        list.getLocationInWindow(listAt);
        row.getLocationInWindow(rowAt);
        // Row centre relative to the list: with the list at (0, 100), the row at (0, 340) and 720
        // by 120 in size, x is 360 and y is 300.
        float x = rowAt[0] - listAt[0] + row.getWidth() / 2f, y = rowAt[1] - listAt[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events go through the list's own dispatch, so its touch handling decides between
        // tap and long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Lets 700 ms of looper time pass while the finger is down, so the list's long-press timer
        // falls due before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The release carries a time 700 ms after the press, matching the looper time that passed.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void positive(BaseFragment screen) {
        // The positive button must exist and the click must report handled; idle then runs what
        // the click posted.
        assertTrue(((AlertDialog) screen.getVisibleDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        idle();
    }

    /**
     * A reply with its quote goes out from the composer, typing goes both ways, and the message is
     * read on the other side, which the sender's row shows.
     */
    /** Stickers of the account's installed set and the GIF bot's GIFs, picked in the composer, arrive with the bytes the server holds. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stickerAndGifPickedInTheComposerArriveByteIdentical() throws Exception {
        // Signs up account 0 on the server; its user id is needed to install the sticker set for
        // it.
        TLRPC.User me = TestAccounts.signUp(server, 0, "+7 903 100-0016", "Ann");
        server.publishStickerSet("Blocks", "Blocks", 2);
        // Installing the published set puts it among the account's installed sticker sets, where
        // the composer's sticker tab reads it.
        server.installStickerSet(me.id, "Blocks");
        // A 1x1 GIF, padded past the media store's smallest size; native graphics read its type as a device does.
        byte[] gif = Arrays.copyOf(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 0,
                0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b}, 4000);
        // The server serves these exact bytes to the GIF tab, and holds() later compares b's copy
        // with them.
        server.publishGif(gif);
        // A private chat with b, from which the sticker and the GIF go out.
        ChatActivityEnterView composer = composer(open(new NearbyPrivateActivity(b.identity())));
        // The emoji button opens the composer's panel, whose tabs pickFirst clicks.
        assertTrue(composer.getEmojiButton().performClick());
        pickFirst(composer, R.string.Stickers);
        // The first sticker as the server serves it.
        TLRPC.Document sticker = MediaDataController.getInstance(0).getStickerSets(MediaDataController.TYPE_IMAGE).get(0).documents.get(0);
        // Asks the server for the sticker's file: id and access hash from the document, an empty
        // file reference and thumb size, and a limit of 1 << 20, that is 1048576 bytes in one
        // request.
        TLRPC.TL_upload_getFile get = new TLRPC.TL_upload_getFile();
        get.location = new TLRPC.TL_inputDocumentFileLocation();
        get.location.id = sticker.id;
        get.location.access_hash = sticker.access_hash;
        get.location.file_reference = new byte[0];
        get.location.thumb_size = "";
        get.limit = 1 << 20;
        // The raw bytes the server returns for account 0, the reference for what b must store.
        byte[] served = ((TLRPC.TL_upload_file) TestAccounts.call(0, get)).bytes;
        // Waits until b's media store holds exactly the served sticker bytes.
        clock(() -> holds(served));
        pickFirst(composer, R.string.Gifs);
        // Waits the same way for the GIF bytes published above.
        clock(() -> holds(gif));
    }

    /** Whether b's media store holds exactly these bytes under their SHA-256. */
    private boolean holds(byte[] bytes) {
        try {
            StringBuilder hash = new StringBuilder();
            // Two lowercase hex digits per digest byte, 64 characters in all; a byte of 10 becomes
            // "0a".
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", value));
            File stored = b.mesh.media.file(hash.toString());
            // Both the file's existence and a byte-for-byte match are required; a file with the
            // right name and other content gives false.
            return stored.isFile() && Arrays.equals(bytes, Files.readAllBytes(stored.toPath()));
        } catch (Exception e) {
            // Any failure, such as a file not yet written, gives false so clock keeps polling
            // until its deadline.
            return false;
        }
    }

    /** Opens the tab of the composer's panel and picks its first item once it shows. */
    private static void pickFirst(ChatActivityEnterView composer, int tab) throws Exception {
        // The composer's private emojiView field is read by reflection and cast to GridView.
        Field field = ChatActivityEnterView.class.getDeclaredField("emojiView");
        field.setAccessible(true);
        GridView grid = (GridView) field.get(composer);
        // The tab is found by its localized label inside the grid's parent, and the click must
        // report handled.
        assertTrue(findText((View) grid.getParent(), LocaleController.getString(tab)).performClick());
        // The grid fills later, so the first item is only clicked once the adapter has at least
        // one.
        clock(() -> grid.getAdapter().getCount() > 0);
        // Clicks position 0 with no view and id 0, and the click must report handled.
        assertTrue(grid.performItemClick(null, 0, 0));
    }

    @Test
    public void privateChatRepliesTypesAndShowsReceipts() throws Exception {
        String toB = b.identity(), toA = a.identity();
        // Written from b's listener while the test thread counts it, so a copy-on-write list is
        // used.
        List<JSONObject> signals = new CopyOnWriteArrayList<>();
        b.attach(new NearbyMesh.Listener() {
            @Override public void onDirect(String peer, JSONObject signal) {
                signals.add(signal);
            }
        });
        // b sends "Question" to a with the other three arguments left empty.
        b.mesh.sendDirectReply(toA, "Question", "", "");
        NearbyPrivateActivity chat = open(new NearbyPrivateActivity(toB));
        ChatMessageCell question = clock(() -> cell(chat, "Question"));
        // A plain tap on the row, the same gesture that opens the message menu.
        tap(find(chat.getFragmentView(), RecyclerListView.class), question);
        // A tap opens the menu and selects nothing, also once the long-press time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(composer(chat).preventInput);
        // Reply from the menu makes the next send a reply to "Question".
        clickText(popup(), LocaleController.getString(R.string.TgMessageReply));
        // The device has been up for longer than the typing interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        composer(chat).getEditField().setText("Answer");
        assertTrue(composer(chat).getSendButton().performClick());
        // The answer is looked up on b's side, so this waits for delivery, not just for sending.
        NearbyInbox.Message answer = clock(() -> message(b, toA, "Answer"));
        // The reply must point at b's own id for "Question" and carry its text as the quote.
        assertEquals(message(b, toA, "Question").id, answer.reply);
        assertEquals("Question", answer.quote);
        // The first edit sent exactly one typing signal.
        clock(() -> typings(signals) == 1);
        // Typing goes out at most once every 4.5 s.
        composer(chat).getEditField().setText("Answer again");
        // 500 ms of looper time is well under the 4.5 s interval, so the second edit sends
        // nothing.
        steps(10);
        assertEquals(1, typings(signals));
        // After 4.5 s more of looper time the interval is over, and the next edit sends the second
        // signal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        composer(chat).getEditField().setText("Answer once more");
        clock(() -> typings(signals) == 2);

        // b sends a typing signal stamped with the current wall-clock time in milliseconds.
        b.mesh.sendPrivate(toA, new JSONObject().put("kind", "dm_typing").put("at", System.currentTimeMillis()));
        clock(() -> findText(chat.getActionBar(), LocaleController.getString(R.string.Typing)) != null);
        // After 6 s of looper time with no further signal, the typing text has to be gone from the
        // action bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(findText(chat.getActionBar(), LocaleController.getString(R.string.Typing)));

        b.showPrivate(this, toA);
        // b reports the answer's id as viewed in the "dm" chat with a.
        b.mesh.messagesViewed("dm", toA, java.util.Collections.singletonList(answer.id));
        // The answer's row on a stops being unread once b's viewed report arrives.
        clock(() -> cell(chat, "Answer") != null && !cell(chat, "Answer").getMessageObject().messageOwner.unread);
    }

    /**
     * From the message menu: a reaction and an edit for everyone reach the other side, a pin stays
     * local, a delete for both removes the message there; selected messages go in one batch.
     */
    @Test
    public void messageMenuAndSelectionActOnTheOtherSide() throws Exception {
        String toB = b.identity(), toA = a.identity();
        // b sends four messages to a in order, each with the other arguments empty.
        for (String text : new String[] {"One", "Two", "Three", "Four"}) b.mesh.sendDirectReply(toA, text, "", "");
        NearbyPrivateActivity chat = open(new NearbyPrivateActivity(toB));
        RecyclerListView list = find(chat.getFragmentView(), RecyclerListView.class);
        tap(list, clock(() -> cell(chat, "One")));
        ReactionsContainerLayout strip = find(popup(), ReactionsContainerLayout.class);
        // Clicks the first reaction: the first child of the strip's first child.
        assertTrue(((ViewGroup) strip.getChildAt(0)).getChildAt(0).performClick());
        // The reaction is checked on b's copy of "One".
        clock(() -> !message(b, toA, "One").reactions.isEmpty());

        tap(list, cell(chat, "One"));
        clickText(popup(), LocaleController.getString(R.string.PinMessage));
        // The pin is checked on a's own copy.
        clock(() -> message(a, toB, "One").pinned);

        // "Mine" is a's own message, the only kind the edit below is tried on.
        composer(chat).getEditField().setText("Mine");
        assertTrue(composer(chat).getSendButton().performClick());
        tap(list, clock(() -> cell(chat, "Mine")));
        clickText(popup(), LocaleController.getString(R.string.TgMessageEdit));
        find(dialog(chat), EditTextBoldCursor.class).setText("Mine, edited");
        // The first positive confirms the new text; the next dialog then asks who gets the edit.
        positive(chat);
        clickText(dialog(chat), LocaleController.getString(R.string.TgMessageEveryone));
        // The null check comes first, since b holds no "Mine, edited" until the edit arrives.
        clock(() -> message(b, toA, "Mine, edited") != null && message(b, toA, "Mine, edited").edited);

        tap(list, cell(chat, "Two"));
        clickText(popup(), LocaleController.getString(R.string.TgMessageDelete));
        // Ticks the checkbox in the delete dialog before confirming.
        assertTrue(find(dialog(chat), CheckBoxCell.class).performClick());
        positive(chat);
        // "Two" must be gone on both sides.
        clock(() -> message(b, toA, "Two") == null && message(a, toB, "Two") == null);

        tap(list, cell(chat, "Three"));
        clickText(popup(), LocaleController.getString(R.string.TgMessageSelect));
        // In selection mode a tap adds "Four" to the selection instead of opening the menu.
        tap(list, cell(chat, "Four"));
        View delete = null;
        // Finds the action bar's Delete by content description; String.valueOf turns a missing
        // description into "null", which never matches, and the last match found is kept.
        for (View item : chat.getActionBar().getTouchables()) if (LocaleController.getString(R.string.Delete).contentEquals(String.valueOf(item.getContentDescription()))) delete = item;
        assertTrue(delete.performClick());
        idle();
        assertTrue(find(dialog(chat), CheckBoxCell.class).performClick());
        positive(chat);
        // Both selected messages must go, "Four" on both sides.
        clock(() -> message(b, toA, "Three") == null && message(b, toA, "Four") == null && message(a, toB, "Four") == null);
        // "One" outlives the batch delete, so only the selected messages went.
        assertNotNull(message(b, toA, "One"));
    }

    /**
     * The draft is saved once typing pauses for 450 ms, comes back on reopening, and is not sent
     * again when the chat closes unchanged; the screen closes when the chat is hidden.
     */
    @Test
    public void draftIsSavedOnceRestoredAndNotResent() throws Exception {
        String toB = b.identity();
        // A first message from b gives a a chat entry with b, which the wait below checks.
        b.mesh.sendDirectReply(a.identity(), "Hi", "", "");
        clock(() -> a.inbox.peer(toB) != null);
        List<String> drafts = new CopyOnWriteArrayList<>();
        a.attach(new NearbyMesh.Listener() {
            @Override public void onInbox(NearbyInbox.Snapshot snapshot) {
                NearbyInbox.Peer peer = snapshot.peer(toB);
                // Records each distinct non-empty draft in order, skipping one equal to the last
                // recorded, so repeated snapshots of one save count once.
                if (peer != null && !peer.draft.isEmpty() && (drafts.isEmpty() || !drafts.get(drafts.size() - 1).equals(peer.draft))) drafts.add(peer.draft);
            }
        });
        NearbyPrivateActivity chat = open(new NearbyPrivateActivity(toB));
        for (String text : new String[] {"S", "See", "See you"}) {
            composer(chat).getEditField().setText(text);
            // 300 ms of looper time between edits, under the 450 ms pause, so only the last text
            // should be saved.
            steps(6);
        }
        clock(() -> !drafts.isEmpty());
        // 500 more ms of looper time for any later save to show.
        steps(10);
        assertEquals(java.util.Collections.singletonList("See you"), drafts);
        chat.finishFragment();
        idle();
        // The time of the one save, compared after the reopened chat closes unchanged.
        long saved = a.inbox.peer(toB).draftAt;
        // Lets some wall time pass so a later save would stamp a different draftAt.
        Thread.sleep(5);

        NearbyPrivateActivity again = open(new NearbyPrivateActivity(toB));
        assertEquals("See you", composer(again).getEditField().getText().toString());
        again.finishFragment();
        steps(10);
        // An unchanged close leaves draftAt as it was.
        assertEquals(saved, a.inbox.peer(toB).draftAt);

        NearbyPrivateActivity shown = open(new NearbyPrivateActivity(toB));
        // Acts on a's side while the chat screen is shown; the wait below needs it to leave the
        // top.
        a.mesh.privateChatAction(toB, "delete", "false");
        clock(() -> LaunchActivity.getLastFragment() != shown);
    }

    /**
     * The chat list's long-press menu: mute for an hour, pin, mark unread, archive (then found in
     * the archive and its search), and delete also for the other user.
     */
    @Test
    public void chatListMenuActsOnTheChat() throws Exception {
        String toB = b.identity(), toA = a.identity();
        b.mesh.sendDirectReply(toA, "Hello", "", "");
        // Waits for both copies of "Hello" and for b's copy to be marked delivered before the list
        // is used.
        clock(() -> message(a, toB, "Hello") != null && message(b, toA, "Hello") != null && message(b, toA, "Hello").delivered);
        NearbyPeopleActivity chats = open(new NearbyPeopleActivity(2));
        RecyclerListView list = find(chats.getFragmentView(), RecyclerListView.class);
        // Waits for the first row to be attached before long-pressing it.
        longPress(list, clock(() -> list.getChildCount() > 0 ? list.getChildAt(0) : null));
        clickText(popup(), LocaleController.getString(R.string.MuteForPopup));
        clickText(dialog(chats), LocaleController.getString(R.string.MuteFor1h));
        // Read right after the click without waiting, so the mute is stored during the click
        // itself.
        assertTrue(NearbySettings.privateMuted(toB));
        longPress(list, list.getChildAt(0));
        clickText(popup(), LocaleController.getString(R.string.PinToTop));
        clock(() -> a.inbox.peer(toB).pinned);
        // The chat is read first so its unread count is 0 before Mark as unread is tried.
        a.mesh.markPrivateRead(toB);
        clock(() -> a.inbox.peer(toB).unread == 0);
        longPress(list, list.getChildAt(0));
        clickText(popup(), LocaleController.getString(R.string.MarkAsUnread));
        clock(() -> a.inbox.peer(toB).markedUnread);
        longPress(list, list.getChildAt(0));
        clickText(popup(), LocaleController.getString(R.string.Archive));
        // The archived chat must also leave the list, which then has no rows.
        clock(() -> a.inbox.peer(toB).archived && list.getChildCount() == 0);

        NearbyArchivedChatsActivity archive = open(new NearbyArchivedChatsActivity());
        RecyclerListView archived = find(archive.getFragmentView(), RecyclerListView.class);
        // Exactly one row is expected in the archive, the chat just moved there.
        View row = clock(() -> archived.getChildCount() == 1 ? archived.getChildAt(0) : null);
        // The first ActionBarMenuItem in the archive's action bar is taken as its search item.
        org.telegram.ui.ActionBar.ActionBarMenuItem search = find(archive.getActionBar(), org.telegram.ui.ActionBar.ActionBarMenuItem.class);
        search.openSearch(false);
        android.widget.EditText field = find(archive.getActionBar(), android.widget.EditText.class);
        field.setText("nobody by this name");
        idle();
        // Checked after one idle with no polling, so filtering is done on the main looper.
        assertEquals(0, archived.getChildCount());
        field.setText("");
        // Clearing the query brings the row back; it is fetched again since the list may bind a
        // new view.
        row = clock(() -> archived.getChildCount() == 1 ? archived.getChildAt(0) : null);
        longPress(archived, row);
        clickText(popup(), LocaleController.getString(R.string.DeleteChatUser));
        assertTrue(find(dialog(archive), CheckBoxCell.class).performClick());
        positive(archive);
        // Deleting from the archive with the checkbox ticked removes "Hello" on both sides.
        clock(() -> message(b, toA, "Hello") == null && message(a, toB, "Hello") == null);
    }

    private static MeshTimeline.Entry posted(NearbySession session, NearbyParties.Party party, String text) {
        // Looks only at the party's general timeline; entries without text give an empty string
        // and never match.
        for (MeshTimeline.Entry entry : session.parties.timeline(party.id, party.general).entries.values()) {
            if (text.equals(entry.content.optString("text"))) return entry;
        }
        return null;
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order depth-first: the root first if it matches, then each child's subtree in index
        // order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * A party made on the parties screen with a name and the other device reaches it as an
     * invitation; once accepted there, posts, a reply, a reaction and a delete for everyone cross,
     * a pin stays local, the owner removes the member and closes the party.
     */
    @Test
    public void partyIsCreatedChattedInAndClosedFromTheScreens() throws Exception {
        String toB = b.identity();
        // Party frames need the keys that presences carry, so both sides must have heard each
        // other first.
        presences();
        // A null id opens the parties list, not a single party.
        NearbyPartiesActivity parties = open(new NearbyPartiesActivity(null));
        clickText(parties.getFragmentView(), LocaleController.getString(R.string.TgPartyCreate));
        find(dialog(parties), EditTextBoldCursor.class).setText("Picnic");
        // The first positive confirms the name; the next dialog picks members.
        positive(parties);
        // Ticks the first checkbox found in the member dialog before confirming.
        assertTrue(find(dialog(parties), CheckBoxCell.class).performClick());
        positive(parties);
        // The first party b knows of, reached as an invitation.
        NearbyParties.Party invited = clock(() -> b.parties.parties.isEmpty() ? null : b.parties.parties.get(0));
        assertEquals("Picnic", invited.title);
        // State 0 before accepting; the test later waits for 1 once joined and -1 once removed.
        assertEquals(0, invited.state);
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The invitation notification is posted under the tag "tg.nearby.party:" plus the party
        // id, with id 1.
        assertNotNull(shadowOf(manager).getNotification("tg.nearby.party:" + invited.id, 1));
        b.mesh.acceptParty(invited.id, true);
        // Acceptance on b brings a's party chat to the top without a tap on a.
        NearbyPartyChatActivity chat = clock(() -> LaunchActivity.getLastFragment() instanceof NearbyPartyChatActivity ? (NearbyPartyChatActivity) LaunchActivity.getLastFragment() : null);
        // Both sides must agree: b among a's members and b's copy in state 1.
        clock(() -> a.parties.party(invited.id).members.contains(toB) && b.parties.party(invited.id).state == 1);

        composer(chat).getEditField().setText("Hello party");
        assertTrue(composer(chat).getSendButton().performClick());
        clock(() -> posted(b, invited, "Hello party") != null);
        // b posts into the party's general timeline with the other arguments empty.
        b.mesh.sendParty(invited.id, invited.general, "Hi owner", "", "");
        RecyclerListView list = find(chat.getFragmentView(), RecyclerListView.class);
        tap(list, clock(() -> cell(chat, "Hi owner")));
        ReactionsContainerLayout strip = find(popup(), ReactionsContainerLayout.class);
        // Clicks the first reaction of the strip, as in the private chat test.
        assertTrue(((ViewGroup) strip.getChildAt(0)).getChildAt(0).performClick());
        clock(() -> !posted(b, invited, "Hi owner").reactions.isEmpty());
        tap(list, cell(chat, "Hi owner"));
        clickText(popup(), LocaleController.getString(R.string.TgMessageReply));
        composer(chat).getEditField().setText("Welcome");
        assertTrue(composer(chat).getSendButton().performClick());
        MeshTimeline.Entry welcome = clock(() -> posted(b, invited, "Welcome"));
        // The reply field of "Welcome" holds the original id of "Hi owner" as b knows it.
        assertEquals(posted(b, invited, "Hi owner").original.id, welcome.content.optString("reply"));
        tap(list, cell(chat, "Hi owner"));
        clickText(popup(), LocaleController.getString(R.string.TgMessagePin));
        // The pin is checked on a's own copy.
        clock(() -> posted(a, invited, "Hi owner").pinned);
        tap(list, clock(() -> cell(chat, "Welcome")));
        clickText(popup(), LocaleController.getString(R.string.TgMessageDelete));
        assertTrue(find(dialog(chat), CheckBoxCell.class).performClick());
        positive(chat);
        // "Welcome" must be gone on both sides.
        clock(() -> posted(b, invited, "Welcome") == null && posted(a, invited, "Welcome") == null);

        chat.finishFragment();
        // Opens the single party screen by id, where members are managed.
        NearbyPartiesActivity party = open(new NearbyPartiesActivity(invited.id));
        clickText(party.getFragmentView(), LocaleController.getString(R.string.TgPartyMembers));
        // Picks b by the display name a knows it by.
        clickText(dialog(party), NearbyPartiesActivity.name(a, toB));
        clickText(dialog(party), LocaleController.getString(R.string.TgPartyRemove));
        positive(party);
        // Removal shows on both sides: b leaves a's members and b's copy reaches state -1.
        clock(() -> !a.parties.party(invited.id).members.contains(toB) && b.parties.party(invited.id).state == -1);
        clickText(party.getFragmentView(), LocaleController.getString(R.string.TgPartyClose));
        positive(party);
        // Closing the party sets a's own copy to state -1.
        clock(() -> a.parties.party(invited.id).state == -1);
    }

    /** The member choice of a new party stops at 31 others. */
    @Test
    public void partyChoiceTakesAtMost31Others() throws Exception {
        List<String> people = new ArrayList<>();
        // Forty distinct 16-digit hex ids; i = 0 gives "0000000000abc000".
        for (int i = 0; i < 40; i++) people.add(String.format("%016x", 0xabc000L + i));
        List<List<String>> chosen = new ArrayList<>();
        NearbyPartiesActivity parties = open(new NearbyPartiesActivity(null));
        // No one is already taken and the title is empty; the callback adds each confirmed choice
        // to chosen.
        NearbyPartiesActivity.choose(parties, people, java.util.Collections.emptySet(), "", chosen::add);
        // Clicks every checkbox the dialog holds, more than the 31 allowed.
        for (CheckBoxCell cell : all(dialog(parties), CheckBoxCell.class)) cell.performClick();
        positive(parties);
        // The first confirmed choice is exactly the first 31 people, in list order.
        assertEquals(people.subList(0, 31), chosen.get(0));
    }

    /**
     * On the profile: muting keeps the next message from notifying, Message opens the chat, a
     * custom profile shared after its preview reaches the other device and is
     * revoked there; the contact is added and deleted; blocking hides the peer's messages and
     * unblocking shows them again; shared media and the link with a messenger contact open.
     */
    @Test
    public void profileSharesRevokesBlocksAndUnblocks() throws Exception {
        String toB = b.identity(), toA = a.identity();
        b.mesh.sendDirectReply(toA, "Before", "", "");
        clock(() -> message(a, toB, "Before") != null);
        NearbyPeerActivity profile = open(new NearbyPeerActivity(toB));
        // Checked right after the click, so the mute is stored at once.
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.VoipMute));
        assertTrue(NearbySettings.privateMuted(toB));
        b.mesh.sendDirectReply(toA, "Quiet", "", "");
        clock(() -> message(a, toB, "Quiet") != null);
        // 200 ms of looper time after arrival for a notification to be posted, if one were.
        steps(4);
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification under the tag "tg.nearby.dm:" plus b's identity, with id 1.
        assertNull(shadowOf(manager).getNotification("tg.nearby.dm:" + toB, 1));
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.SendMessage));
        assertTrue(LaunchActivity.getLastFragment() instanceof NearbyPrivateActivity);
        // The chat screen is closed so the next clicks reach the profile again.
        LaunchActivity.getLastFragment().finishFragment();
        idle();
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.AddContact));
        clickText(dialog(profile), LocaleController.getString(R.string.TgNearbyShareCustom));
        // The positive confirms the shared profile after its preview.
        positive(profile);
        // Both the entry and its received profile must exist on b.
        clock(() -> b.inbox.peer(toA) != null && b.inbox.peer(toA).received != null);
        // The revoke row appears once sharing completes.
        clock(() -> findText(profile.getFragmentView(), LocaleController.getString(R.string.TgNearbyRevokeProfile)) != null);
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.TgNearbyRevokeProfile));
        positive(profile);
        // Revoking clears the profile b received.
        clock(() -> b.inbox.peer(toA).received == null);

        // Sharing made the peer a contact; it is deleted and added back as a contact only.
        clock(() -> findText(profile.getFragmentView(), LocaleController.getString(R.string.DeleteContact)) != null);
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.DeleteContact));
        positive(profile);
        // The peer is no longer a contact and the Add row returns.
        clock(() -> !a.inbox.peer(toB).contact && findText(profile.getFragmentView(), LocaleController.getString(R.string.AddContact)) != null);
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.AddContact));
        clickText(dialog(profile), LocaleController.getString(R.string.TgNearbyContactOnly));
        clock(() -> a.inbox.peer(toB).contact);

        clickText(profile.getFragmentView(), LocaleController.getString(R.string.TgNearbyBlockPerson));
        // The mesh worker stores the choice.
        clock(() -> NearbySettings.blocked(toB));
        // A fresh chat screen is opened so it loads while the block is in force.
        NearbyPrivateActivity chat = open(new NearbyPrivateActivity(toB));
        steps(10);
        // After 500 ms of looper time the earlier message still does not show.
        assertNull(cell(chat, "Before"));
        chat.finishFragment();
        idle();
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.TgNearbyUnblock));
        clock(() -> !NearbySettings.blocked(toB));
        NearbyPrivateActivity again = open(new NearbyPrivateActivity(toB));
        // Once unblocked, a new screen shows "Before" again.
        clock(() -> cell(again, "Before"));
        again.finishFragment();
        idle();
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.SharedContent));
        // Shared content opens a NearbySharedMediaActivity on top, closed before the next row.
        assertTrue(LaunchActivity.getLastFragment() instanceof NearbySharedMediaActivity);
        LaunchActivity.getLastFragment().finishFragment();
        idle();
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.LinkedContactMerge));
        // Linking opens the contacts screen on top.
        assertTrue(LaunchActivity.getLastFragment() instanceof AllContactsActivity);
    }

    /** Blocked and then unblocked from the profile, the person is reached again: private messages go both ways. */
    @Test
    public void unblockedPersonIsReachedAgain() throws Exception {
        String toB = b.identity(), toA = a.identity();
        NearbyPeerActivity profile = open(new NearbyPeerActivity(toB));
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.TgNearbyBlockPerson));
        // Blocking also makes b see a as offline.
        clock(() -> NearbySettings.blocked(toB) && !b.online(toA));
        clickText(profile.getFragmentView(), LocaleController.getString(R.string.TgNearbyUnblock));
        clock(() -> !NearbySettings.blocked(toB));
        b.mesh.sendDirectReply(toA, "Unblocked", "", "");
        a.mesh.sendDirectReply(toB, "Welcome back", "", "");
        // Messages sent after unblocking must arrive in both directions.
        clock(() -> message(a, toB, "Unblocked") != null && message(b, toA, "Welcome back") != null);
    }

    /**
     * A settings row stores its value and the mesh announces it to the other device; diagnostics
     * and the public profile open from their rows.
     */
    @Test
    public void settingsRowsReachTheOtherDevice() throws Exception {
        String toA = a.identity();
        // Waits for b's record of a, then keeps the relay flag a announced before the change.
        boolean relay = clock(() -> b.participant(toA)).relay;
        NearbySettingsActivity settings = open(new NearbySettingsActivity());
        clickText(settings.getFragmentView(), LocaleController.getString(R.string.TgNearbyRelay));
        // The toggle is stored locally at once: the setting flips right after the click.
        assertEquals(!relay, NearbySettings.relay());
        // The flipped value must reach b through the mesh.
        clock(() -> b.participant(toA) != null && b.participant(toA).relay != relay);
        clickText(settings.getFragmentView(), LocaleController.getString(R.string.TgNearbyDiagnostics));
        assertNotNull(settings.getVisibleDialog());
        // The diagnostics dialog is dismissed so the next click reaches the settings screen.
        settings.getVisibleDialog().dismiss();
        clickText(settings.getFragmentView(), LocaleController.getString(R.string.TgNearbyPublicProfile));
        assertTrue(LaunchActivity.getLastFragment() instanceof NearbyProfileActivity);
    }

    /** Both devices have heard the other's presence, which carries its keys for party frames. */
    private void presences() {
        // Both records must exist and have privateMessaging set; the null checks guard each read.
        clock(() -> a.participant(b.identity()) != null && a.participant(b.identity()).privateMessaging
                && b.participant(a.identity()) != null && b.participant(a.identity()).privateMessaging);
    }

    private static void openList(NearbyPartiesActivity screen, String title) {
        // Waits until the title shows on the screen before clicking it.
        clock(() -> findText(screen.getFragmentView(), title));
        clickText(screen.getFragmentView(), title);
    }

    /**
     * Invitations answered from the parties list: one declined, one accepted, which opens its
     * chat. The member makes a group with the owner and leaves it, then leaves the party; only the
     * owner is offered inviting.
     */
    @Test
    public void invitationsAreAnsweredFromTheListAndGroupsMadeAndLeft() throws Exception {
        String toA = a.identity(), toB = b.identity();
        presences();
        // b owns both parties and invites only a.
        b.mesh.createParty("Hike", java.util.Collections.singletonList(toA));
        b.mesh.createParty("Other", java.util.Collections.singletonList(toA));
        // Both invitations must reach a before the list is opened.
        clock(() -> a.parties.parties.size() == 2);
        NearbyPartiesActivity list = open(new NearbyPartiesActivity(null));
        openList(list, "Other");
        // Clicking a title in the list puts that party's screen on top.
        NearbyPartiesActivity other = (NearbyPartiesActivity) LaunchActivity.getLastFragment();
        String declined = a.parties.parties.stream().filter(party -> party.title.equals("Other")).findFirst().get().id;
        clickText(other.getFragmentView(), LocaleController.getString(R.string.Decline));
        // Declining sets the party to state -1 and returns to the list.
        clock(() -> a.parties.party(declined).state == -1 && LaunchActivity.getLastFragment() == list);

        openList(list, "Hike");
        NearbyPartiesActivity hike = (NearbyPartiesActivity) LaunchActivity.getLastFragment();
        clickText(hike.getFragmentView(), LocaleController.getString(R.string.Accept));
        NearbyPartyChatActivity chat = clock(() -> LaunchActivity.getLastFragment() instanceof NearbyPartyChatActivity ? (NearbyPartyChatActivity) LaunchActivity.getLastFragment() : null);
        // Accepting shows on b as a in the members of "Hike".
        NearbyParties.Party joined = clock(() -> b.parties.parties.stream().filter(party -> party.title.equals("Hike") && party.members.contains(toA)).findFirst().orElse(null));
        chat.finishFragment();
        idle();

        NearbyPartiesActivity party = open(new NearbyPartiesActivity(joined.id));
        // a is only a member, so the party screen has no invite row.
        assertNull(findText(party.getFragmentView(), LocaleController.getString(R.string.TgPartyInvite)));
        clickText(party.getFragmentView(), LocaleController.getString(R.string.TgPartyNewGroup));
        // The first positive names the group; the next dialog picks its members.
        find(dialog(party), EditTextBoldCursor.class).setText("Cooks");
        positive(party);
        // Picks b, by the name a knows it by.
        clickText(dialog(party), NearbyPartiesActivity.name(a, toB));
        positive(party);
        // The group's id is looked up on b by its name.
        String cooks = clock(() -> b.parties.party(joined.id).groups.entrySet().stream().filter(group -> group.getValue().equals("Cooks")).map(java.util.Map.Entry::getKey).findFirst().orElse(null));
        // The group on b holds exactly a and b, compared as sets so order does not matter.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(toA, toB)), new java.util.HashSet<>(b.parties.party(joined.id).groupMembers.get(cooks)));

        // The new group shows as a title on the party screen; clicking it opens its chat.
        openList(party, "Cooks");
        NearbyPartyChatActivity group = (NearbyPartyChatActivity) LaunchActivity.getLastFragment();
        org.telegram.ui.ActionBar.ActionBarMenuItem more = null;
        // The last shown ActionBarMenuItem of the group's action bar is taken as its menu.
        for (org.telegram.ui.ActionBar.ActionBarMenuItem item : all(group.getActionBar(), org.telegram.ui.ActionBar.ActionBarMenuItem.class)) if (item.isShown()) more = item;
        assertTrue(more.performClick());
        idle();
        clickText(popup(), LocaleController.getString(R.string.TgPartyMembers));
        clickText(dialog(group), LocaleController.getString(R.string.TgPartyLeaveGroup));
        positive(group);
        // Leaving the group shows on b as a gone from its members.
        clock(() -> !b.parties.party(joined.id).groupMembers.get(cooks).contains(toA));
        group.finishFragment();
        idle();

        clickText(party.getFragmentView(), LocaleController.getString(R.string.TgPartyLeave));
        positive(party);
        // Leaving the party shows on b as a gone from its members.
        clock(() -> !b.parties.party(joined.id).members.contains(toA));
    }

    /**
     * From the chat's menu: the chat settings sheet pins the chat, shared media opens, and merging
     * chats picks the contact to link.
     */
    @Test
    public void chatMenuOpensSettingsSheetSharedMediaAndMerge() throws Exception {
        String toB = b.identity();
        b.mesh.sendDirectReply(a.identity(), "Hi", "", "");
        // A first message from b gives a a chat entry with b.
        clock(() -> a.inbox.peer(toB) != null);
        NearbyPrivateActivity chat = open(new NearbyPrivateActivity(toB));
        org.telegram.ui.ActionBar.ActionBarMenuItem more = null;
        // The last shown ActionBarMenuItem of the chat's action bar is taken as its menu.
        for (org.telegram.ui.ActionBar.ActionBarMenuItem item : all(chat.getActionBar(), org.telegram.ui.ActionBar.ActionBarMenuItem.class)) if (item.isShown()) more = item;
        assertTrue(more.performClick());
        idle();
        clickText(popup(), LocaleController.getString(R.string.ChatSettings));
        clickText(dialog(chat), LocaleController.getString(R.string.PinToTop));
        // The sheet's Pin to top sets the pin on a's chat entry.
        clock(() -> a.inbox.peer(toB).pinned);
        assertTrue(more.performClick());
        idle();
        clickText(popup(), LocaleController.getString(R.string.SharedContent));
        assertTrue(LaunchActivity.getLastFragment() instanceof NearbySharedMediaActivity);
        // The shared media screen is closed so the menu works on the chat again.
        LaunchActivity.getLastFragment().finishFragment();
        idle();
        // Merging with a person not yet linked first picks the messenger contact to link.
        assertTrue(more.performClick());
        idle();
        clickText(popup(), LocaleController.getString(R.string.LinkedContactMergeChats));
        assertTrue(LaunchActivity.getLastFragment() instanceof AllContactsActivity);
    }

    /** A message the other device refused shows as failed; Retry from its menu sends it again. */
    @Test
    public void refusedMessageIsRetriedFromItsMenu() throws Exception {
        String toB = b.identity(), toA = a.identity();
        NearbyPrivateActivity chat = open(new NearbyPrivateActivity(toB));
        // Both sessions read the one settings store of the process: the other device takes no
        // private messages for now.
        NearbySettings.setAllowPrivateMessages(false);
        composer(chat).getEditField().setText("Let me in");
        assertTrue(composer(chat).getSendButton().performClick());
        // Waits until the row exists and its message is marked as a send error.
        ChatMessageCell failed = clock(() -> cell(chat, "Let me in") != null && cell(chat, "Let me in").getMessageObject().isSendError() ? cell(chat, "Let me in") : null);
        // b holds nothing for the refused message.
        assertNull(message(b, toA, "Let me in"));
        // Private messages are allowed again before the retry.
        NearbySettings.setAllowPrivateMessages(true);
        tap(find(chat.getFragmentView(), RecyclerListView.class), failed);
        clickText(popup(), LocaleController.getString(R.string.Retry));
        // The retried message now arrives on b.
        clock(() -> message(b, toA, "Let me in") != null);
    }
}
