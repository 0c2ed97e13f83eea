/*
 * Each test runs against its own setup. The first signs up on a local MessagingServer reached by
 * the name localhost and waits until the resolver reports the address ready. The reconnect test
 * gives ServerReconnectPolicy a fake Environment, Clock, which records every requested delay and
 * moves time only when fail() fires the pending timer and then fails the pending probe. The
 * catalog test passes fixed text to ProxyCatalogSources.parse under different source URLs. The
 * probe test drives ProxyProbeBatch with a prober that answers inside the call.
 */
package org.telegram.tgnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.proxy.ProxyCatalog;
import org.telegram.messenger.proxy.ProxyCatalogSources;
import org.telegram.messenger.proxy.ProxyProbeBatch;
import org.telegram.owpengram.ServerAddressResolver;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;

/**
 * The connection's server address and reconnect rules, and the proxy discovery rules: a host name
 * is resolved before dialling, failed probes back off while connecting is paused, catalogs parse
 * from their formats, and a failed proxy probe is retried once.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    /**
     * Account slot for the sign-up test. Its config and controller are cleared in the finally
     * block so the slot is left empty.
     */
    private static final int A = 41;

    @Test
    public void hostNameIsResolvedForTheConnection() throws Exception {
        MessagingServer server = new MessagingServer(0).start();
        System.setProperty("tg.server.host", "localhost");
        System.setProperty("tg.server.port", String.valueOf(server.port()));
        try {
            TestAccounts.signUp(server, A, "+7 900 555-41-01", "Ann");
            // Polls every 20 ms for up to 10 s. Between checks it idles Robolectric's main looper,
            // which in paused mode only runs posted tasks when asked to.
            for (long end = System.currentTimeMillis() + 10000; !ServerAddressResolver.isReady(A); Thread.sleep(20)) {
                assertTrue("not resolved", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(ConnectionsManager.ConnectionStateConnected, ConnectionsManager.native_getConnectionState(A));
        } finally {
            UserConfig.getInstance(A).clearConfig();
            MessagesController.getInstance(A).cleanup();
            // TestAccounts.stop clears the properties before stopping the server.
            TestAccounts.stop(server);
        }
    }

    /** A clock that runs only when the test fires the pending timer; probes answer as the test says. */
    private static final class Clock implements ServerReconnectPolicy.Environment {
        /**
         * Last paused flag the policy reported for each account.
         */
        final Map<Integer, Boolean> paused = new HashMap<>();
        /**
         * Every delay passed to later(), in call order. The back-off assertions compare against
         * this list.
         */
        final List<Long> delays = new ArrayList<>();
        /**
         * Only the most recent timer and probe are held, and each Cancel returned sets its field
         * to null.
         */
        Runnable timer;
        Consumer<Boolean> probe;
        long now;

        public void paused(int account, boolean value) {
            paused.put(account, value);
        }

        public long now() {
            return now;
        }

        /**
         * Returns the delay unchanged, so the recorded delays equal the policy's base values
         * exactly.
         */
        public long jitter(long ms) {
            return ms;
        }

        public ServerReconnectPolicy.Cancel later(Runnable task, long delayMs) {
            delays.add(delayMs);
            timer = task;
            return () -> timer = null;
        }

        public ServerReconnectPolicy.Cancel probe(ServerReconnectPolicy.Endpoint endpoint, Consumer<Boolean> completion) {
            probe = completion;
            return () -> probe = null;
        }

        /**
         * Needs a recorded delay, a pending timer and a pending probe. It advances now by the last
         * delay, so the policy sees real elapsed time before the probe fails.
         */
        void fail() {
            now += delays.get(delays.size() - 1);
            timer.run();
            probe.accept(false);
        }
    }

    @Test
    public void failedProbesBackOffWhilePausedUntilConnected() {
        Clock clock = new Clock();
        ServerReconnectPolicy policy = new ServerReconnectPolicy(clock);
        // Both slots use the same host and port. Connecting on slot 2 later clears the paused flag
        // on both.
        policy.bind(1, new ServerReconnectPolicy.Endpoint("server.example", 2398));
        policy.bind(2, new ServerReconnectPolicy.Endpoint("server.example", 2398));
        for (int i = 0; i < 6; i++) clock.fail();
        assertTrue(clock.paused.get(1) && clock.paused.get(2));
        // 10 s regular check, then 2, 4, 8, 16, 32 s, capped at 60 s in the background.
        assertEquals(Arrays.asList(10000L, 2000L, 4000L, 8000L, 16000L, 32000L, 60000L), clock.delays);
        policy.foreground(1, true);
        clock.fail();
        // Once slot 1 is in the foreground, the next failure brings the delay back to 10 s from
        // the 60 s background cap.
        assertEquals(10000L, (long) clock.delays.get(clock.delays.size() - 1));
        // One member connecting resumes the whole group.
        policy.connected(2, true);
        assertFalse(clock.paused.get(1) || clock.paused.get(2));
    }

    @Test
    public void catalogsParseByTheirSourceFormat() throws Exception {
        // One MTProto link written with &amp; entities, a link inside an HTML comment, one inside
        // a script string, a single-quoted https socks link with credentials, and a socks link
        // with port 70000.
        String html = "<p><a href=\"tg://proxy?server=p1.example&amp;port=443&amp;secret=ee6a33f6a4666c1b0e69bda9d04357d0355949572dc95331be916c82\">a</a>"
                + "<!-- <a href=\"tg://socks?server=hidden.example&port=1\">x</a> -->"
                + "<script>var a = '<a href=\"tg://socks?server=script.example&port=2\">';</script>"
                + "<a href='https://t.me/socks?server=s1.example&port=1080&user=u&pass=p'>b</a>"
                + "<a href=\"tg://socks?server=bad.example&port=70000\">c</a></p>";
        List<ProxyCatalog.Entry> fromHtml = ProxyCatalogSources.parse("https://mtproto.ru/main.php", html);
        // Document order is kept, and only the first and fourth links parse: the commented and
        // scripted links and the out-of-range port are dropped.
        assertEquals(Arrays.asList("p1.example:443", "s1.example:1080"), names(fromHtml));
        // The second entry's user comes from its user parameter.
        assertEquals("u", fromHtml.get(1).user);
        // A link list takes bare links; the same text under an HTML source finds no anchors.
        String links = "tg://socks?server=s2.example&port=1081\nhttps://t.me/proxy?server=p2.example&port=8443&secret=dd0123456789abcdef0123456789abcdef\n";
        assertEquals(Arrays.asList("s2.example:1081", "p2.example:8443"), names(ProxyCatalogSources.parse("https://raw.githubusercontent.com/collector-user/telegram-proxy-collector/main/socks5.txt", links)));
        assertTrue(ProxyCatalogSources.parse("https://mtproto.ru/example-other.php", links).isEmpty());
        // allowed rejects a non-default port and plain http on a host that is otherwise accepted.
        assertFalse(ProxyCatalogSources.allowed("https://mtproto.ru:8443/main.php"));
        assertFalse(ProxyCatalogSources.allowed("http://mtproto.ru/main.php"));
    }

    /**
     * Turns entries into "host:port" strings so order and identity can be checked in one
     * assertion.
     */
    private static List<String> names(List<ProxyCatalog.Entry> entries) {
        List<String> names = new ArrayList<>();
        for (ProxyCatalog.Entry entry : entries) names.add(entry.host + ":" + entry.port);
        return names;
    }

    @Test
    public void failedProbeIsRetriedOnce() {
        ProxyCatalog.Entry flaky = new ProxyCatalog.Entry("flaky.example", 1080, "", "", "");
        ProxyCatalog.Entry dead = new ProxyCatalog.Entry("dead.example", 1080, "", "", "");
        Map<String, Integer> calls = new HashMap<>();
        List<ProxyProbeBatch.Result> done = new ArrayList<>();
        // The prober answers inside the call: dead always fails with -1, and flaky fails once,
        // then reports 80 on its second call.
        new ProxyProbeBatch(Arrays.asList(dead, flaky), (entry, callback) -> {
            int call = calls.merge(entry.host, 1, Integer::sum);
            callback.result(entry == flaky && call == 2 ? 80 : -1);
        }, new ProxyProbeBatch.Listener() {
            public void progress(int checked, int total) {
            }

            public void complete(List<ProxyProbeBatch.Result> results) {
                done.addAll(results);
            }
        }, 1).start();
        // Each entry was probed exactly twice, so a failure gets one retry and the dead entry is
        // not tried a third time.
        assertEquals(2, (int) calls.get("flaky.example"));
        assertEquals(2, (int) calls.get("dead.example"));
        // Working proxies sort first.
        assertSame(flaky, done.get(0).entry);
        assertEquals(80, done.get(0).ping);
        // The entry that never answered keeps ping -1 and sorts after the working one.
        assertEquals(-1, done.get(1).ping);
    }
}
