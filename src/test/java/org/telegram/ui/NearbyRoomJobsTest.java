/*
 * Robolectric tests that open the program's nearby room, private and party chats inside
 * LaunchActivity and check what a second NearbySession in the same process receives over the
 * LocalConnections loopback. room() builds the activity from the room notification intent and then
 * creates the Peer, whose listener callbacks keep the latest state, messages and participants for
 * the test thread to poll. Waiting is done by waitOnClock and awaitOnClock, which advance the main
 * looper in 50 ms steps and sleep briefly in real time, up to a 15 second wall-clock deadline.
 * Before each test, device() resets the session singleton, shadows radios, permissions and a Wi-Fi
 * network, and switches the room settings on. After each test, close() tears down every started
 * activity, stops the peer's mesh and waits for it to report paused, then clears both accounts and
 * the settings preferences. The messaging server is started once for the class and shared by the
 * contact-card test.
 */
package org.telegram.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.Screens.*;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.LocalConnections;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.nearby.MeshContent;
import org.telegram.messenger.nearby.MeshEvent;
import org.telegram.messenger.nearby.MeshMessage;
import org.telegram.messenger.nearby.MeshParticipant;
import org.telegram.messenger.nearby.MeshTimeline;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyMesh;
import org.telegram.messenger.nearby.NearbyNotifications;
import org.telegram.messenger.nearby.NearbyParties;
import org.telegram.messenger.nearby.NearbyReceipts;
import org.telegram.messenger.nearby.NearbyRequirements;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.TextCell;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Components.ChatActivityEnterView;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.NearbyChatLayout;
import org.telegram.ui.Components.NearbyContactPreview;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Room jobs between two instances: the program's own session behind the room screen, and a second
 * session in this process joined over the loopback Nearby Connections stand-in. Also the contact
 * card resolved on the replacement server, the gates that stay while unpaid, and the composer of
 * a private chat after a send.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyRoomJobsTest {
    /**
     * Started once in startServer and stopped in stopServer, so every test in the class shares one
     * server and its signed-up accounts.
     */
    private static MessagingServer server;
    /**
     * Suffix counter for test phone numbers. It is pre-incremented on each sign-up, so numbers
     * never repeat within a run. For example, from 0 the first sign-up gets 0001 and the second
     * 0002, and lastPhone - 1 then names the first one again.
     */
    private static int lastPhone;
    /**
     * Each controller a test builds is added here so close() can pause, stop and destroy it. JUnit
     * makes a new test instance per test, so the list starts empty every time.
     */
    private final List<ActivityController<LaunchActivity>> started = new ArrayList<>();
    /**
     * Stays null until room() first runs; close() only stops a peer that was actually created.
     */
    private Peer other;

    /** The other instance, listening as a room screen does. */
    private static final class Peer implements NearbyMesh.Listener {
        final NearbySession session;
        /**
         * These fields are volatile so the test thread, polling in waitOnClock, sees the latest
         * lists and state the callbacks wrote. Each callback replaces the whole list rather than
         * mutating it.
         */
        volatile List<MeshMessage> messages = Collections.emptyList();
        volatile List<MeshParticipant> participants = Collections.emptyList();
        /**
         * Empty until the first onState; close() waits for this to become "paused" after stopping
         * the mesh.
         */
        volatile String state = "";

        /**
         * Builds the session through its non-public (Context, ConnectionsClient, KeyPair)
         * constructor, taken by reflection, with a P-256 EC key pair and a fresh LocalConnections.
         * It then marks the room as shown and attaches this listener last, so the callbacks go to
         * a fully built peer.
         */
        Peer() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            Context app = RuntimeEnvironment.getApplication();
            File folder = new File(app.getNoBackupFilesDir(), "other");
            // The folder is reused when it already exists from an earlier test; the test fails
            // here only if it can neither be found nor created.
            assertTrue(folder.isDirectory() || folder.mkdirs());
            // Only getNoBackupFilesDir is redirected; every other Context call goes to the
            // application.
            Context own = new ContextWrapper(app) {
                @Override public File getNoBackupFilesDir() { return folder; }
            };
            Constructor<NearbySession> make = NearbySession.class.getDeclaredConstructor(Context.class, ConnectionsClient.class, KeyPair.class);
            make.setAccessible(true);
            session = make.newInstance(own, new LocalConnections(), generator.generateKeyPair());
            session.showRoom(true);
            session.attach(this);
        }

        /**
         * Keeps the state string and the message list the mesh reports; the identity and peer
         * count are ignored.
         */
        @Override public void onState(String state, String identity, int peers, List<MeshMessage> list) {
            this.state = state;
            messages = list;
        }

        /**
         * Only the participant list is kept; room events are not used by these tests.
         */
        @Override public void onRoom(List<MeshParticipant> list, List<MeshEvent> events) {
            participants = list;
        }

        /**
         * Linear scan of the peer's timeline for the first entry whose content "text" equals the
         * given text. optString yields "" for entries without text, so media or poll entries never
         * match a non-empty text. Returns null when nothing matches, which lets tests wait both
         * for arrival and, after a delete, for removal.
         */
        MeshTimeline.Entry entry(String text) {
            for (MeshTimeline.Entry entry : session.timeline.entries.values()) {
                if (text.equals(entry.content.optString("text"))) return entry;
            }
            return null;
        }

        /**
         * True only for a participant with the given id that is reached directly; the same id seen
         * only through a relay does not count.
         */
        boolean sees(String identity) {
            for (MeshParticipant participant : participants) if (participant.id.equals(identity) && participant.direct) return true;
            return false;
        }

        /**
         * Sends the content over the peer's mesh, so it arrives at the program's room as a message
         * from the other instance.
         */
        void post(JSONObject content) {
            session.mesh.sendContent(content);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is wrapped by TestAccounts.serve once for the whole class; sign-ups made in
        // one test stay on it for the later ones.
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    /** A device with the radios on and the permissions granted, the room agreed to and enabled. */
    @Before
    public void device() throws Exception {
        // Runs first so a session left by an earlier test is stopped and forgotten before this
        // test sets up radios and settings.
        dropSession();
        Application app = RuntimeEnvironment.getApplication();
        // Grants whatever permission set NearbyRequirements lists for the SDK level Robolectric
        // runs at.
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // On Wi-Fi, which lets the room run without Google Play services.
        Network network = ShadowNetwork.newInstance(77);
        LinkProperties properties = new LinkProperties();
        // Gives the shadow network an IPv4 link address with a /24 prefix, so link properties
        // report an address for it.
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName("10.0.2.15"), 24));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Capabilities, link properties and a CONNECTED TYPE_WIFI NetworkInfo are all attached to
        // the same network object, so every way of asking ConnectivityManager reports Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        shadowOf(connectivity).setLinkProperties(network, properties);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        KeyStoreStandIn.install();
        // Consent, visibility, private messages and relay are all switched on as the starting
        // point. Single tests switch one back off or change the mode before opening a screen.
        NearbySettings.acceptConsent();
        NearbySettings.setVisible(true);
        NearbySettings.setAllowPrivateMessages(true);
        NearbySettings.setRelay(true);
    }

    @After
    public void close() throws Exception {
        // Tears down in lifecycle order. Controllers already destroyed inside a test were removed
        // from the list there, so nothing is destroyed twice.
        for (ActivityController<LaunchActivity> controller : started) controller.pause().stop().destroy();
        if (other != null) {
            // Stopped before the next test, so no mesh of this one stays in the process's stand-in.
            other.session.mesh.stop();
            // Waiting for the "paused" report confirms the peer's mesh really stopped before the
            // next test builds a new one.
            waitOnClock(() -> other.state.equals("paused"));
        }
        dropSession();
        // Both accounts are cleared because the contact-card test signs up on account 0 and on
        // account 1.
        for (int a = 0; a < 2; a++) {
            UserConfig.getInstance(a).clearConfig();
            MessagesController.getInstance(a).cleanup();
        }
        // commit() writes synchronously, so the next test's device() starts from empty nearby
        // preferences.
        NearbySettings.preferences().edit().clear().commit();
    }

    /**
     * Stops the program's current session, if any, waits 200 ms of real time, then sets the
     * private static "instance" field to null. The next NearbySession.get() therefore builds a new
     * session that reads the current settings.
     */
    private static void dropSession() throws Exception {
        NearbySession session = NearbySession.existing();
        // Nothing to drop when no session has been created yet, as at the start of the first test.
        if (session == null) return;
        session.mesh.stop();
        Thread.sleep(200);
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The room from its notification intent, linked to the other instance. */
    private NearbyMeshActivity room() throws Exception {
        // setup() takes the activity through create, start and resume with the room notification
        // intent, as tapping that notification would.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, NearbyNotifications.roomIntent(RuntimeEnvironment.getApplication()));
        started.add(controller.setup());
        idle();
        // The room is expected to be the top fragment once the intent has been handled.
        NearbyMeshActivity room = (NearbyMeshActivity) LaunchActivity.getLastFragment();
        // The peer is created once per test. A second room() call, as after the restart in the
        // draft test, reuses the peer that already exists.
        if (other == null) other = new Peer();
        // Returns only once the peer lists the program's session as a direct participant, so every
        // test starts with the two instances linked.
        waitOnClock(() -> other.sees(NearbySession.get().identity()));
        return room;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Types text into the screen's composer and presses send. */
    private static ChatActivityEnterView send(BaseFragment screen, String text) throws Exception {
        ChatActivityEnterView composer = find(screen.getFragmentView(), NearbyChatLayout.class).composer;
        composer.getEditField().setText(text);
        // The send button is a private field of ChatActivityEnterView, so it is clicked through
        // reflection.
        Field button = ChatActivityEnterView.class.getDeclaredField("sendButton");
        button.setAccessible(true);
        ((View) button.get(composer)).performClick();
        return composer;
    }

    /** Waits moving the looper clock, so the mesh worker's timed work runs; 15 s at most. */
    private static void waitOnClock(BooleanSupplier condition) throws InterruptedException {
        // awaitOnClock stops on any non-null value, so true is mapped to TRUE and false to null.
        awaitOnClock(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /**
     * Each pass advances the main looper by 50 ms of simulated time, evaluates the supplier, and
     * returns its first non-null value. Each pass also sleeps at least 20 ms of real time, so
     * within the 15 s deadline there are at most about 750 passes, which is at most about 37.5 s
     * of simulated time.
     */
    private static <T> T awaitOnClock(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.get();
            if (result != null) return result;
            // The deadline is checked after evaluating, so a value that becomes ready on the last
            // pass is still returned instead of failing the test.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // The real-time sleep lets work on other threads move on between looper steps.
            Thread.sleep(20);
        }
    }

    /**
     * Looks only at the children currently laid out in the list, so a row scrolled out of view is
     * not found. The match is a substring of the cell's message text, and null means no visible
     * row matches.
     */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Children that are not message cells, or that have no bound message, are skipped.
            MessageObject object = child instanceof ChatMessageCell ? ((ChatMessageCell) child).getMessageObject() : null;
            if (object != null && object.messageText != null && object.messageText.toString().contains(text)) return child;
        }
        return null;
    }

    /** Clicks the view showing the text, through its nearest clickable parent. */
    private static boolean click(View root, String text) {
        View target = findText(root, text);
        if (target == null) return false;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
        return true;
    }

    /** The first view of the type that shows the label. */
    private static <T extends View> T labelled(View root, Class<T> type, String label) {
        if (type.isInstance(root) && findText(root, label) != null) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = labelled(((ViewGroup) root).getChildAt(i), type, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void roomTextReachesTheOtherInstanceAndClearsTheComposer() throws Exception {
        NearbyMeshActivity room = room();
        // The peer's copy and the emptied composer are waited for separately, so the test passes
        // in whichever order they happen.
        ChatActivityEnterView composer = send(room, "hello nearby");
        waitOnClock(() -> other.entry("hello nearby") != null);
        waitOnClock(() -> composer.getEditField().length() == 0);
    }

    /** Taps the row of a room or chat showing the text and picks the menu item. */
    private static void menu(BaseFragment room, String text, int item) throws Exception {
        RecyclerListView list = find(room.getFragmentView(), RecyclerListView.class);
        tap(list, awaitOnClock(() -> row(list, text)));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(click(menu.getContentView(), LocaleController.getString(item)));
    }

    /** Picks an item of the room's overflow menu. */
    private static void roomMenu(NearbyMeshActivity room, int id) throws Exception {
        Field field = NearbyMeshActivity.class.getDeclaredField("roomMenu");
        field.setAccessible(true);
        ((View) field.get(room)).performClick();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(id).performClick();
        idle();
    }

    /** An edit for everyone and a delete for all members, from the message menu, reach the other instance. */
    @Test
    public void editAndDeleteForEveryoneReachTheOtherInstance() throws Exception {
        NearbyMeshActivity room = room();
        send(room, "first words");
        waitOnClock(() -> other.entry("first words") != null);
        menu(room, "first words", R.string.TgMessageEdit);
        // Editing opens a dialog with a text field; after the positive button a second dialog asks
        // who the edit applies to.
        AlertDialog edit = (AlertDialog) room.getVisibleDialog();
        find(edit.getWindow().getDecorView(), android.widget.EditText.class).setText("second words");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(click(room.getVisibleDialog().getWindow().getDecorView(), LocaleController.getString(R.string.TgMessageEveryone)));
        // The wait needs both the new text and the edited flag on the peer's entry, so an entry
        // that merely arrived with that text does not pass.
        waitOnClock(() -> other.entry("second words") != null && other.entry("second words").edited);

        menu(room, "second words", R.string.TgMessageDelete);
        AlertDialog delete = (AlertDialog) room.getVisibleDialog();
        // The option for all members is picked before confirming; the peer's entry then disappears
        // from its timeline, which entry() reports as null.
        assertTrue(click(delete.getWindow().getDecorView(), LocaleController.getString(R.string.TgMessageDeleteForAllMembers)));
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitOnClock(() -> other.entry("second words") == null);
    }

    /** Copy puts the text on the clipboard; a reply from the menu reaches the other instance bound to its message. */
    @Test
    public void copyAndReplyFromTheMessageMenu() throws Exception {
        NearbyMeshActivity room = room();
        // The question comes from the peer, so the copy and the reply act on a received message
        // rather than an own one.
        other.post(MeshContent.of("text").put("text", "question"));
        menu(room, "question", R.string.TgMessageCopy);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("question", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Choosing Reply only sets the reply target; the next send carries it.
        menu(room, "question", R.string.TgMessageReply);
        send(room, "answer");
        // The id is read from the peer's original message, and the answer's "reply" field must
        // equal it.
        String question = other.entry("question").original.id;
        waitOnClock(() -> other.entry("answer") != null);
        assertEquals(question, other.entry("answer").content.optString("reply"));
    }

    /**
     * A file sent with a reply takes that reply at once: a reply chosen while the document
     * provider still holds the file back stays after the file goes out, for the next text.
     */
    @Test
    public void replyChosenWhileAFileLoadsStaysForTheNextText() throws Exception {
        NearbyMeshActivity room = room();
        other.post(MeshContent.of("text").put("text", "first question"));
        other.post(MeshContent.of("text").put("text", "second question"));
        menu(room, "first question", R.string.TgMessageReply);
        // The picked file's stream blocks every read until the latch opens, so the second Reply is
        // chosen while the file send is still in progress.
        CountDownLatch held = pickHeldFile(room);
        menu(room, "second question", R.string.TgMessageReply);
        held.countDown();
        // The first timeline entry whose content kind is "media" is taken to be the sent file.
        MeshTimeline.Entry file = awaitOnClock(() -> other.session.timeline.entries.values().stream().filter(e -> "media".equals(e.content.optString("kind"))).findFirst().orElse(null));
        // The file keeps the reply chosen before it was picked, not the one chosen while it
        // loaded.
        assertEquals(other.entry("first question").original.id, file.content.optString("reply"));
        // The file's send completes, then a text goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send(room, "answer");
        waitOnClock(() -> other.entry("answer") != null);
        // The reply chosen during loading was kept and goes with the next text.
        assertEquals(other.entry("second question").original.id, other.entry("answer").content.optString("reply"));
    }

    /** Picks a document through the attach sheet whose provider holds the file back until the latch opens. */
    private static CountDownLatch pickHeldFile(BaseFragment screen) throws Exception {
        // Registers a content URI whose stream of 1000 zero bytes waits in every read for the
        // latch, or for at most 15 s, before returning data. The caller must count down the
        // returned latch, or each read stalls for the full 15 s. The method opens the attach
        // sheet, chooses Documents, clicks the list's first item, and feeds the captured picker
        // intent an OK result that carries the URI.
        CountDownLatch held = new CountDownLatch(1);
        Uri picked = Uri.parse("content://documents.test/slow");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[1000]) {
            @Override public synchronized int read(byte[] b, int off, int len) {
                try {
                    held.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the read goes ahead anyway, so an
                    // interrupted wait does not hang the loader.
                    Thread.currentThread().interrupt();
                }
                return super.read(b, off, len);
            }
        });
        find(screen.getFragmentView(), NearbyChatLayout.class).composer.getAttachButton().performClick();
        idle();
        View sheet = screen.getVisibleDialog().getWindow().getDecorView();
        clickText(sheet, LocaleController.getString(R.string.AttachDocument));
        ListView files = await(() -> find(sheet, ListView.class));
        // The click uses the view the adapter builds for position 0, the first entry of the
        // document list.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        // The picker the sheet started is taken from the shadow activity and answered directly,
        // standing in for the system document picker.
        ShadowActivity.IntentForResult picker = shadowOf(screen.getParentActivity()).getNextStartedActivityForResult();
        shadowOf(screen.getParentActivity()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return held;
    }

    /** Taps the part of a cell's content at the rect, given relative to the content. */
    private static void tapIn(RecyclerListView list, View cell, android.graphics.RectF part) throws Exception {
        float x = cell.getX() + field(ChatMessageCell.class, "contentLeft").getInt(cell) + part.centerX();
        float y = cell.getY() + field(ChatMessageCell.class, "contentTop").getInt(cell) + part.centerY();
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A vote from the poll's cell counts on the other instance; a later vote replaces it. */
    @Test
    public void pollVoteAndChangedVoteCountOnTheOtherInstance() throws Exception {
        NearbyMeshActivity room = room();
        other.post(MeshContent.of("poll").put("question", "Lunch?").put("options", new org.json.JSONArray().put("Soup").put("Salad")));
        RecyclerListView list = find(room.getFragmentView(), RecyclerListView.class);
        // Votes for option 0 and then option 1. The cell is looked up again on each pass because
        // the vote may rebind it.
        for (int option : new int[]{0, 1}) {
            View poll = awaitOnClock(() -> {
                for (int i = 0; i < list.getChildCount(); i++) {
                    View child = list.getChildAt(i);
                    if (child instanceof ChatMessageCell && ((ChatMessageCell) child).getMessageObject().messageOwner.media instanceof TLRPC.TL_messageMediaPoll) return child;
                }
                return null;
            });
            // optionRects is the cell's private list of per-option tap areas; the entry at the
            // option's index is tapped.
            tapIn(list, poll, ((List<android.graphics.RectF>) field(ChatMessageCell.class, "optionRects").get(poll)).get(option));
            // The first entry of the peer's timeline is taken to be the poll the peer just posted.
            MeshMessage question = other.session.timeline.entries.values().iterator().next().original;
            // After the first pass the tally must read [1, 0], and after the second [0, 1]. The
            // changed vote replaces the earlier one instead of adding a second.
            waitOnClock(() -> MeshContent.tally(question, other.messages)[option] == 1 && MeshContent.tally(question, other.messages)[1 - option] == 0);
        }
    }

    /** Two messages selected, then deleted for all members from the selection's bar, go on the other instance. */
    @Test
    public void selectedMessagesAreDeletedForEveryone() throws Exception {
        NearbyMeshActivity room = room();
        for (String text : new String[]{"batch one", "batch two"}) {
            ChatActivityEnterView composer = send(room, text);
            // Each send waits for both the cleared composer and the peer's copy, so the two
            // messages go out one after the other.
            waitOnClock(() -> composer.getEditField().length() == 0 && other.entry(text) != null);
        }
        // Select from the menu starts selection with the first message; tapping the second row
        // adds it.
        menu(room, "batch one", R.string.TgMessageSelect);
        RecyclerListView list = find(room.getFragmentView(), RecyclerListView.class);
        tap(list, row(list, "batch two"));
        room.getActionBar().findViewWithTag(8103).performClick();
        idle();
        AlertDialog delete = (AlertDialog) room.getVisibleDialog();
        // Delete for all members is ticked before confirming, so both messages must vanish from
        // the peer's timeline.
        assertTrue(click(delete.getWindow().getDecorView(), LocaleController.getString(R.string.TgMessageDeleteForAllMembers)));
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitOnClock(() -> other.entry("batch one") == null && other.entry("batch two") == null);
    }

    /** Tapping a reaction under a message adds this device's one, which the other instance counts. */
    @Test
    public void reactionFromTheCellReachesTheOtherInstance() throws Exception {
        NearbyMeshActivity room = room();
        other.post(MeshContent.of("text").put("text", "react here"));
        waitOnClock(() -> other.entry("react here") != null);
        String id = other.entry("react here").original.id;
        // The peer reacts first, so the cell shows a reaction that can be tapped.
        other.session.mesh.messageAction(id, "reaction", "\uD83D\uDC4D", true);
        RecyclerListView list = find(room.getFragmentView(), RecyclerListView.class);
        // The cell is returned only once its private reactionRects list is non-empty, meaning the
        // reaction is drawn and has a tap area.
        View cell = awaitOnClock(() -> {
            View found = row(list, "react here");
            try {
                return found != null && !((List<?>) field(ChatMessageCell.class, "reactionRects").get(found)).isEmpty() ? found : null;
            } catch (ReflectiveOperationException e) {
                // Reflection errors become AssertionError because a Supplier cannot throw checked
                // exceptions.
                throw new AssertionError(e);
            }
        });
        tapIn(list, cell, ((List<android.graphics.RectF>) field(ChatMessageCell.class, "reactionRects").get(cell)).get(0));
        // A count of 2 for the same reaction string means the peer's own reaction plus the one
        // this device added.
        waitOnClock(() -> Integer.valueOf(2).equals(other.entry("react here").reactions.get("\uD83D\uDC4D")));
    }

    /** Markdown typed in the composer goes out as text with entities, which the other instance keeps. */
    @Test
    public void richTextKeepsItsEntitiesOnTheOtherInstance() throws Exception {
        NearbyMeshActivity room = room();
        send(room, "say **loud** now");
        // The markers are stripped, so the peer's text is "say loud now" and its first entity is
        // bold.
        waitOnClock(() -> other.entry("say loud now") != null);
        JSONObject entity = other.entry("say loud now").content.getJSONArray("entities").getJSONObject(0);
        assertEquals("bold", entity.optString("type"));
    }

    /** Bold markers around code stay as typed, and a later bold pair still turns into bold text. */
    @Test
    public void boldAroundCodeLeavesTheNextBoldPairIntact() throws Exception {
        NearbyMeshActivity room = room();
        send(room, "**a `b` c** then **d**");
        // The entry is found by "then" rather than by exact text, because the exact text is what
        // this test checks.
        String text = awaitOnClock(() -> {
            for (MeshTimeline.Entry entry : other.session.timeline.entries.values()) {
                if (entry.content.optString("text").contains("then")) return entry.content.optString("text");
            }
            return null;
        });
        // The backticks are gone but the asterisks around the code span stay as typed, while the
        // later pair around d is turned into bold.
        assertEquals("**a b c** then d", text);
        // Entity 1 is the bold one; index 0 belongs to an entity that comes earlier in the text.
        JSONObject bold = other.entry(text).content.getJSONArray("entities").getJSONObject(1);
        assertEquals("bold", bold.optString("type"));
        // The string "**a b c** then d" has 16 characters, so the bold entity must start at 15,
        // the final "d".
        assertEquals(text.length() - 1, bold.optInt("offset"));
    }

    /** Checking an item of a shared to-do list from its cell shows on the other instance. */
    @Test
    public void todoCheckFromTheCellReachesTheOtherInstance() throws Exception {
        NearbyMeshActivity room = room();
        // A to-do list with one item whose id is 1, posted by the peer.
        other.post(MeshContent.of("todo").put("title", "Chores").put("complete", true)
                .put("items", new org.json.JSONArray().put(new JSONObject().put("id", 1).put("text", "Dishes"))));
        RecyclerListView list = find(room.getFragmentView(), RecyclerListView.class);
        View todo = awaitOnClock(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child instanceof ChatMessageCell && ((ChatMessageCell) child).getMessageObject().messageOwner.media instanceof TLRPC.TL_messageMediaToDo) return child;
            }
            return null;
        });
        // The to-do's items share the optionRects tap areas used by polls; index 0 is the only
        // item.
        tapIn(list, todo, ((List<android.graphics.RectF>) field(ChatMessageCell.class, "optionRects").get(todo)).get(0));
        waitOnClock(() -> {
            // The peer's first entry is taken to be the to-do. The check shows up under its
            // "_checks" object, keyed by the item id as a string.
            JSONObject checks = other.session.timeline.entries.values().iterator().next().content.optJSONObject("_checks");
            return checks != null && checks.optJSONObject("1") != null && checks.optJSONObject("1").optBoolean("checked");
        });
    }

    /** Forward from the message menu picks the room in the chats picker; the copy reaches the other instance. */
    @Test
    public void forwardFromTheMenuReachesTheOtherInstance() throws Exception {
        NearbyMeshActivity room = room();
        other.post(MeshContent.of("text").put("text", "pass it on"));
        menu(room, "pass it on", R.string.TgMessageForward);
        // Forward opens the chats picker as the top fragment; its private entries and list are
        // read to find the room.
        AllChatsActivity picker = (AllChatsActivity) LaunchActivity.getLastFragment();
        List<?> entries = (List<?>) field(AllChatsActivity.class, "entries").get(picker);
        RecyclerListView list = (RecyclerListView) field(AllChatsActivity.class, "listView").get(picker);
        int position = -1;
        // The loop keeps the last entry whose private key field is "room", so that position is the
        // one tapped.
        for (int i = 0; i < entries.size(); i++) if ("room".equals(field(entries.get(i).getClass(), "key").get(entries.get(i)))) position = i;
        // Scrolling first makes the picker lay out that position, so a view holder exists for it
        // to tap.
        list.scrollToPosition(position);
        idle();
        tap(list, list.findViewHolderForAdapterPosition(position).itemView);
        ((AlertDialog) picker.getVisibleDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two peer messages with the text means the original plus the forwarded copy.
        waitOnClock(() -> other.messages.stream().filter(m -> MeshContent.read(m.text).optString("text").equals("pass it on")).count() == 2);
    }

    /** Search from the room menu shows only the matching messages of the other instance. */
    @Test
    public void searchShowsOnlyMatchingMessages() throws Exception {
        NearbyMeshActivity room = room();
        other.post(MeshContent.of("text").put("text", "apples here"));
        other.post(MeshContent.of("text").put("text", "pears there"));
        RecyclerListView list = find(room.getFragmentView(), RecyclerListView.class);
        // Both messages are shown before searching, so the later check proves the search hid one.
        awaitOnClock(() -> row(list, "pears there"));
        roomMenu(room, 116);
        // The query "apple" is typed into the search field that the menu item opened in the action
        // bar.
        find(room.getActionBar(), android.widget.EditText.class).setText("apple");
        waitOnClock(() -> row(list, "pears there") == null && row(list, "apples here") != null);
    }

    /** The composer's text is kept as the room draft and comes back after a restart. */
    @Test
    public void roomDraftIsKeptAcrossARestart() throws Exception {
        NearbyMeshActivity room = room();
        // Text is only typed, never sent; the simulated second after it passes before the screen
        // is torn down.
        find(room.getFragmentView(), NearbyChatLayout.class).composer.getEditField().setText("half a thought");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (ActivityController<LaunchActivity> controller : started) controller.pause().stop().destroy();
        // Cleared so close() does not tear these controllers down a second time.
        started.clear();
        // Forgetting the session makes the second room() build a new one, so the draft has to come
        // from storage.
        dropSession();
        NearbyMeshActivity again = room();
        assertEquals("half a thought", find(again.getFragmentView(), NearbyChatLayout.class).composer.getEditField().getText().toString());
    }

    /** Mute from the room menu, the members from the header and blocked people from the menu. */
    @Test
    public void roomMenuMutesAndOpensMembersAndBlockedPeople() throws Exception {
        NearbyMeshActivity room = room();
        roomMenu(room, 111);
        // The asserts check that the item tagged 111 leaves the room muted and the one tagged 112
        // unmutes it.
        assertTrue(NearbySettings.roomMuted());
        roomMenu(room, 112);
        assertFalse(NearbySettings.roomMuted());
        // A tap on the header's avatar container opens the people screen.
        find(room.getActionBar(), ChatAvatarContainer.class).performClick();
        idle();
        assertTrue(LaunchActivity.getLastFragment() instanceof NearbyPeopleActivity);
        // The peer's display name is read from its card as the program's session knows it, then
        // awaited on the people screen.
        String name = NearbyPeerActivity.card(NearbySession.get(), other.session.identity()).optString("name");
        awaitOnClock(() -> findText(LaunchActivity.getLastFragment().getFragmentView(), name));
        // The people screen is closed so the overflow menu belongs to the room again.
        LaunchActivity.getLastFragment().finishFragment();
        idle();
        roomMenu(room, 113);
        assertTrue(LaunchActivity.getLastFragment() instanceof NearbyPeopleActivity);
    }

    /** Messages count as viewed only while no dialog covers the list. */
    @Test
    public void receiptsWaitWhileADialogCoversTheList() throws Exception {
        NearbyMeshActivity room = room();
        // The dialog covers the list before the peer's message arrives, so the message is shown
        // only while it is covered.
        AlertDialog cover = new AlertDialog.Builder(room.getParentActivity()).setMessage("cover").create();
        room.showDialog(cover);
        other.post(MeshContent.of("text").put("text", "seen yet?"));
        RecyclerListView list = find(room.getFragmentView(), RecyclerListView.class);
        awaitOnClock(() -> row(list, "seen yet?"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String id = other.entry("seen yet?").original.id;
        // After three more simulated seconds the READ bit of the peer's receipt state is still
        // clear.
        assertEquals(0, other.session.receipts.state("room", id) & NearbyReceipts.READ);
        cover.dismiss();
        // The dialog's dismissal alone is not enough for the test; window focus is handed back
        // through the controller.
        started.get(0).windowFocusChanged(true);
        // Once the list is uncovered and focused the READ bit turns on.
        waitOnClock(() -> (other.session.receipts.state("room", id) & NearbyReceipts.READ) != 0);
    }

    /**
     * While unpaid a pin from the message menu stays on this device: the other instance sees the
     * message unpinned.
     */
    @Test
    public void unpaidPinStaysLocal() throws Exception {
        NearbyMeshActivity room = room();
        other.post(MeshContent.of("text").put("text", "pin me"));
        RecyclerListView list = find(room.getFragmentView(), RecyclerListView.class);
        tap(list, awaitOnClock(() -> row(list, "pin me")));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(click(menu.getContentView(), LocaleController.getString(R.string.TgMessagePin)));
        waitOnClock(() -> {
            // The program's own timeline is looked up by the peer's message id; its entry is
            // pinned there.
            MeshTimeline.Entry mine = NearbySession.get().timeline.entries.get(other.entry("pin me").original.id);
            return mine != null && mine.pinned;
        });
        // Three more simulated seconds pass before checking that no pin reached the peer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(other.entry("pin me").pinned);
    }

    /** The fourth post within a minute is refused by the quota, whose toast names the wait. */
    @Test
    public void quotaShowsItsToast() throws Exception {
        NearbyMeshActivity room = room();
        // Three posts are sent, each waiting for its cleared composer, before the fourth is
        // refused.
        for (String text : new String[]{"q1", "q2", "q3"}) {
            ChatActivityEnterView composer = send(room, text);
            waitOnClock(() -> composer.getEditField().length() == 0);
        }
        send(room, "q4");
        String toast = awaitOnClock(() -> {
            String shown = ShadowToast.getTextOfLatestToast();
            // The pattern accepts a toast with exactly one run of digits followed by a space, such
            // as "Wait 42 s". This skips any other toast shown on the way.
            return shown != null && shown.matches("\\D*\\d+ \\D*") ? shown : null;
        });
        // All non-digits are removed and the number parsed; 42 would pass, since the wait must be
        // at most 60.
        assertTrue(toast, Integer.parseInt(toast.replaceAll("\\D", "")) <= 60);
        // The refused text stays in the composer.
        assertEquals("q4", find(room.getFragmentView(), NearbyChatLayout.class).composer.getEditField().getText().toString());
    }

    /**
     * While unpaid a location from the composer goes to chosen people only; sharing with everyone
     * is not offered. The chosen instance gets it.
     */
    @Test
    public void unpaidLocationGoesToChosenPeopleOnly() throws Exception {
        NearbyMeshActivity room = room();
        Field participants = NearbyMeshActivity.class.getDeclaredField("participants");
        participants.setAccessible(true);
        // Waits until the room's private participant list holds the peer, so the people chooser
        // has it to offer.
        waitOnClock(() -> {
            try {
                return ((List<?>) participants.get(room)).stream().anyMatch(p -> ((MeshParticipant) p).id.equals(other.session.identity()));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The layout's private host is called directly with a point, skipping the map picker the
        // composer would show.
        Field host = NearbyChatLayout.class.getDeclaredField("host");
        host.setAccessible(true);
        TLRPC.TL_messageMediaGeo point = new TLRPC.TL_messageMediaGeo();
        point.geo = new TLRPC.TL_geoPoint();
        point.geo.lat = 55.75;
        point.geo._long = 37.62;
        ((NearbyChatLayout.Host) host.get(find(room.getFragmentView(), NearbyChatLayout.class))).sendLocation(point);
        AlertDialog picker = (AlertDialog) room.getVisibleDialog();
        View shown = picker.getWindow().getDecorView();
        // The share-with-everyone option must be absent from the chooser while unpaid.
        assertNull(findText(shown, LocaleController.getString(R.string.TgNearbyLocationEveryone)));
        // The first checkbox cell in the chooser is ticked.
        find(shown, CheckBoxCell.class).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String me = NearbySession.get().identity();
        // Either form of arrival is accepted: a live location stored under the program's identity,
        // or an inbox message from it.
        waitOnClock(() -> other.session.locations.containsKey(me) || other.session.inbox.messages.stream().anyMatch(m -> m.peer.equals(me)));
    }

    /**
     * A private chat's rows: a date header before each day, album parts in album order, search
     * keeping the matching ones, and a blocked sender's messages hidden.
     */
    @Test
    public void privateChatRowsKeepDaysAlbumsBlockedAndSearch() throws Exception {
        // The mesh stays off, so the inbox below is the one the screens read.
        NearbySettings.setVisible(false);
        // Built without the room intent, so no room screen opens.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class);
        started.add(controller.setup());
        idle();
        long now = System.currentTimeMillis(), day = 86_400_000L;
        String album = "0123abcd-0000-4000-8000-0123456789ab";
        // Each row holds peer, id, text, time and content. Two plain texts fall on the two
        // previous days. The two album parts arrive as index 1 then index 0, both marked with
        // album_count 2 and the same album_at.
        Object[][] sent = {{"peer-a", "a1", "two days ago", now - 2 * day, null}, {"peer-a", "a2", "yesterday", now - day, null},
                {"peer-a", "a3", "", now - 1000, MeshContent.of("media").put("media", "image").put("hash", "b".repeat(64)).put("album", album).put("album_count", 2).put("album_index", 1).put("album_at", now - 5000)},
                {"peer-a", "a4", "", now - 500, MeshContent.of("media").put("media", "image").put("hash", "a".repeat(64)).put("album", album).put("album_count", 2).put("album_index", 0).put("album_at", now - 5000)}};
        // The chat's messages are built through the non-public constructor of NearbyInbox.Message,
        // passing each row's values.
        Constructor<NearbyInbox.Message> message = NearbyInbox.Message.class.getDeclaredConstructor(String.class, String.class, String.class, long.class, boolean.class, boolean.class);
        message.setAccessible(true);
        List<NearbyInbox.Message> messages = new ArrayList<>();
        for (Object[] item : sent) {
            NearbyInbox.Message value = message.newInstance(item[0], item[1], item[2], item[3], false, true);
            value.content = (JSONObject) item[4];
            messages.add(value);
        }
        // The snapshot is made of an empty first list and the messages above as the second.
        Constructor<NearbyInbox.Snapshot> snapshot = NearbyInbox.Snapshot.class.getDeclaredConstructor(List.class, List.class);
        snapshot.setAccessible(true);
        // Replaces the session's inbox with a snapshot of the prepared messages. It is run again
        // before each check, since the chat's rebuilds can swap the inbox out.
        Runnable inject = () -> {
            try {
                NearbySession.get().inbox = snapshot.newInstance(new ArrayList<>(), messages);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        };
        inject.run();
        // The chat is opened for "peer-a", the peer of every prepared message.
        NearbyPrivateActivity chat = new NearbyPrivateActivity("peer-a");
        controller.get().getActionBarLayout().presentFragment(chat);
        idle();
        // Each day gets its own date header. Today's two parts come out as album 0 then album 1,
        // the reverse of their arrival order.
        assertEquals(Arrays.asList("date", "two days ago", "date", "yesterday", "date", "album 0", "album 1"), rows(chat));
        chat.getActionBar().openSearchField("", false);
        // The chat marks itself read on each rebuild; the store's answer is let in first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        idle();
        inject.run();
        // "YESTER" matches "yesterday", so the search ignores case and keeps that day's header.
        find(chat.getActionBar(), android.widget.EditText.class).setText("YESTER");
        idle();
        assertEquals(Arrays.asList("date", "yesterday"), rows(chat));
        NearbySettings.setBlocked("peer-a", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        idle();
        inject.run();
        // Clearing the query after blocking shows that the rows are empty because of the block and
        // not because of the search.
        find(chat.getActionBar(), android.widget.EditText.class).setText("");
        idle();
        assertEquals(Collections.emptyList(), rows(chat));
    }

    /**
     * Reads the chat's private rows and maps each to a label: "date" when its content is null,
     * "album N" for an album part, and otherwise its text.
     */
    private static List<String> rows(NearbyConversationActivity chat) throws Exception {
        Field field = NearbyConversationActivity.class.getDeclaredField("rows");
        field.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (Object row : (List<?>) field.get(chat)) {
            // The content field is looked up on each row's own class.
            Field content = row.getClass().getDeclaredField("content");
            content.setAccessible(true);
            JSONObject value = (JSONObject) content.get(row);
            out.add(value == null ? "date" : value.has("album") ? "album " + value.optInt("album_index") : value.optString("text"));
        }
        return out;
    }

    /** In economy mode the composer refuses recording and media and says why. */
    @Test
    public void economyModeRefusesMediaAndRecording() throws Exception {
        // The test calls mode 2 economy mode; it is set before the room opens.
        NearbySettings.setMode(2);
        NearbyMeshActivity room = room();
        NearbyChatLayout chat = find(room.getFragmentView(), NearbyChatLayout.class);
        // Refusing the recording also shows a dialog that says why, which is dismissed before the
        // next attempt.
        assertFalse(chat.canStartAudioVideoRecord());
        AlertDialog notice = (AlertDialog) room.getVisibleDialog();
        assertNotNull(notice);
        notice.dismiss();
        // A one-item photo list is refused with another dialog.
        chat.sendPhotos(new ArrayList<>(Collections.singletonList(new Object())), "", true);
        assertNotNull(room.getVisibleDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two simulated seconds later the peer has received nothing.
        assertTrue(other.messages.isEmpty());
    }

    /**
     * The enable-room prompt comes before the mesh starts: with consent given but the room off the
     * mesh stays paused, and Connect in the prompt starts it.
     */
    @Test
    public void enableRoomPromptComesBeforeTheMeshStarts() throws Exception {
        // Consent stays given from device(), but the room is turned off.
        NearbySettings.setVisible(false);
        // Starts at "paused", so the assert below also holds when no state callback came at all.
        AtomicReference<String> state = new AtomicReference<>("paused");
        // The listener is attached before the room opens, so every state the mesh reports is seen.
        NearbySession.get().attach(new NearbyMesh.Listener() {
            @Override public void onState(String value, String identity, int peers, List messages) {
                state.set(value);
            }
        });
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, NearbyNotifications.roomIntent(RuntimeEnvironment.getApplication()));
        started.add(controller.setup());
        idle();
        NearbyMeshActivity room = (NearbyMeshActivity) LaunchActivity.getLastFragment();
        AlertDialog prompt = (AlertDialog) room.getVisibleDialog();
        assertNotNull(findText(prompt.getWindow().getDecorView(), LocaleController.getString(R.string.TgNearbyEnableRoom)));
        // Two simulated seconds with the prompt open must not start the mesh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("paused", state.get());
        // Connect turns the room on and starts the mesh.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(NearbySettings.visible());
        waitOnClock(() -> !"paused".equals(state.get()));
        // The mesh must have left "paused" without ending in "failed".
        assertNotEquals("failed", state.get());
    }

    /**
     * A contact card posted by the other instance opens the card on this one, which finds the
     * phone's user on the messaging server and offers Open profile, Write and Add contact.
     */
    @Test
    public void contactCardResolvesOnTheServer() throws Exception {
        // Cara is signed up on account 1 and Ann on account 0. With lastPhone at 0, Cara gets
        // 0001, Ann 0002, and the phone posted in the card is Cara's 0001.
        TestAccounts.signUp(server, 1, "+7 903 000-" + String.format("%04d", ++lastPhone), "Cara");
        TLRPC.User me = TestAccounts.signUp(server, 0, "+7 903 000-" + String.format("%04d", ++lastPhone), "Ann");
        String phone = "+7 903 000-" + String.format("%04d", lastPhone - 1);
        NearbyMeshActivity room = room();
        // The card carries Cara's phone, which the program looks up on the server.
        other.post(MeshContent.of("contact").put("first", "Cara").put("last", "").put("phone", phone));
        RecyclerListView list = find(room.getFragmentView(), RecyclerListView.class);
        // The cell is found by its contact media, not by text.
        View contact = awaitOnClock(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child instanceof ChatMessageCell && ((ChatMessageCell) child).getMessageObject().messageOwner.media instanceof TLRPC.TL_messageMediaContact) return child;
            }
            return null;
        });
        // A tap on the card's icon, where the cell opens its content.
        android.graphics.RectF icon = (android.graphics.RectF) field(ChatMessageCell.class, "mediaRect").get(contact);
        // The same content-relative offset as in tapIn is applied to the centre of the cell's
        // media rect.
        float x = contact.getX() + field(ChatMessageCell.class, "contentLeft").getInt(contact) + icon.centerX();
        float y = contact.getY() + field(ChatMessageCell.class, "contentTop").getInt(contact) + icon.centerY();
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
        NearbyContactPreview card = (NearbyContactPreview) room.getVisibleDialog();
        View sheet = card.getWindow().getDecorView();
        TextCell profile = labelled(sheet, TextCell.class, LocaleController.getString(R.string.OpenProfile));
        // Open profile turns enabled once the phone resolves to a user on the server.
        await(() -> profile.isEnabled() ? Boolean.TRUE : null);
        assertEquals(View.VISIBLE, labelled(sheet, TextCell.class, LocaleController.getString(R.string.SendMessage)).getVisibility());
        assertEquals(View.VISIBLE, labelled(sheet, TextCell.class, LocaleController.getString(R.string.AddContact)).getVisibility());
        // Ann's id is non-zero, so the sign-up made account 0 a real user.
        assertNotEquals(me.id, 0);
        profile.performClick();
        idle();
        assertTrue(LaunchActivity.getLastFragment() instanceof ProfileActivity);
    }

    /**
     * While unpaid, the premium and business rows of the settings open the subscription screen and
     * store nothing.
     */
    @Test
    public void unpaidSettingsRowsOpenTheSubscription() {
        // Opened without an intent, so only the settings screens presented below are shown.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class);
        started.add(controller.setup());
        idle();
        int[] rows = {R.string.TgNearbyContactAlerts, R.string.TgNearbyReceiveGreetings, R.string.TgNearbyAutoGreetingEnabled};
        // A fresh settings screen is presented for each row, since each click moves to the
        // business screen.
        for (int title : rows) {
            NearbySettingsActivity settings = new NearbySettingsActivity();
            controller.get().getActionBarLayout().presentFragment(settings);
            idle();
            labelled(settings.getFragmentView(), TextCheckCell.class, LocaleController.getString(title)).performClick();
            idle();
            assertTrue(LaunchActivity.getLastFragment() instanceof NearbyBusinessActivity);
        }
        // getBoolean with a false default also passes when the key is absent; the second check
        // requires that business_receive was never written.
        assertFalse(NearbySettings.preferences().getBoolean("contact_alerts", false));
        assertFalse(NearbySettings.preferences().contains("business_receive"));
    }

    /** Write needs premium where the user requires it. */
    @Test
    public void writeNeedsPremiumWhereTheUserRequiresIt() {
        // The current user of account 0 is set by hand; no server is involved.
        TLRPC.TL_user self = new TLRPC.TL_user();
        self.id = 1;
        UserConfig.getInstance(0).setCurrentUser(self);
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = 2;
        assertTrue(NearbyContactPreview.canWrite(0, user));
        // Once the user requires premium, a non-premium sender cannot write.
        user.contact_require_premium = true;
        assertFalse(NearbyContactPreview.canWrite(0, user));
        // The same self object is made premium and set again as the current user, after which
        // writing is allowed.
        self.premium = true;
        UserConfig.getInstance(0).setCurrentUser(self);
        assertTrue(NearbyContactPreview.canWrite(0, user));
    }

    /**
     * A private chat's composer is cleared when its send is reported; text typed before the report
     * stays. The other instance receives both.
     */
    @Test
    public void privateSendClearsTheComposerButKeepsTextTypedSince() throws Exception {
        // Opening the room links the peer; the room is then closed, so the private chat is
        // presented on the same activity.
        room().finishFragment();
        idle();
        String peer = other.session.identity();
        NearbyPrivateActivity chat = new NearbyPrivateActivity(peer);
        assertTrue(started.get(0).get().getActionBarLayout().presentFragment(chat));
        idle();
        ChatActivityEnterView composer = send(chat, "first private");
        // The peer's inbox is checked by substring, then the composer is expected to clear.
        waitOnClock(() -> received("first private"));
        waitOnClock(() -> composer.getEditField().length() == 0);
        send(chat, "second private");
        // Text is typed right after the second send, before its delivery is reported.
        composer.getEditField().setText("typed since");
        waitOnClock(() -> received("second private"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After delivery and one more simulated second, the text typed since is still there.
        assertEquals("typed since", composer.getEditField().getText().toString());
    }

    /**
     * In a private chat too a file takes its reply at once: a reply chosen while the picked file
     * still loads stays after the file goes out, for the next text.
     */
    @Test
    public void privateReplyChosenWhileAFileLoadsStaysForTheNextText() throws Exception {
        room().finishFragment();
        idle();
        String me = NearbySession.get().identity();
        // The peer sends both questions straight to the program's identity, so they arrive in the
        // private chat.
        other.session.mesh.sendDirectReply(me, "first question", "", "");
        other.session.mesh.sendDirectReply(me, "second question", "", "");
        NearbyPrivateActivity chat = new NearbyPrivateActivity(other.session.identity());
        assertTrue(started.get(0).get().getActionBarLayout().presentFragment(chat));
        idle();
        menu(chat, "first question", R.string.TgMessageReply);
        CountDownLatch held = pickHeldFile(chat);
        menu(chat, "second question", R.string.TgMessageReply);
        held.countDown();
        // The first peer inbox message with content of kind "media" is taken to be the file.
        NearbyInbox.Message file = awaitOnClock(() -> other.session.inbox.messages.stream().filter(m -> m.content != null && "media".equals(m.content.optString("kind"))).findFirst().orElse(null));
        // The file's reply is the id of the first question as stored in the peer's inbox.
        assertEquals(inbox("first question").id, file.reply);
        // The file's send completes, then a text goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send(chat, "answer");
        waitOnClock(() -> received("answer"));
        // The reply chosen while the file loaded goes with the next text.
        assertEquals(inbox("second question").id, inbox("answer").reply);
    }

    /** The same in a party chat: the composer is cleared after its send, and text typed since stays. */
    @Test
    public void partySendClearsTheComposerButKeepsTextTypedSince() throws Exception {
        room().finishFragment();
        idle();
        NearbySession mine = NearbySession.get();
        // A party with the peer as its only invited member is created from the program's session.
        mine.mesh.createParty("Team", Collections.singletonList(other.session.identity()));
        // Waits for the party to show up locally, then for the peer to know it, before the peer
        // accepts.
        NearbyParties.Party party = awaitOnClock(() -> mine.parties.parties.isEmpty() ? null : mine.parties.parties.get(0));
        waitOnClock(() -> other.session.parties.party(party.id) != null);
        other.session.mesh.acceptParty(party.id, true);
        // Waits until the program's session records the peer as a member of the party's general
        // chat, so sends there reach it.
        waitOnClock(() -> mine.parties.party(party.id).member(party.general, other.session.identity()));
        // The chat is opened on the party's general chat, the one whose membership was awaited.
        NearbyPartyChatActivity chat = new NearbyPartyChatActivity(party.id, party.general);
        assertTrue(started.get(0).get().getActionBarLayout().presentFragment(chat));
        idle();
        ChatActivityEnterView composer = send(chat, "first to the party");
        waitOnClock(() -> inParty(party, "first to the party"));
        waitOnClock(() -> composer.getEditField().length() == 0);
        send(chat, "second to the party");
        composer.getEditField().setText("typed since");
        waitOnClock(() -> inParty(party, "second to the party"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("typed since", composer.getEditField().getText().toString());
    }

    /**
     * Searches the peer's timeline for the party's general chat for an entry whose text matches
     * exactly.
     */
    private boolean inParty(NearbyParties.Party party, String text) {
        for (MeshTimeline.Entry entry : other.session.parties.timeline(party.id, party.general).entries.values()) {
            if (text.equals(entry.content.optString("text"))) return true;
        }
        return false;
    }

    /**
     * First peer inbox message whose text matches exactly, or null.
     */
    private NearbyInbox.Message inbox(String text) {
        for (NearbyInbox.Message message : other.session.inbox.messages) if (message.text.equals(text)) return message;
        return null;
    }

    /**
     * Substring match over the peer's inbox, so the text may be part of a longer message.
     */
    private boolean received(String text) {
        for (NearbyInbox.Message message : other.session.inbox.messages) if (message.text.contains(text)) return true;
        return false;
    }
}
