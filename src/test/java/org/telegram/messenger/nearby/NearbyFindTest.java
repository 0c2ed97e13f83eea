package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.PopupWindow;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.NearbyFindActivity;

/**
 * Finding a person nearby: a find started from the private chat's menu with a peer session in the
 * same process, and the rules of the find engine (handshake, crossed requests, GPS distance and
 * mock fixes, the ranging link, the BLE proof, the trace).
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyFindTest {
    /**
     * Sixteen-hex-digit peer identities. In joined(), finders[1] receives messages from finders[0]
     * labelled A, and finders[0] receives those from finders[1] labelled B.
     */
    private static final String A = "00000000000000aa", B = "00000000000000bb";
    /**
     * Sessions and activities are recorded as they are made, so stop() can shut down every one of
     * them.
     */
    private final List<NearbySession> sessions = new ArrayList<>();
    private final List<ActivityController<LaunchActivity>> started = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void consent() {
        // Consent and accepting find requests both come before any find is started; the peer side
        // needs the second to be asked at all.
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
        NearbySettings.setAllowFindRequests(true);
        // Grants the nearby permissions for this SDK level plus fine and coarse location, and
        // enables Bluetooth, location and the GPS provider, so none of the find's requirements is
        // missing.
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A find runs only while the app is in the foreground.
        ApplicationLoader.mainInterfacePaused = false;
    }

    @After
    public void stop() throws Exception {
        // Activities are torn down first, then the meshes. The 200 ms sleep gives background
        // threads time to wind down before the foreground flag and the singleton are reset.
        for (ActivityController<LaunchActivity> controller : started) controller.pause().stop().destroy();
        for (NearbySession session : sessions) session.mesh.stop();
        Thread.sleep(200);
        ApplicationLoader.mainInterfacePaused = true;
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Polls the condition for up to 15 seconds. Each round idles the main looper by 50 ms so
     * posted work and timers run, then sleeps 10 ms so background threads can progress.
     */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure instead of looping on.
                throw new AssertionError(e);
            }
        }
    }

    private NearbySession peer(String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair key = generator.generateKeyPair();
        File folder = new File(app.getNoBackupFilesDir(), name);
        assertTrue(folder.isDirectory() || folder.mkdirs());
        Context own = new ContextWrapper(app) {
            @Override public File getNoBackupFilesDir() { return folder; }
        };
        NearbySession session = new NearbySession(own, new com.google.android.gms.nearby.connection.LocalConnections(), key);
        sessions.add(session);
        // Sets the session's connectivity from the granted permissions and the enabled radios; the
        // two sessions wait on that before they can see each other.
        session.refreshConnectivity();
        return session;
    }

    /** A tap on an item of a screen's action bar, or on a sub-item of its overflow menu. */
    private void tap(BaseFragment screen, int item, int subItem) {
        // Clicks the action-bar item with this id. A non-zero subItem then clicks the view tagged
        // with it in the latest popup window, the overflow menu that click opened.
        screen.getActionBar().createMenu().getItem(item).performClick();
        if (subItem != 0) {
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            popup.getContentView().findViewWithTag(subItem).performClick();
        }
        // Runs what the click posted, such as the presenting of a new screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findFromThePrivateChatIsAcceptedByThePeerAndStopped() throws Exception {
        NearbySession a = NearbySession.get();
        sessions.add(a);
        a.foreground(true);
        NearbySession b = peer("b");
        // Both identities must be known and each side must see the other online before a find can
        // be addressed to it.
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));

        // The notification intent for b's identity opens the private chat with b, whose menu holds
        // the find entry.
        started.add(Robolectric.buildActivity(LaunchActivity.class, NearbyNotifications.intent(app, b.identity())).setup());
        shadowOf(Looper.getMainLooper()).idle();
        tap(LaunchActivity.getLastFragment(), R.id.nearby_other, R.id.nearby_find);
        BaseFragment find = LaunchActivity.getLastFragment();
        assertTrue(find instanceof NearbyFindActivity);
        // Start: the request reaches the peer, who accepts it.
        tap(find, 3, 0);
        // The peer must reach INVITED with the program's identity as the requester before it can
        // accept.
        waitUntil(() -> b.finder.protocol.state == FindSession.State.INVITED && b.finder.protocol.peer.equals(a.identity()));
        b.finder.accept();
        waitUntil(() -> a.finder.protocol.active() && b.finder.protocol.active());
        // Both sides must agree on a single find id once the find is active.
        assertEquals(a.finder.protocol.id, b.finder.protocol.id);
        // Stop ends the search on both sides.
        tap(find, 3, 0);
        waitUntil(() -> !b.finder.protocol.busy());
        assertFalse(a.finder.protocol.busy());
        // The side that did not press Stop records why its search ended.
        assertEquals("peer_stopped", b.finder.protocol.reason);
    }

    /** A find whose location permission the user denies does not start. */
    @Test
    public void deniedLocationStartsNoFind() throws Exception {
        NearbySession a = NearbySession.get();
        sessions.add(a);
        a.foreground(true);
        NearbySession b = peer("b");
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()));
        started.add(Robolectric.buildActivity(LaunchActivity.class, NearbyNotifications.intent(app, b.identity())).setup());
        shadowOf(Looper.getMainLooper()).idle();
        tap(LaunchActivity.getLastFragment(), R.id.nearby_other, R.id.nearby_find);
        // Permissions are taken away after the find screen is open, so the Start tap has to
        // request them again.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(LaunchActivity.getLastFragment(), 3, 0);
        Activity activity = LaunchActivity.getLastFragment().getParentActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Answers the request as a user who denies every permission it asked for; the find must
        // then stay not busy.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.finder.protocol.busy());
    }

    /** Two finders whose wires deliver to each other on the main looper, as the mesh does. */
    private NearbyFinder[] joined(List<JSONObject> fromA) {
        NearbyFinder[] finders = new NearbyFinder[2];
        Handler main = new Handler(Looper.getMainLooper());
        finders[0] = new NearbyFinder(app, (to, message) -> {
            String copy = message.toString();
            fromA.add(message);
            main.post(() -> finders[1].receive(A, json(copy)));
        });
        finders[1] = new NearbyFinder(app, (to, message) -> {
            String copy = message.toString();
            main.post(() -> finders[0].receive(B, json(copy)));
        });
        return finders;
    }

    /**
     * JSON parsing failures become assertion errors, so the lambdas above need no checked
     * exceptions.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void joinedFindersGoActiveAndStopAndCrossedRequestsKeepTheSmallerId() {
        NearbyFinder[] pair = joined(new CopyOnWriteArrayList<>());
        NearbyFinder a = pair[0], b = pair[1];
        // Nothing travels until the looper idles, so the request only lands at b after the idle
        // below.
        a.request(B);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FindSession.State.INVITED, b.protocol.state);
        b.accept();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.protocol.active() && b.protocol.active());
        // Stopping one side must send a stop that leaves the other side IDLE with reason
        // "peer_stopped".
        a.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FindSession.State.IDLE, b.protocol.state);
        assertEquals("peer_stopped", b.protocol.reason);

        pair = joined(new CopyOnWriteArrayList<>());
        a = pair[0];
        b = pair[1];
        // Both sides request before either message is delivered, so the requests cross. The
        // smaller id is read before the idle, since afterwards both sides hold only one id.
        a.request(B);
        b.request(A);
        String smaller = a.protocol.id.compareTo(b.protocol.id) < 0 ? a.protocol.id : b.protocol.id;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.protocol.active() && b.protocol.active());
        // Both finders must settle on the smaller of the two ids, for example "1…" over "9…" by
        // string order.
        assertEquals(smaller, a.protocol.id);
        assertEquals(smaller, b.protocol.id);
        a.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A GPS fix stamped with the current wall and elapsed times and 5 m accuracy, so it counts as
     * fresh.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void ownFixAndPeerSampleGiveTheHaversineDistanceAndAMockFixIsDistrusted() throws Exception {
        List<JSONObject> sent = new CopyOnWriteArrayList<>();
        // Messages are only recorded, never delivered; the test plays the peer by hand.
        NearbyFinder finder = new NearbyFinder(app, (to, message) -> sent.add(message));
        finder.request(B);
        String id = finder.protocol.id;
        // A forged accept carrying the finder's own id makes the find active without a real peer.
        finder.receive(B, new JSONObject().put("kind", "find").put("v", 1).put("id", id).put("op", "accept"));
        assertTrue(finder.protocol.active());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(55.75, 37.62));
        shadowOf(Looper.getMainLooper()).idle();
        // The peer's sample echoes the stamp of this side's last sample, which gives the delay.
        long echo = 0;
        // Keeps the _sent stamp of the last sample this finder sent after its own fix. The peer's
        // sample below echoes it, as a real peer would.
        for (JSONObject message : sent) if ("sample".equals(message.optString("op"))) echo = message.getJSONObject("sample").getLong("_sent");
        assertTrue(echo > 0);
        // The peer stands 0.01 degrees north and 0.01 degrees east of the fix, with no age and no
        // hold time.
        JSONObject sample = new JSONObject().put("lat", 55.76).put("lon", 37.63).put("accuracy", 5).put("age", 0)
                .put("_sent", 1).put("_echo", echo).put("_hold", 0);
        finder.receive(B, new JSONObject().put("kind", "find").put("v", 1).put("id", id).put("op", "sample").put("seq", 1).put("sample", sample));

        // The haversine distance with a mean Earth radius of 6371008.8 m. 0.01 degree of latitude
        // is about 1112 m, and 0.01 degree of longitude at 55.75 degrees north is about 626 m,
        // which gives about 1276 m. The 0.2% tolerance is about 2.6 m.
        double p1 = Math.toRadians(55.75), p2 = Math.toRadians(55.76), dl = Math.toRadians(0.01);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        double expected = 2 * 6371008.8 * Math.asin(Math.sqrt(h));
        assertEquals(expected, finder.guidance().distance, expected * 0.002);

        // The platform hands a listener at most one fix a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // About 11 m north of the first fix, flagged as a mock location.
        Location mock = fix(55.7501, 37.62);
        mock.setMock(true);
        shadowOf(locations).simulateLocation(mock);
        shadowOf(Looper.getMainLooper()).idle();
        // After a mock fix the position is suspect and the finder gives no guidance at all.
        assertTrue(finder.positionSuspect());
        assertNull(finder.guidance());
        finder.stop();
    }

    @Test
    public void rangingLinkDeliversInOrderAndGivesUpAfterEightTries() {
        // The receiver's ack callback feeds straight into sender.receive, while the sender's
        // blocks only pile up in wire. The test delivers each block by hand.
        List<byte[]> delivered = new ArrayList<>();
        AtomicReference<FindRangingLink> receiver = new AtomicReference<>();
        List<JSONObject> wire = new ArrayList<>();
        FindRangingLink sender = new FindRangingLink(B, "id", (to, message) -> wire.add(message), null);
        receiver.set(new FindRangingLink(A, "id", (to, ack) -> sender.receive(B, ack, 0), delivered::add));
        // Each of the three sends must be accepted, even though only the first can go out before
        // an ack.
        for (byte i = 1; i <= 3; i++) assertTrue(sender.send(new byte[]{i}, 0));
        // Each block goes out alone; the receiver's ack lets the next one go.
        for (int i = 0; i < 3; i++) receiver.get().receive(A, wire.get(i), 0);
        assertEquals(3, delivered.size());
        for (int i = 0; i < 3; i++) assertEquals(i + 1, delivered.get(i)[0]);

        wire.clear();
        // Block 9 is never acked. Ticking once a second up to 20 s must give exactly eight
        // transmissions in wire, after which the link has given up.
        assertTrue(sender.send(new byte[]{9}, 0));
        for (long t = 1000; t <= 20000; t += 1000) sender.tick(t);
        assertEquals(8, wire.size());
        // A send after giving up is refused.
        assertFalse("a link that gave up takes nothing more", sender.send(new byte[]{10}, 21000));
    }

    @Test
    public void bleProofRejectsATamperedPacket() {
        byte[] nonce = {1, 2, 3, 4, 5, 6, 7, 8};
        // A proof packet is bound to the session string and to the request/response flag; checking
        // it with the other flag must fail.
        byte[] proof = FindBleProof.packet("session", nonce, false);
        assertTrue(FindBleProof.valid("session", proof, false));
        assertFalse("a request proof is no response", FindBleProof.valid("session", proof, true));
        // Flipping one bit of byte 12 must invalidate the packet.
        proof[12] ^= 1;
        assertFalse(FindBleProof.valid("session", proof, false));
    }

    @Test
    public void traceExportHoldsANaNEvent() throws Exception {
        FindTrace trace = new FindTrace(app);
        trace.begin(true);
        // A NaN reading is logged. JSON has no NaN, so the export must still write the event, with
        // metres as null.
        trace.event("range", "metres", Double.NaN, "ok", true);
        trace.end("done");
        AtomicReference<File> exported = new AtomicReference<>();
        // The export runs asynchronously and hands over the zip file through the callback, so the
        // test waits for it.
        FindTrace.export(app, exported::set);
        waitUntil(() -> exported.get() != null);
        String text;
        // The zip's first entry holds one JSON event per line; the loop keeps the last "range"
        // event it finds.
        try (ZipFile zip = new ZipFile(exported.get()); InputStream input = zip.getInputStream(zip.entries().nextElement())) {
            text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject range = null;
        for (String line : text.split("\n")) {
            JSONObject event = new JSONObject(line);
            if (event.optString("event").equals("range")) range = event;
        }
        assertNotNull(text, range);
        assertTrue(range.isNull("metres"));
        assertTrue(range.getBoolean("ok"));
    }
}
