/*
 * Runs a three-step sign-in on one reused form: the first step takes a phone number or an email,
 * the second the code the server sent, and the third a first and last name when the server answers
 * that the account is new. Every Next or Done press goes through onNextPressed, which picks
 * sendCode, signIn or signUp by the current step. Each of these checks the input locally, then
 * passes a TL request to send, whose callback moves on through showStep or finishes through
 * onAuthorized. The fields identity and codeHash are set only after a successful code request and
 * are reused by the later steps. A non-zero requestId blocks new requests until the answer or a
 * cancellation clears it. setBotLogin is read into the bot link's text only once, in createView,
 * so it must come before the view is built.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.proxy.LoginProxySettings;
import org.telegram.owpengram.TelegramBotLogin;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Signs an account slot in: a phone number or an email, then the code the server sent, then a
 * name when the server asks for a new account. Where the server names a login bot, the bot can
 * send the code instead: a new carrier stands for the phone number, and the server's challenge
 * opens the bot on the official network. On success the slot is activated and selected and
 * the main tabs replace the login screens.
 */
public class LoginActivity extends BaseFragment {
    /**
     * The steps in order. showStep treats any value other than the first two as the name step.
     */
    private static final int STEP_IDENTITY = 0, STEP_CODE = 1, STEP_NAME = 2;

    /**
     * Read only by showStep, to decide whether the phone/email switch link appears.
     */
    private boolean emailSignupEnabled;
    /**
     * When true, showStep hides the switch, so the first step stays on email.
     */
    private boolean emailIdentityLogin;
    /**
     * The mode the first step uses now; it starts equal to emailIdentityLogin and the switch link
     * flips it. sendCode and signIn both read it, so it decides between email and phone requests
     * for the whole flow.
     */
    private boolean emailMode;
    /**
     * Starts empty, so the bot link stays hidden until setBotLogin names a bot.
     */
    private String botLogin = "";
    private int step = STEP_IDENTITY;
    /**
     * Where the code was sent: the cleaned phone number, the email or a carrier. It is set only
     * after the server confirms a sent code.
     */
    private String identity;
    /**
     * The phone_code_hash from the sent-code answer; every later sign-in or sign-up request
     * carries it.
     */
    private String codeHash;
    /**
     * Id of the request in flight, or zero when there is none. send sets it; the callback and back
     * navigation clear it.
     */
    private int requestId;

    private TextView title;
    private TextView info;
    private EditTextBoldCursor field;
    private EditTextBoldCursor secondField;
    private TextView error;
    private TextView next;
    private TextView switchMode;
    private TextView botButton;

    public LoginActivity() {
    }

    public LoginActivity(int account) {
        // Binds the screen to this slot, so its requests and the slot activated on success belong
        // to that account.
        setCurrentAccount(account);
    }

    /** Whether the server lets new users register with an email instead of a phone number. */
    public void setEmailSignupEnabled(boolean enabled) {
        emailSignupEnabled = enabled;
    }

    /** Whether the server identifies users by email, so the first step asks for one. */
    public void setEmailIdentityLogin(boolean enabled) {
        emailIdentityLogin = enabled;
        // Also resets the current mode, so an earlier switch to phone is overridden.
        emailMode = enabled;
    }

    /** The server's login bot on the official network; empty when it has none. */
    public void setBotLogin(String username) {
        botLogin = username;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.LoginTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back arrow. onBackPressed(true) either steps back inside the flow and
                // returns false, so the screen stays, or allows the close.
                if (id == -1 && onBackPressed(true)) finishFragment();
            }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(32), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        scroll.addView(box);

        title = new TextView(context);
        title.setTextSize(20);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        box.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        info = new TextView(context);
        info.setTextSize(14);
        info.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        box.addView(info, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 16));

        // The same field takes the phone or email, then the code, then the first name; showStep
        // changes its hint, input type and text for each step.
        field = field(context);
        field.setTag("login_field");
        box.addView(field, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));
        // Shown only on the name step, for the last name.
        secondField = field(context);
        secondField.setTag("login_last_name");
        secondField.setHint(LocaleController.getString(R.string.LoginLastName));
        secondField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        box.addView(secondField, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56, 0, 8, 0, 0));
        // The Done key on either field acts like the Next button.
        secondField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onNextPressed();
                return true;
            }
            return false;
        });
        field.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onNextPressed();
                return true;
            }
            return false;
        });

        error = new TextView(context);
        error.setTag("login_error");
        error.setTextSize(14);
        error.setTextColor(Theme.getColor(Theme.key_text_RedRegular));
        box.addView(error, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));

        next = new TextView(context);
        next.setTag("login_next");
        next.setText(LocaleController.getString(R.string.Next));
        next.setTextSize(16);
        next.setGravity(Gravity.CENTER);
        next.setTypeface(AndroidUtilities.bold());
        next.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        next.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton),
                Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        next.setOnClickListener(v -> onNextPressed());
        box.addView(next, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50, 0, 16, 0, 0));

        switchMode = link(context, box, "login_switch");
        switchMode.setOnClickListener(v -> {
            // The field is cleared because a half-typed phone number is no email, and the reverse.
            // showStep then redraws the first step's texts and input type.
            emailMode = !emailMode;
            field.setText("");
            showStep(STEP_IDENTITY);
        });
        botButton = link(context, box, "login_bot");
        botButton.setText(LocaleController.formatString(R.string.LoginWithBot, "@" + botLogin));
        botButton.setOnClickListener(v -> {
            // Same guard as onNextPressed: a second tap while a code request is pending does
            // nothing.
            if (requestId == 0) sendCode(TelegramBotLogin.newCarrier());
        });

        // Lays out the stored step, so a view built again later shows the step the flow had
        // reached.
        showStep(step);
        return fragmentView = scroll;
    }

    /** A text link under the button. */
    private static TextView link(Context context, LinearLayout box, String tag) {
        TextView view = new TextView(context);
        view.setTag(tag);
        view.setTextSize(15);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        view.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        box.addView(view, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0));
        return view;
    }

    private EditTextBoldCursor field(Context context) {
        EditTextBoldCursor view = new EditTextBoldCursor(context);
        view.setTextSize(18);
        view.setSingleLine(true);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        view.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        view.setBackground(Theme.createEditTextDrawable(context, false));
        view.setImeOptions(EditorInfo.IME_ACTION_DONE);
        return view;
    }

    /** Lays the screen out for a step; the texts name a phone or an email as the mode says. */
    private void showStep(int newStep) {
        step = newStep;
        // Before createView has run there are no views; only the step is recorded, and
        // createView's own call lays it out.
        if (field == null) return;
        error.setText("");
        secondField.setVisibility(step == STEP_NAME ? View.VISIBLE : View.GONE);
        // Only a phone-login server that accepts email sign-ups offers the switch.
        switchMode.setVisibility(step == STEP_IDENTITY && emailSignupEnabled && !emailIdentityLogin ? View.VISIBLE : View.GONE);
        switchMode.setText(LocaleController.getString(emailMode ? R.string.LoginUsePhone : R.string.LoginUseEmail));
        botButton.setVisibility(step == STEP_IDENTITY && !TextUtils.isEmpty(botLogin) ? View.VISIBLE : View.GONE);
        if (step == STEP_IDENTITY) {
            title.setText(LocaleController.getString(emailMode ? R.string.LoginEmailTitle : R.string.PhoneNumber));
            info.setText(LocaleController.getString(emailMode ? R.string.LoginEmailInfo : R.string.LoginPhoneInfo));
            field.setHint(LocaleController.getString(emailMode ? R.string.LoginEmailHint : R.string.PhoneNumber));
            field.setInputType(emailMode ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE);
        } else if (step == STEP_CODE) {
            title.setText(LocaleController.getString(R.string.Code));
            // A carrier is not a real address, so the text names the bot instead of echoing the
            // carrier.
            info.setText(TelegramBotLogin.isCarrier(identity) ? LocaleController.formatString(R.string.LoginBotCodeInfo, "@" + botLogin)
                    : LocaleController.formatString(R.string.LoginCodeInfo, identity));
            field.setHint(LocaleController.getString(R.string.Code));
            field.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Drops the phone or email left over from the first step before the code is typed.
            field.setText("");
        } else {
            title.setText(LocaleController.getString(R.string.LoginNameTitle));
            info.setText(LocaleController.getString(R.string.LoginNameInfo));
            field.setHint(LocaleController.getString(R.string.LoginFirstName));
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            field.setText("");
            secondField.setText("");
        }
    }

    /** Sends what the current step asks for; does nothing while a request is in flight. */
    private void onNextPressed() {
        // A null activity means the fragment is detached; a non-zero requestId means an answer is
        // still due.
        if (requestId != 0 || getParentActivity() == null) return;
        String text = field.getText().toString().trim();
        if (step == STEP_IDENTITY) {
            sendCode(text);
        } else if (step == STEP_CODE) {
            signIn(text);
        } else {
            signUp(text, secondField.getText().toString().trim());
        }
    }

    private void sendCode(String text) {
        TLObject req;
        // A carrier takes the phone route even in email mode, so its request is a phone sendCode.
        if (emailMode && !TelegramBotLogin.isCarrier(text)) {
            // The whole text must be one @ with at least one non-space character on each side:
            // "a@b" passes, while "a@b@c" and "a b@c" fail.
            if (!text.matches("[^@\\s]+@[^@\\s]+")) {
                showError(LocaleController.getString(R.string.LoginEmailInvalid));
                return;
            }
            TLRPC.TL_auth_sendEmailCode sendEmail = new TLRPC.TL_auth_sendEmailCode();
            sendEmail.email = text;
            req = sendEmail;
        } else {
            // Spaces, dashes and brackets are dropped; what stays must be digits with an optional +.
            text = text.replaceAll("[\\s()\\-]", "");
            // Example: "+1 (555) 123-4567" becomes "+15551234567", whose 11 digits lie in 5..15,
            // so it passes. "12-34" becomes "1234", with 4 digits, and fails. A carrier skips the
            // check.
            if (!TelegramBotLogin.isCarrier(text) && !text.matches("\\+?[0-9]{5,15}")) {
                showError(LocaleController.getString(R.string.LoginPhoneInvalid));
                return;
            }
            TLRPC.TL_auth_sendCode sendPhone = new TLRPC.TL_auth_sendCode();
            sendPhone.phone_number = text;
            sendPhone.api_id = BuildVars.APP_ID;
            sendPhone.api_hash = BuildVars.APP_HASH;
            req = sendPhone;
        }
        // text was reassigned above and so cannot be captured by the lambda; this copy can.
        String sentTo = text;
        send(req, response -> {
            // Any other answer type is ignored and the step stays where it is.
            if (!(response instanceof TLRPC.TL_auth_sentCode)) return;
            String hash = ((TLRPC.TL_auth_sentCode) response).phone_code_hash;
            // A carrier's code comes from the bot, which the challenge link opens.
            if (TelegramBotLogin.isCarrier(sentTo) && !TelegramBotLogin.open(getParentActivity(), botLogin, hash)) {
                showError(LocaleController.getString(R.string.LoginBotUnavailable));
                return;
            }
            // State is stored only after success, so a failed attempt keeps the previous identity
            // and hash.
            identity = sentTo;
            codeHash = hash;
            showStep(STEP_CODE);
        });
    }

    private void signIn(String code) {
        // Only an empty code is rejected here; anything else is left for the server to judge.
        if (code.isEmpty()) {
            showError(LocaleController.getString(R.string.LoginCodeInvalid));
            return;
        }
        TLObject req;
        // Makes the same choice as sendCode: an email identity signs in by email, and a phone
        // number or carrier signs in by phone.
        if (emailMode && !TelegramBotLogin.isCarrier(identity)) {
            TLRPC.TL_auth_signInEmail signInEmail = new TLRPC.TL_auth_signInEmail();
            signInEmail.email = identity;
            signInEmail.phone_code_hash = codeHash;
            signInEmail.code = code;
            req = signInEmail;
        } else {
            TLRPC.TL_auth_signIn signInPhone = new TLRPC.TL_auth_signIn();
            signInPhone.phone_number = identity;
            signInPhone.phone_code_hash = codeHash;
            signInPhone.phone_code = code;
            req = signInPhone;
        }
        send(req, response -> {
            // The name step reuses identity and codeHash for signUp. Answer types other than these
            // two leave the screen as it is.
            if (response instanceof TLRPC.TL_auth_authorizationSignUpRequired) {
                showStep(STEP_NAME);
            } else if (response instanceof TLRPC.TL_auth_authorization) {
                onAuthorized((TLRPC.TL_auth_authorization) response);
            }
        });
    }

    private void signUp(String firstName, String lastName) {
        // Only the first name is required; the last name may be empty.
        if (firstName.isEmpty()) {
            showError(LocaleController.getString(R.string.LoginFirstNameInvalid));
            return;
        }
        TLRPC.TL_auth_signUp req = new TLRPC.TL_auth_signUp();
        // An email sign-up passes the email where the phone number would go.
        req.phone_number = identity;
        req.phone_code_hash = codeHash;
        req.first_name = firstName;
        req.last_name = lastName;
        send(req, response -> {
            if (response instanceof TLRPC.TL_auth_authorization) {
                onAuthorized((TLRPC.TL_auth_authorization) response);
            }
        });
    }

    /**
     * Handles a successful answer. send calls it on the UI thread, and only when the screen is
     * still live and no error came back.
     */
    private interface Answer {
        void run(TLObject response);
    }

    /** Sends a sign-in request while the button is disabled; errors are shown under the field. */
    private void send(TLObject req, Answer answer) {
        error.setText("");
        setBusy(true);
        // The answer comes off the UI thread, and the views may only be touched on it. requestId
        // is cleared before the liveness check, so even a finished screen does not keep a stale
        // id.
        requestId = getConnectionsManager().sendRequest(req, (response, failure) -> AndroidUtilities.runOnUIThread(() -> {
            requestId = 0;
            if (isFinished || fragmentView == null) return;
            setBusy(false);
            if (failure != null) {
                showError(errorText(failure));
            } else {
                answer.run(response);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors | ConnectionsManager.RequestFlagWithoutLogin);
        // Binding to classGuid lets cancelRequestsForGuid, in back navigation and
        // onFragmentDestroy, drop the request.
        getConnectionsManager().bindRequestToGuid(requestId, classGuid);
    }

    private void setBusy(boolean busy) {
        // Only the button is disabled. The Done key still reaches onNextPressed, where the
        // requestId guard stops it.
        next.setEnabled(!busy);
        next.setAlpha(busy ? 0.6f : 1f);
    }

    private void showError(String text) {
        error.setText(text);
        // The main field shakes for every error, including a missing first name on the name step.
        AndroidUtilities.shakeView(field);
    }

    /** Plain words for the errors a user can fix; anything else shows the server's own text. */
    private static String errorText(TLRPC.TL_error failure) {
        // A null text becomes empty, so the matching below cannot fail on null and the fallback
        // shows the numeric code.
        String text = failure.text == null ? "" : failure.text;
        // Code errors first: "EMAIL_CODE_INVALID" is about the code, not the address.
        if (text.contains("CODE_EXPIRED")) return LocaleController.getString(R.string.LoginCodeExpired);
        if (text.contains("CODE_INVALID") || text.contains("CODE_EMPTY")) return LocaleController.getString(R.string.LoginCodeInvalid);
        if (text.startsWith("PHONE_NUMBER_")) return LocaleController.getString(R.string.LoginPhoneInvalid);
        if (text.startsWith("EMAIL_")) return LocaleController.getString(R.string.LoginEmailInvalid);
        if (text.startsWith("FIRSTNAME_")) return LocaleController.getString(R.string.LoginFirstNameInvalid);
        // For example, "FLOOD_WAIT_30" maps to one fixed text, and the number of seconds is not
        // shown.
        if (text.startsWith("FLOOD_WAIT")) return LocaleController.getString(R.string.LoginFloodWait);
        // An error with code 420 and no text shows "420"; any other unmatched error shows its own
        // text.
        return LocaleController.formatString(R.string.LoginFailed, TextUtils.isEmpty(text) ? String.valueOf(failure.code) : text);
    }

    /** Activates and selects the slot with the signed-in user, then opens the main tabs. */
    private void onAuthorized(TLRPC.TL_auth_authorization authorization) {
        TLRPC.User user = authorization.user;
        AndroidUtilities.hideKeyboard(field);
        // The slot's old in-memory message state is dropped before its config is wiped and the new
        // user is stored.
        getMessagesController().cleanup();
        // The login proxy route lives in the slot's settings, so it is carried over the reset.
        LoginProxySettings.Route route = LoginProxySettings.forAccount(currentAccount);
        getUserConfig().clearConfig();
        getUserConfig().setCurrentUser(user);
        LoginProxySettings.restore(currentAccount, route);
        // The token from the authorization is stored for this slot.
        ConnectionsManager.setSessionToken(currentAccount, authorization.future_auth_token);
        getConnectionsManager().setUserId(user.id);
        // The config is saved with the new user and id before the message storage is cleared and
        // then refilled with that user.
        getUserConfig().saveConfig(true);
        getMessagesStorage().cleanup(true);
        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(user);
        // The user goes into both disk storage and the in-memory cache, so the next screens can
        // show it at once.
        getMessagesStorage().putUsersAndChats(users, null, true, true);
        getMessagesController().putUser(user, false);
        getMessagesController().loadAppConfig();
        ApplicationLoader.accountReady(currentAccount);
        // When this screen sits in the launcher's main stack, LaunchActivity switches accounts
        // itself. Otherwise the selection is set directly, saved through slot 0's config, and the
        // main tabs replace this screen.
        if (LaunchActivity.instance != null && parentLayout == LaunchActivity.instance.getActionBarLayout()) {
            LaunchActivity.instance.switchToAccount(currentAccount, true);
        } else {
            UserConfig.selectedAccount = currentAccount;
            UserConfig.getInstance(0).saveConfig(false);
            presentFragment(new MainTabsActivity(false), true);
        }
        // Tells listeners on this slot that the main user changed.
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.mainUserInfoChanged);
    }

    @Override
    public boolean onBackPressed(boolean finish) {
        // Back from the code or name step returns to the first step instead of leaving.
        if (step != STEP_IDENTITY) {
            // With finish false the method only reports that the screen would not close; the reset
            // runs only on a real back press.
            if (finish) {
                getConnectionsManager().cancelRequestsForGuid(classGuid);
                requestId = 0;
                setBusy(false);
                showStep(STEP_IDENTITY);
                // A real phone number or email is put back for editing, while a carrier leaves the
                // field empty.
                field.setText(TelegramBotLogin.isCarrier(identity) ? "" : identity);
            }
            // Returning false keeps the fragment open.
            return false;
        }
        return super.onBackPressed(finish);
    }

    @Override
    public void onFragmentDestroy() {
        // Cancels any request still pending, so no answer arrives for a destroyed screen.
        getConnectionsManager().cancelRequestsForGuid(classGuid);
        super.onFragmentDestroy();
    }
}
