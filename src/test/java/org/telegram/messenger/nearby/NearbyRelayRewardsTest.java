package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.messenger.nearby.NearbyDevices.waitUntil;
import static org.telegram.stubserver.TestAccounts.signUp;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.stubserver.NearbyIssuer;
import org.telegram.ui.LaunchActivity;

/**
 * Relay rewards over three meshes where A and C never meet and the program, its room on screen,
 * is B between them: with enrolment made active by the test, C signs a receipt for A's post that
 * B relayed, B turns it into a claim, the server records it and answers it definitive (unpaid),
 * and both drop their copies.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyRelayRewardsTest {
    private static MessagingServer server;
    private final NearbyDevices devices = new NearbyDevices();
    private ActivityController<LaunchActivity> program;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    @Before
    public void consent() {
        NearbyDevices.consent();
    }

    @After
    public void signOut() throws Exception {
        if (program != null) program.pause().stop().destroy();
        devices.stop();
        UserConfig.getInstance(0).clearConfig();
    }

    /** Rows of the device's reward store that match the query, 0 while it has none. */
    private static int count(NearbyDevices.Device device, String query) {
        return count(new File(device.folder, "nearby_relay_rewards.db"), query);
    }

    private static int count(File file, String query) {
        if (!file.exists()) return 0;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(query, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Test
    public void relayedPostGivesReceiptAndClaimDroppedWhenDefinitive() throws Exception {
        signUp(server, 0, "+7 900 555-19-31", "Alice");
        NearbyIssuer.of(server).relayActive = true;
        Application app = RuntimeEnvironment.getApplication();
        program = Robolectric.buildActivity(LaunchActivity.class, new Intent(app, LaunchActivity.class).putExtra("open_nearby", true)).setup();
        NearbySession b = NearbySession.get();
        File relay = app.getDatabasePath("nearby_relay_rewards.db");
        NearbyDevices.Device a = devices.new Device("relay-a", NearbyDevices.ecKey());
        NearbyDevices.Device c = devices.new Device("relay-c", NearbyDevices.ecKey());
        a.hidden.add(c.id);
        c.hidden.add(a.id);
        // A change of the account makes every device enrol its key as a relay (told again each second until done).
        long[] told = {0};
        waitUntil(() -> {
            if (System.currentTimeMillis() - told[0] > 1000) {
                told[0] = System.currentTimeMillis();
                NotificationCenter.getInstance(0).postNotificationName(NotificationCenter.mainUserInfoChanged);
            }
            return count(relay, "SELECT COUNT(*) FROM own WHERE active=1") > 0
                    && devices.devices.stream().allMatch(device -> count(device, "SELECT COUNT(*) FROM own WHERE active=1") > 0);
        }, 30_000);
        // The program, its room open since the start, announces its enrolment at its next tick, before A and C come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a.open();
        c.open();
        waitUntil(() -> b.participant(a.id) != null && b.participant(a.id).direct && b.participant(c.id) != null && b.participant(c.id).direct, 15_000);

        List<Boolean> sent = new CopyOnWriteArrayList<>();
        a.session.mesh.sendComposerContent(MeshContent.of("text").put("text", "paid by nobody"), "paid by nobody", sent::add);
        waitUntil(() -> !NearbyIssuer.of(server).claims.isEmpty(), 60_000);
        JSONObject receipt = NearbyIssuer.of(server).claims.get(0).getJSONObject("receipt");
        assertEquals("text", receipt.getString("kind"));
        assertEquals(Boolean.TRUE, sent.get(0));
        waitUntil(() -> count(relay, "SELECT COUNT(*) FROM claims") == 0 && count(c, "SELECT COUNT(*) FROM receipts") == 0
                && count(c, "SELECT COUNT(*) FROM candidates") == 0, 30_000);
        assertEquals(1, NearbyIssuer.of(server).claims.size());
    }
}
