/*
 * Drives the Max sign-in screens end to end under Robolectric, against an in-process Max server
 * and a media host that serves the captcha page. Setup starts both servers and passes their
 * addresses through system properties before any test launches the app. Teardown removes every
 * stored account and clears those properties, so the next launch starts again at the server
 * choice. Tests reach the login screen through openLogin, which walks the fragment stack from
 * LaunchActivity, and they sync with the statically imported idle, waitUntil and await helpers.
 * The captcha tests post messages through the WebView's port and solve the media host's sum over
 * OkHttp.
 */
package org.telegram.ui;

import static org.telegram.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxDns;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.max.MaxTrust;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MaxServer;
import org.telegram.stubserver.MediaHost;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.MaxPhoneInput;
import org.telegram.ui.Components.OutlineTextContainerView;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Max sign-in as a user goes through it: the server choice, MAX, its sign-in button, the phone
 * number (formatted while typed, refused when malformed), the captcha when the server asks for
 * one, the code from the in-process Max server, a 2FA password, and the main tabs on that
 * account.
 */
@RunWith(RobolectricTestRunner.class)
public class MaxLoginFlowTest {
    /**
     * The number that server.lastCode, password and markCaptcha are keyed by; its digits are the
     * ones the first test types as "+7 900 123-45-67".
     */
    private static final String PHONE = "+79001234567";
    private MaxServer server;
    private MediaHost media;

    @Before
    public void start() throws Exception {
        KeyStoreStandIn.install();
        media = new MediaHost(0).start();
        // The server gets the media host's root URL, its captcha link source and its token check,
        // and captchaFromAnotherOriginIsRefused replaces the last two for its own run.
        server = new MaxServer(0).start().media(media.url(""), media::captcha, media::redeem);
        // These are set in @Before, before any test builds LaunchActivity, so each launch sees
        // this run's freshly bound port rather than a fixed one.
        System.setProperty("tg.max.host", "127.0.0.1");
        System.setProperty("tg.max.port", Integer.toString(server.port()));
        // Maps the media host's name to loopback, so the captcha links it hands out stay on this
        // machine; solve builds its client from MaxDns and MaxTrust alongside this entry and the
        // certificate path.
        System.setProperty("tg.max.dns", MediaHost.NAME + "=127.0.0.1");
        System.setProperty("tg.max.trust", MediaHost.certificate().getPath());
    }

    @After
    public void stop() {
        // Accounts outlive the test's application; a stored one would open the main tabs at start.
        for (MaxModels.Account account : MaxAccounts.get().accounts()) MaxAccounts.get().remove(account.uuid, (result, error) -> {
        });
        // remove reports through a callback, so the loop only starts the removals; waiting here
        // keeps the servers up and the properties set until every removal has finished.
        waitUntil(() -> MaxAccounts.get().accounts().isEmpty());
        server.stop();
        media.stop();
        // Clearing the properties keeps a later test class in the same JVM from inheriting a port
        // that no longer answers.
        for (String key : new String[]{"tg.max.host", "tg.max.port", "tg.max.dns", "tg.max.trust"}) System.clearProperty(key);
    }

    @Test
    public void signInFromTheStartOpensTheAccountsTabs() {
        // The new account is expected at this index, so the count is taken before anything is
        // added.
        int before = MaxAccounts.get().accounts().size();
        MaxLoginActivity login = openLogin();
        EditText phone = input(login);
        // Only seven digits, so the submit click is refused with the phone error and no code is
        // requested.
        phone.setText("+7 900 12");
        assertTrue(login.submit.performClick());
        idle();
        assertEquals(LocaleController.getString(R.string.MaxPhoneError), String.valueOf(phone.getError()));
        assertFalse(codeFields(login).isShown());

        // Dashes in a pasted number are rewritten to the space-separated form.
        phone.setText("+7 900 123-45-67");
        assertEquals("+7 900 123 45 67", phone.getText().toString());
        assertTrue(login.submit.performClick());
        CodeFieldContainer code = codeFields(login);
        waitUntil(code::isShown);
        assertEquals(6, code.codeField.length);

        String right = server.lastCode(PHONE);
        // Makes the first digit wrong on purpose: a right code of 482913 is typed as 182913, and
        // one starting with 1 gets a 2 instead.
        code.codeField[0].setText(right.startsWith("1") ? "2" : "1");
        // Each typed digit moves on to the next field.
        assertTrue(code.codeField[1].isFocused());
        // The remaining five digits complete the wrong code, which sends it and brings up the
        // invalid-code dialog.
        code.codeField[1].setText(right.substring(1));
        Dialog alert = await(login::getVisibleDialog);
        assertTrue(hasText(alert.getWindow().getDecorView(), LocaleController.getString(R.string.MaxCodeInvalid)));
        alert.dismiss();

        // Digits typed at once spread over the fields, and the last one sends the code.
        code.codeField[0].setText(right);
        assertEquals(right, code.getCode());
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity);
        // The account is appended after the existing ones, which is why the lookup below uses
        // index before.
        assertEquals(before + 1, MaxAccounts.get().accounts().size());
        String uuid = MaxAccounts.get().accounts().get(before).uuid;
        // The stored account opens its own link with the token from the sign-in.
        waitUntil(() -> "online".equals(MaxAccounts.get().account(uuid).state));
        // A finished sign-in also turns on the all-accounts main tabs setting.
        assertTrue(MessagesController.getGlobalMainSettings().getBoolean("main_tabs_all_accounts", false));
    }

    @Test
    public void passwordAfterTheCodeIsSentAsTyped() {
        // The stored password ends in a space, so the first attempt without it must fail, and the
        // second shows that the typed text is sent untrimmed.
        server.password(PHONE, "sesame ");
        MaxLoginActivity login = requestCode();
        CodeFieldContainer code = codeFields(login);
        waitUntil(code::isShown);
        code.codeField[0].setText(server.lastCode(PHONE));
        EditText password = input(login);
        // The code screen hides and the same outlined field comes back for the password.
        waitUntil(() -> !code.isShown() && password.isShown());
        password.setText("sesame");
        assertTrue(login.submit.performClick());
        Dialog alert = await(login::getVisibleDialog);
        assertTrue(hasText(alert.getWindow().getDecorView(), LocaleController.getString(R.string.MaxErrorPassword)));
        alert.dismiss();
        password.setText("sesame ");
        assertTrue(login.submit.performClick());
        await(() -> LaunchActivity.getLastFragment() instanceof MainTabsActivity ? Boolean.TRUE : null);
    }

    @Test
    public void phoneIsFormattedWhileTyping() {
        EditText input = new EditText(RuntimeEnvironment.getApplication());
        input.addTextChangedListener(new MaxPhoneInput(input, () -> true));
        // Inserts one character at a time at the cursor, as a keyboard would, so the watcher
        // reformats after each digit.
        for (char digit : "79161234567".toCharArray()) input.getText().insert(input.getSelectionStart(), String.valueOf(digit));
        assertEquals("+7 916 123 45 67", input.getText().toString());
        assertEquals(input.length(), input.getSelectionStart());
        // A backspace over a separator takes the digit before it with it.
        input.setSelection(6);
        input.getText().delete(6, 7);
        assertEquals("+7 911 234 56 7", input.getText().toString());
        assertEquals(5, input.getSelectionStart());
        // Without a plus, a Russian number starting with 8 is read as +7.
        input.setText("89161234567");
        assertEquals("+7 916 123 45 67", input.getText().toString());
        // Codes other than +7 are grouped differently, here as country code, two-digit area and
        // the rest.
        input.setText("+4930123456");
        assertEquals("+49 30 123456", input.getText().toString());
    }

    @Test
    public void captchaFromAnotherOriginIsRefused() {
        // The captcha link now points to a host other than the media host, and any token is
        // rejected, so the origin check is what stops the flow.
        server.media(media.url(""), () -> "https://captcha.example.org/check", token -> false);
        server.markCaptcha(PHONE);
        MaxLoginActivity login = requestCode();
        Dialog alert = await(login::getVisibleDialog);
        assertTrue(hasText(alert.getWindow().getDecorView(), LocaleController.getString(R.string.MaxErrorCaptchaOrigin)));
        // No captcha screen is pushed; the login stays on top with the code fields hidden.
        assertSame(login, LaunchActivity.getLastFragment());
        assertFalse(codeFields(login).isShown());
    }

    @Test
    public void closedCaptchaLeavesThePhoneReady() {
        MaxCaptchaActivity captcha = openCaptcha();
        // openCaptcha pushes the captcha over the login, so the login is the fragment directly
        // beneath it.
        MaxLoginActivity login = (MaxLoginActivity) below(captcha);
        captcha.finishFragment();
        idle();
        assertSame(login, LaunchActivity.getLastFragment());
        // Closing the captcha without a token resets the status, shows no dialog and leaves submit
        // usable for another try.
        assertEquals(LocaleController.getString(R.string.MaxLoginReady), login.status.getText().toString());
        assertNull(login.getVisibleDialog());
        assertTrue(login.submit.isEnabled());
    }

    @Test
    public void captchaTokenLeadsToTheCode() throws Exception {
        MaxCaptchaActivity captcha = openCaptcha();
        MaxLoginActivity login = (MaxLoginActivity) below(captcha);
        WebView web = (WebView) captcha.getFragmentView();
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        // The page is loaded with this base URL, and the captcha itself sits in an iframe whose
        // src the regex pulls out.
        assertEquals("https://web.max.ru/", loaded.baseUrl);
        Matcher framed = Pattern.compile("<iframe[^>]* src=\"([^\"]+)\"").matcher(loaded.data);
        assertTrue(framed.find());
        // The user solves the framed page on the media host, and the page passes its token on.
        String token = solve(framed.group(1));
        // The token reaches the app as a JSON object with a single "token" member, sent through
        // the page's end of the port.
        page(web).postMessage(new WebMessage(MaxConnection.json("token", token).toString()));
        idle();
        assertSame(login, LaunchActivity.getLastFragment());
        // Accepting the token pops the captcha and carries on with the code request, so the server
        // now holds a code for the number.
        waitUntil(codeFields(login)::isShown);
        assertNotNull(server.lastCode(PHONE));
    }

    @Test
    public void captchaErrorIsShown() {
        MaxCaptchaActivity captcha = openCaptcha();
        MaxLoginActivity login = (MaxLoginActivity) below(captcha);
        // A raw error object from the page ends the captcha with the captcha error dialog and no
        // code request.
        page((WebView) captcha.getFragmentView()).postMessage(new WebMessage("{\"error\":\"captcha_failed\"}"));
        idle();
        assertSame(login, LaunchActivity.getLastFragment());
        Dialog alert = await(login::getVisibleDialog);
        assertTrue(hasText(alert.getWindow().getDecorView(), LocaleController.getString(R.string.MaxErrorCaptcha)));
        assertFalse(codeFields(login).isShown());
    }

    /** Answers the sum on the captcha page and gives the token it hands out. */
    private static String solve(String link) throws IOException {
        // The client uses MaxDns and MaxTrust, so the media host's name and certificate from the
        // setup properties work here as well.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().dns(new MaxDns());
        MaxTrust.apply(builder);
        OkHttpClient client = builder.build();
        String html;
        try (Response page = client.newCall(new Request.Builder().url(link).build()).execute()) {
            html = page.body().string();
        }
        // Takes the first "a + b" on the page; "12 + 30" is answered with "42" as plain text, and
        // the JSON reply carries the token.
        Matcher sum = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(html);
        assertTrue(sum.find());
        String answer = Integer.toString(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2)));
        try (Response reply = client.newCall(new Request.Builder().url(link).post(RequestBody.create(answer, MediaType.get("text/plain"))).build()).execute()) {
            return new JSONObject(reply.body().string()).getString("token");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The page's end of the port channel, as the app hands it over when the page has loaded. */
    private static RoboWebMessagePort page(WebView web) {
        // Robolectric loads no page, so the finished callback is called by hand; the app then
        // creates a port pair, and index 1 is the end meant for the page.
        web.getWebViewClient().onPageFinished(web, "https://web.max.ru/");
        return shadowOf(web).getCreatedPorts().get(0)[1];
    }

    private MaxCaptchaActivity openCaptcha() {
        // The server is told to demand a captcha first, so the code request opens the captcha
        // screen instead of the code fields.
        server.markCaptcha(PHONE);
        requestCode();
        return await(() -> LaunchActivity.getLastFragment() instanceof MaxCaptchaActivity ? (MaxCaptchaActivity) LaunchActivity.getLastFragment() : null);
    }

    /** Opens sign-in and asks for a code for PHONE. */
    private static MaxLoginActivity requestCode() {
        MaxLoginActivity login = openLogin();
        input(login).setText(PHONE);
        assertTrue(login.submit.performClick());
        idle();
        return login;
    }

    /** Starts the app, picks MAX in the server choice and presses its sign-in button. */
    private static MaxLoginActivity openLogin() {
        // setup runs create, start and resume, and the fresh launch opens the server choice
        // because teardown left no stored account.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        ServerSelectFragment select = await(() -> LaunchActivity.getLastFragment() instanceof ServerSelectFragment ? (ServerSelectFragment) LaunchActivity.getLastFragment() : null);
        RecyclerListView list = find(select.getFragmentView(), RecyclerListView.class);
        tap(list, row(list, "server:max"));
        ServerInfoFragment info = await(() -> LaunchActivity.getLastFragment() instanceof ServerInfoFragment ? (ServerInfoFragment) LaunchActivity.getLastFragment() : null);
        assertTrue(info.getFragmentView().findViewWithTag("server_join").performClick());
        MaxLoginActivity login = await(() -> LaunchActivity.getLastFragment() instanceof MaxLoginActivity ? (MaxLoginActivity) LaunchActivity.getLastFragment() : null);
        // Waiting for the connection keeps callers from pressing submit before the login can reach
        // the server.
        waitUntil(() -> login.connected);
        return login;
    }

    /** Scrolls the list until the row with this tag is laid out. */
    private static View row(RecyclerListView list, String tag) {
        // Starts at the top and scrolls 100 pixels per pass for at most 30 passes, idling each
        // time so the new rows get laid out.
        list.scrollToPosition(0);
        for (int i = 0; i < 30; i++, list.scrollBy(0, 100)) {
            idle();
            View row = list.findViewWithTag(tag);
            if (row != null) return row;
        }
        throw new AssertionError("no row " + tag);
    }

    private static BaseFragment below(BaseFragment fragment) {
        java.util.List<BaseFragment> stack = LaunchActivity.instance.getActionBarLayout().getFragmentStack();
        // The fragment must be in the stack and not at its bottom, since the one below is taken by
        // index.
        return stack.get(stack.indexOf(fragment) - 1);
    }

    /** The one text field, for the phone and then the password. */
    private static EditText input(MaxLoginActivity login) {
        // Searching inside the outlined container skips any other EditText on the screen.
        return find(find(login.getFragmentView(), OutlineTextContainerView.class), EditText.class);
    }

    private static CodeFieldContainer codeFields(MaxLoginActivity login) {
        return find(login.getFragmentView(), CodeFieldContainer.class);
    }

    /**
     * Depth-first over the view tree; contentEquals compares characters only, so a styled or
     * spanned label matches the plain string.
     */
    private static boolean hasText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) if (hasText(group.getChildAt(i), text)) return true;
        }
        return false;
    }

}
