/*
 * Holds a messaging server and a speech server per test, signs up two accounts, turns on manual
 * driving mode and has the second account send the first a message. It then expects the first
 * account's notification to be shown at once and no SpeechNotificationJobService job to be
 * pending. Setup points the client at both servers through system properties and clears the static
 * session cached in SpeechController by reflection. Teardown clears the account configs and
 * properties before stopping the servers.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.SpeechServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.TLRPC;

/**
 * While driving, a message notification is held until the speech job has its audio, then shown
 * with a read action that plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechNotificationsTest {
    /**
     * Both servers are created afresh by start before each test and stopped by stop after it.
     */
    private MessagingServer server;
    private SpeechServer speech;

    @Before
    public void start() throws Exception {
        KeyStoreStandIn.install();
        MessagingServer.Config config = new MessagingServer.Config();
        // The listed number is the first account's number, written in plain digits.
        config.premium.add("+79031400001");
        speech = new SpeechServer(0).start();
        server = new MessagingServer(0, config).start().speech(speech);
        // These properties route the client's connection to the local server's actual port and its
        // speech requests to the speech server.
        System.setProperty("tg.server.host", "127.0.0.1");
        System.setProperty("tg.server.port", String.valueOf(server.port()));
        System.setProperty("tg.speech.endpoint", speech.endpoint());
        // Every media source reports a 1000 ms duration with no preparation delay, so the shadow
        // player can prepare any audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Field session = SpeechController.class.getDeclaredField("session");
        session.setAccessible(true);
        // The session is a static field, so one test's cached session would otherwise carry into
        // the next.
        session.set(null, null);
    }

    @After
    public void stop() {
        // Stops any playback first, so it does not outlive the test.
        MediaController.getInstance().cleanupPlayer(false, true);
        for (int a = 0; a < 2; a++) UserConfig.getInstance(a).clearConfig();
        // Cleared first, so that no reconnect dials the stopped server's port, which another process may take.
        for (String key : new String[]{"tg.server.host", "tg.server.port", "tg.speech.endpoint"}) System.clearProperty(key);
        server.stop();
        speech.stop();
    }

    @Test
    public void notificationIsNotHeldWhileDrivingWithoutTheSubscription() throws Exception {
        TLRPC.User ann = TestAccounts.signUp(server, 0, "+7 903 140-0001", "Ann");
        TLRPC.User bob = TestAccounts.signUp(server, 1, "+7 903 140-0002", "Bob");
        // Driving mode is switched on by hand.
        CarSpeechMode.setManualEnabled(true);
        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        TLRPC.TL_inputPeerUser peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = ann.id;
        send.peer = peer;
        send.message = "Dinner at 8?";
        // nanoTime gives each send a distinct random_id.
        send.random_id = System.nanoTime();
        TestAccounts.call(1, send);

        // Holding for read-aloud is Premium's, which on this server is the unpaid nearby
        // subscription: the message notifies at once and no speech job is scheduled.
        Notification shown = await(() -> notification(0, bob.id));
        // The shown notification's text is the message body.
        assertEquals("Dinner at 8?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A pending job for SpeechNotificationJobService would mean the notification had been held
        // for speech.
        assertTrue(scheduler.getAllPendingJobs().stream().noneMatch(job -> job.getService().getClassName().equals(SpeechNotificationJobService.class.getName())));
    }

    /**
     * Notifications are looked up by the tag "tg_dialog_" plus the account and an id that folds
     * the 64-bit dialog id into an int by xoring its halves. For example, 5 gives 5, and 2^32+1
     * gives 1 xor 1 = 0.
     */
    private static Notification notification(int account, long dialogId) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification("tg_dialog_" + account, (int) (dialogId ^ (dialogId >>> 32)));
    }

    /**
     * Returns the first non-null value. Between tries it idles the main looper and sleeps 20 ms,
     * and it fails after 10 seconds.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
