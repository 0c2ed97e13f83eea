package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.stubserver.KeyStoreStandIn;

/**
 * Start checks and memory trimming: a radio start that the platform refuses for location shows
 * the location problem, and the application's memory trim shrinks the nearby budget and makes
 * the running rooms shed their caches only at the severe levels.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyStartTest {
    /**
     * Every session a test created, so stop() can stop each mesh even when an assertion failed
     * partway through.
     */
    private final List<NearbySession> sessions = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Capacity before the test; the critical trim drives it to zero, and
     * NearbyMemoryBudget.process() is reached statically, so without restoring it the shrunk limit
     * would carry into later tests.
     */
    private long capacity;

    /** The stand-in radio, whose advertising the platform refuses with a given status. */
    private static final class Radio extends TestRadio {
        /**
         * Status code the advertising start fails with; zero means advertise normally through the
         * in-process radio.
         */
        final int refusal;

        Radio(int refusal) {
            this.refusal = refusal;
        }

        @Override public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
            // Only advertising is overridden; discovery and connections still go through
            // TestRadio. A nonzero refusal becomes a failed Task holding an ApiException with that
            // status, so Radio(8025) fails every startAdvertising call.
            return refusal == 0 ? inner.startAdvertising(name, serviceId, callback, options) : Tasks.forException(new ApiException(new Status(refusal)));
        }
    }

    @Before
    public void consent() {
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
        // Grants exactly the permissions NearbyRequirements lists for the running SDK level, so a
        // missing grant cannot be what fails a start.
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        capacity = NearbyMemoryBudget.process().snapshot().capacityBytes;
    }

    @After
    public void stop() throws Exception {
        // Stops every mesh made by peer(); the sleep gives them time to wind down before the
        // budget is reset and the next test begins.
        for (NearbySession session : sessions) session.mesh.stop();
        Thread.sleep(200);
        NearbyMemoryBudget.process().resizeLimit(capacity);
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Fifteen-second real-time deadline; each pass idles the main looper by 50 ms of shadow
        // time and sleeps 10 ms, so the test fails with "timed out" rather than hanging.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private NearbySession peer(String name, ConnectionsClient radio, List<String> errors) throws Exception {
        // A fresh P-256 key pair per peer, so two peers in one test get distinct identities.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair key = generator.generateKeyPair();
        // The folder is named after the peer, so a test that prepares files in a folder of that
        // name beforehand has the session read them.
        File folder = new File(app.getNoBackupFilesDir(), name);
        assertTrue(folder.isDirectory() || folder.mkdirs());
        Context own = new ContextWrapper(app) {
            @Override public File getNoBackupFilesDir() { return folder; }
        };
        // Built directly with the wrapped context, the radio and the key, rather than fetched
        // through NearbySession.existing().
        NearbySession session = new NearbySession(own, radio, key);
        sessions.add(session);
        session.attach(new NearbyMesh.Listener() {
            // Only errors are recorded; the other listener callbacks keep the listener's own
            // behaviour.
            @Override public void onError(String error) {
                errors.add(error);
            }
        });
        // Shown as the room screen shows it, which starts the mesh in public mode.
        session.showRoom(true);
        return session;
    }

    @Test
    public void radioStartRefusedForLocationShowsTheLocationProblem() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        // The test expects refusal status 8025 to be reported as "radio:location" and 8030 as
        // "radio:permissions"; each peer has its own error list, so one report cannot satisfy the
        // other wait.
        peer("a", new Radio(8025), errors);
        waitUntil(() -> errors.contains("radio:location"));
        List<String> others = new CopyOnWriteArrayList<>();
        peer("b", new Radio(8030), others);
        waitUntil(() -> others.contains("radio:permissions"));
    }

    /** An encryption key file that cannot be read fails the start and reports it. */
    @Test
    public void unreadableEncryptionKeyFailsTheStartAndReportsIt() throws Exception {
        File folder = new File(app.getNoBackupFilesDir(), "damaged");
        // The key file name the session reads in its folder; peer("damaged") below gets this same
        // folder, so the session meets these two bytes.
        File key = new File(folder, "nearby-encryption-v2");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        try {
            // A public key length over 256, which the key store refuses to read.
            Files.write(key.toPath(), new byte[] {(byte) 0xff, (byte) 0xff});
            List<String> errors = new CopyOnWriteArrayList<>();
            peer("damaged", new Radio(0), errors);
            // "storage:identity" is the error the test expects when the key file cannot be read.
            waitUntil(() -> errors.contains("storage:identity"));
        } finally {
            // Deleted in finally, so a later run using the same folder does not start from the
            // damaged file.
            key.delete();
        }
    }

    /** The verified-message cache of a room, which memory pressure empties. */
    private static Map<?, ?> verified(NearbySession session) throws Exception {
        // Reads through reflection the mesh's private "verified" field and then that cache's
        // "entries" map; the map itself is returned, so repeated calls observe it change.
        Field cache = NearbyMesh.class.getDeclaredField("verified");
        cache.setAccessible(true);
        Field entries = VerifiedMessageCache.class.getDeclaredField("entries");
        entries.setAccessible(true);
        return (Map<?, ?>) entries.get(cache.get(session.mesh));
    }

    @Test
    public void memoryTrimShrinksTheBudgetAndTheRoomsAtSevereLevels() throws Exception {
        List<String> errors = new CopyOnWriteArrayList<>();
        NearbySession a = peer("a", new Radio(0), errors);
        NearbySession b = peer("b", new Radio(0), errors);
        // Waits until both identities are set and each peer sees the other online, so the message
        // sent next has a receiver.
        waitUntil(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));
        a.mesh.sendContent(MeshContent.of("text").put("text", "hello"));
        // b's cache filling shows the message arrived and was verified, giving the later trim
        // something to empty.
        waitUntil(() -> {
            try {
                return !verified(b).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        ApplicationLoader loader = (ApplicationLoader) app;
        // UI_HIDDEN is a mild level: after idling and a short sleep, b's cache must still hold its
        // entry and the budget must stay above zero.
        loader.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(200);
        assertFalse("a hidden UI keeps the rooms' caches", verified(b).isEmpty());
        assertTrue(NearbyMemoryBudget.process().snapshot().capacityBytes > 0);

        // Memory info reporting low memory: 2 GiB total and 64 MiB available, below a 128 MiB
        // threshold, set before the critical trim.
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        low.lowMemory = true;
        low.totalMem = 2L << 30;
        low.availMem = 64L << 20;
        low.threshold = 128L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        loader.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // The capacity is checked at once, but the cache is only awaited, since it may not be
        // empty straight after the call.
        assertEquals(0, NearbyMemoryBudget.process().snapshot().capacityBytes);
        waitUntil(() -> {
            try {
                return verified(b).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
