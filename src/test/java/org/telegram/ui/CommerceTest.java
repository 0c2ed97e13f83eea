/*
 * Robolectric tests that run account billing, star gifts, the balance screen and forward
 * protection against one MessagingServer, started before the first test and stopped after the
 * last. Each test signs users up on slots 30 and 31 through TestAccounts, drives real fragments
 * inside a LaunchActivity, and finds and clicks views by their visible text through the recursive
 * find and click helpers. Static state shared between tests is reset in signOut after every test:
 * the nearby session singleton, the BackgroundStarGiftSender instances array, and each slot's
 * UserConfig and MessagesController. Waiting goes through Screens.await, idle and waitUntil.
 */
package org.telegram.ui;

import static org.junit.Assert.*;
import static org.telegram.ui.Screens.await;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.owpengram.TgAccountBilling;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Stars.BackgroundStarGiftSender;
import org.telegram.ui.Stars.StarsIntroActivity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Account billing and star gifts against the replacement server, and the protection of the Mesh
 * bots' content.
 */
@RunWith(RobolectricTestRunner.class)
public class CommerceTest {
    /**
     * Account slot indexes passed to UserConfig, MessagesController, TgAccountBilling and
     * BackgroundStarGiftSender; one test signs two different users up on slot A in turn.
     */
    private static final int A = 30, B = 31;
    private static MessagingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    @After
    public void signOut() throws Exception {
        // giftResultShowsAfterARestart sets this flag to true, so it is cleared here in case that
        // test fails before it resets the flag itself.
        ApplicationLoader.mainInterfacePaused = false;
        // The signed-in chat list starts the nearby session; it must not outlive the test's application.
        NearbySession session = NearbySession.existing();
        if (session != null) {
            session.mesh.stop();
            // The mesh is stopped first, then the private static instance field is nulled by
            // reflection, so a later test does not get this test's session.
            Field instance = NearbySession.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Senders are dropped before the per-slot configs are cleared, and both slots are wiped
        // even if a test used only A.
        signOutSenders();
        for (int account : new int[]{A, B}) {
            UserConfig.getInstance(account).clearConfig();
            MessagesController.getInstance(account).cleanup();
        }
    }

    /** The answer of one billing call: its error code, or "ok". */
    private static String answer(java.util.function.Consumer<TgAccountBilling.Callback> call) {
        // The callback stores "ok" when error is null and the error code otherwise; await is given
        // result::get, which stays null until the callback has run.
        AtomicReference<String> result = new AtomicReference<>();
        call.accept((json, error) -> result.set(error == null ? "ok" : error));
        return await(result::get);
    }

    @Test
    public void billingEndsInTheCodesOwnCheckAndTopUpStaysUnpaid() {
        // The key store is installed before TgAccountBilling is built for the slot.
        KeyStoreStandIn.install();
        TestAccounts.signUp(server, A, "+7 900 555-30-01", "Ann");
        TgAccountBilling billing = new TgAccountBilling(A);
        // The server's state carries no time stamp signed with the built-in key, so it is refused.
        String refused = answer(billing::refresh);
        assertNotEquals("ok", refused);
        assertNull(billing.state());
        // After a refused refresh, state() is null and mutate answers "unavailable".
        assertEquals("unavailable", answer(callback -> billing.mutate("buy", "premium", true, callback)));
        // "99" ends in invalid_amount, while "150" on the next call gets past that check and ends
        // in the same code that refresh returned.
        assertEquals("invalid_amount", answer(callback -> billing.topup("99", "ann@example.invalid", "sbp", callback)));

        assertEquals(refused, answer(callback -> billing.topup("150", "ann@example.invalid", "sbp", callback)));
        // The failed top-up still leaves an order key of 64 characters, and the server holds that
        // order.
        String key = billing.orderKey();
        assertEquals(64, key.length());
        assertEquals(refused, answer(callback -> billing.payment("payment_status", callback)));
        JSONObject order = server.billing.order(key);
        // 150 in the top-up call is stored as 150 × 100 = 15000 kopecks, still unpaid.
        assertEquals(15000, order.optLong("amount_kopecks"));
        assertEquals("pending", order.optString("payment_status"));
        // A second top-up waits for the open order.
        assertEquals("pending_payment", answer(callback -> billing.topup("200", "ann@example.invalid", "sbp", callback)));
    }

    @Test
    public void giftResultShowsAfterARestart() throws Exception {
        TestAccounts.signUp(server, A, "+7 900 555-30-02", "Ann");
        TestAccounts.signUp(server, B, "+7 900 555-30-03", "Bob");
        TLRPC.TL_contacts_importContacts contacts = new TLRPC.TL_contacts_importContacts();
        TLRPC.TL_inputPhoneContact phone = new TLRPC.TL_inputPhoneContact();
        phone.phone = "+79005553003";
        phone.first_name = "Bob";
        phone.last_name = "";
        contacts.contacts.add(phone);
        // Importing the second user's number as a contact of A yields that user's record, and
        // putUser caches it so ProfileActivity can resolve user_id on slot A.
        TLRPC.User bob = ((TLRPC.TL_contacts_importedContacts) TestAccounts.call(A, contacts)).users.get(0);
        MessagesController.getInstance(A).putUser(bob, false);

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putLong("user_id", bob.id);
        ProfileActivity profile = new ProfileActivity(args);
        profile.setCurrentAccount(A);
        activity.getActionBarLayout().presentFragment(profile);
        Screens.idle();
        // The answer comes while the app is in the background, so its bulletin waits.
        ApplicationLoader.mainInterfacePaused = true;
        click(profile.getFragmentView(), LocaleController.getString(R.string.ProfileSendGift));
        Dialog list = await(() -> ShadowDialog.getLatestDialog());
        // The first text ending in " ★" is taken as a gift priced in stars; its clickable ancestor
        // opens the send sheet.
        click(list.getWindow().getDecorView(), view -> view.getText().toString().endsWith(" ★"));
        // Waits for a dialog other than the gift list, which is the send sheet.
        Dialog sheet = await(() -> ShadowDialog.getLatestDialog() != list ? ShadowDialog.getLatestDialog() : null);
        click(sheet.getWindow().getDecorView(), view -> view.getText().toString().startsWith(LocaleController.getString(R.string.Send) + " · "));
        BackgroundStarGiftSender sender = BackgroundStarGiftSender.getInstance(A);
        // The send finishes while the interface is paused, so its bulletin is held back instead of
        // shown.
        Screens.waitUntil(() -> !sender.isPending());

        // A restart: a new sender reads the stored result, and the start resumes it in front.
        signOutSenders();
        ApplicationLoader.mainInterfacePaused = false;
        LaunchActivity restarted = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        BackgroundStarGiftSender.resumeAll();
        // The bulletin expected is the balance-too-low text, filled in with the recipient's name.
        String text = LocaleController.formatString(R.string.GiftSendBalanceTooLow, "Bob");
        await(() -> find(restarted.getWindow().getDecorView(), view -> view.getText().toString().equals(text)));
    }

    /** Another user signing in on the slot while the balance loads sees their own balance. */
    @Test
    public void balanceLoadsForTheUserWhoSignedInMeanwhile() {
        TestAccounts.signUp(server, A, "+7 900 555-30-04", "Ann");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        StarsIntroActivity balance = new StarsIntroActivity(A);
        activity.getActionBarLayout().presentFragment(balance);
        // Ann's answer is not taken before Bob has signed in on the same slot and asked again.
        TestAccounts.signUp(server, A, "+7 900 555-30-05", "Bob");
        // Clicking the balance title asks for the balance again after the second sign-up on slot
        // A; only "0 ★", the new user's balance, passes the wait.
        click(balance.getFragmentView(), LocaleController.getString(R.string.TgBalanceTitle));
        await(() -> find(balance.getFragmentView(), view -> view.getText().toString().equals("0 ★")));
    }

    /**
     * Each slot's entry in the static instances array is set to null by reflection, and nothing
     * else in the senders is touched.
     */
    private static void signOutSenders() throws Exception {
        Field senders = BackgroundStarGiftSender.class.getDeclaredField("instances");
        senders.setAccessible(true);
        Arrays.fill((Object[]) senders.get(null), null);
    }

    /**
     * Searches depth first, testing a view before its children, and returns the first match in
     * child order, or null when nothing matches.
     */
    private static TextView find(View view, Predicate<TextView> match) {
        if (view instanceof TextView && match.test((TextView) view)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(View root, String text) {
        click(root, view -> view.getText().toString().equals(text));
    }

    private static void click(View root, Predicate<TextView> match) {
        View view = find(root, match);
        assertNotNull(view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        Screens.idle();
    }

    @Test
    public void meshBotsContentIsNotForwarded() {
        // With "tg-ru" set for slot A, MeshCardsBot counts as a no-forwards peer; with "telegram"
        // set at the end, the same bot's message can be forwarded again.
        OwpengramServers.setServerForAccount("tg-ru", A);
        TLRPC.User cards = bot(7001, "MeshCardsBot"), other = bot(7002, "WeatherBot");
        MessagesController controller = MessagesController.getInstance(A);
        assertTrue(controller.isPeerNoForwards(cards.id));
        assertFalse(controller.isPeerNoForwards(other.id));
        assertFalse(message(cards.id, 0).canForwardMessage());
        assertTrue(message(other.id, 0).canForwardMessage());
        // Mesh artwork is protected wherever it was posted.
        assertFalse(message(other.id, 0x613A000000000005L).canForwardMessage());
        OwpengramServers.setServerForAccount("telegram", A);
        assertTrue(message(cards.id, 0).canForwardMessage());
    }

    /**
     * The bot is put into A's MessagesController, so isPeerNoForwards and MessageObject can look
     * it up by id and username.
     */
    private static TLRPC.User bot(long id, String username) {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = id;
        user.bot = true;
        user.first_name = username;
        user.username = username;
        MessagesController.getInstance(A).putUser(user, false);
        return user;
    }

    /**
     * A documentId of 0 builds a text-only message, and any other value attaches a document with
     * that id; the message always belongs to slot A.
     */
    private static MessageObject message(long peer, long documentId) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = 1;
        message.message = "card";
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = peer;
        message.dialog_id = peer;
        if (documentId != 0) {
            TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
            media.document = new TLRPC.TL_document();
            media.document.id = documentId;
            media.document.mime_type = "image/png";
            message.media = media;
        }
        return new MessageObject(A, message, false, false);
    }
}
