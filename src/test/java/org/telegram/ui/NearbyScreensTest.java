/*
 * Robolectric tests that drive LaunchActivity the way the program opens the nearby screens, and
 * check which fragment ends up on top and what it shows. One MessagingServer and one TileServer
 * serve the whole class. Each test starts from device(), which clears any NearbySession, signs in
 * slot 0 and grants the radios, permissions and consent. Every activity a test builds through
 * launch is recorded in started, so close() can tear them all down before clearing the session and
 * the user config. Waiting relies on idle(), find and tap from the statically imported Screens,
 * plus the local awaitOnClock.
 */
package org.telegram.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.Screens.*;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.nearby.MeshContent;
import org.telegram.messenger.nearby.NearbyCallNotifications;
import org.telegram.messenger.nearby.NearbyMesh;
import org.telegram.messenger.nearby.NearbyNotifications;
import org.telegram.messenger.nearby.NearbyParties;
import org.telegram.messenger.nearby.NearbyPartyNotifications;
import org.telegram.messenger.nearby.NearbyRequirements;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.stubserver.TileServer;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.NearbyChatLayout;
import org.telegram.ui.Components.RecyclerListView;

/**
 * The nearby screens as the program opens them: the notification and service intents through the
 * launcher, the nearby tab and menu of the main tabs, every nearby screen building its view, and a
 * location row of the room opening the map, whose tiles come from the loopback tile server.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyScreensTest {
    /**
     * Shared by every test; built once in startServers and stopped in stopServers.
     */
    private static MessagingServer server;
    private static TileServer tiles;
    /**
     * Controllers in launch order; tests read the last entry as the running activity or index 0 as
     * the only one, and close() destroys each of them.
     */
    private final List<ActivityController<LaunchActivity>> started = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        // Both servers are constructed with port 0 and then started.
        server = TestAccounts.serve(new MessagingServer(0));
        tiles = new TileServer(0).start();
    }

    @AfterClass
    public static void stopServers() {
        TestAccounts.stop(server);
        tiles.stop();
    }

    /**
     * A signed-in slot, a device with the radios on and the nearby permissions granted, and the
     * room agreed to and enabled as its consent dialog leaves them.
     */
    @Before
    public void device() throws Exception {
        // Runs before the rest of the setup so no session from an earlier test outlives it and
        // reads the new settings.
        dropSession();
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = 1;
        // Setting a current user on slot 0 gives the launcher a signed-in account, so a plain
        // launch lands on MainTabsActivity.
        UserConfig.getInstance(0).setCurrentUser(user);
        Application app = RuntimeEnvironment.getApplication();
        // The permission set is taken from NearbyRequirements for the running SDK level, so it
        // matches what the nearby code asks for on that level.
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        KeyStoreStandIn.install();
        // Consent and visibility are set here, before any session is created, as the consent
        // dialog would leave them.
        NearbySettings.acceptConsent();
        NearbySettings.setVisible(true);
    }

    @After
    public void close() throws Exception {
        // Walks each recorded activity through pause, stop and destroy in lifecycle order before
        // the session is dropped.
        for (ActivityController<LaunchActivity> controller : started) controller.pause().stop().destroy();
        dropSession();
        UserConfig.getInstance(0).clearConfig();
    }

    /** Stops the program's nearby session, so the next test's application starts its own. */
    private static void dropSession() throws Exception {
        // existing() gives null when no session was created, and then there is nothing to stop or
        // clear.
        NearbySession session = NearbySession.existing();
        if (session == null) return;
        // The mesh is stopped, then given 200 ms, before the static instance is cleared by
        // reflection so the next NearbySession.get() builds a new session.
        session.mesh.stop();
        Thread.sleep(200);
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private LaunchActivity launch(Intent intent) {
        // A null intent builds the activity with Robolectric's default intent; setup() takes it
        // through create, start and resume before idle() runs the queued main-looper work.
        ActivityController<LaunchActivity> controller = intent == null ? Robolectric.buildActivity(LaunchActivity.class) : Robolectric.buildActivity(LaunchActivity.class, intent);
        started.add(controller.setup());
        idle();
        return controller.get();
    }

    @Test
    public void eachNearbyIntentOpensItsScreenAtStartAndWhenRunning() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Find requests must be allowed so findInvite posts a notification; it is then looked up
        // under tag "tg.nearby.find" and id 4, and its content intent becomes one of the routes.
        NearbySettings.setAllowFindRequests(true);
        NearbySession.get().notifications.findInvite("peer-find", "Finder");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent findOpen = shadowOf(manager).getNotification("tg.nearby.find", 4).contentIntent;
        // Each row pairs an intent with the screen class it must bring to the top; the second row
        // is a plain MAIN launch carrying the open_nearby extra.
        Object[][] routes = {
                {NearbyNotifications.roomIntent(app), NearbyMeshActivity.class},
                {new Intent(app, LaunchActivity.class).setAction(Intent.ACTION_MAIN).putExtra("open_nearby", true), NearbyMeshActivity.class},
                {shadowOf(findOpen).getSavedIntent(), NearbyFindActivity.class},
                {NearbyNotifications.intent(app, "peer-private"), NearbyPrivateActivity.class},
                {NearbyNotifications.inboxIntent(app), NearbyPeopleActivity.class},
                {NearbyCallNotifications.intent(app, "call-1"), NearbyDirectCallActivity.class},
                {NearbyPartyNotifications.intent(app, "party-1", "open"), NearbyPartiesActivity.class}};
        for (Object[] route : routes) {
            Intent intent = (Intent) route[0];
            Class<?> screen = (Class<?>) route[1];
            // A copy is launched each time because the same route intent is delivered again later
            // through newIntent.
            LaunchActivity atStart = launch(new Intent(intent));
            assertOpened(screen, atStart);
            // A second, plain launch must first show the main tabs, so the following newIntent
            // proves the route also works while the app is already running.
            LaunchActivity running = launch(null);
            assertTrue(LaunchActivity.getLastFragment() instanceof MainTabsActivity);
            started.get(started.size() - 1).newIntent(new Intent(intent));
            idle();
            assertOpened(screen, running);
        }
    }

    /** The screen is on top with its view built; the find screen sits over the room. */
    private static void assertOpened(Class<?> screen, LaunchActivity activity) {
        BaseFragment top = LaunchActivity.getLastFragment();
        // LaunchActivity.instance must be the activity just checked, so the screen belongs to that
        // launch and not an older one.
        assertSame(activity, LaunchActivity.instance);
        assertSame(screen, top.getClass());
        assertNotNull(screen.getSimpleName(), top.getFragmentView());
        List<BaseFragment> stack = activity.getActionBarLayout().getFragmentStack();
        // The entry second from the top of the stack is the fragment the find screen was opened
        // over.
        if (screen == NearbyFindActivity.class) assertTrue(stack.get(stack.size() - 2) instanceof NearbyMeshActivity);
        if (screen == NearbyPeopleActivity.class) assertTrue(shows(top.getActionBar(), LocaleController.getString(R.string.TgNearbyPrivateChats)));
    }

    @Test
    public void nearbyTabShowsTheRoomAndMenuOpensChatsAndContacts() {
        launch(null);
        MainTabsActivity tabs = (MainTabsActivity) LaunchActivity.getLastFragment();
        // The nearby tab is found by its tag, not its position.
        View tab = tabs.getFragmentView().findViewWithTag(MainTabsActivity.TAB_NEARBY);
        tab.performClick();
        idle();
        NearbyChatLayout room = find(tabs.getFragmentView(), NearbyChatLayout.class);
        assertTrue(room != null && room.isShown());

        // The same popup path is tried for both menu ids, and the expected title depends on which
        // id was tapped.
        for (int id : new int[]{MainTabsActivity.MENU_NEARBY_CHATS, MainTabsActivity.MENU_NEARBY_CONTACTS}) {
            // The first ActionBarMenuItem in the tabs' action bar opens the popup, and the latest
            // popup window is taken as its menu.
            find(tabs.getActionBar(), ActionBarMenuItem.class).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewWithTag(id).performClick();
            idle();
            BaseFragment top = LaunchActivity.getLastFragment();
            assertTrue(top instanceof NearbyPeopleActivity);
            assertTrue(shows(top.getActionBar(), LocaleController.getString(id == MainTabsActivity.MENU_NEARBY_CHATS ? R.string.TgNearbyPrivateChats : R.string.TgNearbyContacts)));
            assertTrue(top.getFragmentView().isShown());
            // Closing the screen brings the tabs back on top, so the next iteration opens the menu
            // from the tabs' action bar again.
            top.finishFragment();
            idle();
        }
    }

    /**
     * Depth-first search for a TextView or SimpleTextView whose text equals the given text; for
     * example, a dialog's decor view with a nested button labelled "Decline" matches, because
     * every ViewGroup child is searched.
     */
    private static boolean shows(View view, String text) {
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view instanceof SimpleTextView ? ((SimpleTextView) view).getText() : null;
        // contentEquals compares characters, so a Spannable or other CharSequence matches a plain
        // String with the same text.
        if (shown != null && text.contentEquals(shown)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void everyNearbyScreenBuildsItsView() throws Exception {
        LaunchActivity activity = launch(null);
        // Two groups are built by the screen's own static helpers: a local group for "peer-1"
        // titled "Nearby", and a peer group "Ann" with one message at time 1000.
        JSONObject merge = new JSONObject()
                .put("left", NearbyMergeChatsActivity.localGroup(new JSONObject().put("peer", "peer-1"), "Nearby"))
                .put("right", NearbyMergeChatsActivity.peerGroup(new JSONObject().put("title", "Ann")
                        .put("messages", new JSONArray().put(new JSONObject().put("text", "Hi").put("at", 1000L)))));
        List<BaseFragment> screens = Arrays.asList(new NearbyPeopleActivity(0), new NearbyPeopleActivity(3),
                new NearbyPartyChatActivity("party-1", "group-1"), new NearbyPartiesActivity(null), new NearbyPeerActivity("peer-1"),
                new NearbyProfileActivity(), new NearbySettingsActivity(), new NearbyBusinessActivity(), new NearbyCallActivity(),
                new NearbyArchivedChatsActivity(), new NearbySharedMediaActivity("peer-1"), new NearbyMergeChatsActivity(merge));
        for (BaseFragment screen : screens) {
            // presentFragment returns false when the layout refuses the fragment; the class name
            // labels the failure.
            assertTrue(screen.getClass().getSimpleName(), activity.getActionBarLayout().presentFragment(screen));
            idle();
            assertNotNull(screen.getClass().getSimpleName(), screen.getFragmentView());
        }
    }

    /**
     * A decline from the invitation's notification reaches the party screen once: a copy with a
     * forged token decides nothing, the genuine one declines and closes the screen, and the same
     * intent delivered again only shows the invitation.
     */
    @Test
    public void partyDecisionFromTheNotificationCountsOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        launch(null);
        ActivityController<LaunchActivity> running = started.get(0);
        Intent decline = NearbyPartyNotifications.intent(app, "party-1", "decline");
        // The copy keeps the genuine intent's other extras but replaces nearby_party_action_token
        // with "forged".
        Intent forged = new Intent(decline).putExtra("nearby_party_action_token", "forged");
        Intent[] deliveries = {forged, new Intent(decline), new Intent(decline)};
        // Runs parallel to deliveries: only the second, genuine delivery should decide and leave
        // the main tabs on top.
        boolean[] decides = {false, true, false};
        for (int i = 0; i < deliveries.length; i++) {
            // A fresh pending invitation is installed before each delivery, so a later delivery
            // cannot pass just because the party has gone.
            NearbySession.get().parties = invitation("party-1");
            running.newIntent(deliveries[i]);
            idle();
            BaseFragment top = LaunchActivity.getLastFragment();
            assertEquals("delivery " + i, decides[i], top instanceof MainTabsActivity);
            // A non-deciding delivery must instead show the party screen with its Decline button;
            // the screen is closed so the next delivery starts from the main tabs.
            if (decides[i]) continue;
            assertTrue(top instanceof NearbyPartiesActivity);
            assertTrue(shows(top.getFragmentView(), LocaleController.getString(R.string.Decline)));
            top.finishFragment();
            idle();
        }
    }

    /** The parties as the store reports one pending invitation from another member. */
    private static NearbyParties.Snapshot invitation(String id) throws Exception {
        // One party whose only member is its owner, epoch and revision 1, general group "general"
        // and no groups.
        JSONObject config = new JSONObject().put("id", id).put("owner", "00112233aabbccdd").put("title", "Party")
                .put("general", "general").put("epoch", 1).put("revision", 1)
                .put("members", new JSONArray().put("00112233aabbccdd")).put("groups", new JSONObject());
        // Party and Snapshot are built through their private constructors made accessible; the
        // party takes the config and 0, the snapshot one party and empty map and sets.
        Constructor<NearbyParties.Party> party = NearbyParties.Party.class.getDeclaredConstructor(JSONObject.class, int.class);
        party.setAccessible(true);
        Constructor<NearbyParties.Snapshot> snapshot = NearbyParties.Snapshot.class.getDeclaredConstructor(List.class, java.util.Map.class, java.util.Set.class, java.util.Set.class);
        snapshot.setAccessible(true);
        return snapshot.newInstance(new ArrayList<>(Collections.singletonList(party.newInstance(config, 0))),
                new java.util.HashMap<>(), new java.util.HashSet<>(), new java.util.HashSet<>());
    }

    /**
     * A nearby screen hears the session while resumed; covered by another screen it stops hearing
     * it and the session starts its idle grace, after which the transport may pause.
     */
    @Test
    public void nearbyScreenListensOnlyWhileResumed() {
        // Nothing but the screen keeps the transport: no background receiving, no find requests.
        NearbySettings.setAllowPrivateMessages(false);
        LaunchActivity activity = launch(null);
        NearbySession session = NearbySession.get();
        // Before any nearby screen is shown nothing holds the transport, so the session can pause.
        assertTrue(session.canPause());
        activity.getActionBarLayout().presentFragment(new NearbyPeopleActivity(2));
        idle();
        assertFalse(session.canPause());
        // While the people screen is resumed an error reaches it, and the toast carries the text
        // for "rate".
        session.onError("rate");
        idle();
        assertEquals(LocaleController.getString(R.string.TgNearbyRate), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();

        // Covering the people screen with the settings screen should stop it listening: the "full"
        // error adds no toast, but the session still cannot pause until the idle grace runs out.
        activity.getActionBarLayout().presentFragment(new NearbySettingsActivity());
        idle();
        session.onError("full");
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(session.canPause());
        // Advancing the looper clock 66 seconds lets the grace expire, after which the session can
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        assertTrue(session.canPause());
    }

    /**
     * Without consent the room asks first and the mesh stays paused; Connect in the prompt starts
     * it.
     */
    @Test
    public void roomAsksForConsentBeforeTheMeshStarts() throws Exception {
        // Clearing the preferences undoes the consent and visibility that device() set, so the
        // room starts without consent.
        NearbySettings.preferences().edit().clear().commit();
        AtomicReference<String> state = new AtomicReference<>();
        NearbySession.get().attach(new NearbyMesh.Listener() {
            @Override public void onState(String value, String identity, int peers, List messages) {
                state.set(value);
            }
        });
        launch(NearbyNotifications.roomIntent(RuntimeEnvironment.getApplication()));
        NearbyMeshActivity room = (NearbyMeshActivity) LaunchActivity.getLastFragment();
        AlertDialog prompt = (AlertDialog) room.getVisibleDialog();
        assertNotNull(prompt);
        assertTrue(shows(prompt.getWindow().getDecorView(), LocaleController.getString(R.string.TgNearbyConsent)));
        // Ten rounds of 100 ms looper time with short real sleeps give the mesh worker a chance to
        // run while the prompt is unanswered; the state must still be "paused".
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("paused", state.get());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(NearbySettings.consent());
        // The supplier returns null while the state is "paused", so the wait ends at the first
        // other state.
        awaitOnClock(() -> "paused".equals(state.get()) ? null : Boolean.TRUE);
        assertNotEquals("failed", state.get());
    }

    @Test
    public void connectionErrorCodesGiveTheirTexts() {
        // "storage" and "storage:full" share one text, while the unmatched "radio:other" and the
        // empty code both fall back to TgNearbyFailed.
        Object[][] codes = {
                {"radio:permissions", R.string.TgNearbyPermissions}, {"radio:location", R.string.TgNearbyLocation},
                {"radio:radios", R.string.TgNearbyRadios}, {"radio:unsupported", R.string.TgNearbyUnsupported},
                {"recovering:lan", R.string.TgNearbyRecovering}, {"storage", R.string.TgNearbyStorageError},
                {"storage:full", R.string.TgNearbyStorageError}, {"media download", R.string.TgNearbyMediaDownloadFailed},
                {"inactive", R.string.TgNearbyInactive}, {"full", R.string.TgNearbyFull}, {"rate", R.string.TgNearbyRate},
                {"economy", R.string.TgNearbyEconomyInfo}, {"radio:other", R.string.TgNearbyFailed}, {"", R.string.TgNearbyFailed}};
        for (Object[] code : codes) assertEquals((String) code[0], (int) code[1], NearbyConnectionUi.message((String) code[0]));
    }

    /**
     * A location posted in the room shows as a row; a tap opens the location screen with the
     * nearby map, which loads its tiles from the tile server on this machine.
     */
    @Test
    public void locationRowOpensTheMap() throws Exception {
        // The map names the OpenStreetMap tile servers and has no setting for another; the test
        // host points osmdroid's MAPNIK source at the tile server on this machine.
        tiles.mapnik();
        launch(NearbyNotifications.roomIntent(RuntimeEnvironment.getApplication()));
        NearbyMeshActivity room = (NearbyMeshActivity) LaunchActivity.getLastFragment();
        // A point for everyone as the room's location share posts it once the business check passed.
        NearbySession.get().mesh.sendContent(MeshContent.of("geo").put("lat", 55.75).put("lon", 37.62).put("live", false));
        RecyclerListView list = find(room.getFragmentView(), RecyclerListView.class);
        // The row appears only after the mesh delivers the message and the list binds it, so it is
        // polled on the moved clock.
        View row = awaitOnClock(() -> locationRow(list));
        tap(list, row);
        BaseFragment map = LaunchActivity.getLastFragment();
        assertTrue(map instanceof NearbyLocationActivity);
        assertNotNull(find(map.getFragmentView(), MapView.class));
        // The location screen prints both coordinates with five decimals: 55.75 becomes "55.75000"
        // and 37.62 becomes "37.62000".
        assertTrue(shows(map.getFragmentView(), "55.75000, 37.62000"));
        // Passes once the tile server has recorded at least one request from the map.
        awaitOnClock(() -> tiles.served().isEmpty() ? null : Boolean.TRUE);
    }

    /** Waits as Screens.await does, moving the looper clock so the mesh worker's timed work runs. */
    private static <T> T awaitOnClock(Supplier<T> value) throws InterruptedException {
        // The deadline is 15 s of wall-clock time, while each round moves the looper clock 50 ms,
        // so timed work on the main looper advances faster than real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.get();
            // Any non-null value ends the wait; a supplier that is ready at once returns after a
            // single 50 ms step.
            if (result != null) return result;
            // Fails the test once the wall-clock deadline has passed without a value.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static View locationRow(ViewGroup list) {
        // Only the list's attached children are checked, so a geo message scrolled out of view is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            MessageObject object = child instanceof ChatMessageCell ? ((ChatMessageCell) child).getMessageObject() : null;
            if (object != null && object.messageOwner.media instanceof TLRPC.TL_messageMediaGeo) return child;
        }
        // Null means no location row is bound yet, and awaitOnClock keeps polling.
        return null;
    }
}
