package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.app.NotificationManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.ui.LaunchActivity;

/**
 * The background service as the program starts it: the launch screen's resume brings the nearby
 * session to the front, NearbyService.apply starts the service, which posts notification 951
 * with Stop; Stop and the system's time limit turn the background off and stop the mesh.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyServiceTest {
    private final List<String> states = new ArrayList<>();

    @Before
    public void consent() throws Exception {
        // A session that an earlier class left would stand in for the one the launch screen brings up.
        stop();
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
    }

    @After
    public void stop() throws Exception {
        NearbySession session = NearbySession.existing();
        if (session != null) session.mesh.stop();
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ApplicationLoader.mainInterfacePaused = true;
    }

    /** Runs the service the program asked the system to start. */
    private static ServiceController<NearbyService> started(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("the service was started", intent);
        assertEquals(NearbyService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(NearbyService.class, intent).create().startCommand(0, 1);
    }

    /** Lets a second of looper time pass, in which the mesh worker publishes its state. */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void serviceRunsWithStopUntilStoppedOrTimedOut() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        NearbySession session = NearbySession.existing();
        assertNotNull("resume brings the session up", session);
        session.attach(new NearbyMesh.Listener() {
            @Override public void onState(String state, String identity, int peers, List<MeshMessage> messages) {
                states.add(state);
            }
        });

        ServiceController<NearbyService> service = started(app);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals(951, shadowOf(service.get()).getLastForegroundNotificationId());
        assertSame(shown, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(951));
        assertEquals(1, shown.actions.length);
        assertEquals("Stop", shown.actions[0].title.toString());
        idle();
        assertNotEquals("paused", states.get(states.size() - 1));

        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(NearbySettings.always());
        assertFalse(NearbySettings.personalReceiveBackground());
        idle();
        assertEquals("paused", states.get(states.size() - 1));

        // Turning the background on again starts the service anew; the time limit ends it as Stop does.
        NearbySettings.setAlways(true);
        idle();
        ServiceController<NearbyService> again = started(app);
        idle();
        assertNotEquals("paused", states.get(states.size() - 1));
        again.get().onTimeout(2, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        assertFalse(NearbySettings.always());
        idle();
        assertEquals("paused", states.get(states.size() - 1));
    }
}
