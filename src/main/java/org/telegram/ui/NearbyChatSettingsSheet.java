/*
 * Builds the option list of one nearby conversation as a bottom sheet. Three parallel lists
 * (labels, icons, actions) are filled through add, and the index the sheet reports picks the
 * action, after which the changed callback runs. The direct chat path reads the stored mute flag
 * and the peer's inbox row. The party path looks up the party and compares its owner with the own
 * identity. Timed mutes and leaving a party open a second dialog from inside their action.
 */
package org.telegram.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyParties;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;

/**
 * Settings sheet of one nearby conversation. A direct chat offers its notification mute, timed
 * mutes, pinning and archiving; a party chat offers its members and leaving the party.
 */
final class NearbyChatSettingsSheet {
    /**
     * No instances; present and its helpers are static.
     */
    private NearbyChatSettingsSheet() {
    }

    /**
     * An empty party means the direct chat with peer. changed, when given, runs after an option
     * changed something. membersGroup is the group whose members the party sheet lists.
     */
    static void present(BaseFragment fragment, String peer, String party, String group, Runnable changed, String membersGroup) {
        // Nothing is shown while the fragment has no activity.
        if (fragment.getParentActivity() == null) return;
        NearbySession session = NearbySession.get();
        // Kept aligned by add, so the index "which" of a tapped item selects the same entry in all
        // three lists.
        List<CharSequence> items = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        String title;
        if (party == null || party.isEmpty()) {
            title = session.displayName(peer, peer);
            boolean muted = NearbySettings.privateMuted(peer);
            add(items, icons, actions, LocaleController.getString(muted ? R.string.UnmuteNotifications : R.string.MuteNotifications),
                    muted ? R.drawable.msg_unmute : R.drawable.msg_mute, () -> session.mutePrivate(peer, !muted));
            // Timed mutes are offered only while the chat is unmuted.
            if (!muted) {
                add(items, icons, actions, LocaleController.getString(R.string.MuteForPopup), R.drawable.msg_mute,
                        () -> muteFor(fragment, session, peer, changed));
            }
            NearbyInbox.Peer row = session.inbox.peer(peer);
            // Pin and archive appear only if the inbox holds a row for the peer. The flags are
            // read when the sheet is built, so each item sends the inverse of the state shown:
            // pinned true sends "false".
            if (row != null) {
                add(items, icons, actions, LocaleController.getString(row.pinned ? R.string.UnpinFromTop : R.string.PinToTop),
                        row.pinned ? R.drawable.msg_unpin : R.drawable.msg_pin,
                        () -> session.mesh.privateChatAction(peer, "pin", "" + !row.pinned));
                add(items, icons, actions, LocaleController.getString(row.archived ? R.string.Unarchive : R.string.Archive),
                        row.archived ? R.drawable.msg_unarchive : R.drawable.msg_archive,
                        () -> session.mesh.privateChatAction(peer, "archive", "" + !row.archived));
            }
        } else {
            NearbyParties.Party known = session.parties.party(party);
            // An unknown party shows no sheet at all.
            if (known == null) return;
            String name = known.groups.get(group);
            // The group's own name inside the party if it has one, else the party title.
            title = name == null || name.isEmpty() ? known.title : name;
            add(items, icons, actions, LocaleController.getString(R.string.TgPartyMembers), R.drawable.msg_contacts,
                    () -> NearbyPartiesActivity.members(fragment, known, membersGroup == null || membersGroup.isEmpty() ? null : membersGroup));
            // The owner sees the close item and its text, others see leave; the dialog title reads
            // leave either way.
            boolean owner = known.owner.equals(session.identity());
            add(items, icons, actions, LocaleController.getString(owner ? R.string.TgPartyClose : R.string.TgPartyLeave), R.drawable.msg_delete,
                    () -> fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
                            .setTitle(LocaleController.getString(R.string.TgPartyLeave))
                            .setMessage(LocaleController.getString(owner ? R.string.TgPartyCloseInfo : R.string.TgPartyLeaveInfo))
                            .setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> {
                                session.mesh.leaveParty(known.id);
                                // changed runs here once the leave is confirmed, in addition to
                                // the run the sheet makes when the item is tapped.
                                if (changed != null) changed.run();
                            })
                            .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                            .create()));
        }
        // BottomSheet takes a primitive array, so the boxed icons are copied across one by one.
        int[] iconIds = new int[icons.size()];
        for (int i = 0; i < iconIds.length; i++) iconIds[i] = icons.get(i);
        fragment.showDialog(new BottomSheet.Builder(fragment.getParentActivity(), false, fragment.getResourceProvider())
                .setTitle(title)
                .setItems(items.toArray(new CharSequence[0]), iconIds, (dialog, which) -> {
                    actions.get(which).run();
                    // Runs after every item, also after the ones that only open another dialog
                    // (members, timed mute, leave).
                    if (changed != null) changed.run();
                })
                .create());
    }

    /**
     * Appends to all three lists together, which keeps their indexes aligned.
     */
    private static void add(List<CharSequence> items, List<Integer> icons, List<Runnable> actions, CharSequence text, int icon, Runnable action) {
        items.add(text);
        icons.add(icon);
        actions.add(action);
    }

    private static void muteFor(BaseFragment fragment, NearbySession session, String peer, Runnable changed) {
        String[] items = {LocaleController.getString(R.string.MuteFor1h),
                LocaleController.formatString(R.string.MuteFor, LocaleController.formatPluralString("Hours", 8)),
                LocaleController.formatString(R.string.MuteFor, LocaleController.formatPluralString("Days", 2))};
        // Indexed in step with items: choice 1 ends at the current time plus 28,800,000 ms (8
        // hours).
        long[] spans = {TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(8), TimeUnit.DAYS.toMillis(2)};
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
                .setTitle(LocaleController.getString(R.string.MuteForAlert))
                .setItems(items, (dialog, which) -> {
                    // The chat is muted first, then its end time is stored as the current time
                    // plus the chosen span.
                    session.mutePrivate(peer, true);
                    NearbySettings.mutePrivateUntil(peer, System.currentTimeMillis() + spans[which]);
                    if (changed != null) changed.run();
                })
                .create());
    }
}
