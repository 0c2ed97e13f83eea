/*
 * Drives the MaxAccounts engine end to end against a local MaxServer: sign-in by code, two-factor
 * password and QR approval, restart from stored accounts, a lost token or connection, pushed
 * messages, the outbox, uploads, the SOCKS proxy and read-mark throttling. start points
 * MaxAccounts at the server through the tg.max.host and tg.max.port system properties before
 * restarting it, and stop tears the pieces down again. Sign-in screens are imitated with raw
 * MaxConnection links, awaited with a blocking queue. Engine calls are awaited by idling the
 * Robolectric main looper.
 */
package org.telegram.messenger.max;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MaxServer;
import org.telegram.stubserver.MediaHost;
import org.telegram.stubserver.Socks5Server;

@RunWith(RobolectricTestRunner.class)
public class MaxAccountsTest {
    /**
     * Two phone numbers the server signs in by code; BEN is also given a password in the
     * two-factor test.
     */
    private static final String ANN = "+79990001111", BEN = "+79990002222";
    /**
     * Payload of each READ request the server receives; a synchronized list, as the server's
     * answer method adds to it while the test polls its size.
     */
    private final List<JSONObject> reads = Collections.synchronizedList(new ArrayList<>());
    private MaxServer server;
    /**
     * Every link opened by link(), closed in stop so no socket outlives its test.
     */
    private final List<MaxConnection> links = new ArrayList<>();

    @Before
    public void start() throws Exception {
        KeyStoreStandIn.install();
        // Op 999 is held unanswered; read marks are counted as they arrive.
        server = new MaxServer(0) {
            @Override
            protected JSONObject answer(MaxFrame request) {
                if (request.opcode == 999) return null;
                if (request.opcode == MaxOps.READ) reads.add(request.payload);
                return super.answer(request);
            }
        }.start();
        // The server was started on port 0, so the system picked a free port, read back with
        // port().
        System.setProperty("tg.max.host", "127.0.0.1");
        System.setProperty("tg.max.port", Integer.toString(server.port()));
        // Restarted only after the properties are set; ready() must turn true before any account
        // call.
        MaxAccounts.restart();
        await(() -> MaxAccounts.get().ready());
    }

    @After
    public void stop() {
        for (MaxConnection link : links) link.close();
        MaxAccounts.restart();
        server.stop();
        System.clearProperty("tg.max.host");
        System.clearProperty("tg.max.port");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to ten seconds, idling the main looper each round so posted callbacks run;
        // the final assert turns a timeout into a failure instead of a silent return.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    /** Runs an engine call and waits (running the main looper) for its callback. */
    private static Object[] engine(Consumer<MaxConnection.Callback> call) throws InterruptedException {
        // The callback is expected on the main looper, which this thread idles inside await, so a
        // plain list does.
        List<Object[]> box = new ArrayList<>();
        call.accept((response, error) -> box.add(new Object[]{response, error}));
        await(() -> !box.isEmpty());
        // Index 0 holds the response JSON and index 1 the error string, null on success.
        return box.get(0);
    }

    private MaxConnection link(String device) throws Exception {
        MaxConnection link = new MaxConnection(new MaxConnection.Events() {
            public void event(MaxFrame frame) {
            }

            public void disconnected() {
            }
        });
        links.add(link);
        // connect performs the handshake; a null error means the link can take sign-in requests.
        assertNull(call(cb -> link.connect(device, cb))[1]);
        return link;
    }

    /** A sign-in link's request, answered on its reader thread. */
    private static Object[] call(Consumer<MaxConnection.Callback> send) throws InterruptedException {
        // Capacity one: a second answer to the same request would make add throw on the answering
        // thread.
        BlockingQueue<Object[]> answer = new ArrayBlockingQueue<>(1);
        send.accept((response, error) -> answer.add(new Object[]{response, error}));
        // Waits at most five seconds; null means no callback came and fails with "no answer".
        Object[] result = answer.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer", result);
        return result;
    }

    private static JSONObject ok(Object[] result) {
        // The error string doubles as the assertion message, so a failure shows the server's error
        // code.
        assertNull((String) result[1], result[1]);
        return (JSONObject) result[0];
    }

    /** The phone path of the sign-in screen up to the answer of op 18. */
    private JSONObject code(MaxConnection link, String phone) throws Exception {
        // The test expects an empty captcha link and then passes an empty captchaToken to
        // START_AUTH.
        assertEquals("", ok(call(cb -> link.request(MaxOps.CAPTCHA, MaxConnection.json("source", "auth", "identifier", phone), cb))).optString("link"));
        JSONObject started = ok(call(cb -> link.request(MaxOps.START_AUTH, MaxConnection.json("phone", phone, "type", "START_AUTH", "language", "en", "captchaToken", ""), cb)));
        // The code comes from server.lastCode for this phone; the answer carries either a login
        // token or a password challenge.
        return ok(call(cb -> link.request(MaxOps.CHECK_CODE, MaxConnection.json("token", started.optString("token"),
                "verifyCode", server.lastCode(phone), "authTokenType", "CHECK_CODE"), cb)));
    }

    private static String loginToken(JSONObject answer) throws Exception {
        // Where the login token sits in a CHECK_CODE, PASSWORD or QR_LOGIN answer.
        return answer.getJSONObject("tokenAttrs").getJSONObject("LOGIN").getString("token");
    }

    /** Op 19 with the token, then MaxAccounts.add, as the sign-in screen ends; gives the uuid. */
    private String add(MaxConnection link, String device, String token) throws Exception {
        // The LOGIN answer is handed on to MaxAccounts.add together with the device id and token.
        JSONObject sync = ok(call(cb -> link.request(MaxOps.LOGIN, MaxConnection.json("token", token, "chatsCount", 40), cb)));
        String uuid = ok(engine(cb -> MaxAccounts.get().add(device, token, sync, cb))).getString("uuid");
        // add answering is not enough: the test also waits until the account's own connection
        // reports online.
        await(() -> "online".equals(MaxAccounts.get().account(uuid).state));
        return uuid;
    }

    private String signIn(String phone) throws Exception {
        MaxConnection link = link("device-" + phone);
        // The sign-in link and the stored account use the same device id.
        return add(link, "device-" + phone, loginToken(code(link, phone)));
    }

    private static List<MaxModels.Message> messages(String uuid, long chat) throws InterruptedException {
        List<List<MaxModels.Message>> box = new ArrayList<>();
        // messages delivers through a consumer; box::add collects it and await idles the looper
        // until it arrives.
        MaxAccounts.get().messages(uuid, chat, box::add);
        await(() -> !box.isEmpty());
        return box.get(0);
    }

    @Test
    public void signInByCodeStoresAnOnlineAccount() throws Exception {
        String uuid = signIn(ANN);
        MaxModels.Account account = MaxAccounts.get().account(uuid);
        // self is the server's user id for the phone, owner maps that id back to the same account
        // object, and chat 0 exists right after sign-in.
        assertEquals(server.user(ANN), account.self);
        assertSame(account, MaxAccounts.get().owner(account.self));
        assertNotNull("Saved Messages", account.chat(0));
        assertEquals("", account.error);
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        MaxConnection link = link("device-wrong");
        JSONObject started = ok(call(cb -> link.request(MaxOps.START_AUTH, MaxConnection.json("phone", ANN, "captchaToken", ""), cb)));
        // Picks whichever of the two six-digit strings differs from the issued code, so the guess
        // is wrong in every run.
        String wrong = server.lastCode(ANN).equals("000000") ? "111111" : "000000";
        Object[] answer = call(cb -> link.request(MaxOps.CHECK_CODE, MaxConnection.json("token", started.optString("token"), "verifyCode", wrong), cb));
        assertEquals("verify.code_wrong", answer[1]);
    }

    @Test
    public void twoFactorPasswordAfterTheCode() throws Exception {
        // The password ends in a space; the first attempt without it must fail, so the password is
        // compared untrimmed.
        server.password(BEN, "sesame ");
        MaxConnection link = link("device-2fa");
        // With a password set, CHECK_CODE answers with a passwordChallenge trackId instead of a
        // token.
        String track = code(link, BEN).getJSONObject("passwordChallenge").getString("trackId");
        assertEquals("password.invalid", call(cb -> link.request(MaxOps.PASSWORD, MaxConnection.json("trackId", track, "password", "sesame"), cb))[1]);
        String token = loginToken(ok(call(cb -> link.request(MaxOps.PASSWORD, MaxConnection.json("trackId", track, "password", "sesame "), cb))));
        assertEquals(server.user(BEN), MaxAccounts.get().account(add(link, "device-2fa", token)).self);
    }

    @Test
    public void qrSignInOnceASignedInDeviceApproves() throws Exception {
        String first = signIn(ANN);
        MaxConnection link = link("device-qr");
        String track = ok(call(cb -> link.request(MaxOps.QR_START, new JSONObject(), cb))).getString("trackId");
        // Before approval, the status reports loginAvailable false and QR_LOGIN fails with
        // qr.not_approved.
        JSONObject waiting = ok(call(cb -> link.request(MaxOps.QR_STATUS, MaxConnection.json("trackId", track), cb)));
        assertFalse(waiting.getJSONObject("status").getBoolean("loginAvailable"));
        assertEquals("qr.not_approved", call(cb -> link.request(MaxOps.QR_LOGIN, MaxConnection.json("trackId", track), cb))[1]);
        // Approval comes from the account already signed in, through the engine's generic query.
        ok(engine(cb -> MaxAccounts.get().query(first, MaxOps.QR_APPROVE, MaxConnection.json("trackId", track), cb)));
        JSONObject ready = ok(call(cb -> link.request(MaxOps.QR_STATUS, MaxConnection.json("trackId", track), cb)));
        assertTrue(ready.getJSONObject("status").getBoolean("loginAvailable"));
        String token = loginToken(ok(call(cb -> link.request(MaxOps.QR_LOGIN, MaxConnection.json("trackId", track), cb))));
        JSONObject sync = ok(call(cb -> link.request(MaxOps.LOGIN, MaxConnection.json("token", token), cb)));
        // The QR link logs in as the approving user, Ann.
        assertEquals(server.user(ANN), sync.getJSONObject("profile").getJSONObject("contact").getLong("id"));
    }

    @Test
    public void storedAccountComesBackOnlineAfterRestart() throws Exception {
        String uuid = signIn(ANN);
        // The restart drops the in-memory instance; the account must come back from storage and
        // reconnect by itself.
        MaxAccounts.restart();
        await(() -> MaxAccounts.get().ready());
        assertNotNull("read from the vault", MaxAccounts.get().account(uuid));
        await(() -> "online".equals(MaxAccounts.get().account(uuid).state));
        assertEquals(server.user(ANN), MaxAccounts.get().account(uuid).self);
    }

    @Test
    public void forgottenTokenGivesAuthRequired() throws Exception {
        String uuid = signIn(ANN);
        // server.forget makes Ann's stored token unusable, so the reconnect is refused.
        server.forget(ANN);
        MaxAccounts.get().reconnect(uuid);
        await(() -> "auth_required".equals(MaxAccounts.get().account(uuid).error));
        assertEquals("offline", MaxAccounts.get().account(uuid).state);
        // Engine calls on that account then fail with the same auth_required error.
        assertEquals("auth_required", engine(cb -> MaxAccounts.get().history(uuid, 0, 0, cb))[1]);
    }

    @Test
    public void dropFailsPendingRequests() throws Exception {
        String uuid = signIn(ANN);
        List<Object[]> box = new ArrayList<>();
        // Op 999 is never answered (see start), so the request is still pending when the server
        // stops.
        MaxAccounts.get().query(uuid, 999, new JSONObject(), (r, e) -> box.add(new Object[]{r, e}));
        server.stop();
        await(() -> !box.isEmpty());
        // The pending callback gets connection_lost, and the account then reads offline.
        assertEquals("connection_lost", box.get(0)[1]);
        await(() -> "offline".equals(MaxAccounts.get().account(uuid).state));
    }

    @Test
    public void pushFromAnotherUserReachesWatcher() throws Exception {
        String uuid = signIn(ANN);
        long ann = server.user(ANN);
        // Ben signs in on a raw link, not through MaxAccounts, so only Ann's account belongs to
        // the engine.
        MaxConnection ben = link("device-ben");
        String token = loginToken(code(ben, BEN));
        ok(call(cb -> ben.request(MaxOps.LOGIN, MaxConnection.json("token", token), cb)));
        // The test addresses the dialog between the two users by the XOR of their ids.
        long chat = ann ^ server.user(BEN);
        int[] heard = {0};
        Runnable watcher = () -> heard[0]++;
        MaxAccounts.get().watch(watcher);
        try {
            ok(call(cb -> ben.request(MaxOps.SEND, MaxConnection.json("chatId", chat, "message", MaxConnection.json("text", "hello Ann", "cid", -1L)), cb)));
            // The wait needs both a watcher call and the new chat present in Ann's account.
            await(() -> MaxAccounts.get().account(uuid).chat(chat) != null && heard[0] > 0);
        } finally {
            // Unwatched in finally so no counting watcher stays on the shared instance.
            MaxAccounts.get().unwatch(watcher);
        }
        List<MaxModels.Message> list = messages(uuid, chat);
        assertEquals("hello Ann", list.get(list.size() - 1).text);
        // The pushed message from Ben leaves exactly one unread in Ann's copy of the chat.
        assertEquals(1, MaxAccounts.get().account(uuid).chat(chat).unread);
    }

    @Test
    public void outboxRowUntilTheServerConfirms() throws Exception {
        String uuid = signIn(ANN);
        List<Object[]> sent = new ArrayList<>();
        MaxAccounts.get().send(uuid, 0, "note to self", null, (r, e) -> sent.add(new Object[]{r, e}));
        // Read before the send's callback is seen; the test expects the last row to still be the
        // local outbox row.
        List<MaxModels.Message> before = messages(uuid, 0);
        MaxModels.Message row = before.get(before.size() - 1);
        assertTrue(row.id, row.local());
        assertEquals("sending", row.state);
        assertEquals("local:" + row.cid, row.id);
        await(() -> !sent.isEmpty());
        JSONObject confirmed = ok(sent.get(0)).getJSONObject("message");
        List<MaxModels.Message> after = messages(uuid, 0);
        // After confirmation the chat holds exactly one message: the local row was replaced by the
        // server's id, keeping its cid and clearing its state.
        assertEquals(1, after.size());
        assertEquals(confirmed.getString("id"), after.get(0).id);
        assertEquals(row.cid, after.get(0).cid);
        assertEquals("", after.get(0).state);
    }

    @Test
    public void uploadSlotThenSendThenFileLink() throws Exception {
        // A separate media host on a free port; the path of its certificate goes into
        // tg.max.trust.
        MediaHost media = new MediaHost(0).start();
        System.setProperty("tg.max.trust", MediaHost.certificate().getPath());
        try {
            // The server is told of the media host before Ann signs in.
            server.media(media);
            String uuid = signIn(ANN);
            File source = new File(ApplicationLoader.applicationContext.getCacheDir(), "plan.txt");
            Files.write(source.toPath(), "the plan".getBytes(StandardCharsets.UTF_8));
            // The upload answers with an attachment object of _type FILE, which is sent as is in
            // the attaches array.
            JSONObject attachment = ok(engine(cb -> MaxAccounts.get().upload(uuid, Uri.fromFile(source), false, cb)));
            assertEquals("FILE", attachment.getString("_type"));
            JSONObject message = ok(engine(cb -> MaxAccounts.get().send(uuid, 0, "", new JSONArray().put(attachment), cb))).getJSONObject("message");
            // The server assigns fileId; file() trades the message id and fileId for a URL that
            // MaxMedia.allowed must accept.
            long file = message.getJSONArray("attaches").getJSONObject(0).getLong("fileId");
            String id = message.getString("id");
            String url = ok(engine(cb -> MaxAccounts.get().file(uuid, 0, id, file, cb))).getString("url");
            assertTrue(url, MaxMedia.allowed(url));
            List<File> got = new ArrayList<>();
            // The download callback receives the local File, whose bytes must match what was
            // uploaded.
            MaxMedia.download(uuid, url, "plan.txt", (downloaded, error) -> got.add(downloaded));
            await(() -> !got.isEmpty());
            assertEquals("the plan", new String(Files.readAllBytes(got.get(0).toPath()), StandardCharsets.UTF_8));
        } finally {
            // Cleanup sits in finally so the trust property and the media host do not leak into
            // later tests.
            media.stop();
            System.clearProperty("tg.max.trust");
        }
    }

    @Test
    public void accountLinkGoesThroughSocksWhenSelected() throws Exception {
        String uuid = signIn(ANN);
        // Local SOCKS5 server that records each tunnel target in connects().
        Socks5Server socks = new Socks5Server(0, "", "").start();
        try {
            // Both the current proxy and proxy_enabled are set before MaxProxy.select turns the
            // proxy on for this account.
            SharedConfig.currentProxy = new SharedConfig.ProxyInfo("127.0.0.1", socks.port(), "", "", "");
            MessagesController.getGlobalMainSettings().edit().putBoolean("proxy_enabled", true).commit();
            MaxProxy.select(uuid, true);
            // The recorded target is the Max server's own address, showing the account link went
            // through SOCKS.
            await(() -> socks.connects().contains("127.0.0.1:" + server.port()));
            await(() -> "online".equals(MaxAccounts.get().account(uuid).state));
            // A proxy with a secret cannot carry the link, and there is no direct fallback.
            SharedConfig.currentProxy = new SharedConfig.ProxyInfo("127.0.0.1", socks.port(), "", "", "abcd");
            MaxAccounts.get().reconnect(uuid);
            await(() -> "offline".equals(MaxAccounts.get().account(uuid).state));
        } finally {
            socks.stop();
            // Reset even on failure, as SharedConfig and the main settings are global.
            SharedConfig.currentProxy = null;
            MessagesController.getGlobalMainSettings().edit().putBoolean("proxy_enabled", false).commit();
        }
    }

    @Test
    public void readMarksAreThrottled() throws Exception {
        String uuid = signIn(ANN);
        long now = System.currentTimeMillis();
        // The first mark is for message 101; the second, newer one for 102 has to queue behind it.
        MaxAccounts.get().read(uuid, 0, "101", now - 10_000);
        MaxAccounts.get().read(uuid, 0, "102", now + 5_000);
        await(() -> reads.size() == 1);
        // The second mark waits for the first answer, then for the one-second spacing.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, reads.size());
        // The first request names message 101 as a number, not the string passed to read.
        assertEquals(101L, reads.get(0).getLong("messageId"));
        // idleFor moves the looper clock on by one second, which releases the queued mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> reads.size() == 2);
        // The mark field carries the time passed to read, here now + 5000.
        assertEquals(now + 5_000, reads.get(1).getLong("mark"));
        // Nothing newer: no further mark.
        MaxAccounts.get().read(uuid, 0, "101", now - 10_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(50);
        assertEquals(2, reads.size());
    }

    @Test
    public void messageSentBeforeTheFirstMarkIsAnsweredIsMarkedToo() throws Exception {
        String uuid = signIn(ANN);
        long now = System.currentTimeMillis();
        MaxAccounts.get().read(uuid, 0, "101", now - 10_000);
        // Both times lie in the past, yet the second mark still goes out once the first is
        // answered and a second has passed.
        MaxAccounts.get().read(uuid, 0, "102", now - 5_000);
        await(() -> reads.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> reads.size() == 2);
        // The second request names message 102.
        assertEquals(102L, reads.get(1).getLong("messageId"));
    }
}
