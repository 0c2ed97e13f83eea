/*
 * Runs two accounts end to end against one local MessagingServer. The first account imports the
 * second as a contact, then sends it a text and a 1300 KiB document through SendMessagesHelper.
 * The second account receives both as pushes, checks dialogs and history with raw calls, downloads
 * the file through FileLoader, and marks the history read. NotificationCenter events are collected
 * into lists by observe and polled by waitUntil, which drains the Robolectric main looper between
 * checks. The server is started once for the class and stopped after the last test.
 */
package org.telegram.messenger;

import static org.telegram.stubserver.TestAccounts.call;
import org.telegram.stubserver.TestAccounts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.stubserver.MessagingServer;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * Two users of the replacement server: A sends B a text and a document through
 * SendMessagesHelper, B gets them pushed, sees them in its dialogs and history, and loads the
 * document through FileLoader byte for byte.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {
    /**
     * Account slot indexes of the sender and the receiver.
     */
    private static final int A = 20, B = 21;
    private static MessagingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // A single server is shared by every test in the class; stopServer releases it.
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    @Test
    public void textAndDocumentReachThePeer() throws Exception {
        TLRPC.User ann = signUp(A, "+7 900 555-00-01", "Ann");
        TLRPC.User bob = signUp(B, "+7 900 555-00-02", "Bob");

        TLRPC.TL_contacts_importContacts importContacts = new TLRPC.TL_contacts_importContacts();
        TLRPC.TL_inputPhoneContact phone = new TLRPC.TL_inputPhoneContact();
        // The contact is given in plain digits while signUp used a formatted number, and the
        // server is expected to match it to the receiver's user id.
        phone.phone = "+79005550002";
        phone.first_name = "Bob";
        phone.last_name = "";
        importContacts.contacts.add(phone);
        TLRPC.TL_contacts_importedContacts imported = (TLRPC.TL_contacts_importedContacts) call(A, importContacts);
        assertEquals(bob.id, imported.imported.get(0).user_id);
        // The returned users, with their access hashes, go into the sender's controller so the
        // send below can build an input peer for the receiver.
        MessagesController.getInstance(A).putUsers(imported.users, false);

        // The observers are registered before the first send, so no event of either message can be
        // missed.
        ArrayList<Object[]> sentA = observe(A, NotificationCenter.messageReceivedByServer);
        ArrayList<Object[]> shownA = observe(A, NotificationCenter.didReceiveNewMessages);
        ArrayList<Object[]> pushedB = observe(B, NotificationCenter.didReceiveNewMessages);

        SendMessagesHelper.getInstance(A).sendMessage(SendMessagesHelper.SendMessageParams.of("Hello, Bob", bob.id, null, null, null, true, null, null, null, true, 0, 0, null, false));
        // Both the server's confirmation to the sender and the push to the receiver must arrive
        // before the checks run.
        waitUntil(() -> sentA.size() == 1 && pushedB.size() == 1);
        assertEquals(bob.id, (long) (Long) shownA.get(0)[0]);
        TLRPC.Message sent = (TLRPC.Message) sentA.get(0)[2];
        // messageReceivedByServer carries the negative local id at [0], the server id at [1] and
        // the stored message at [2]; after confirmation the id is positive and send_state is 0.
        assertTrue((Integer) sentA.get(0)[0] < 0);
        assertEquals(sent.id, (int) (Integer) sentA.get(0)[1]);
        assertTrue(sent.id > 0);
        assertEquals(0, sent.send_state);
        // For the receiver the dialog id is the sender's user id, and the pushed message is not
        // outgoing.
        assertEquals(ann.id, (long) (Long) pushedB.get(0)[0]);
        MessageObject pushed = (MessageObject) ((ArrayList<?>) pushedB.get(0)[1]).get(0);
        assertEquals(sent.id, pushed.getId());
        assertFalse(pushed.isOutOwner());
        assertEquals("Hello, Bob", pushed.messageOwner.message);

        TLRPC.TL_messages_getDialogs getDialogs = new TLRPC.TL_messages_getDialogs();
        getDialogs.offset_peer = new TLRPC.TL_inputPeerEmpty();
        getDialogs.limit = 20;
        TLRPC.messages_Dialogs dialogs = (TLRPC.messages_Dialogs) call(B, getDialogs);
        assertEquals(1, dialogs.dialogs.size());
        assertEquals(ann.id, dialogs.dialogs.get(0).id);
        assertEquals(sent.id, dialogs.dialogs.get(0).top_message);
        // The message stays unread until readHistory below.
        assertEquals(1, dialogs.dialogs.get(0).unread_count);
        assertEquals("Hello, Bob", dialogs.messages.get(0).message);

        // The receiver caches the users from getDialogs so getInputPeer can find the sender's
        // access hash for the history request.
        MessagesController.getInstance(B).putUsers(dialogs.users, false);
        TLRPC.TL_messages_getHistory getHistory = new TLRPC.TL_messages_getHistory();
        getHistory.peer = MessagesController.getInstance(B).getInputPeer(ann.id);
        getHistory.limit = 20;
        TLRPC.messages_Messages history = (TLRPC.messages_Messages) call(B, getHistory);
        assertEquals(1, history.messages.size());
        assertFalse(history.messages.get(0).out);
        assertEquals(ann.id, MessageObject.getDialogId(history.messages.get(0)));

        // 1300 KiB of pseudo-random bytes from fixed seed 7, so the payload is the same on every
        // run and larger than a mebibyte.
        byte[] content = new byte[1300 * 1024];
        new Random(7).nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.bin");
        Files.write(file.toPath(), content);
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.mime_type = "application/octet-stream";
        document.file_reference = new byte[0];
        TLRPC.TL_documentAttributeFilename name = new TLRPC.TL_documentAttributeFilename();
        name.file_name = "report.bin";
        document.attributes.add(name);
        // The local file path is the upload source, and "the report" is sent as the caption.
        SendMessagesHelper.getInstance(A).sendMessage(SendMessagesHelper.SendMessageParams.of(document, null, file.getAbsolutePath(), bob.id, null, null, "the report", null, null, null, true, 0, 0, 0, null, null, false));
        waitUntil(() -> sentA.size() == 2 && pushedB.size() == 2);
        MessageObject received = (MessageObject) ((ArrayList<?>) pushedB.get(1)[1]).get(0);
        TLRPC.Document remote = received.getDocument();
        assertNotNull(remote);
        // The size the server reports must equal the number of bytes written.
        assertEquals(content.length, remote.size);
        assertEquals("the report", received.messageOwner.message);

        String attachName = FileLoader.getAttachFileName(remote);
        ArrayList<Object[]> loaded = observe(B, NotificationCenter.fileLoaded);
        FileLoader.getInstance(B).loadFile(remote, received, 1, 0);
        // The load must already be registered right after loadFile returns, before the looper
        // runs.
        assertTrue(FileLoader.getInstance(B).isLoadingFile(attachName));
        waitUntil(() -> !loaded.isEmpty());
        assertEquals(attachName, loaded.get(0)[0]);
        File target = (File) loaded.get(0)[1];
        // The file in the fileLoaded event must be where FileLoader places this message's
        // attachment, and its bytes must match the upload exactly.
        assertEquals(FileLoader.getInstance(B).getPathToMessage(received.messageOwner), target);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertFalse(FileLoader.getInstance(B).isLoadingFile(attachName));

        TLRPC.TL_messages_readHistory read = new TLRPC.TL_messages_readHistory();
        read.peer = getHistory.peer;
        // Reading the history affects both unread messages (text and document), so pts_count is 2
        // and the dialog's unread_count drops to 0.
        assertEquals(2, ((TLRPC.TL_messages_affectedMessages) call(B, read)).pts_count);
        assertEquals(0, ((TLRPC.messages_Dialogs) call(B, getDialogs)).dialogs.get(0).unread_count);
    }

    /** Signs a new user up on the slot, as the login screen does. */
    private static TLRPC.User signUp(int account, String number, String firstName) {
        return TestAccounts.signUp(server, account, number, firstName);
    }


    /**
     * Collects the argument array of each post of the event on that account, in order; waitUntil
     * polls the list.
     */
    private static ArrayList<Object[]> observe(int account, int event) {
        ArrayList<Object[]> events = new ArrayList<>();
        NotificationCenter.getInstance(account).addObserver((id, acc, args) -> events.add(args), event);
        return events;
    }

    /**
     * Polls for up to 10 seconds. Each round idles the main looper so posted callbacks run, then
     * sleeps 10 ms so background threads can progress, and fails with "timed out" after the
     * deadline.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
