/*
 * Runs the sign-in journeys of LaunchActivity against one MessagingServer shared by the whole
 * class, shaping each journey through that server's static Config: phone or email codes, corporate
 * LDAP, a bot sign-in, or a server added by address. Each test starts from a signed-out app, opens
 * the server list, picks and joins the built-in server, then drives the login screen it lands on
 * by setting tagged fields and clicking tagged buttons. The tag lookups assert the view exists,
 * and click idles the main looper so a step's posted work has run before the next wait.
 */
package org.telegram.ui;

import static org.telegram.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.RecyclerListView;

/**
 * The way of a new user: the start shows the server choice, the built-in server is picked and
 * joined, and the login screen the server's app config asks for signs the account in against an
 * in-process messaging server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * One Config for the whole class: tests change its fields before opening the app, and
     * signedOut resets them, so no test inherits another's auth mode, flags or LDAP users.
     */
    private static final MessagingServer.Config config = new MessagingServer.Config();
    private static MessagingServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once for the class and stopped in stopServer, so every test talks to the same
        // server and reads the codes it issued.
        server = TestAccounts.serve(new MessagingServer(0, config));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    @Before
    public void signedOut() {
        // Account state lives in static singletons that outlive one test's application.
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) UserConfig.getInstance(a).clearConfig();
        // With every slot cleared and slot 0 selected, each test begins at the server choice
        // rather than the main tabs.
        UserConfig.selectedAccount = 0;
        config.authMode = "phone";
        config.emailSignupEnabled = false;
        config.corporateLdap = false;
        config.telegramBotLoginUsername = "";
        config.ldapUsers.clear();
    }

    @Test
    public void phoneSignInFromTheStartOpensMainTabs() {
        LoginActivity login = openLogin();
        assertEquals(LocaleController.getString(R.string.PhoneNumber), field(login).getHint().toString());
        type(login, "+7 900 123-45-67");
        waitUntil(() -> LocaleController.getString(R.string.Code).contentEquals(field(login).getHint()));

        // Picks a code that cannot be the one just issued: if the server sent 00000 the test types
        // 11111, otherwise 00000, so the invalid-code error is certain.
        type(login, "00000".equals(server.lastCode("+79001234567")) ? "11111" : "00000");
        waitUntil(() -> text(login, "login_error").length() > 0);
        assertEquals(LocaleController.getString(R.string.LoginCodeInvalid), text(login, "login_error"));

        // The code is looked up by bare digits although the number was typed with spaces and
        // dashes; the stored phone below takes the same digit-only form.
        type(login, server.lastCode("+79001234567"));
        // The last-name field turning visible marks the sign-up step; both names are filled before
        // next is pressed.
        waitUntil(() -> view(login, "login_last_name").getVisibility() == View.VISIBLE);
        field(login).setText("Ann");
        ((EditText) view(login, "login_last_name")).setText("Lee");
        click(login, "login_next");
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity);

        // Only the main tabs remain on the stack, so the login screens were removed rather than
        // left beneath it.
        assertEquals(1, LaunchActivity.instance.getActionBarLayout().getFragmentStack().size());
        assertTrue(UserConfig.getInstance(0).isClientActivated());
        assertEquals(0, UserConfig.selectedAccount);
        TLRPC.User user = UserConfig.getInstance(0).getCurrentUser();
        assertEquals("Ann", user.first_name);
        assertEquals("79001234567", user.phone);
        assertEquals(user.id, UserConfig.getInstance(0).getClientUserId());
        // The user is stored serialized, so it is there again after a restart.
        SerializedData stored = new SerializedData(Base64.decode(UserConfig.getInstance(0).getPreferences().getString("user", ""), Base64.DEFAULT));
        TLRPC.User restored = TLRPC.User.TLdeserialize(stored, stored.readInt32(true), true);
        assertEquals(user.id, restored.id);
        // The last name coming back shows the whole record was stored, not just the id.
        assertEquals("Lee", restored.last_name);

        // "Add account" in the menu of the main tabs chooses a server for the next free slot.
        BaseFragment tabs = LaunchActivity.getLastFragment();
        // The action-bar view tagged 0 opens a popup menu, and the add-account entry is found in
        // the latest popup window by its tag.
        assertTrue(tabs.getActionBar().findViewWithTag(0).performClick());
        View add = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(MainTabsActivity.MENU_ADD_ACCOUNT);
        assertTrue(add.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Slot 0 is in use, so the server choice opens for slot 1.
        assertEquals(1, ((ServerSelectFragment) LaunchActivity.getLastFragment()).loginAccount);
    }

    @Test
    public void emailAuthModeOpensEmailLogin() {
        config.authMode = "email";
        LoginActivity login = openLogin();
        assertEquals(LocaleController.getString(R.string.LoginEmailHint), field(login).getHint().toString());
        // In email mode the login_switch view is gone.
        assertEquals(View.GONE, view(login, "login_switch").getVisibility());
        type(login, "ann@mail.test");
        waitUntil(() -> LocaleController.getString(R.string.Code).contentEquals(field(login).getHint()));
        type(login, "00000".equals(server.lastCode("ann@mail.test")) ? "11111" : "00000");
        waitUntil(() -> text(login, "login_error").length() > 0);
        assertEquals(LocaleController.getString(R.string.LoginCodeInvalid), text(login, "login_error"));
        type(login, server.lastCode("ann@mail.test"));
        waitUntil(() -> view(login, "login_last_name").getVisibility() == View.VISIBLE);
        // With email sign-up, a first name alone followed by next finishes sign-up.
        type(login, "Ann");
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity);
        assertEquals("Ann", UserConfig.getInstance(0).getCurrentUser().first_name);
    }

    @Test
    public void corporateLdapOpensCorporateLoginAndShowsTheServersRefusal() {
        // With no authMode and corporateLdap on, joining leads to CorporateLoginActivity instead
        // of LoginActivity; ldapUsers holds the only name and password the server accepts.
        config.authMode = null;
        config.corporateLdap = true;
        config.ldapUsers.put("ann", "right");
        openServer();
        BaseFragment corporate = await(() -> LaunchActivity.getLastFragment() instanceof CorporateLoginActivity ? LaunchActivity.getLastFragment() : null);
        EditText[] fields = new EditText[2];
        // The first two EditTexts in tree order are taken as the name and password fields.
        collectEditTexts(corporate.getFragmentView(), fields, new int[1]);
        fields[0].setText("ann");
        fields[1].setText("wrong");
        // The done action on the password field submits the form, as the keyboard's done key
        // would.
        fields[1].onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        String failed = LocaleController.getString(R.string.CorporateLoginFailed);
        // findText skips EditTexts, so text typed into the fields cannot match the failure
        // message.
        waitUntil(() -> findText(corporate.getFragmentView(), failed));
        assertFalse(UserConfig.getInstance(0).isClientActivated());

        fields[1].setText("right");
        fields[1].onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity);
        // The corporate name becomes the account's username.
        assertEquals("ann", UserConfig.getInstance(0).getCurrentUser().username);
    }

    @Test
    public void botSignInFromAppConfigSignsUpTheBotsUser() {
        config.telegramBotLoginUsername = "SignInBot";
        LoginActivity login = openLogin();
        // The bot name set in the server config has reached the built-in server's entry in the
        // local list after joining.
        assertEquals("SignInBot", OwpengramServers.getServerById("owpengram").telegramBotLoginUsername);
        click(login, "login_bot");
        // Clicking login_bot starts an activity whose intent carries the link to the bot.
        Intent started = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Followed as on the official network: the user with this phone presses Start, the bot replies with the code.
        Uri link = started.getData();
        assertEquals("t.me", link.getHost());
        // botStart gets the bot name from the link's first path segment, the start parameter and a
        // phone, and returns the code the user then types.
        type(login, server.botStart(link.getPathSegments().get(0), link.getQueryParameter("start"), "+7 900 765-43-21"));
        waitUntil(() -> view(login, "login_last_name").getVisibility() == View.VISIBLE);
        type(login, "Bo");
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity);
        // The signed-up account takes the phone given to botStart, as bare digits.
        assertEquals("79007654321", UserConfig.getInstance(0).getCurrentUser().phone);
    }

    @Test
    public void serverAddedByAddressJoinsTheList() throws IOException {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        ServerSelectFragment select = await(() -> LaunchActivity.getLastFragment() instanceof ServerSelectFragment ? (ServerSelectFragment) LaunchActivity.getLastFragment() : null);
        View add = scrollTo(select, LocaleController.getString(R.string.ServerAddByAddress) + ". " + LocaleController.getString(R.string.ServerAddByAddressHint));
        tap(find(select.getFragmentView(), RecyclerListView.class), add);
        AddServerFragment editor = (AddServerFragment) LaunchActivity.getLastFragment();
        ((EditText) view(editor, "server_host")).setText("127.0.0.1");
        ((EditText) view(editor, "server_port")).setText("70000");
        click(editor, "server_save");
        assertEquals(LocaleController.getString(R.string.ServerPortInvalid), text(editor, "server_error"));
        ((EditText) view(editor, "server_name")).setText("Office");
        int dead;
        // The socket takes a free port and is closed when the try ends, leaving a port on which
        // nothing listens.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            dead = closed.getLocalPort();
        }
        ((EditText) view(editor, "server_port")).setText(String.valueOf(dead));
        click(editor, "server_save");

        // A valid save pops the editor and returns to the same server list.
        assertSame(select, LaunchActivity.getLastFragment());
        OwpengramServer saved = null;
        for (OwpengramServer item : OwpengramServers.listServers()) if ("Office".equals(item.name)) saved = item;
        assertNotNull(saved);
        assertFalse(saved.isOfficial);
        // Nothing listens there: the probe dials the address typed in, not the host override.
        String row = "server:" + saved.id, noResponse = LocaleController.getString(R.string.ServerNoResponse);
        // The row is found by the "server:" tag plus the saved id; its description gains the
        // no-response text once the probe has failed, which scrollTo re-reads on each check.
        waitUntil(() -> String.valueOf(scrollTo(select, row).getContentDescription()).contains(noResponse));
    }

    /** Starts the app, waits for the server choice and taps the built-in server, then joins it. */
    private static void openServer() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        ServerSelectFragment select = await(() -> LaunchActivity.getLastFragment() instanceof ServerSelectFragment ? (ServerSelectFragment) LaunchActivity.getLastFragment() : null);
        RecyclerListView list = find(select.getFragmentView(), RecyclerListView.class);
        // The built-in server's row has the tag "server:owpengram"; scrollTo lays it out before
        // the tap.
        tap(list, scrollTo(select, "server:owpengram"));
        ServerInfoFragment info = await(() -> LaunchActivity.getLastFragment() instanceof ServerInfoFragment ? (ServerInfoFragment) LaunchActivity.getLastFragment() : null);
        // Joining leads to the login screen the server's app config names; openLogin and the
        // corporate test each wait for their screen.
        click(info, "server_join");
    }

    private static LoginActivity openLogin() {
        openServer();
        return await(() -> LaunchActivity.getLastFragment() instanceof LoginActivity ? (LoginActivity) LaunchActivity.getLastFragment() : null);
    }

    /** Scrolls the server list until a row with this tag or description is laid out. */
    private static View scrollTo(ServerSelectFragment select, String key) {
        RecyclerListView list = find(select.getFragmentView(), RecyclerListView.class);
        // Starts from the top so a row above the current scroll position is not missed.
        list.scrollToPosition(0);
        // At most 30 steps of 100 pixels, about 3000 pixels of list; the looper is idled at each
        // step so newly scrolled rows are bound before they are compared.
        for (int i = 0; i < 30; i++, list.scrollBy(0, 100)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                View child = list.getChildAt(c);
                if (key.equals(child.getTag()) || key.contentEquals(String.valueOf(child.getContentDescription()))) return child;
            }
        }
        // Fails the test when the key did not appear within those steps.
        throw new AssertionError("no row " + key);
    }

    /**
     * Fills the login field and presses next, the one action behind each step of the login
     * screens.
     */
    private static void type(BaseFragment fragment, String text) {
        field(fragment).setText(text);
        click(fragment, "login_next");
    }

    private static EditText field(BaseFragment fragment) {
        return (EditText) view(fragment, "login_field");
    }

    /**
     * Finds a view by tag under the fragment's view and fails with the tag as message when it is
     * absent, so a missing view stops the test at the lookup.
     */
    private static View view(BaseFragment fragment, String tag) {
        View view = fragment.getFragmentView().findViewWithTag(tag);
        assertNotNull(tag, view);
        return view;
    }

    private static String text(BaseFragment fragment, String tag) {
        return ((TextView) view(fragment, tag)).getText().toString();
    }

    /**
     * Asserts that a listener took the click, then idles the main looper so work it posted has
     * run.
     */
    private static void click(BaseFragment fragment, String tag) {
        assertTrue(view(fragment, tag).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks depth-first in child order; count is a one-element array serving as a counter shared
     * across the recursion, and EditTexts found after out is full are skipped.
     */
    private static void collectEditTexts(View root, EditText[] out, int[] count) {
        if (root instanceof EditText && count[0] < out.length) out[count[0]++] = (EditText) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) collectEditTexts(group.getChildAt(i), out, count);
        }
    }

    /**
     * Searches the tree for a TextView that is not an EditText and whose text equals the string
     * exactly.
     */
    private static boolean findText(View root, String text) {
        if (root instanceof TextView && !(root instanceof EditText) && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) if (findText(group.getChildAt(i), text)) return true;
        }
        return false;
    }

}
