/*
 * Tests reading aloud and translation by driving the program's chat screens against messaging,
 * speech and language servers started on this machine, plus a Max server in the one test that
 * needs it. Before each test, start launches the servers, points the program at them through
 * system properties, resets the static speech session and fixes every media file's duration. Each
 * test signs accounts up through TestAccounts, starts LaunchActivity, opens a chat, touches a
 * message bubble to raise its popup menu and clicks an entry. It then polls the main looper with
 * await or waitUntil until the expected screen, playback or text appears. After each test, stop
 * removes the nearby session, the player state, the Max accounts and links, and the account
 * configs, and only then the servers.
 */
package org.telegram.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.Screens.*;

import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.telegram.messenger.AccountMediaSettings;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MusicPlayerService;
import org.telegram.messenger.R;
import org.telegram.messenger.SpeechController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.max.MaxOps;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.LanguageServer;
import org.telegram.stubserver.MaxServer;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.SpeechServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Read aloud and translation from the chat screens of the started program, against the
 * replacement messaging, speech, language and Max servers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    /**
     * ANN and CAT are written as the messaging server's sign-up numbers; MAX_ANN and MAX_BEN are
     * in the compact form the Max server takes. The premium entry in start is ANN's digits without
     * spaces or dashes, while the tests that need a non-premium account use other numbers.
     */
    private static final String ANN = "+7 903 100-0001", CAT = "+7 903 100-0002", MAX_ANN = "+79005550101", MAX_BEN = "+79005550202";
    private MessagingServer server;
    private SpeechServer speech;
    private LanguageServer language;
    private MaxServer max;
    /**
     * Max devices opened by device(), kept so stop can close each link once the accounts that use
     * them are removed.
     */
    private final List<MaxChatTest.Device> devices = new ArrayList<>();

    @Before
    public void start() throws Exception {
        KeyStoreStandIn.install();
        MessagingServer.Config config = new MessagingServer.Config();
        config.premium.add("+79031000001");
        // The servers are built with 0, and their actual addresses are read back through port()
        // and endpoint() when the system properties are set.
        speech = new SpeechServer(0).start();
        language = new LanguageServer(0).start();
        server = new MessagingServer(0, config).start().speech(speech);
        // These properties must be set before LaunchActivity is built in a test, since that is
        // when the program reads where to connect.
        System.setProperty("tg.server.host", "127.0.0.1");
        System.setProperty("tg.server.port", String.valueOf(server.port()));
        System.setProperty("tg.speech.endpoint", speech.endpoint());
        System.setProperty("tg.language.endpoint", language.endpoint());
        // Every data source reports a 1000 ms duration and no preparation delay, so the player can
        // prepare whatever audio file the speech service writes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The static session is cleared by reflection so that a test does not reuse a speech
        // session left by an earlier test against servers that are now stopped.
        Field session = SpeechController.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(null, null);
        UserConfig.selectedAccount = 0;
        // commit() writes synchronously, so the setting is stored before any activity starts.
        MessagesController.getGlobalMainSettings().edit().putBoolean("main_tabs_all_accounts", false).commit();
    }

    @After
    public void stop() throws Exception {
        // The chat lists of all accounts start the nearby session; it must not outlive the test's application.
        NearbySession session = NearbySession.existing();
        if (session != null) {
            session.mesh.stop();
            Field instance = NearbySession.class.getDeclaredField("instance");
            // Nulling the singleton makes NearbySession.existing() return null at the start of the
            // next test.
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Stops any audio still playing from a read-aloud test, such as the paused channel post.
        MediaController.getInstance().cleanupPlayer(false, true);
        // Removal is asynchronous and its result is ignored, so the wait below holds back closing
        // the device links and stopping the Max server until the list is empty.
        for (MaxModels.Account account : MaxAccounts.get().accounts()) MaxAccounts.get().remove(account.uuid, (result, error) -> {
        });
        if (max != null) {
            waitUntil(() -> MaxAccounts.get().accounts().isEmpty());
            for (MaxChatTest.Device device : devices) device.link.close();
            max.stop();
        }
        // Slots 0 to 2 are reset; the tests sign up accounts in slots 0 and 1.
        for (int a = 0; a < 3; a++) {
            UserConfig.getInstance(a).clearConfig();
            MessagesController.getInstance(a).cleanup();
        }
        // Cleared first, so that no reconnect dials the stopped server's port, which another process may take.
        for (String key : new String[]{"tg.server.host", "tg.server.port", "tg.speech.endpoint", "tg.language.endpoint", "tg.max.host", "tg.max.port"}) System.clearProperty(key);
        server.stop();
        speech.stop();
        language.stop();
    }

    @Test
    public void maxPrivateMessageOffersNoReadAloudWhileUnpaid() throws Exception {
        TestAccounts.signUp(server, 0, ANN, "Ann");
        // The Max server starts inside this test, and its properties are set before any Max
        // account is added, so only this test pays for it and stop checks max for null.
        max = new MaxServer(0).start();
        System.setProperty("tg.max.host", "127.0.0.1");
        System.setProperty("tg.max.port", Integer.toString(max.port()));
        max.user(MAX_ANN);
        MaxChatTest.Device ben = device(MAX_BEN);
        // The XOR of the two user ids names the chat between Ann and Ben; the same expression
        // opens the chat below.
        ben.send(max.user(MAX_ANN) ^ max.user(MAX_BEN), "Hello Ann, the cat is home");
        MaxChatTest.Device ann = device(MAX_ANN);
        String[] uuid = new String[1];
        // Ann's device id, login token and LOGIN answer are handed over, and the callback records
        // the new account's uuid.
        MaxAccounts.get().add(ann.id, ann.token, ann.sync, (result, error) -> uuid[0] = result.optString("uuid"));
        // The uuid is checked first because the callback sets it asynchronously.
        waitUntil(() -> uuid[0] != null && "online".equals(MaxAccounts.get().account(uuid[0]).state));
        Robolectric.buildActivity(LaunchActivity.class).setup();
        MaxChatActivity chat = (MaxChatActivity) present(new MaxChatActivity(uuid[0], max.user(MAX_ANN) ^ max.user(MAX_BEN)));
        ChatMessageCell cell = await(() -> MaxChatTest.cell(chat, "Hello Ann, the cat is home"));
        tap(chat.list, cell);
        // Premium on this server is the nearby subscription, which stays unpaid: private text is
        // not offered for reading aloud.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(MaxChatTest.hasText(menu, LocaleController.getString(R.string.Copy)));
        assertFalse(MaxChatTest.hasText(menu, LocaleController.getString(R.string.SpeechReadAloud)));
    }

    @Test
    public void privateTextWithoutPremiumOpensTheSpeechSettings() throws Exception {
        // This number is outside the premium list, so reading private text aloud falls through to
        // the speech settings.
        TestAccounts.signUp(server, 0, "+7 903 100-0003", "Ann");
        TLRPC.User cat = TestAccounts.signUp(server, 1, CAT, "Cat");
        send(1, UserConfig.getInstance(0).getClientUserId(), "Hello Ann");
        ChatActivity chat = openChat(cat.id);
        menu(chat, "Hello Ann", LocaleController.getString(R.string.SpeechReadAloud));
        await(() -> LaunchActivity.getLastFragment() instanceof SpeechSettingsActivity ? Boolean.TRUE : null);
    }

    @Test
    public void publicChannelPostIsReadAloudWithThePlayerNotification() throws Exception {
        // Without Premium, the text of public channels is still read aloud.
        TestAccounts.signUp(server, 0, "+7 903 100-0004", "Ann");
        // The posts get ids in order, so "The bridge opens today" is message 1, the id checked
        // below.
        server.publishChannel("townnews", "Town News", "The bridge opens today", "Rain in the evening");
        ChatActivity chat = ChatScreenTest.openFound("Town News");
        menu(chat, "The bridge opens today", LocaleController.getString(R.string.SpeechReadAloud));
        MediaController player = MediaController.getInstance();
        // The speech service's audio of the post plays, shown by the player's notification.
        waitUntil(() -> player.getPlayingMessageObject() != null && player.getPlayingMessageObject().getId() == 1
                && new File(player.getPlayingMessageObject().messageOwner.attachPath).length() > 0);
        // It is the speech rendered from the text, not the error cue.
        assertTrue(player.getPlayingMessageObject().messageOwner.attachPath.endsWith(".mp3"));
        Intent started;
        // Other services may be started first, so started intents are skipped until one names
        // MusicPlayerService.
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!MusicPlayerService.class.getName().equals(started.getComponent().getClassName()));
        // Running onStartCommand with that intent makes the service post the foreground
        // notification read next.
        ServiceController<MusicPlayerService> service = Robolectric.buildService(MusicPlayerService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(LocaleController.getString(R.string.SpeechGenerated), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Its action pauses the reading.
        assertEquals(LocaleController.getString(R.string.MusicPause), shown.actions[0].title.toString());
        // Replaying the pause action's saved intent as start id 2 is how the notification button
        // reaches the player.
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(player.isMessagePaused());
    }

    @Test
    public void messageIsTranslatedFromItsMenu() throws Exception {
        TestAccounts.signUp(server, 0, ANN, "Ann");
        TLRPC.User cat = TestAccounts.signUp(server, 1, CAT, "Cat");
        send(1, UserConfig.getInstance(0).getClientUserId(), "Привет, друг");
        ChatActivity chat = openChat(cat.id);
        // The entry's label is formatted with the target language name, so the test matches the
        // string exactly as the menu shows it.
        menu(chat, "Привет, друг", LocaleController.formatString(R.string.DirectTranslateTo, "English"));
        ChatMessageCell cell = await(() -> cell(chat, "Привет, друг"));
        waitUntil(() -> "Hello, friend".contentEquals(cell.getMessageObject().messageText));
        // The menu now offers the original back.
        menu(chat, "Привет, друг", LocaleController.getString(R.string.ShowOriginalButton));
        waitUntil(() -> "Привет, друг".contentEquals(cell.getMessageObject().messageText));
    }

    @Test
    public void settingsMenuSwitchesAutoplayAndOpensReadAloudSettings() throws Exception {
        TestAccounts.signUp(server, 0, ANN, "Ann");
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // With null, present only waits for the tabs and returns them.
        MainTabsActivity tabs = (MainTabsActivity) present(null);
        // The check below expects this click to turn video autoplay off, which relies on it
        // starting enabled for account 0.
        settingsMenu(tabs, LocaleController.getString(R.string.AutoplayVideo));
        assertFalse(AccountMediaSettings.videoEnabled(0));
        settingsMenu(tabs, LocaleController.getString(R.string.SpeechReadAloud));
        await(() -> LaunchActivity.getLastFragment() instanceof SpeechSettingsActivity ? Boolean.TRUE : null);
    }

    private static void settingsMenu(MainTabsActivity tabs, String entry) {
        // The first ActionBarMenuItem found depth first in the action bar is the one clicked.
        assertTrue(find(tabs.getActionBar(), ActionBarMenuItem.class).performClick());
        idle();
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry);
    }

    /**
     * Signs a phone in over a new link: handshake, START_AUTH, then CHECK_CODE with the code the
     * server last issued, keeping the LOGIN token and the LOGIN answer as sync. The list size in
     * the name gives two devices for one phone distinct ids. max must already be started.
     */
    private MaxChatTest.Device device(String phone) throws Exception {
        MaxChatTest.Device device = new MaxChatTest.Device("device-" + phone + "-" + devices.size());
        devices.add(device);
        device.call(MaxConnection.OP_HANDSHAKE, null);
        org.json.JSONObject started = device.call(MaxOps.START_AUTH, MaxConnection.json("phone", phone, "type", "START_AUTH", "language", "en", "captchaToken", ""));
        org.json.JSONObject code = device.call(MaxOps.CHECK_CODE, MaxConnection.json("token", started.optString("token"), "verifyCode", max.lastCode(phone), "authTokenType", "CHECK_CODE"));
        device.token = code.getJSONObject("tokenAttrs").getJSONObject("LOGIN").getString("token");
        device.sync = device.call(MaxOps.LOGIN, MaxConnection.json("token", device.token, "chatsCount", 40));
        return device;
    }

    /** Cat writes Ann from slot 1, then that slot is signed out: Cat is someone else, not an account of this device. */
    private static void send(int account, long to, String text) {
        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        TLRPC.TL_inputPeerUser peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = to;
        send.peer = peer;
        send.message = text;
        // nanoTime gives each send a distinct random_id.
        send.random_id = System.nanoTime();
        TestAccounts.call(account, send);
        UserConfig.getInstance(account).clearConfig();
        MessagesController.getInstance(account).cleanup();
    }

    /** Starts the program and opens Ann's chat with the user over its tabs. */
    private static ChatActivity openChat(long user) {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // Account 0's dialogs are fetched and their users put into MessagesController, so the user
        // is known locally before ChatActivity opens with that user id.
        TLRPC.TL_messages_getDialogs request = new TLRPC.TL_messages_getDialogs();
        request.offset_peer = new TLRPC.TL_inputPeerEmpty();
        request.limit = 20;
        MessagesController.getInstance(0).putUsers(((TLRPC.messages_Dialogs) TestAccounts.call(0, request)).users, false);
        android.os.Bundle args = new android.os.Bundle();
        args.putLong("user_id", user);
        return (ChatActivity) present(new ChatActivity(args));
    }

    /** Presents the fragment over the main tabs once they show; with null, returns the tabs. */
    private static BaseFragment present(BaseFragment fragment) {
        await(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity ? Boolean.TRUE : null);
        if (fragment == null) return LaunchActivity.getLastFragment();
        // presentFragment must report success, otherwise the returned fragment would never be on
        // screen.
        assertTrue(LaunchActivity.getLastFragment().presentFragment(fragment));
        idle();
        return fragment;
    }

    /** Opens the message's menu with a touch on its bubble and clicks the entry. */
    private static void menu(ChatActivity chat, String text, String entry) {
        RecyclerListView list = find(chat.getFragmentView(), RecyclerListView.class);
        ChatMessageCell cell = await(() -> cell(chat, text));
        int[] listAt = new int[2], cellAt = new int[2];
        list.getLocationInWindow(listAt);
        cell.getLocationInWindow(cellAt);
        // The touch lands 20 dp inside the bubble's left edge and at its vertical middle, rather
        // than in the middle of the cell as tap() does, because the cell can be wider than its
        // bubble. Coordinates are relative to the list, since the list dispatches them; with the
        // list at window y 100, the cell at 300 and the bubble spanning 10 to 60, y is 200 + 35 =
        // 235.
        float x = cellAt[0] - listAt[0] + cell.getBackgroundDrawableLeft() + AndroidUtilities.dp(20);
        float y = cellAt[1] - listAt[1] + (cell.getBackgroundDrawableTop() + cell.getBackgroundDrawableBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP follows DOWN after 50 ms at the same point, so the list sees a short tap rather than
        // a long press or a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry);
    }

    /** The laid-out message cell whose message has this text, or null. */
    private static ChatMessageCell cell(ChatActivity chat, String text) {
        ViewGroup list = find(chat.getFragmentView(), RecyclerListView.class);
        // Only the list's current children are searched, so a message not laid out yet gives null
        // and await keeps polling.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ChatMessageCell && ((ChatMessageCell) child).getMessageObject() != null
                    && text.equals(((ChatMessageCell) child).getMessageObject().messageOwner.message)) return (ChatMessageCell) child;
        }
        return null;
    }


}
