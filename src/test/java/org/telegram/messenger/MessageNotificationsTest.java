/*
 * Runs real app accounts against an in-process MessagingServer, started once for the class and
 * shared by every test. Accounts are signed in and messages sent as raw requests, and the results
 * are read back from NotificationManager through Robolectric's shadow. While a request is pending,
 * the test keeps idling the main looper, so work that responses post to the main thread runs as it
 * would in the app. Before each test all activated slots are cleared. Each test uses its own slot
 * numbers and fresh phone numbers, so accounts from one test never collide with another's.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.LaunchActivity;

/**
 * Message notifications of accounts on the replacement server: a pushed message shows and opens
 * its chat, a muted chat stays quiet, a dismissed summary keeps older messages quiet, and the
 * recovery job turns a message missed while offline into a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationsTest {
    /**
     * Shared by all tests; it also hands out the login code it issued for a phone, read through
     * lastCode.
     */
    private static MessagingServer server;
    /**
     * Static counter behind generated phone numbers; it is pre-incremented, so the first number
     * ends in 0001 and numbers stay distinct across tests.
     */
    private static int lastPhone;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, read back later through port() when the
        // connection is restored.
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    /**
     * Only the accounts a test signs up are on this device. A summary refresh that an earlier test
     * left pending was dropped with that test's main looper, so its flag is cleared.
     */
    @Before
    public void freshDevice() throws Exception {
        // Logs out every slot still activated by an earlier test, so only this test's sign-ins
        // exist.
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (UserConfig.getInstance(a).isClientActivated()) UserConfig.getInstance(a).clearConfig();
        }
        // The flag is a private static field, so it is reset by reflection.
        Field scheduled = MessageNotificationGroup.class.getDeclaredField("scheduled");
        scheduled.setAccessible(true);
        scheduled.setBoolean(null, false);
    }

    @Test
    public void pushedMessageNotifiesAndOpensTheChatWhileMutedStaysQuiet() throws Exception {
        // Ann is slot 30 and Bob slot 31; Bob's notification for Ann's chat is keyed by Ann's user
        // id as the dialog id.
        TLRPC.User ann = signUp(30, "Ann"), bob = signUp(31, "Bob");
        send(30, bob, "Dinner at 8?");
        // The push arrives asynchronously, so the notification is polled for, with the main looper
        // idled between polls.
        Notification shown = await(() -> notification(31, ann.id));
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dinner at 8?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MessageNotificationGroup.KEY, shown.getGroup());

        // Replays the notification's tap intent into LaunchActivity to check that it opens Ann's
        // chat in Bob's account.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class, tap).setup();
        ChatActivity chat = (ChatActivity) LaunchActivity.getLastFragment();
        assertEquals(ann.id, chat.getDialogId());
        assertEquals(31, chat.getCurrentAccount());
        // While the chat is in front, its new messages don't notify.
        ArrayList<Object[]> shownChat = observe(31, NotificationCenter.didReceiveNewMessages);
        send(30, bob, "On my way");
        // Waiting for the new-message event and then idling makes sure the message was fully
        // handled before checking that the notification still shows the first text.
        waitUntil(() -> !shownChat.isEmpty());
        idle();
        assertEquals("Dinner at 8?", notification(31, ann.id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The activity is torn down so the chat is no longer in front for the mute check.
        launch.pause().stop().destroy();

        // Muting forever removes the chat's existing notification at once, with no new message
        // needed.
        NotificationsController.getInstance(31).setDialogNotificationsSettings(ann.id, 0, NotificationsController.SETTING_MUTE_FOREVER);
        // Muting forever has already removed the existing notification, before any new message
        // arrives.
        assertNull(notification(31, ann.id));
        ArrayList<Object[]> received = observe(31, NotificationCenter.didReceiveNewMessages);
        send(30, bob, "Still there?");
        waitUntil(() -> !received.isEmpty());
        idle();
        // A message received while muted posts nothing.
        assertNull(notification(31, ann.id));
    }

    @Test
    public void dismissedSummaryKeepsOlderMessagesQuiet() throws Exception {
        TLRPC.User ann = signUp(32, "Ann"), bob = signUp(33, "Bob"), cat = signUp(34, "Cat");
        send(32, cat, "two");
        int one = send(32, bob, "one");
        // Ann (slot 32) writes to Cat first and Bob second; both recipients must show a
        // notification before the summary is checked.
        waitUntil(() -> notification(33, ann.id) != null && notification(34, ann.id) != null);
        // Advances the main looper clock 100 ms so the pending summary refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Notification summary = shadowOf(manager()).getNotification("tg_message_summary", 1);
        assertNotNull(summary);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // One summary covers both accounts: Bob's and Cat's single messages give a count of 2.
        assertEquals(2, summary.number);

        // Swiping the group away removes it and fires the summary's delete intent.
        manager().cancelAll();
        // The shadow's cancelAll does not fire the delete intent, so it is sent by hand as the
        // system would on a swipe.
        summary.deleteIntent.send();
        idle();
        // The dismissal is stored as a date in each account's settings, with the same value for
        // both accounts.
        int dismissed = MessagesController.getNotificationsSettings(33).getInt("dismissDate", 0);
        assertTrue(dismissed > 0);
        assertEquals(dismissed, MessagesController.getNotificationsSettings(34).getInt("dismissDate", 0));

        // The server hands Bob's message out again: it stays quiet.
        TLRPC.TL_updates_getDifference again = new TLRPC.TL_updates_getDifference();
        // The message id doubles as the pts, so asking for the difference from one before it makes
        // the server return Bob's message again.
        again.pts = one - 1;
        TLRPC.Updates updates = (TLRPC.Updates) call(33, again);
        // Exactly one update comes back: Bob's message, dated before the dismissal.
        assertEquals(1, updates.updates.size());
        MessagesController.getInstance(33).processUpdates(updates, false);
        idle();
        assertNull(notification(33, ann.id));

        // A message newer than the dismissal shows again.
        while (System.currentTimeMillis() / 1000 <= dismissed) Thread.sleep(20);
        // Dates are whole seconds, so the loop above waits until the clock passes the dismissal
        // second before sending.
        send(32, bob, "three");
        assertEquals("three", await(() -> notification(33, ann.id)).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void recoveryJobNotifiesAMessageMissedOffline() throws Exception {
        TLRPC.User ann = signUp(35, "Ann");
        // A fixed phone, so two sign-ins reach the same user.
        String phone = "+7 904 000-0001";
        // Slot 37 signs Bob up; slot 36 later signs the same phone in again, and the same user id
        // is asserted.
        TLRPC.User bob = signIn(37, phone, "Bob");
        send(35, bob, "before");
        // Bob signs in on this device too: from now on his messages are caught up in the background.
        assertEquals(bob.id, signIn(36, phone, "Bob").id);
        // Lets the second slot finish its first catch-up before the job's schedule is checked.
        waitUntil(() -> !MessagesController.getInstance(36).gettingDifference);
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With an account signed in, the recovery job is pending as a periodic job.
        assertTrue(scheduler.getPendingJob(NotificationRecoveryJob.ID).isPeriodic());

        // Bob loses the server; Ann writes meanwhile.
        int port = server.port(), dead;
        // Binding port 0 and closing the socket yields a port nobody listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            dead = closed.getLocalPort();
        }
        // The port is passed through a system property and applied with updateDcSettings; the test
        // then waits until slot 36 is no longer connected.
        System.setProperty("tg.server.port", String.valueOf(dead));
        ConnectionsManager.getInstance(36).updateDcSettings();
        waitUntil(() -> ConnectionsManager.getInstance(36).getConnectionState() != ConnectionsManager.ConnectionStateConnected);
        send(35, bob, "while you were away");
        idle();
        // Offline, Bob's slot 36 shows nothing for Ann's message.
        assertNull(notification(36, ann.id));

        // The network is back and the system runs the job while the app is in the background.
        System.setProperty("tg.server.port", String.valueOf(port));
        // Marks the interface as paused, as when the app is in the background.
        ApplicationLoader.mainInterfacePaused = true;
        NotificationRecoveryJob job = Robolectric.buildService(NotificationRecoveryJob.class).create().get();
        // Only the job id matters among the parameters; true means the job keeps working after
        // returning, so the test polls until jobFinished is called.
        assertTrue(job.onStartJob(new JobParameters(null, null, NotificationRecoveryJob.ID, null, null, null, 0, false, false, false, null, null, null)));
        waitUntil(() -> shadowOf(job).getIsJobFinished());
        // The job finished without asking to be rescheduled, and its catch-up produced the missed
        // message's notification.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals("while you were away", notification(36, ann.id).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The account's notification of the dialog, or null. */
    private static Notification notification(int account, long dialogId) {
        // Tag per account; the id folds the dialog id's high 32 bits into its low ones as
        // Long.hashCode does, so dialog 12 gives id 12.
        return shadowOf(manager()).getNotification("tg_dialog_" + account, (int) (dialogId ^ (dialogId >>> 32)));
    }

    private static TLRPC.User signUp(int account, String name) throws Exception {
        // Produces "+7 903 000-0001", then 0002, and so on, zero-padded to four digits.
        return signIn(account, "+7 903 000-" + String.format("%04d", ++lastPhone), name);
    }

    /** Signs the phone's user in on the slot, as the login screen does, signing up a new one. */
    private static TLRPC.User signIn(int account, String number, String name) throws Exception {
        OwpengramServers.setServerForAccount("tg-ru", account);
        TLRPC.TL_auth_sendCode send = new TLRPC.TL_auth_sendCode();
        send.phone_number = number;
        TLRPC.TL_auth_sentCode sent = (TLRPC.TL_auth_sentCode) call(account, send);
        TLRPC.TL_auth_signIn signIn = new TLRPC.TL_auth_signIn();
        signIn.phone_number = number;
        signIn.phone_code_hash = sent.phone_code_hash;
        // The code is read from the server rather than from a text message.
        signIn.phone_code = server.lastCode(number);
        TLObject answer = call(account, signIn);
        // Any answer other than an authorization means the phone has no user yet, so it is signed
        // up under the given name with the same code hash.
        if (!(answer instanceof TLRPC.TL_auth_authorization)) {
            TLRPC.TL_auth_signUp signUp = new TLRPC.TL_auth_signUp();
            signUp.phone_number = number;
            signUp.phone_code_hash = sent.phone_code_hash;
            signUp.first_name = name;
            signUp.last_name = "";
            answer = call(account, signUp);
        }
        TLRPC.User user = ((TLRPC.TL_auth_authorization) answer).user;
        // Stores the user and binds the connection and caches to it, as the login screen does.
        UserConfig.getInstance(account).setCurrentUser(user);
        UserConfig.getInstance(account).saveConfig(true);
        ConnectionsManager.getInstance(account).setUserId(user.id);
        // Clears the slot's stored messages and dialogs so data from an earlier account does not
        // carry over.
        MessagesStorage.getInstance(account).cleanup(true);
        MessagesController.getInstance(account).putUser(user, false);
        // Answered after the session bind that went out before it.
        call(account, new TLRPC.TL_contacts_getContacts());
        idle();
        return user;
    }

    /** Sends a text as a raw request; returns the message id. */
    private static int send(int account, TLRPC.User to, String text) throws Exception {
        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        TLRPC.TL_inputPeerUser peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = to.id;
        send.peer = peer;
        send.message = text;
        // nanoTime gives each send a distinct random_id.
        send.random_id = System.nanoTime();
        // The first update of the reply is expected to carry the new message's id.
        return ((TLRPC.TL_updateMessageID) ((TLRPC.Updates) call(account, send)).updates.get(0)).id;
    }

    private static TLObject call(int account, TLObject request) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>();
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> {
            // Errors and responses share one slot; an error then fails the test with its text.
            result.set(error != null ? error : response);
            latch.countDown();
        });
        // The main thread runs on meanwhile, as the app's would.
        waitUntil(() -> latch.getCount() == 0);
        // A server error fails the test with its text instead of returning it.
        if (result.get() instanceof TLRPC.TL_error) fail(((TLRPC.TL_error) result.get()).text);
        return (TLObject) result.get();
    }

    private static ArrayList<Object[]> observe(int account, int event) {
        ArrayList<Object[]> events = new ArrayList<>();
        NotificationCenter.getInstance(account).addObserver((id, acc, args) -> events.add(args), event);
        return events;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Adapts a condition to await by mapping false to null, which keeps it polling.
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Each round idles the main looper, checks the value, then sleeps 10 ms; after ten seconds
        // without a value the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            T result = value.get();
            if (result != null) return result;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
