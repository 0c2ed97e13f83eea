package org.telegram.ui.Components;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.util.TypedValue;
import android.widget.CheckBox;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.function.Consumer;

/** Builds and shows the common alerts: plain messages and the clear or delete confirmations. */
public class AlertsCreator {

    /** Shows {@code text} with an OK button over the fragment; returns null when it cannot be shown. */
    public static AlertDialog showSimpleAlert(BaseFragment fragment, String text) {
        if (fragment == null || fragment.getParentActivity() == null) return null;
        AlertDialog dialog = new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
                .setMessage(text)
                .setPositiveButton(LocaleController.getString(R.string.OK), null)
                .create();
        return (AlertDialog) fragment.showDialog(dialog);
    }

    /**
     * Asks before clearing ({@code clear}) or deleting one chat with {@code chat} or {@code user}
     * ({@code secret} for a secret chat with that user). Deleting a private chat offers to delete
     * it for the other side too, and {@code checkForEveryone} checks that box at first;
     * {@code cacheOnly} clears only what this device keeps, with no such box. On confirmation
     * {@code onConfirm} gets whether the box was checked.
     */
    public static AlertDialog createClearOrDeleteDialogAlert(BaseFragment fragment, boolean clear, TLRPC.Chat chat, TLRPC.User user,
                                                             boolean secret, boolean delete, boolean checkForEveryone, boolean cacheOnly,
                                                             Consumer<Boolean> onConfirm) {
        Activity activity = fragment == null ? null : fragment.getParentActivity();
        if (activity == null || chat == null && user == null) return null;
        String name = chat != null ? chat.title : UserObject.getUserName(user);
        String title, message;
        if (clear && cacheOnly) {
            title = LocaleController.getString(R.string.ClearHistoryCache);
            message = LocaleController.formatString(R.string.AreYouSureClearCacheWithChat, name);
        } else if (clear) {
            title = LocaleController.getString(R.string.ClearHistory);
            message = chat != null ? LocaleController.formatString(R.string.AreYouSureClearHistoryWithChat, name)
                    : LocaleController.formatString(R.string.AreYouSureClearHistoryWithUser, name);
        } else {
            title = LocaleController.getString(R.string.DeleteChatUser);
            message = chat != null ? LocaleController.formatString(R.string.AreYouSureDeleteAndExitName, name)
                    : LocaleController.formatString(R.string.AreYouSureDeleteThisChatWithUser, name);
        }
        // Only a private chat with another living user can also be removed on the other side;
        // a secret chat is gone for both anyway.
        boolean offerForEveryone = !cacheOnly && !secret && chat == null && !UserObject.isUserSelf(user) && !UserObject.isDeleted(user);
        CheckBox box = offerForEveryone ? checkBox(fragment, LocaleController.formatString(R.string.DeleteForUser, name), checkForEveryone) : null;
        return confirm(fragment, title, message, box, clear ? LocaleController.getString(R.string.ClearHistory) : LocaleController.getString(R.string.Delete), onConfirm);
    }

    /**
     * Asks before clearing ({@code clear}) or deleting {@code count} chats at once; when
     * {@code cacheCount} covers them all, clearing only removes what this device keeps.
     * {@code forEveryone} adds a box to delete for everyone too; {@code onConfirm} gets its state.
     */
    public static AlertDialog createClearOrDeleteDialogsAlert(BaseFragment fragment, boolean clear, boolean delete, int cacheCount, int count,
                                                              boolean forEveryone, Consumer<Boolean> onConfirm, Theme.ResourcesProvider resourcesProvider) {
        if (fragment == null || fragment.getParentActivity() == null || count <= 0) return null;
        boolean cache = clear && cacheCount >= count;
        String title = cache ? LocaleController.getString(R.string.ClearHistoryCache)
                : clear ? LocaleController.getString(R.string.ClearHistory) : LocaleController.getString(R.string.Delete);
        String message = cache ? LocaleController.formatString(R.string.AreYouSureClearCacheChats, count)
                : clear ? LocaleController.formatString(R.string.AreYouSureClearChats, count)
                : LocaleController.formatString(R.string.AreYouSureDeleteChats, count);
        CheckBox box = forEveryone && !cache ? checkBox(fragment, LocaleController.getString(R.string.DeleteForEveryone), false) : null;
        return confirm(fragment, title, message, box, title, onConfirm);
    }

    /**
     * Calls {@code whenConfirmed} with the stars to pay per message for sending
     * {@code messagesCount} messages to {@code dialogId}. The account's data carries no per-message
     * charge for any peer, so nothing is paid and the callback runs at once with 0.
     */
    public static void ensurePaidMessageConfirmation(int account, long dialogId, int messagesCount, Consumer<Long> whenConfirmed) {
        if (whenConfirmed != null) whenConfirmed.accept(0L);
    }

    /** A text field of at most maxLength characters; the button hands the trimmed, non-empty text to done. */
    public static AlertDialog createSimpleTextInputAlert(Context context, BaseFragment fragment, String title, String message, String hint,
            String text, int maxLength, String button, Theme.ResourcesProvider resourcesProvider, Consumer<String> done) {
        return createSimpleTextInputAlert(context, fragment, title, message, hint, text, maxLength, false, button, resourcesProvider, done);
    }

    /** As above; singleLine keeps the text on one line. */
    public static AlertDialog createSimpleTextInputAlert(Context context, BaseFragment fragment, String title, String message, String hint,
            String text, int maxLength, boolean singleLine, String button, Theme.ResourcesProvider resourcesProvider, Consumer<String> done) {
        EditTextBoldCursor field = new EditTextBoldCursor(context);
        field.setHint(hint);
        field.setText(text);
        field.setSingleLine(singleLine);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        field.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        field.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(8), AndroidUtilities.dp(24), AndroidUtilities.dp(8));
        AlertDialog dialog = new AlertDialog.Builder(context, resourcesProvider)
                .setTitle(title)
                .setMessage(message)
                .setView(field)
                .setPositiveButton(button, (d, which) -> {
                    String value = field.getText().toString().trim();
                    if (!value.isEmpty()) done.accept(value);
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create();
        return fragment != null ? (AlertDialog) fragment.showDialog(dialog) : dialog;
    }

    private static CheckBox checkBox(BaseFragment fragment, String text, boolean checked) {
        CheckBox box = new CheckBox(fragment.getParentActivity());
        box.setText(text);
        box.setChecked(checked);
        box.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        box.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, fragment.getResourceProvider()));
        box.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
        return box;
    }

    private static AlertDialog confirm(BaseFragment fragment, String title, String message, CheckBox box, String action, Consumer<Boolean> onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
                .setTitle(title)
                .setMessage(AndroidUtilities.replaceTags(message))
                .setPositiveButton(action, (DialogInterface dialog, int which) -> {
                    if (onConfirm != null) onConfirm.accept(box != null && box.isChecked());
                })
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null);
        if (box != null) builder.setView(box);
        AlertDialog dialog = builder.create();
        fragment.showDialog(dialog);
        return dialog;
    }
}
