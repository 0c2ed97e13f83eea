/*
 * Builds a popup of actions for one private chat and a confirmation dialog for clearing or
 * deleting it. show reads the peer's inbox row once and labels every option from that snapshot.
 * Muting goes through session.mutePrivate; pin, read state, archive, clear and delete go through
 * session.mesh.privateChatAction with a verb and a string argument. Clear and delete first pass
 * through confirm, which hands the checkbox state to the callback. The optional updateList and
 * clearTranscript hooks run before the action is sent.
 */
package org.telegram.ui;

import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Components.ItemOptions;

/** Actions menu for a private chat. */
abstract class NearbyPrivateChatMenu {
    /**
     * Returns without showing anything if there is no activity or the peer has no inbox row. A
     * null view anchors the popup to the fragment's view.
     */
    static void show(BaseFragment fragment, View view, String peer, Runnable updateList, Runnable clearTranscript) {
        if (fragment.getParentActivity() == null) return;
        NearbySession session = NearbySession.get();
        NearbyInbox.Peer row = session.inbox.peer(peer);
        if (row == null) return;
        boolean muted = NearbySettings.privateMuted(peer);
        // A chat counts as unread if it has unread messages or was marked unread by hand.
        boolean unread = row.unread > 0 || row.markedUnread;
        ItemOptions options = ItemOptions.makeOptions(fragment, view == null ? fragment.getFragmentView() : view).setMinWidth(220);
        options.add(muted ? R.drawable.msg_unmute : R.drawable.msg_mute,
                        LocaleController.getString(muted ? R.string.UnmuteNotifications : R.string.MuteNotifications),
                        () -> session.mutePrivate(peer, !muted));
        // Timed mute is offered only while notifications are not muted.
        if (!muted) {
            options.add(R.drawable.msg_mute, LocaleController.getString(R.string.MuteForPopup), () -> {
                    String[] items = {LocaleController.getString(R.string.MuteFor1h),
                            LocaleController.formatString(R.string.MuteFor, LocaleController.formatPluralString("Hours", 8)),
                            LocaleController.formatString(R.string.MuteFor, LocaleController.formatPluralString("Days", 2))};
                    fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider()).setTitle(LocaleController.getString(R.string.MuteForAlert)).setItems(items, (d, w) -> {
                        // The durations follow the order of the items, so choosing the second item
                        // mutes until now plus 8 hours. The plain mute is set before its expiry
                        // time.
                        long[] w1 = {TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(8), TimeUnit.DAYS.toMillis(2)};
                        session.mutePrivate(peer, true);
                        NearbySettings.mutePrivateUntil(peer, System.currentTimeMillis() + w1[w]);
                    }).create());
                });
        }
        // The argument is the target state as "true" or "false", taken from the snapshot at menu
        // time.
        options.add(row.pinned ? R.drawable.msg_unpin : R.drawable.msg_pin, LocaleController.getString(row.pinned ? R.string.UnpinFromTop : R.string.PinToTop), () -> session.mesh.privateChatAction(peer, "pin", "" + !row.pinned));
        options.add(unread ? R.drawable.msg_markread : R.drawable.msg_markunread, LocaleController.getString(unread ? R.string.MarkAsRead : R.string.MarkAsUnread), () -> {
                    // updateList runs only when marking as unread, before the action is sent.
                    if (!unread && updateList != null) updateList.run();
                    session.mesh.privateChatAction(peer, unread ? "read" : "unread", "");
                });
        options.add(row.archived ? R.drawable.msg_unarchive : R.drawable.msg_archive, LocaleController.getString(row.archived ? R.string.Unarchive : R.string.Archive), () -> {
                    if (updateList != null) updateList.run();
                    session.mesh.privateChatAction(peer, "archive", "" + !row.archived);
                });
        // current is the checkbox state, sent as "true" or "false" after the transcript hook has
        // run.
        options.add(R.drawable.msg_clear, LocaleController.getString(R.string.ClearHistory), () -> confirm(fragment, row, false, current -> {
                    if (clearTranscript != null) clearTranscript.run();
                    session.mesh.privateChatAction(peer, "clear", "" + current);
                }));
        options.add(R.drawable.msg_delete, LocaleController.getString(R.string.DeleteChatUser), true, () -> confirm(fragment, row, true, current -> {
                    if (updateList != null) updateList.run();
                    session.mesh.privateChatAction(peer, "delete", "" + current);
                }));
        options.show();
    }

    /**
     * The one-element array lets the checkbox listener and the positive button share a mutable
     * flag. The box starts unchecked, and Cancel runs nothing.
     */
    static void confirm(BaseFragment fragment, NearbyInbox.Peer row, boolean delete, NearbyMessageMenu.Delete action) {
        if (fragment.getParentActivity() == null) return;
        String name = NearbySession.get().displayName(row.id, row.name());
        final boolean[] current = new boolean[1];
        CheckBoxCell both = new CheckBoxCell(fragment.getParentActivity(), 1, fragment.getResourceProvider());
        both.setText(LocaleController.formatString(R.string.DeleteForUser, name), "", false, false);
        both.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(16), 0);
        // Flips the shared flag and shows the new state with an animation.
        both.setOnClickListener(v -> both.setChecked(current[0] = !current[0], true));
        AlertDialog dialog = new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
                .setTitle(LocaleController.getString(delete ? R.string.DeleteChatUser : R.string.ClearHistory))
                .setMessage(AndroidUtilities.replaceTags(LocaleController.formatString(delete ? R.string.AreYouSureDeleteThisChatWithUser : R.string.AreYouSureClearHistoryWithUser, name)))
                .setView(both)
                .setPositiveButton(LocaleController.getString(delete ? R.string.Delete : R.string.ClearHistory), (d, w) -> action.run(current[0]))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create();
        fragment.showDialog(dialog);
        // The button is looked up after showDialog; the instanceof check skips the red colour when
        // no TextView comes back.
        View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button instanceof TextView) ((TextView) button).setTextColor(Theme.getColor(Theme.key_text_RedBold, fragment.getResourceProvider()));
    }
}
