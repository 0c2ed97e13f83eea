package org.telegram.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.SpeechServer;
import org.telegram.stubserver.TestAccounts;

/**
 * The speech service rules the read-aloud jobs rest on: the session is fetched once and reused per
 * account, the service's 402 and 429 answers reach callers as their codes, and the held
 * notification job keeps its own id, which the recovery job's scheduling leaves alone.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechRulesTest {
    private MessagingServer server;
    private SpeechServer speech;

    @Before
    public void start() throws Exception {
        MessagingServer.Config config = new MessagingServer.Config();
        config.premium.add("+79031200001");
        speech = new SpeechServer(0).start();
        server = new MessagingServer(0, config).start().speech(speech);
        System.setProperty("tg.server.host", "127.0.0.1");
        System.setProperty("tg.server.port", String.valueOf(server.port()));
        System.setProperty("tg.speech.endpoint", speech.endpoint());
        // The cached session belongs to the process; each test starts without one.
        Field session = SpeechController.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(null, null);
    }

    @After
    public void stop() {
        for (int a = 0; a < 2; a++) UserConfig.getInstance(a).clearConfig();
        // Cleared first, so that no reconnect dials the stopped server's port, which another process may take.
        for (String key : new String[]{"tg.server.host", "tg.server.port", "tg.speech.endpoint"}) System.clearProperty(key);
        server.stop();
        speech.stop();
    }

    @Test
    public void sessionIsReusedForItsAccountOnly() {
        TestAccounts.signUp(server, 0, "+7 903 120-0001", "Ann");
        TestAccounts.signUp(server, 1, "+7 903 120-0002", "Bob");
        String first = session(0).optString("token");
        assertEquals(first, session(0).optString("token"));
        String other = session(1).optString("token");
        assertNotEquals(first, other);
        // Switching back fetches a new session rather than reusing the other account's.
        assertNotEquals(other, session(0).optString("token"));
    }

    @Test
    public void paymentAndBusyAnswersGiveTheirCodes() throws Exception {
        TestAccounts.signUp(server, 0, "+7 903 120-0001", "Ann");
        TestAccounts.signUp(server, 1, "+7 903 120-0002", "Bob");
        JSONObject privateText = new JSONObject().put("text", "Hello").put("voice", "default").put("server_only", true);
        // Without Premium private text is refused; Premium without Plus refuses the own voice.
        assertEquals("premium_required", request(1, "/synthesize", privateText));
        assertEquals("premium_plus_required", request(0, "/voice", new JSONObject().put("enabled", true)));
        assertEquals("premium_plus_required", request(0, "/synthesize", new JSONObject(privateText.toString()).put("voice", "self")));
        for (int i = 0; i < SpeechServer.MAX_OPEN_JOBS; i++) assertNull(request(0, "/synthesize", privateText));
        assertEquals("busy", request(0, "/synthesize", privateText));
    }

    @Test
    public void heldNotificationJobKeepsItsOwnId() throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Method schedule = SpeechNotifications.class.getDeclaredMethod("schedule");
        schedule.setAccessible(true);
        schedule.invoke(null);
        // With no account to recover, the recovery job cancels its own ids only.
        NotificationRecoveryJob.schedule(RuntimeEnvironment.getApplication());
        List<Integer> pending = new ArrayList<>();
        for (JobInfo job : scheduler.getAllPendingJobs()) pending.add(job.getId());
        assertEquals(1, pending.size());
        assertNotEquals(NotificationRecoveryJob.ID, (int) pending.get(0));
        assertNotEquals(NotificationRecoveryJob.CLOUD_ID, (int) pending.get(0));
    }

    private static JSONObject session(int account) {
        AtomicReference<JSONObject> result = new AtomicReference<>();
        SpeechController.sessionFor(account, (data, error) -> result.set(data != null ? data : new JSONObject()));
        return await(result);
    }

    /** The error code of the request, null when it succeeded. */
    private static String request(int account, String path, JSONObject body) {
        AtomicReference<String> result = new AtomicReference<>();
        SpeechController.requestFor(account, path, body, (data, error) -> result.set(error == null ? "" : error));
        String error = await(result);
        return error.isEmpty() ? null : error;
    }

    private static <T> T await(AtomicReference<T> value) {
        long end = System.currentTimeMillis() + 10000;
        while (value.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return value.get();
    }
}
