/*
 * Runs a three-step sign-in to a messaging service over a MaxConnection: phone number, then a
 * numeric code, then an optional password. A QR-code sign-in is offered as an alternative from the
 * phone step. createView builds every control once and starts the connection. showStage then
 * reconfigures the same field, code boxes and buttons for stage 0, 1 or 2 instead of swapping
 * views. Each reply is routed through ui(epoch, ...), which drops it if the screen is gone or
 * startConnection has opened a newer connection since. The code/password path and the QR path both
 * end in authenticated, which syncs the session and stores the account.
 */
package org.telegram.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxCaptcha;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxFrame;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.MaxPhoneInput;
import org.telegram.ui.Components.OutlineTextContainerView;

public final class MaxLoginActivity extends BaseFragment {
    /**
     * Random for each screen instance; the same id goes to connect and to MaxAccounts.add, so the
     * stored account matches the session that signed in.
     */
    private final String device = java.util.UUID.randomUUID().toString();
    /**
     * Kept as one Runnable instance so cancelRunOnUIThread can remove a pending poll; a new lambda
     * each time would not match the one scheduled.
     */
    private final Runnable poll = this::pollQr;
    private ImageView qr;
    private TextView title;
    private TextView description;
    private EditTextBoldCursor input;
    private OutlineTextContainerView field;
    private CodeFieldContainer code;
    private TextView pasteCode;
    private org.telegram.ui.Components.RadialProgressView progress;
    private org.telegram.ui.Cells.TextCheckCell showPassword;
    private TextView changePhone;
    TextView status;
    TextView retry;
    TextView submit, qrButton;
    private boolean alive, busy;
    boolean connected;
    private MaxConnection connection;
    /**
     * stage 0 is phone, 1 is code, 2 is password. codeLength starts at 6 and is replaced by the
     * server value in requestCode. transportEpoch is raised by each startConnection and compared
     * by every callback.
     */
    private int stage, codeLength = 6, transportEpoch;
    /**
     * Values taken from server replies plus the saved phone; startConnection resets the three
     * tracks and the token to "", and onFragmentDestroy clears all four.
     */
    private String authToken = "", passwordTrack = "", qrTrack = "", phone = "";
    /**
     * Absolute deadline in milliseconds since the epoch, compared with System.currentTimeMillis in
     * pollQr.
     */
    private long qrExpires;

    /**
     * Builds all controls in one vertical column inside a scroll view, shows stage 0, then starts
     * the connection only if MaxAccounts reports it is available.
     */
    @Override
    public View createView(Context c) {
        actionBar.setTitle(LocaleController.getString(R.string.MaxConnect));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        android.widget.LinearLayout root = new android.widget.LinearLayout(c) {
            protected void onMeasure(int width, int height) {
                // Caps the column at 460dp and forces that exact width, so on wide screens the
                // form stays narrow and the wrapper's CENTER_HORIZONTAL gravity centres it.
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(width), AndroidUtilities.dp(460)), MeasureSpec.EXACTLY), height);
            }
        };
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        root.setFocusableInTouchMode(true);
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(c);
        wrap.addView(root, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        scroll.addView(wrap);
        ImageView icon = new ImageView(c);
        icon.setImageResource(R.drawable.server_max);
        root.addView(icon, LayoutHelper.createLinear(80, 80, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 24));
        title = MaxUi.text(c, "", 22);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.CENTER);
        root.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        description = MaxUi.text(c, "", 15);
        description.setGravity(Gravity.CENTER);
        description.setLineSpacing(AndroidUtilities.dp(2), 1f);
        description.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        root.addView(description, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 28));
        input = new EditTextBoldCursor(c);
        input.setTextSize(18);
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        input.setPadding(0, 0, 0, 0);
        input.setBackground(null);
        input.setSingleLine(true);
        input.setCursorColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        input.setCursorSize(AndroidUtilities.dp(20));
        input.setCursorWidth(1.5f);
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        // The IME Next key submits the current stage just like the button; other actions fall
        // through to default handling.
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) next();
            else return false;
            return true;
        });
        input.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        input.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        field = new OutlineTextContainerView(c);
        field.attachEditText(input);
        field.addView(input, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 36, Gravity.CENTER_VERTICAL, 16, 8, 16, 8));
        root.addView(field, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 58, 0, 0, 0, 16));
        input.setOnFocusChangeListener((view, focused) -> {
            field.animateSelection(focused);
        });
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            // Any edit clears the outline error and message set by invalid, so an error shows only
            // until the user changes the input.
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                field.animateError(0);
                input.setError(null);
            }

            public void afterTextChanged(Editable editable) {
            }
        });
        // The lambda reads the live stage on each call, so the watcher sees the current stage
        // rather than the stage at creation.
        input.addTextChangedListener(new MaxPhoneInput(input, () -> stage == 0));
        code = new CodeFieldContainer(c);
        // Starts with the default of 6 boxes; showStage applies codeLength again on every stage
        // change.
        code.setNumbersCount(codeLength, 0);
        code.setVisibility(View.GONE);
        root.addView(code, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 48, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 12));
        pasteCode = MaxUi.text(c, LocaleController.getString(R.string.Paste), 15);
        pasteCode.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        pasteCode.setGravity(Gravity.CENTER);
        pasteCode.setBackground(Theme.getSelectorDrawable(false));
        pasteCode.setVisibility(View.GONE);
        pasteCode.setOnClickListener(__ -> pasteCode());
        root.addView(pasteCode, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 0, 0, 16));
        android.widget.FrameLayout buttonWrap = new android.widget.FrameLayout(c);
        submit = MaxUi.button(c, LocaleController.getString(R.string.MaxRequestCode));
        submit.setTypeface(AndroidUtilities.bold());
        submit.setOnClickListener(__ -> next());
        buttonWrap.addView(submit, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 50));
        progress = new org.telegram.ui.Components.RadialProgressView(c);
        progress.setSize(AndroidUtilities.dp(22));
        progress.setProgressColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        progress.setVisibility(View.GONE);
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        buttonWrap.addView(progress, LayoutHelper.createFrame(32, 32, Gravity.CENTER));
        root.addView(buttonWrap, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50));
        showPassword = new org.telegram.ui.Cells.TextCheckCell(c, 0);
        showPassword.setTextAndCheck(LocaleController.getString(R.string.MaxShowPassword), false, false);
        showPassword.setVisibility(View.GONE);
        showPassword.setOnClickListener(__ -> {
            showPassword.setChecked(!showPassword.isChecked());
            // A null transformation shows the password as plain text; the selection is moved to
            // the end so the cursor stays after the last character.
            input.setTransformationMethod(showPassword.isChecked() ? null : android.text.method.PasswordTransformationMethod.getInstance());
            input.setSelection(input.length());
        });
        root.addView(showPassword, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50));
        changePhone = MaxUi.text(c, LocaleController.getString(R.string.MaxChangeNumber), 15);
        changePhone.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        changePhone.setGravity(Gravity.CENTER);
        changePhone.setBackground(Theme.getSelectorDrawable(false));
        root.addView(changePhone, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        // Changing the number reconnects from scratch; startConnection keeps only the saved phone.
        changePhone.setOnClickListener(__ -> startConnection());
        qrButton = MaxUi.text(c, LocaleController.getString(R.string.MaxLoginQr), 15);
        qrButton.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        qrButton.setGravity(Gravity.CENTER);
        qrButton.setBackground(Theme.getSelectorDrawable(false));
        qrButton.setOnClickListener(__ -> requestQr());
        root.addView(qrButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 8, 0, 0));
        qr = new ImageView(c);
        qr.setVisibility(View.GONE);
        qr.setContentDescription(LocaleController.getString(R.string.MaxLoginQr));
        root.addView(qr, LayoutHelper.createLinear(240, 240, Gravity.CENTER_HORIZONTAL, 0, 20, 0, 0));
        status = MaxUi.text(c, "", 14);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 16, 0, 0));
        retry = MaxUi.text(c, LocaleController.getString(R.string.Retry), 15);
        retry.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        retry.setGravity(Gravity.CENTER);
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(__ -> startConnection());
        root.addView(retry, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        showStage(0);
        fragmentView = scroll;
        alive = true;
        // Controls stay disabled until connect answers. When the availability check below fails,
        // nothing clears busy, so the screen stays disabled and shows only the message.
        setBusy(true);
        if (!MaxAccounts.get().available()) {
            status.setText(LocaleController.getString(R.string.MaxAndroidRequired));
            return scroll;
        }
        startConnection();
        return scroll;
    }

    /**
     * Opens a fresh connection and resets the flow to the phone stage. transportEpoch is raised
     * before the old connection closes, so every reply still pending from it fails the epoch check
     * in ui and cannot change this screen.
     */
    private void startConnection() {
        if (!alive || !MaxAccounts.get().available()) return;
        // Only a non-empty number typed in stage 0 replaces the saved phone; in stages 1 and 2 the
        // field holds a code or password, so the earlier phone is kept. showStage clears the
        // field, which is why phone is written back after it.
        if (stage == 0 && !input.getText().toString().trim().isEmpty()) phone = input.getText().toString().trim();
        final int epoch = ++transportEpoch;
        if (connection != null) connection.close();
        connected = false;
        stage = 0;
        qrTrack = "";
        passwordTrack = "";
        authToken = "";
        AndroidUtilities.cancelRunOnUIThread(poll);
        qr.setVisibility(View.GONE);
        showStage(0);
        input.setText(phone);
        status.setText(LocaleController.getString(R.string.Connecting));
        retry.setVisibility(View.GONE);
        setBusy(true);
        // Only a disconnect is handled; other server events are ignored on this screen.
        connection = new MaxConnection(new MaxConnection.Events() {
            public void disconnected() {
                ui(epoch, () -> {
                    connected = false;
                    setBusy(false);
                    submit.setEnabled(false);
                    qrButton.setEnabled(false);
                    status.setText(LocaleController.getString(R.string.MaxConnectionLost));
                    retry.setVisibility(View.VISIBLE);
                });
            }

            public void event(MaxFrame frame) {
            }
        });
        // On success submit follows the config flag phone-auth-enabled, enabled when the flag is
        // absent, while setBusy(false) has already re-enabled the QR button. On error every action
        // is disabled and only Retry remains.
        connection.connect(device, (config, error) -> ui(epoch, () -> {
            connected = error == null;
            setBusy(false);
            if (error == null) {
                status.setText("");
                submit.setEnabled(config.optBoolean("phone-auth-enabled", true));
            } else {
                submit.setEnabled(false);
                qrButton.setEnabled(false);
                retry.setVisibility(View.VISIBLE);
                status.setText(LocaleController.getString(R.string.MaxConnectionLost));
                MaxUi.error(this, error);
            }
        }));
    }

    /**
     * Runs action on the UI thread only if it still belongs to the current connection: a callback
     * that captured epoch 3 is dropped once a reconnect has raised transportEpoch to 4.
     */
    void ui(int epoch, Runnable action) {
        ui(() -> {
            if (epoch == transportEpoch) action.run();
        });
    }

    /**
     * Also drops the work once the screen is destroyed, has no parent activity or is finished, so
     * late callbacks never touch views of a closed screen.
     */
    private void ui(Runnable action) {
        AndroidUtilities.runOnUIThread(() -> {
            if (alive && getParentActivity() != null && !isFinished) action.run();
        });
    }

    /**
     * Reconfigures the shared controls for stage 0 (phone), 1 (code) or 2 (password). It also
     * clears the field, its error and the QR image, so a caller that needs text in the field must
     * set it afterwards.
     */
    private void showStage(int value) {
        stage = value;
        boolean codeStage = stage == 1;
        code.setVisibility(codeStage ? View.VISIBLE : View.GONE);
        pasteCode.setVisibility(codeStage ? View.VISIBLE : View.GONE);
        field.setVisibility(codeStage ? View.GONE : View.VISIBLE);
        // Applied on every stage change, so the box count follows the latest codeLength from
        // requestCode.
        code.setNumbersCount(codeLength, 0);
        for (CodeNumberField item : code.codeField) {
            item.standardEditing = true;
            item.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            android.view.ViewGroup.LayoutParams params = item.getLayoutParams();
            // Width in dp inside the 24dp side padding, split among the boxes with 7dp per gap and
            // clamped to 18..34dp. On a 360dp screen available is 312: six boxes give (312 - 35) /
            // 6 = 46, clamped to 34, while ten boxes give (312 - 63) / 10 = 24.
            int available = (int) (AndroidUtilities.displaySize.x / AndroidUtilities.density) - 48;
            params.width = AndroidUtilities.dp(Math.min(34, Math.max(18, (available - (codeLength - 1) * 7) / codeLength)));
            item.setInputType(InputType.TYPE_CLASS_NUMBER);
            item.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            item.setTextDirection(View.TEXT_DIRECTION_LTR);
            item.setContentDescription(LocaleController.getString(R.string.Code));
            item.setOnEditorActionListener((__, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_NEXT) next();
                else return false;
                return true;
            });
        }
        qr.setVisibility(View.GONE);
        input.setText("");
        input.setError(null);
        input.setTransformationMethod(null);
        field.animateError(0);
        // Code stage accepts only digits, phone stage dialer characters, password stage any text.
        input.setKeyListener(stage == 1 ? DigitsKeyListener.getInstance("0123456789") : stage == 0 ? DialerKeyListener.getInstance() : TextKeyListener.getInstance());
        // Phone input is capped at 30 characters and code at 10; the password gets no length
        // filter.
        input.setFilters(stage == 2 ? new InputFilter[0] : new InputFilter[]{new InputFilter.LengthFilter(stage == 0 ? 30 : 10)});
        title.setText(LocaleController.getString(stage == 0 ? R.string.MaxPhoneTitle : stage == 1 ? R.string.MaxCodeTitle : R.string.MaxPasswordTitle));
        description.setText(stage == 1 ? LocaleController.formatString("MaxCodeHelp", R.string.MaxCodeHelp, phone) : LocaleController.getString(stage == 0 ? R.string.MaxPhoneHelp : R.string.MaxPasswordHelp));
        String hint = LocaleController.getString(stage == 0 ? R.string.PhoneNumber : stage == 1 ? R.string.Code : R.string.LoginPassword);
        field.setText(hint);
        input.setContentDescription(hint);
        input.setInputType(stage == 0 ? InputType.TYPE_CLASS_PHONE : stage == 1 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(stage == 0 ? "+7 900 000 00 00" : "");
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        input.setSelectAllOnFocus(false);
        input.setLongClickable(true);
        input.setTextDirection(stage == 2 ? View.TEXT_DIRECTION_FIRST_STRONG : View.TEXT_DIRECTION_LTR);
        // Password text starts masked, and the show-password check below is reset to unchecked to
        // match.
        if (stage == 2) input.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
        submit.setText(LocaleController.getString(stage == 0 ? R.string.MaxRequestCode : R.string.Next));
        showPassword.setChecked(false);
        showPassword.setVisibility(stage == 2 ? View.VISIBLE : View.GONE);
        changePhone.setVisibility(stage == 0 ? View.GONE : View.VISIBLE);
        qrButton.setVisibility(stage == 0 ? View.VISIBLE : View.GONE);
        status.setText("");
    }

    /**
     * Enables or disables every action control together and shows the spinner over the submit
     * button.
     */
    void setBusy(boolean value) {
        busy = value;
        submit.setEnabled(!busy);
        qrButton.setEnabled(!busy);
        changePhone.setEnabled(!busy);
        showPassword.setEnabled(!busy);
        // The field stays editable while still connecting (busy but not connected), so a number
        // can be typed before the connection is ready; once connected it is locked during
        // requests.
        input.setEnabled(!busy || !connected);
        if (code != null) for (CodeNumberField item : code.codeField) item.setEnabled(!busy);
        if (pasteCode != null) pasteCode.setEnabled(!busy);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Transparent text while busy leaves only the spinner visible on the button.
        submit.setTextColor(busy ? 0 : Theme.getColor(Theme.key_featuredStickers_buttonText));
    }

    /**
     * Marks the current stage's input as wrong with the given string resource. In the code stage
     * every box shows an error, the message goes to status and focus returns to the first box;
     * otherwise the text field shows the error. Either target is then shaken.
     */
    private void invalid(int message) {
        setBusy(false);
        android.view.View target;
        if (stage == 1) {
            for (CodeNumberField item : code.codeField) item.animateErrorProgress(1);
            status.setText(LocaleController.getString(message));
            code.codeField[0].requestFocus();
            target = code;
        } else {
            field.animateError(1);
            input.setError(LocaleController.getString(message));
            input.requestFocus();
            target = field;
        }
        AndroidUtilities.shakeView(target);
    }

    /**
     * Fills the code boxes from the first clipboard item. Spaces and hyphens are removed, and the
     * result must be 1 to codeLength digits, otherwise nothing changes.
     */
    private void pasteCode() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = clipboard == null ? null : clipboard.getPrimaryClip();
        if (data == null || data.getItemCount() == 0) return;
        CharSequence text = data.getItemAt(0).coerceToText(getContext());
        String value = text == null ? "" : text.toString().replaceAll("[\\s\\-]", "");
        if (!value.matches("[0-9]{1," + codeLength + "}")) return;
        code.ignoreOnTextChange = true;
        for (int i = 0; i < code.codeField.length; i++) {
            code.codeField[i].setText(i < value.length() ? value.substring(i, i + 1) : "");
            code.codeField[i].animateErrorProgress(0);
        }
        code.ignoreOnTextChange = false;
        // Focus goes to the box after the last pasted digit, or to the last box when all are
        // filled. With codeLength 6, "123-456" becomes 123456 and focuses box 5, while "12" fills
        // boxes 0 and 1, clears the rest and focuses box 2.
        CodeNumberField target = code.codeField[Math.min(value.length(), codeLength - 1)];
        target.requestFocus();
        target.setSelection(target.length());
        AndroidUtilities.showKeyboard(target);
        status.setText("");
    }

    /**
     * Submits the current stage. The epoch is captured before anything else, so the reply is
     * ignored if the connection is replaced meanwhile.
     */
    private void next() {
        final int epoch = transportEpoch;
        if (busy || connection == null || !connected) return;
        // The password is taken untrimmed because spaces can be part of it; the code is read from
        // the boxes and the phone is trimmed.
        String value = stage == 1 ? code.getCode() : stage == 2 ? input.getText().toString() : input.getText().toString().trim();
        if (value.isEmpty()) {
            invalid(stage == 0 ? R.string.MaxPhoneError : stage == 1 ? R.string.MaxCodeInvalid : R.string.MaxEnterPassword);
            return;
        }
        setBusy(true);
        // Cancels any pending QR poll and clears qrTrack, so a reply to an earlier poll fails its
        // track check in pollQr.
        AndroidUtilities.cancelRunOnUIThread(poll);
        qrTrack = "";
        qr.setVisibility(View.GONE);
        if (stage == 0) {
            // After spaces, parentheses and hyphens are removed, the number must be a plus, a
            // non-zero digit and 6 to 14 more digits. For example "+7 (900) 000-00-00" becomes
            // "+79000000000", a plus and 11 digits, and passes.
            value = value.replaceAll("[\\s()\\-]", "");
            if (!value.matches("\\+[1-9][0-9]{6,14}")) {
                invalid(R.string.MaxPhoneError);
                return;
            }
            phone = value;
            // busy stays set through the captcha and code requests, which clear it when they
            // finish or fail.
            requestCaptcha(epoch);
            return;
        }
        if (stage == 1 && value.length() != codeLength) {
            invalid(R.string.MaxCodeInvalid);
            return;
        }
        // Code and password replies both go to authenticated, which either asks for the password
        // stage or finishes sign-in.
        int method = stage == 1 ? 18 : 115;
        JSONObject request = stage == 1 ? MaxConnection.json("token", authToken, "verifyCode", value, "authTokenType", "CHECK_CODE") : MaxConnection.json("trackId", passwordTrack, "password", value);
        connection.request(method, request, (payload, error) -> ui(epoch, () -> {
            setBusy(false);
            if (error != null) MaxUi.error(this, error, method);
            else authenticated(payload);
        }));
    }

    /**
     * Asks whether the phone needs a captcha. A session-creation failure or an empty link goes
     * straight to requestCode with an empty token, and a link that MaxCaptcha.allowed rejects is
     * reported as an error. Otherwise a captcha screen opens and its token is passed on.
     */
    private void requestCaptcha(int epoch) {
        status.setText(LocaleController.getString(R.string.MaxCaptchaLoading));
        connection.request(224, MaxConnection.json("source", "auth", "identifier", phone), (payload, error) -> ui(epoch, () -> {
            if (error != null) {
                if ("captcha.create-session-failed".equals(error)) requestCode(epoch, "");
                else {
                    setBusy(false);
                    MaxUi.error(this, error, 224);
                }
                return;
            }
            String url = payload.optString("link");
            if (url.isEmpty()) {
                requestCode(epoch, "");
                return;
            }
            if (!MaxCaptcha.allowed(url)) {
                setBusy(false);
                MaxUi.error(this, "captcha_origin", 224);
                return;
            }
            presentFragment(new MaxCaptchaActivity(url, (token, failure) -> ui(epoch, () -> {
                if (failure != null) {
                    setBusy(false);
                    status.setText(LocaleController.getString(R.string.MaxLoginReady));
                    // A user cancel only resets status; any other failure also shows an error.
                    if (!"captcha_cancelled".equals(failure)) MaxUi.error(this, failure, 224);
                } else requestCode(epoch, token);
            })));
        }));
    }

    /**
     * Requests a code for the saved phone in the current locale's language. A reply with
     * callOutParams, without a token, or with a codeLength outside 4..10 is reported as an error
     * and the phone stage stays. Otherwise the token is kept for next and the code stage is shown
     * with the keyboard up.
     */
    private void requestCode(int epoch, String captchaToken) {
        status.setText(LocaleController.getString(R.string.MaxCodeLoading));
        connection.request(17, MaxConnection.json("phone", phone, "type", "START_AUTH", "language", LocaleController.getInstance().getCurrentLocale().getLanguage(), "captchaToken", captchaToken), (payload, error) -> ui(epoch, () -> {
            setBusy(false);
            if (error != null) {
                MaxUi.error(this, error, 17);
                return;
            }
            if (payload.optJSONObject("callOutParams") != null) {
                MaxUi.error(this, "call_auth", 17);
                return;
            }
            authToken = payload.optString("token");
            if (authToken.isEmpty()) {
                MaxUi.error(this, "protocol_error", 17);
                return;
            }
            codeLength = payload.optInt("codeLength", 6);
            if (codeLength < 4 || codeLength > 10) {
                MaxUi.error(this, "protocol_error", 17);
                return;
            }
            showStage(1);
            code.codeField[0].requestFocus();
            AndroidUtilities.showKeyboard(code.codeField[0]);
        }));
    }

    /**
     * Handles the reply to a code, password or QR confirmation. A passwordChallenge switches to
     * stage 2 and keeps its trackId for the password request. Otherwise the token at
     * tokenAttrs.LOGIN.token is required, and a missing one is reported as account_missing.
     */
    private void authenticated(JSONObject payload) {
        int epoch = transportEpoch;
        JSONObject passwordChallenge = payload.optJSONObject("passwordChallenge");
        if (passwordChallenge != null) {
            passwordTrack = passwordChallenge.optString("trackId");
            showStage(2);
            input.requestFocus();
            AndroidUtilities.showKeyboard(input);
            return;
        }
        JSONObject tokenAttrs = payload.optJSONObject("tokenAttrs");
        JSONObject login = tokenAttrs == null ? null : tokenAttrs.optJSONObject("LOGIN");
        String token = login == null ? "" : login.optString("token");
        if (token.isEmpty()) {
            MaxUi.error(this, "account_missing");
            return;
        }
        input.setText("");
        setBusy(true);
        status.setText(LocaleController.getString(R.string.Connecting));
        // Syncs the session with the token before the account is stored; busy stays set until the
        // account step answers.
        connection.request(19, MaxConnection.json("token", token, "chatsCount", 40, "interactive", true, "chatsSync", -1, "contactsSync", -1, "presenceSync", -1, "draftsSync", -1), (sync, error) -> ui(epoch, () -> {
            if (error != null) {
                setBusy(false);
                MaxUi.error(this, error, 19);
                return;
            }
            // This callback is not wrapped in ui, so it checks alive and the epoch itself before
            // it touches views.
            MaxAccounts.get().add(device, token, sync, (account, failure) -> {
                if (!alive || epoch != transportEpoch) return;
                if (failure != null) {
                    setBusy(false);
                    MaxUi.error(this, failure);
                } else {
                    // Turns on the all-accounts tab setting, then opens the main tabs with the new
                    // account selected by its uuid.
                    MessagesController.getGlobalMainSettings().edit().putBoolean("main_tabs_all_accounts", true).apply();
                    presentFragment(new MainTabsActivity(true).selectMaxAccount(account.optString("uuid")), true);
                }
            });
        }));
    }

    /**
     * Requests a QR login, draws its link as a 480x480 black-on-white bitmap and schedules the
     * first pollQr. A reply missing trackId or qrLink, or a link that fails to encode, is reported
     * as protocol_error.
     */
    private void requestQr() {
        final int epoch = transportEpoch;
        if (busy || connection == null) return;
        setBusy(true);
        AndroidUtilities.cancelRunOnUIThread(poll);
        connection.request(288, new JSONObject(), (payload, error) -> ui(epoch, () -> {
            setBusy(false);
            if (error != null) {
                MaxUi.error(this, error, 288);
                return;
            }
            qrTrack = payload.optString("trackId");
            qrExpires = payload.optLong("expiresAt");
            // With expiresAt missing or not positive, the deadline is now plus ttl seconds clamped
            // to 10..300 seconds, so the default ttl of 60 gives now + 60000 ms. A value below
            // 10^11 is taken as seconds and scaled, e.g. 1700000000 becomes 1700000000000 ms.
            if (qrExpires <= 0) qrExpires = System.currentTimeMillis() + Math.max(10000, Math.min(300000, payload.optLong("ttl", 60) * 1000L));
            else if (qrExpires < 100000000000L) qrExpires *= 1000;
            String link = payload.optString("qrLink");
            if (qrTrack.isEmpty() || link.isEmpty()) {
                MaxUi.error(this, "protocol_error");
                return;
            }
            try {
                BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 480, 480);
                Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
                for (int y = 0; y < 480; y++) for (int x = 0; x < 480; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
                qr.setImageBitmap(bitmap);
                qr.setVisibility(View.VISIBLE);
                status.setText(LocaleController.getString(R.string.MaxScanQr));
                // The first poll waits pollingInterval clamped to 1..10 seconds, or 2000 ms when
                // it is absent; later polls use a fixed 2000 ms.
                AndroidUtilities.runOnUIThread(poll, Math.max(1000, Math.min(10000, payload.optLong("pollingInterval", 2000))));
            } catch (Exception ignored) {
                MaxUi.error(this, "protocol_error");
            }
        }));
    }

    /**
     * Checks whether the QR has been scanned. The track is copied first, so a reply is ignored if
     * qrTrack changed meanwhile through a new QR request or a submit. Past the deadline, polling
     * stops without a request and status says the code expired.
     */
    private void pollQr() {
        final int epoch = transportEpoch;
        final String track = qrTrack;
        if (!alive || track.isEmpty() || connection == null) return;
        if (System.currentTimeMillis() >= qrExpires) {
            qrTrack = "";
            status.setText(LocaleController.getString(R.string.MaxQrExpired));
            return;
        }
        connection.request(289, MaxConnection.json("trackId", track), (payload, error) -> ui(epoch, () -> {
            if (!track.equals(qrTrack)) return;
            if (error != null) {
                qrTrack = "";
                MaxUi.error(this, error, 289);
                return;
            }
            org.json.JSONObject statusPayload = payload.optJSONObject("status");
            if (statusPayload != null && statusPayload.optBoolean("loginAvailable")) {
                // Clearing qrTrack first makes any other poll reply in flight fail its track
                // check, so confirmation is requested once.
                qrTrack = "";
                setBusy(true);
                connection.request(291, MaxConnection.json("trackId", track), (sync, failure) -> {
                    ui(epoch, () -> {
                        setBusy(false);
                        if (failure != null) MaxUi.error(this, failure, 291);
                        else authenticated(sync);
                    });
                });
                return;
            }
            // Not confirmed yet: poll again in 2 seconds, until the deadline passes or a request
            // fails.
            AndroidUtilities.runOnUIThread(poll, 2000);
        }));
    }

    /**
     * alive is cleared first so queued ui callbacks and the account callback do nothing. Then the
     * token, tracks, phone, typed text, code boxes and QR image are cleared and the connection is
     * closed.
     */
    @Override
    public void onFragmentDestroy() {
        alive = false;
        AndroidUtilities.cancelRunOnUIThread(poll);
        phone = "";
        qrTrack = "";
        passwordTrack = "";
        authToken = "";
        if (input != null) input.setText("");
        if (code != null) code.setNumbersCount(codeLength, 0);
        if (qr != null) qr.setImageDrawable(null);
        if (connection != null) connection.close();
        super.onFragmentDestroy();
    }
}
