/*
 * Static builders for themed views, each appending to a vertical LinearLayout, and the mapping of
 * error codes to alert text. row and detail take a click action; a null action leaves the view
 * plain, because both pass through clickable. error normalises a null code, logs it, picks a
 * string resource through message and shows an alert only if the fragment is still attached.
 * message tries exact codes first, then lowercase substring and prefix rules, and uses the failed
 * request's opcode only when nothing else matched.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.TextDetailCell;
import org.telegram.ui.Components.LayoutHelper;

/** View helpers shared by the MAX screens, and the alert that explains an error code. */
public final class MaxUi {
    /**
     * No instances; every member is static.
     */
    private MaxUi() {
    }

    /** A text view in the theme's text color; size is in sp. */
    public static TextView text(Context context, String text, int size) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        return view;
    }

    /** A filled, rounded button with centred text. */
    public static TextView button(Context context, String text) {
        // Built on text() at 16 sp, whose black text colour is then replaced by the button text
        // colour.
        TextView view = text(context, text, 16);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        // Rounded 8 dp background that switches to the pressed colour while touched.
        view.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton), Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        return view;
    }

    /** Appends a section header to box. */
    public static void section(LinearLayout box, String title) {
        HeaderCell header = new HeaderCell(box.getContext());
        header.setText(title);
        header.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        box.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /** Appends a two-line row, the value over its label, as the last child of box. */
    public static void detail(LinearLayout box, String value, String label, Runnable onClick) {
        TextDetailCell cell = new TextDetailCell(box.getContext());
        cell.setTextAndValue(value, label, false);
        cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // clickable replaces the white background with a selector, so it has to run after
        // setBackgroundColor, or the colour would overwrite the selector.
        clickable(cell, onClick);
        box.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /** Appends a row with an icon (0 for none) and a text; red marks a destructive action. */
    public static void row(LinearLayout box, String text, int icon, boolean red, Runnable onClick) {
        Context context = box.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Rows are at least 50 dp tall, with 21 dp padding on both sides.
        row.setMinimumHeight(AndroidUtilities.dp(50));
        row.setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), 0);
        row.setContentDescription(text);
        // One colour for the label: red for destructive rows, black text otherwise. The icon tint
        // reuses the red for destructive rows and is grey otherwise.
        int color = Theme.getColor(red ? Theme.key_text_RedRegular : Theme.key_windowBackgroundWhiteBlackText);
        // An icon of 0 skips the image, and the label then starts right at the padding.
        if (icon != 0) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(icon);
            image.setColorFilter(red ? color : Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon), PorterDuff.Mode.SRC_IN);
            // A 28 by 28 icon with a 22 dp gap before the label.
            row.addView(image, LayoutHelper.createLinear(28, 28, 0, 0, 22, 0));
        }
        TextView label = new TextView(context);
        label.setText(text);
        // Sized in dip, unlike text(), whose size is in sp.
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        label.setTextColor(color);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the label take the remaining width; long text is cut to
        // one line with an ellipsis.
        row.addView(label, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        row.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        clickable(row, onClick);
        box.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private static void clickable(android.view.View view, Runnable onClick) {
        // A null action leaves the view's background and click handling as they were.
        if (onClick == null) return;
        view.setBackground(Theme.getSelectorDrawable(true));
        view.setOnClickListener(v -> onClick.run());
    }

    /** The account's link state (online, connecting, offline) in words. */
    public static String state(String state) {
        // equals on the literal tolerates a null state; null and any value other than these two
        // read as offline.
        if ("online".equals(state)) return LocaleController.getString(R.string.MaxStateOnline);
        if ("connecting".equals(state)) return LocaleController.getString(R.string.Connecting);
        return LocaleController.getString(R.string.MaxStateOffline);
    }

    /**
     * Opcode 0 matches none of the cases, so codes that no other rule catches fall to the generic
     * message.
     */
    public static void error(BaseFragment fragment, String code) {
        error(fragment, code, 0);
    }

    /**
     * Shows an alert that explains the error code; opcode is the request that failed (0 for none)
     * and picks the message for server codes this app does not know. Unknown codes are shown too.
     */
    public static void error(BaseFragment fragment, String code, int opcode) {
        // message switches on the string and needs a non-null value, so a null code becomes "".
        String value = code == null ? "" : code;
        // Logged before the attachment check, so the code is recorded even when no alert can be
        // shown.
        FileLog.d("max error " + value + " op " + opcode);
        int message = message(value, opcode);
        if (fragment == null || fragment.getParentActivity() == null) return;
        String text = LocaleController.getString(message);
        // Only the generic message carries the raw code, and only when the code is non-empty; for
        // example "foo.bar" gives the generic text plus the detail line.
        if (message == R.string.MaxRequestFailed && !value.isEmpty()) text += "\n\n" + LocaleController.formatString("MaxErrorDetail", R.string.MaxErrorDetail, value);
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
                .setTitle(LocaleController.getString(R.string.AppName))
                .setMessage(text)
                .setPositiveButton(LocaleController.getString(R.string.OK), null)
                .create());
    }

    /** The string for a code: the app's own codes first, then words in server codes, then the request. */
    static int message(String code, int opcode) {
        // Exact, case-sensitive matches on the app's own codes and a few server codes, checked
        // before any lowercase rule.
        switch (code) {
            case "connect_failed":
            case "connection_lost":
            case "not_connected":
            case "closed":
            case "network":
                return R.string.MaxErrorConnection;
            case "protocol_error":
            case "invalid_request":
            case "message_id":
            case "video_id":
            case "audio_id":
            case "upload_response":
                return R.string.MaxErrorProtocol;
            case "captcha_failed":
                return R.string.MaxErrorCaptcha;
            case "captcha_origin":
                return R.string.MaxErrorCaptchaOrigin;
            case "call_auth":
                return R.string.MaxErrorCallAuth;
            case "account_missing":
                return R.string.MaxErrorAccountMissing;
            case "unsupported":
                return R.string.MaxErrorUnsupported;
            case "partial":
                return R.string.MaxErrorPartial;
            case "download":
                return R.string.MaxErrorDownload;
            case "upload":
                return R.string.MaxErrorUpload;
            case "too_large":
                return R.string.MaxErrorTooLarge;
            case "auth_required":
            case "not_logged_in":
            case "login.token":
                return R.string.MaxErrorAuthRequired;
            case "storage":
                return R.string.MaxErrorStorage;
            case "phone.invalid":
                return R.string.MaxPhoneError;
            case "verify.code_wrong":
                return R.string.MaxCodeInvalid;
            case "password.invalid":
                return R.string.MaxErrorPassword;
            case "auth.token_expired":
                return R.string.MaxErrorExpired;
        }
        // Server codes are dotted words, e.g. "captcha.create-session-failed".
        String lower = code.toLowerCase(java.util.Locale.ROOT);
        // Runs before the captcha prefix rule, so "captcha.too-many-attempts" maps to the limit
        // message rather than the captcha one.
        if (lower.contains("limit") || lower.contains("flood") || lower.contains("too-many") || lower.contains("attempts")) return R.string.MaxErrorLimit;
        if (lower.startsWith("captcha")) return R.string.MaxErrorCaptcha;
        if (lower.startsWith("qr.")) return R.string.MaxQrExpired;
        // Suffix match: any dotted code ending in ".not_found" gives the not-found message.
        if (lower.endsWith(".not_found")) return R.string.MaxErrorNotFound;
        // Reached only when no earlier rule matched. For example "phone.blocked" with opcode 17
        // contains "phone" and gives the phone error; the same code with opcode 0 gives the
        // generic message.
        switch (opcode) {
            case 17:
                return lower.contains("phone") ? R.string.MaxPhoneError : R.string.MaxRequestFailed;
            case 18:
                return R.string.MaxCodeInvalid;
            case 115:
                return R.string.MaxErrorPassword;
            case 289:
            case 291:
                return R.string.MaxQrExpired;
            default:
                return R.string.MaxRequestFailed;
        }
    }
}
