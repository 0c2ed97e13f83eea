/*
 * Runs a single MaxConnection against a local MaxServer: the handshake, matching answers to
 * requests by sequence, failing pending and later requests once the server stops, and a failed
 * connect to an unreachable server. One test also checks that MaxAccounts loads without a session
 * file. The Events listener counts down dropped on disconnect, and the server counts down held
 * when the unanswered opcode arrives, so tests can wait on both latches. call waits up to five
 * seconds for each callback.
 */
package org.telegram.messenger.max;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.stubserver.MaxServer;

@RunWith(RobolectricTestRunner.class)
public class MaxConnectionTest {
    /**
     * Opened once the server has received the held request, so the stop comes only while that
     * request is pending.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    /**
     * Opened by disconnected().
     */
    private final CountDownLatch dropped = new CountDownLatch(1);
    private MaxServer server;
    private MaxConnection connection;

    @Before
    public void start() throws Exception {
        // Opcode 99 is held unanswered, so a request can be pending when the server stops.
        server = new MaxServer(0) {
            @Override
            protected JSONObject answer(MaxFrame request) {
                if (request.opcode != 99) return super.answer(request);
                held.countDown();
                return null;
            }
        }.start();
        // The server was started on port 0, so the real port is read back from it.
        System.setProperty("tg.max.host", "127.0.0.1");
        System.setProperty("tg.max.port", Integer.toString(server.port()));
        // Built without connecting; each test calls connect itself, and one does so only after
        // stopping the server.
        connection = new MaxConnection(new MaxConnection.Events() {
            @Override
            public void event(MaxFrame frame) {
            }

            @Override
            public void disconnected() {
                dropped.countDown();
            }
        });
    }

    @After
    public void stop() {
        connection.close();
        server.stop();
        System.clearProperty("tg.max.host");
        System.clearProperty("tg.max.port");
    }

    private Object[] call(java.util.function.Consumer<MaxConnection.Callback> send) throws Exception {
        BlockingQueue<Object[]> answers = new ArrayBlockingQueue<>(1);
        send.accept((response, error) -> answers.add(new Object[]{response, error}));
        Object[] answer = answers.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    @Test
    public void handshakeAndRequestsMatchBySequence() throws Exception {
        Object[] config = call(cb -> connection.connect("device-1", cb));
        assertNull(config[1]);
        // The handshake answer is a config object that must enable phone auth, and the server
        // records the device id.
        assertTrue(((JSONObject) config[0]).getBoolean("phone-auth-enabled"));
        assertEquals("device-1", server.devices().get(0));
        // Two requests in flight: each callback gets the answer carrying its own sequence.
        BlockingQueue<Object[]> first = new ArrayBlockingQueue<>(1), second = new ArrayBlockingQueue<>(1);
        // HISTORY before login fails with not_logged_in, while a second handshake succeeds with a
        // time field.
        connection.request(MaxOps.HISTORY, MaxConnection.json("chatId", 0), (r, e) -> first.add(new Object[]{r, e}));
        connection.request(MaxConnection.OP_HANDSHAKE, MaxConnection.json("deviceId", "device-2"), (r, e) -> second.add(new Object[]{r, e}));
        Object[] error = first.poll(5, TimeUnit.SECONDS), ok = second.poll(5, TimeUnit.SECONDS);
        assertEquals("not_logged_in", error[1]);
        assertNull(error[0]);
        assertNull(ok[1]);
        assertTrue(((JSONObject) ok[0]).has("time"));
    }

    @Test
    public void serverStopDisconnectsAndFailsPending() throws Exception {
        assertNull(call(cb -> connection.connect("device-1", cb))[1]);
        BlockingQueue<String> failed = new ArrayBlockingQueue<>(1);
        connection.request(99, new JSONObject(), (r, e) -> failed.add(e));
        assertTrue(held.await(5, TimeUnit.SECONDS));
        // Stopped only after held opened, so request 99 is still in flight.
        server.stop();
        assertTrue(dropped.await(5, TimeUnit.SECONDS));
        assertEquals("connection_lost", failed.poll(5, TimeUnit.SECONDS));
        // After the drop, a new request fails with connection_lost rather than going unanswered.
        assertEquals("connection_lost", call(cb -> connection.request(17, new JSONObject(), cb))[1]);
    }

    @Test
    public void unreachableServerFailsConnect() throws Exception {
        server.stop();
        // Connecting to a stopped port yields connect_failed through the callback.
        assertEquals("connect_failed", call(cb -> connection.connect("device-1", cb))[1]);
    }

    @Test
    public void accountsLoadOffMainThreadThenNotify() throws Exception {
        // No session file here: the list loads empty, and the watcher hears it on the main thread.
        boolean[] notified = {false};
        // The instance is shared by the tests of one run: it may have loaded already.
        boolean loaded = MaxAccounts.get().ready();
        MaxAccounts.get().watch(() -> notified[0] = true);
        // Up to 100 rounds of 20 ms, idling the main looper so the watcher's notification can run.
        for (int i = 0; i < 100 && !MaxAccounts.get().ready(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(MaxAccounts.get().ready());
        // If the list had loaded before watch was called, no notification is owed, hence the or.
        assertTrue(loaded || notified[0]);
        assertTrue(MaxAccounts.get().accounts().isEmpty());
    }
}
