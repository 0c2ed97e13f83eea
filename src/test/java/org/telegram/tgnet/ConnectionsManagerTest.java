/*
 * Runs ConnectionsManager requests end to end against one in-process MessagingServer, configured
 * for the email auth mode with corporate LDAP and a single LDAP user. Before each test the
 * tg.server.host and tg.server.port properties point the built-in tg-ru server at that server's
 * local port. Each test uses its own account slot, 1 to 6, so sign-in and session state from one
 * test cannot change another test's result. The call helper binds the slot to tg-ru, refreshes the
 * connection settings, sends the request and blocks on a latch for up to 10 s. The last test skips
 * the helper and checks a proxy through a one-connection SOCKS5 relay on loopback.
 */
package org.telegram.tgnet;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.stubserver.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsManagerTest {
    /**
     * One instance for the whole class, created in startServer and stopped in stopServer. Every
     * test talks to it, so its codes and users are shared.
     */
    private static MessagingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        MessagingServer.Config config = new MessagingServer.Config();
        config.authMode = "email";
        config.corporateLdap = true;
        config.ldapUsers.put("ann", "secret");
        // Port 0 asks for any free port, and server.port() later reports the one in use.
        server = new MessagingServer(0, config).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // Set again before each test because the properties are JVM-wide and can be cleared
        // elsewhere in the same run.
        System.setProperty("tg.server.host", "127.0.0.1");
        System.setProperty("tg.server.port", String.valueOf(server.port()));
    }

    /** Sends on a fresh account slot bound to the built-in server and waits for the answer. */
    private static Object[] call(int account, TLObject request) throws InterruptedException {
        OwpengramServers.setServerForAccount("tg-ru", account);
        // A link still open to an earlier test's server is dropped for this one.
        ConnectionsManager.getInstance(account).updateDcSettings();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Object[]> result = new AtomicReference<>();
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> {
            // Response and error are kept side by side. Index 0 is the response and index 1 the
            // error, so a test can assert on either.
            result.set(new Object[]{response, error});
            latch.countDown();
        }, ConnectionsManager.RequestFlagEnableUnauthorized | ConnectionsManager.RequestFlagWithoutLogin);
        // If no callback arrives within 10 s the test fails with "no answer" instead of getting a
        // null result.
        assertTrue("no answer", latch.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    /**
     * Wraps any method name in bots.sendCustomRequest with empty JSON params. This reaches server
     * methods that have no TL type of their own.
     */
    private static TLRPC.TL_bots_sendCustomRequest custom(String method) {
        TLRPC.TL_bots_sendCustomRequest request = new TLRPC.TL_bots_sendCustomRequest();
        request.custom_method = method;
        request.params = new TLRPC.TL_dataJSON();
        request.params.data = "{}";
        return request;
    }

    @Test
    public void appConfigIsAnswered() throws Exception {
        Object[] answer = call(1, new TLRPC.TL_help_getAppConfig());
        assertNull(answer[1]);
        TLRPC.TL_jsonObject config = (TLRPC.TL_jsonObject) ((TLRPC.TL_help_appConfig) answer[0]).config;
        String authMode = null;
        boolean ldap = false;
        // Picks the two keys out of the config's entries. If either is missing its default (null
        // or false) stays and the asserts below fail.
        for (TLRPC.TL_jsonObjectValue entry : config.value) {
            if ("auth_mode".equals(entry.key)) authMode = ((TLRPC.TL_jsonString) entry.value).value;
            if ("corporate_ldap".equals(entry.key)) ldap = ((TLRPC.TL_jsonBool) entry.value).value;
        }
        assertEquals("email", authMode);
        assertTrue(ldap);
        // Connected, or still fetching what was missed on the new link.
        int state = ConnectionsManager.getInstance(1).getConnectionState();
        assertTrue(state == ConnectionsManager.ConnectionStateConnected || state == ConnectionsManager.ConnectionStateUpdating);
    }

    @Test
    public void signInByPhoneBindsTheSession() throws Exception {
        TLRPC.TL_auth_sendCode send = new TLRPC.TL_auth_sendCode();
        send.phone_number = "+7 900 000-00-01";
        TLRPC.TL_auth_sentCode sent = (TLRPC.TL_auth_sentCode) call(2, send)[0];
        // The code is looked up by the number without spaces or hyphens, so the spaced input "+7
        // 900 000-00-01" is found as +79000000001.
        String code = server.lastCode("+79000000001");
        assertEquals(5, code.length());

        TLRPC.TL_auth_signIn wrong = new TLRPC.TL_auth_signIn();
        wrong.phone_number = send.phone_number;
        wrong.phone_code_hash = sent.phone_code_hash;
        // Chooses a code that always differs from the real one: 00000, or 11111 when the real code
        // happens to be 00000.
        wrong.phone_code = code.equals("00000") ? "11111" : "00000";
        TLRPC.TL_error error = (TLRPC.TL_error) call(2, wrong)[1];
        assertEquals("PHONE_CODE_INVALID", error.text);

        TLRPC.TL_auth_signIn signIn = new TLRPC.TL_auth_signIn();
        signIn.phone_number = send.phone_number;
        signIn.phone_code_hash = sent.phone_code_hash;
        signIn.phone_code = code;
        // The right code for a number with no account asks for sign-up instead of authorizing.
        assertTrue(call(2, signIn)[0] instanceof TLRPC.TL_auth_authorizationSignUpRequired);

        TLRPC.TL_auth_signUp signUp = new TLRPC.TL_auth_signUp();
        signUp.phone_number = send.phone_number;
        signUp.phone_code_hash = sent.phone_code_hash;
        signUp.first_name = "Ann";
        signUp.last_name = "";
        TLRPC.TL_auth_authorization authorization = (TLRPC.TL_auth_authorization) call(2, signUp)[0];
        assertEquals("Ann", authorization.user.first_name);
        // The token returned with the authorization is the one the manager now holds as slot 2's
        // session token.
        assertArrayEquals(authorization.future_auth_token, ConnectionsManager.getSessionToken(2));

        // The bind went out before this request, so the session call is served.
        TLRPC.TL_dataJSON reply = (TLRPC.TL_dataJSON) call(2, custom("tg.unknown.method"))[0];
        // The unknown method gets an "unsupported" JSON body instead of an error, so the request
        // passed the session check that slot 3 fails below.
        assertEquals("{\"error\":\"unsupported\"}", reply.data);
    }

    @Test
    public void requestWithoutSessionGets401() throws Exception {
        // Slot 3 never signed in, so the session method is refused with code 401.
        TLRPC.TL_error error = (TLRPC.TL_error) call(3, custom("tg.speech.session"))[1];
        assertEquals(401, error.code);
        assertEquals("AUTH_KEY_UNREGISTERED", error.text);
    }

    @Test
    public void ldapLoginChecksThePassword() throws Exception {
        TLRPC.TL_auth_importAuthorization request = new TLRPC.TL_auth_importAuthorization();
        request.id = -1;
        // The LDAP login goes out as importAuthorization with id -1 and a JSON body naming the
        // protocol, login and password. This first body uses a password other than the configured
        // one.
        request.bytes = "{\"protocol\":\"gramsrv-ldap-v1\",\"login\":\"ann\",\"password\":\"x\"}".getBytes("UTF-8");
        assertEquals("LDAP_AUTH_FAILED", ((TLRPC.TL_error) call(4, request)[1]).text);
        request.bytes = "{\"protocol\":\"gramsrv-ldap-v1\",\"login\":\"ann\",\"password\":\"secret\"}".getBytes("UTF-8");
        // With the configured password, the authorization's user has the LDAP login as username.
        assertEquals("ann", ((TLRPC.TL_auth_authorization) call(4, request)[0]).user.username);
    }

    @Test
    public void cancelledRequestIsNotDelivered() throws Exception {
        // Bound here directly because the first request must be sent and cancelled at once,
        // without waiting on a latch.
        OwpengramServers.setServerForAccount("tg-ru", 5);
        ConnectionsManager manager = ConnectionsManager.getInstance(5);
        boolean[] called = new boolean[1];
        int id = manager.sendRequest(new TLRPC.TL_help_getAppConfig(), (response, error) -> called[0] = true,
                ConnectionsManager.RequestFlagWithoutLogin);
        manager.cancelRequest(id, true);
        // A later request on the same connection is answered, so the first one had its turn.
        assertNull(call(5, new TLRPC.TL_help_getAppConfig())[1]);
        // Read after the second answer came back, by which time a delivered callback for the
        // cancelled request would already have set the flag.
        assertFalse(called[0]);
    }

    /** A one-connection SOCKS5 proxy without authentication that relays to the server. */
    private static ServerSocket socksProxy() throws Exception {
        // The proxy listens on loopback only with a backlog of 1, and serves a single client.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // The upstream socket always goes to the messaging server, whatever address the client
            // asks for.
            try (Socket client = proxy.accept(); Socket target = new Socket(InetAddress.getLoopbackAddress(), server.port())) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                // SOCKS5 greeting: a version byte, a method count, then that many method bytes.
                // The reply 5, 0 selects no authentication.
                in.readUnsignedByte();
                in.readFully(new byte[in.readUnsignedByte()]);
                out.write(new byte[]{5, 0});
                byte[] head = new byte[5];
                // The connect request header is version, command, reserved, address type and the
                // address's first byte. The read below treats that byte as a domain-name length
                // and adds the two-byte port, so a 9-character name means 11 more bytes are
                // skipped.
                in.readFully(head);
                in.readFully(new byte[head[4] + 2]);
                out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
                // Client-to-server bytes are copied on a second thread while this thread copies
                // server-to-client, so both directions flow at once.
                new Thread(() -> pipe(in, sink(target))).start();
                pipe(target.getInputStream(), out);
            } catch (Exception ignore) {
            }
        }).start();
        return proxy;
    }

    /**
     * Turns the checked exception into an unchecked one so the stream can be fetched inside the
     * lambda.
     */
    private static OutputStream sink(Socket socket) {
        try {
            return socket.getOutputStream();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies until end of stream. An exception on either side, such as a closed socket, just ends
     * the copy.
     */
    private static void pipe(InputStream in, OutputStream out) {
        try {
            in.transferTo(out);
        } catch (Exception ignore) {
        }
    }

    @Test
    public void proxyCheckMeasuresRoundTrip() throws Exception {
        OwpengramServers.setServerForAccount("tg-ru", 6);
        ServerSocket proxy = socksProxy();
        long[] times = new long[2];
        // The latch waits for both callbacks, which may arrive in either order.
        CountDownLatch latch = new CountDownLatch(2);
        ConnectionsManager.native_checkProxy(6, "127.0.0.1", proxy.getLocalPort(), "", "", "", time -> {
            times[0] = time;
            latch.countDown();
        });
        // Binding a socket and then closing it leaves a loopback port with no listener, so this
        // check must report -1.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        ConnectionsManager.native_checkProxy(6, "127.0.0.1", closed.getLocalPort(), "", "", "", time -> {
            times[1] = time;
            latch.countDown();
        });
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // The reachable proxy reports a non-negative round-trip time.
        assertTrue(times[0] >= 0);
        assertEquals(-1, times[1]);
        proxy.close();
    }
}
