/*
 * Shows a login and password form for one account and sends both values, packed as JSON, as the
 * bytes of an auth.importAuthorization request. The reply is handled on the UI thread. A failure
 * shows an error message. A TL_auth_authorization instead replaces the account's config, storage
 * and cached user with the returned user, keeps the account's login proxy route across the config
 * reset, and then opens another screen. requestId stops a second request while one is pending, and
 * destroying the fragment cancels the pending request.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.telegram.messenger.AccountNavigation;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.proxy.LoginProxySettings;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

public final class CorporateLoginActivity extends BaseFragment {
    /**
     * Used only as the action bar title.
     */
    private final String serverName;
    private EditTextBoldCursor login;
    private EditTextBoldCursor password;
    private TextView submit;
    private TextView error;
    /**
     * Id of the pending request, or 0 when there is none; signIn ignores input while it is
     * non-zero, and the reply callback sets it back to 0.
     */
    private int requestId;

    public CorporateLoginActivity(int account, String name) {
        setCurrentAccount(account);
        this.serverName = name;
    }

    @Override public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(serverName);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override public void onItemClick(int id) {
                // Only item id -1 closes the fragment; no menu items are added here.
                if (id == -1) finishFragment();
            }
        });
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(32), AndroidUtilities.dp(24), 0);
        box.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        fragmentView = box;
        login = field(context, false);
        login.setHint(LocaleController.getString(R.string.CorporateDomainLogin));
        box.addView(login, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));
        password = field(context, true);
        password.setHint(LocaleController.getString(R.string.PaymentPasswordTitle));
        box.addView(password, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56, 0, 16, 0, 0));
        // Pressing Done on the password keyboard goes through the same signIn guards as the
        // button.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) { signIn(); return true; }
            return false;
        });
        error = new TextView(context);
        error.setTextColor(Theme.getColor(Theme.key_text_RedRegular));
        error.setTextSize(14);
        box.addView(error, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 16, 0, 0));
        submit = new TextView(context);
        submit.setText(LocaleController.getString(R.string.Continue));
        submit.setTextSize(16);
        submit.setGravity(Gravity.CENTER);
        submit.setTypeface(AndroidUtilities.bold());
        submit.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        submit.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton),
                Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        submit.setOnClickListener(v -> signIn());
        box.addView(submit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50, 0, 24, 0, 0));
        return box;
    }

    /**
     * Builds a single-line themed input. Secret fields hide their text and show Done, while the
     * other field uses the visible-password variation and shows Next. Saving is disabled, so typed
     * text is not kept in the saved view state.
     */
    private EditTextBoldCursor field(Context context, boolean secret) {
        EditTextBoldCursor view = new EditTextBoldCursor(context);
        view.setTextSize(18);
        view.setSingleLine(true);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        view.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        view.setBackground(Theme.createEditTextDrawable(context, false));
        view.setInputType(secret ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        view.setImeOptions(secret ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        view.setSaveEnabled(false);
        return view;
    }

    private void signIn() {
        // Does nothing while a request is pending or either field is empty; a login of only spaces
        // passes this check, because the value is trimmed only when it goes into the JSON.
        if (requestId != 0 || login.length() == 0 || password.length() == 0) return;
        TLRPC.TL_auth_importAuthorization req = new TLRPC.TL_auth_importAuthorization();
        req.id = -1L;
        try {
            JSONObject object = new JSONObject();
            object.put("protocol", "gramsrv-ldap-v1");
            object.put("login", login.getText().toString().trim());
            // Only the login is trimmed, so spaces around the password are sent as part of it.
            object.put("password", password.getText().toString());
            req.bytes = object.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return;
        }
        error.setText("");
        // The button stays disabled until the reply callback enables it again.
        submit.setEnabled(false);
        requestId = getConnectionsManager().sendRequest(req, (response, failure) -> AndroidUtilities.runOnUIThread(() -> {
            requestId = 0;
            // The payload is zeroed before the finished check, so this still happens after the
            // fragment has closed.
            java.util.Arrays.fill(req.bytes, (byte) 0);
            // A closed fragment stops here, so its views are not touched and the returned user is
            // not applied.
            if (isFinished || fragmentView == null) return;
            // The password is cleared on both success and failure.
            password.setText("");
            submit.setEnabled(true);
            // Any other response, including none at all on error, shows the generic failure text.
            if (!(response instanceof TLRPC.TL_auth_authorization)) {
                error.setText(LocaleController.getString(R.string.CorporateLoginFailed)); return;
            }
            TLRPC.User user = ((TLRPC.TL_auth_authorization) response).user;
            getMessagesController().cleanup();
            getConnectionsManager().setUserId(user.id);
            // The route is read before clearConfig and restored right after it, so the account
            // keeps the same login proxy route across the reset.
            LoginProxySettings.Route route = LoginProxySettings.forAccount(currentAccount);
            getUserConfig().clearConfig();
            getUserConfig().syncContacts = false;
            getUserConfig().setCurrentUser(user);
            LoginProxySettings.restore(currentAccount, route);
            getConnectionsManager().refreshStoredProxySettings();
            getUserConfig().saveConfig(true);
            getMessagesStorage().cleanup(true);
            ArrayList<TLRPC.User> users = new ArrayList<>();
            users.add(user);
            getMessagesStorage().putUsersAndChats(users, null, true, true);
            getMessagesController().putUser(user, false);
            getConnectionsManager().updateDcSettings();
            getMessagesController().loadAppConfig();
            AndroidUtilities.hideKeyboard(password);
            // If the selected account is not its own primary account and the launch activity
            // exists, the app switches to the primary account; otherwise it opens the all-accounts
            // screen from this fragment.
            int primaryAccount = AccountNavigation.primaryAccount(UserConfig.selectedAccount);
            if (UserConfig.selectedAccount != primaryAccount && LaunchActivity.instance != null) LaunchActivity.instance.switchToAccount(primaryAccount, true);
            else MainTabsActivity.openAllAccounts(CorporateLoginActivity.this);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.mainUserInfoChanged);
        }), 11);
        // Binding the request to classGuid lets onFragmentDestroy cancel it.
        getConnectionsManager().bindRequestToGuid(requestId, classGuid);
    }

    @Override public void onFragmentDestroy() {
        // The null check covers a fragment whose view was never created.
        if (password != null) password.setText("");
        getConnectionsManager().cancelRequestsForGuid(classGuid);
        super.onFragmentDestroy();
    }
}
