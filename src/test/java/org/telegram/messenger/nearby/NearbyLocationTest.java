/*
 * Drives nearby location sharing end to end under Robolectric. The program's singleton session
 * (program) and separately keyed peer sessions on folders of their own (peer) link over
 * LocalConnections clients. Tests act through the real chat screen, its attach sheet and touch
 * events, then poll the peer's state. Setup grants permissions, enables Bluetooth and location,
 * and posts a GPS location. Teardown closes activities, stops meshes and clears the session
 * singleton. waitUntil and passes advance the main looper in 50 ms steps while background threads
 * run in real time.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.LocalConnections;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.NearbyChatLayout;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.NearbyLocationActivity;

/**
 * Sharing a location nearby: a live share from the private chat's attach sheet reaches the peer
 * and is stopped there, a peer's live location opens the map, and the rules of the share (the stop
 * notice resent until acknowledged, the public share locked without business).
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyLocationTest {
    /**
     * Every session built here, kept so teardown can stop each mesh.
     */
    private final List<NearbySession> sessions = new ArrayList<>();
    /**
     * Activities launched by chat(), closed in teardown before the meshes stop.
     */
    private final List<ActivityController<LaunchActivity>> started = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager locations;

    /** The stand-in radio, which can be told to drop everything this device sends. */
    private static final class Radio extends TestRadio {
        /**
         * Set from the test thread and read on sending threads, hence volatile. While true, sends
         * report success but deliver nothing.
         */
        volatile boolean mute;

        /**
         * A muted send still completes its task successfully, so the sender sees no error and only
         * a missing reply shows the loss.
         */
        @Override public Task<Void> sendPayload(String endpointId, Payload payload) {
            return mute ? Tasks.forResult(null) : inner.sendPayload(endpointId, payload);
        }
        @Override public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
            return mute ? Tasks.forResult(null) : inner.sendPayload(endpointIds, payload);
        }
    }

    @Before
    public void consent() {
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The device has a fresh fix, which a share sends at once.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A GPS location at 55.75, 37.62 with 5 m accuracy. The first test expects this latitude
        // at the peer.
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAccuracy(5);
        // Both the wall-clock time and the elapsed-realtime time are set to now, so the location
        // is current by either clock.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // The main interface counts as running for the test; teardown sets it back to paused.
        ApplicationLoader.mainInterfacePaused = false;
    }

    @After
    public void stop() throws Exception {
        // Activities are paused, stopped and destroyed before the meshes stop. The 200 ms sleep
        // gives background work time to wind down.
        for (ActivityController<LaunchActivity> controller : started) controller.pause().stop().destroy();
        for (NearbySession session : sessions) session.mesh.stop();
        Thread.sleep(200);
        ApplicationLoader.mainInterfacePaused = true;
        // The private static field instance is cleared by reflection, so this test's session is
        // not left behind for the next test's NearbySession.get().
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Polls the condition, advancing the main looper between checks. Fails with "timed out" once
     * 15 s of real time have passed.
     */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            passes(1);
        }
    }

    /**
     * Each step runs main-looper tasks due within the next 50 ms of looper time, then sleeps 10 ms
     * of real time so other threads can deliver. For example, passes(200) advances the looper 10
     * s.
     */
    private static void passes(int steps) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The program's own session from NearbySession.get(), put in the foreground.
     */
    private NearbySession program() {
        NearbySession session = NearbySession.get();
        sessions.add(session);
        session.foreground(true);
        return session;
    }

    /**
     * Builds an independent session with a fresh P-256 key. Its no-backup directory is a subfolder
     * named after the peer, so its files stay apart from the program's and other peers'.
     */
    private NearbySession peer(String name, ConnectionsClient radio) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair key = generator.generateKeyPair();
        File folder = new File(app.getNoBackupFilesDir(), name);
        assertTrue(folder.isDirectory() || folder.mkdirs());
        Context own = new ContextWrapper(app) {
            @Override public File getNoBackupFilesDir() { return folder; }
        };
        NearbySession session = new NearbySession(own, radio, key);
        sessions.add(session);
        session.refreshConnectivity();
        return session;
    }

    private static void linked(NearbySession a, NearbySession b) {
        // Both identities must be non-empty before online is asked, and the link must show from
        // both ends.
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));
    }

    /** Opens the private chat with peer from its notification intent, as the launcher does. */
    private BaseFragment chat(String peer) {
        // setup() takes the activity through create, start and resume. The controller is kept for
        // teardown, and idling lets the chat open from the notification intent before the last
        // fragment is read.
        started.add(Robolectric.buildActivity(LaunchActivity.class, NearbyNotifications.intent(app, peer)).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return LaunchActivity.getLastFragment();
    }

    /** Taps a row of the location page of the chat's attach sheet. */
    private static void locationRow(BaseFragment chat, int row) {
        ((NearbyChatLayout) chat.getFragmentView()).didPressAttachButton();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = chat.getVisibleDialog().getWindow().getDecorView();
        // The view tagged 5 in the sheet switches it to the location page.
        sheet.findViewWithTag(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first ListView found depth-first in the sheet is taken as the list of location rows.
        ListView rows = find(sheet, ListView.class);
        // The row index serves as both position and id, with a null view. On this page, 0 is Send
        // and 1 is Live, and 2 is Stop once a share runs.
        rows.performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pre-order depth-first search. Returns root itself if it matches, else the first match among
     * the children in order, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void liveShareFromThePrivateChatReachesThePeerAndStopsThere() throws Exception {
        NearbySession a = program();
        NearbySession b = peer("b", new LocalConnections());
        linked(a, b);
        BaseFragment chat = chat(b.identity());
        // Row 1, Live, starts a live share to b from the chat with b.
        locationRow(chat, 1);
        // b keeps the latest shared location per sender in locations, keyed by identity. The entry
        // appears once the first location lands.
        waitUntil(() -> b.locations.containsKey(a.identity()));
        JSONObject shared = b.locations.get(a.identity());
        assertTrue(shared.getBoolean("live"));
        assertEquals(55.75, shared.getDouble("lat"), 1e-9);
        // The location has to match the one posted in setup.
        assertTrue(a.location.sharingWith(b.identity()));

        // The sheet now offers Stop, after Send and Live.
        locationRow(chat, 2);
        // Stop ends a's share at once. b drops its entry only after the stop notice arrives, hence
        // the wait.
        assertFalse(a.location.active());
        waitUntil(() -> !b.locations.containsKey(a.identity()));
    }

    @Test
    public void peersLiveLocationRowOpensTheMap() throws Exception {
        NearbySession a = program();
        NearbySession b = peer("b", new LocalConnections());
        linked(a, b);
        BaseFragment chat = chat(b.identity());
        // b starts a live share to a, which puts a geo-live message into a's chat with b.
        b.location.start(Collections.singletonList(a.identity()), true, 600, "dm");
        RecyclerListView list = find(chat.getFragmentView(), RecyclerListView.class);
        View row = null;
        long end = System.currentTimeMillis() + 15_000;
        // Polls until a laid-out ChatMessageCell holds TL_messageMediaGeoLive media. If several
        // match, the last child in the list wins.
        while (row == null) {
            assertTrue("no location row", System.currentTimeMillis() < end);
            passes(1);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                MessageObject object = child instanceof ChatMessageCell ? ((ChatMessageCell) child).getMessageObject() : null;
                if (object != null && object.messageOwner.media instanceof TLRPC.TL_messageMediaGeoLive) row = child;
            }
        }
        // A tap in the middle of the row, sent through the list as a real touch.
        int[] listAt = new int[2], rowAt = new int[2];
        list.getLocationInWindow(listAt);
        row.getLocationInWindow(rowAt);
        // The tap point is the row's centre in the list's own coordinates, since the list receives
        // the event. A row at window x 0 in a list at 0, 1080 px wide, gives x = 540.
        float x = rowAt[0] - listAt[0] + row.getWidth() / 2f, y = rowAt[1] - listAt[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An ACTION_UP 50 ms after the ACTION_DOWN at the same spot reads as a tap, not a scroll
        // or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The tap must have pushed the map screen as the top fragment.
        assertTrue(LaunchActivity.getLastFragment() instanceof NearbyLocationActivity);
        b.location.stop();
    }

    @Test
    public void stopNoticeIsResentUntilAcknowledged() throws Exception {
        // Both sessions are peers with radios of their own, so b's sends alone can be muted.
        NearbySession a = peer("a", new LocalConnections());
        Radio radio = new Radio();
        NearbySession b = peer("b", radio);
        linked(a, b);
        AtomicInteger stops = new AtomicInteger();
        // Counts every geo_stop signal that reaches b, repeats included.
        b.attach(new NearbyMesh.Listener() {
            @Override public void onDirect(String peer, JSONObject signal) {
                if ("geo_stop".equals(signal.optString("kind"))) stops.incrementAndGet();
            }
        });
        // a shares live with b alone. b's entry shows that the share arrived before the stop.
        a.location.start(Collections.singletonList(b.identity()), true, 600, "dm");
        waitUntil(() -> b.locations.containsKey(a.identity()));

        // B hears the stop notices but its acknowledgements are lost: A sends again after 1 and 2 s.
        radio.mute = true;
        // Mute hits only b's outgoing sends, so a's notices still reach b while b's
        // acknowledgements vanish. Three notices mean at least two resends.
        a.location.stop();
        waitUntil(() -> stops.get() >= 3);
        radio.mute = false;
        // With b able to send again, 10 s of looper time lets at least one more notice arrive and
        // be acknowledged.
        passes(200);
        int settled = stops.get();
        assertTrue(settled >= 4);
        // Another 10 s with no new notice shows that the acknowledgement ended the resends.
        passes(200);
        assertEquals("acknowledged, the notice is not sent again", settled, stops.get());
        assertFalse(b.locations.containsKey(a.identity()));
    }

    @Test
    public void publicShareNeedsBusiness() throws Exception {
        NearbySession a = program();
        try {
            // Without business, startPublic must throw IllegalStateException with exactly
            // "Business required" and leave no share running.
            a.location.startPublic(600);
            fail("started without business");
        } catch (IllegalStateException expected) {
            assertEquals("Business required", expected.getMessage());
        }
        assertFalse(a.location.active());
        // A single public point is refused the same way.
        assertThrows(IllegalStateException.class, () -> a.location.sharePublicPoint(55.75, 37.62));
    }
}
