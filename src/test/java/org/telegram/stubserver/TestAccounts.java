package org.telegram.stubserver;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Test helpers: a request answered by the replacement server, and a user signed up on a slot as the login screen does. */
public final class TestAccounts {
    private TestAccounts() {
    }

    /** Starts the replacement messaging server and points the accounts' server setting at it. */
    public static MessagingServer serve(MessagingServer server) throws java.io.IOException {
        server.start();
        System.setProperty("tg.server.host", "127.0.0.1");
        System.setProperty("tg.server.port", String.valueOf(server.port()));
        return server;
    }

    /** Clears the setting, then stops the server, so that no link finds its port again. */
    public static void stop(MessagingServer server) {
        System.clearProperty("tg.server.host");
        System.clearProperty("tg.server.port");
        server.stop();
    }

    /** Sends the request on the account's connection and waits for the answer; a server error fails the test. */
    public static TLObject call(int account, TLObject request) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>();
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> {
            result.set(error != null ? error : response);
            latch.countDown();
        });
        try {
            assertTrue("no answer", latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (result.get() instanceof TLRPC.TL_error) fail(((TLRPC.TL_error) result.get()).text);
        return (TLObject) result.get();
    }

    /** Signs a new user up on the slot of the tg-ru server with the code the server made, and activates the slot. */
    public static TLRPC.User signUp(MessagingServer server, int account, String number, String firstName) {
        OwpengramServers.setServerForAccount("tg-ru", account);
        // A link still open to an earlier test's server is dropped for this one.
        ConnectionsManager.getInstance(account).updateDcSettings();
        TLRPC.TL_auth_sendCode send = new TLRPC.TL_auth_sendCode();
        send.phone_number = number;
        TLRPC.TL_auth_sentCode sent = (TLRPC.TL_auth_sentCode) call(account, send);
        TLRPC.TL_auth_signIn signIn = new TLRPC.TL_auth_signIn();
        signIn.phone_number = number;
        signIn.phone_code_hash = sent.phone_code_hash;
        signIn.phone_code = server.lastCode(number);
        assertTrue(call(account, signIn) instanceof TLRPC.TL_auth_authorizationSignUpRequired);
        TLRPC.TL_auth_signUp signUp = new TLRPC.TL_auth_signUp();
        signUp.phone_number = number;
        signUp.phone_code_hash = sent.phone_code_hash;
        signUp.first_name = firstName;
        signUp.last_name = "";
        TLRPC.User user = ((TLRPC.TL_auth_authorization) call(account, signUp)).user;
        UserConfig.getInstance(account).setCurrentUser(user);
        UserConfig.getInstance(account).saveConfig(true);
        ConnectionsManager.getInstance(account).setUserId(user.id);
        MessagesController.getInstance(account).putUser(user, false);
        MessagesController.getInstance(account).loadAppConfig();
        // Answered only after the session bind that went out before it.
        call(account, new TLRPC.TL_contacts_getContacts());
        return user;
    }
}
