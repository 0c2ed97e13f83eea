package org.telegram.messenger.nearby;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;


import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.telegram.stubserver.KeyStoreStandIn;

/** Test devices: nearby sessions in one process, each on folders of its own, over the Nearby Connections stand-in. */
final class NearbyDevices {
    final List<Device> devices = new ArrayList<>();

    /** One device; its radio never sees the peers named in {@code hidden}. */
    final class Device extends TestRadio {
        final File folder;
        final KeyPair key;
        final String id;
        final NearbySession session;

        Device(String name, KeyPair key) throws Exception {
            this.key = key;
            id = MeshMessage.fingerprint(key.getPublic());
            Context app = RuntimeEnvironment.getApplication();
            folder = new File(app.getNoBackupFilesDir(), name);
            assertTrue(folder.isDirectory() || folder.mkdirs());
            Context own = new ContextWrapper(app) {
                @Override public File getNoBackupFilesDir() { return folder; }
                @Override public File getDatabasePath(String db) { return db.startsWith("/") ? new File(db) : new File(folder, db); }
            };
            session = new NearbySession(own, this, key);
            devices.add(this);
        }

        /** Becomes the program's session, as NearbySession.get() would have made it. */
        Device program() throws Exception {
            Field instance = NearbySession.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, session);
            return this;
        }

        /** Shows the room as its screen does, which starts the mesh in public mode. */
        Device open() {
            session.showRoom(true);
            return this;
        }

        boolean linked(Device other) {
            MeshParticipant participant = session.participant(other.id);
            return participant != null && participant.direct;
        }
    }

    static KeyPair ecKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** Radios and location on, nearby permissions granted, the room agreed to and visible, relaying on. */
    static void consent() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
        NearbySettings.setVisible(true);
        NearbySettings.setRelay(true);
    }

    /** Ends calls, stops every mesh, the program's own included, until paused, and drops the program's session. */
    void stop() throws Exception {
        List<NearbySession> sessions = new ArrayList<>();
        for (Device device : devices) sessions.add(device.session);
        if (NearbySession.existing() != null && !sessions.contains(NearbySession.existing())) sessions.add(NearbySession.existing());
        for (NearbySession session : sessions) session.directCall.end();
        waitUntil(() -> sessions.stream().noneMatch(session -> session.directCall.busy()), 10_000);
        Field state = NearbyMesh.class.getDeclaredField("state");
        state.setAccessible(true);
        for (NearbySession session : sessions) session.mesh.stop();
        waitUntil(() -> sessions.stream().allMatch(session -> {
            try {
                return "paused".equals(state.get(session.mesh));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }), 10_000);
        Thread.sleep(300);
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The mesh worker's delayed work runs on the looper clock, which moves only here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
