/*
 * Shows a profile screen for one peer of a Max account, reached through a LinkedContacts route: a
 * header with action buttons, info rows that copy their text when tapped, rows to manage the
 * contact, and a row for linked accounts. createView builds a scroll view around a vertical box
 * and calls rebuild, which reads the account and contact from the route again on every call.
 * onResume passes the changed runnable to MaxAccounts.watch, asks for a fresh copy of the contact
 * and redraws, and onPause unwatches it, so model changes only redraw the screen while it is
 * resumed. The rendered signature string is the state that lets rebuild skip redraws when nothing
 * shown has changed.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxModels;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkedContactUI;

public final class MaxContactActivity extends BaseFragment {
    private LinearLayout box;
    /**
     * hero outlives rebuilds so the same header view and its avatar are reused; rendered holds the
     * signature of the data last drawn; changed is one fixed Runnable so that the object given to
     * watch is the same one later given to unwatch.
     */
    private MaxProfileHeader hero; private String rendered = ""; private final Runnable changed = this::rebuild; private final LinkedContacts.Route route;
    /**
     * The route supplies the account, the peer id and the display name, and is read again on each
     * rebuild.
     */
    public MaxContactActivity(LinkedContacts.Route route) { this.route = route; }
    @Override public View createView(Context context) {
        // Item id -1 is the action bar's back button, which closes the fragment.
        actionBar.setTitle(LocaleController.getString(R.string.MaxProfileTitle)); actionBar.setBackButtonImage(R.drawable.ic_ab_back); actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() { public void onItemClick(int id) { if (id == -1) finishFragment(); } });
        // rendered is cleared because the new box has no rows yet; a signature left over from an
        // earlier view would make rebuild treat the empty box as drawn and only retry the avatar.
        ScrollView scroll = new ScrollView(context); box = new LinearLayout(context); rendered = ""; box.setOrientation(LinearLayout.VERTICAL); box.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray)); scroll.addView(box); fragmentView = scroll; rebuild(); return scroll;
    }
    // Rebuilds the rows only when the shown data changed; otherwise just retries the avatar
    private void rebuild() { if (box == null) return; MaxModels.Account account = route.maxAccount(); MaxModels.Contact c = account == null ? null : account.contacts.get(route.peer); if (account == null) return; String signature = route.name() + ":" + (c == null ? "" : c.name + c.avatar + c.phone + c.description + c.added + c.blocked + c.bot + c.link + c.lastSeen + c.official) + ":" + (account.personal(route.peer) == null ? "" : account.personal(route.peer).muted) + ":" + LinkedContacts.get().snapshot().revision + ":" + Theme.getColor(Theme.key_windowBackgroundWhite) + ":" + LocaleController.getInstance().getCurrentLocale(); if (signature.equals(rendered)) { if (hero != null) hero.retryAvatar(); return; } rendered = signature; if (hero != null && hero.getParent() == box) box.removeViews(1, box.getChildCount() - 1); else box.removeAllViews(); if (hero == null) hero = new MaxProfileHeader(box.getContext()); hero.update(account.uuid, route.peer, route.name(), c != null && c.blocked ? LocaleController.getString(R.string.UserBlocked) : c != null && c.bot ? LocaleController.getString(R.string.Bot) : c != null && c.lastSeen > 0 ? LocaleController.formatDateOnline(c.lastSeen, null) : LocaleController.getString(R.string.MaxProfileTitle), c == null ? "" : c.avatar, c != null && c.official); if (hero.getParent() != box) { if (hero.getParent() instanceof ViewGroup) ((ViewGroup) hero.getParent()).removeView(hero); box.addView(hero, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT)); } MaxModels.Chat managed = account.personal(route.peer); hero.action(R.drawable.msg_discussion, LocaleController.getString(R.string.SendMessage), () -> MaxAccounts.get().personal(account.uuid, route.peer, (r, e) -> { if (e != null) MaxUi.error(this, e); else presentFragment(new MaxChatActivity(account.uuid, r.optLong("chatId"))); })); if (managed != null) { hero.action(R.drawable.msg_mute, LocaleController.getString(managed.muted ? R.string.UnmuteNotifications : R.string.MuteNotifications), () -> MaxAccounts.get().mute(account.uuid, managed.id, !managed.muted, (r, e) -> { if (e != null) MaxUi.error(this, e); })); hero.action(R.drawable.msg_search, LocaleController.getString(R.string.Search), () -> presentFragment(new MaxChatActivity(account.uuid, managed.id).searchOnOpen())); }
        // The signature joins the route name, every shown contact field, the mute flag, the
        // linked-contacts revision, the theme background colour and the locale, so a change in any
        // of them forces a redraw. On a redraw the header stays in place when it is already the
        // first child of box, and only the rows after it are removed. Its subtitle is chosen in
        // order: blocked, then bot, then last seen, then the plain title, so a blocked bot shows
        // as blocked. Info rows appear only for a non-empty phone, bio or link.
        MaxUi.section(box, LocaleController.getString(R.string.Info)); if (c != null && !c.phone.isEmpty()) MaxUi.detail(box, c.phone, LocaleController.getString(R.string.PhoneNumber), () -> AndroidUtilities.addToClipboard(c.phone)); if (c != null && !c.description.isEmpty()) MaxUi.detail(box, c.description, LocaleController.getString(R.string.UserBio), () -> AndroidUtilities.addToClipboard(c.description)); if (c != null && !c.link.isEmpty()) MaxUi.detail(box, c.link, LocaleController.getString(R.string.Username), () -> AndroidUtilities.addToClipboard(c.link));
        // Contact rows need a known contact. Add runs at once and Edit opens the profile editor.
        // Delete and Block ask for confirmation first, while Unblock runs without asking. The
        // boolean is true for Delete and for Block, and false for the other rows.
        if (c != null) { MaxUi.row(box, LocaleController.getString(c.added ? R.string.EditContact : R.string.AddContact), R.drawable.msg_contacts, false, () -> { if (c.added) presentFragment(new MaxProfileEditActivity(account.uuid, route)); else action(account, "ADD"); }); if (c.added) MaxUi.row(box, LocaleController.getString(R.string.DeleteContact), R.drawable.msg_delete, true, () -> confirm(account, "REMOVE", R.string.DeleteContact)); MaxUi.row(box, LocaleController.getString(c.blocked ? R.string.Unblock : R.string.BlockContact), R.drawable.msg_block, !c.blocked, () -> { if (c.blocked) action(account, "UNBLOCK"); else confirm(account, "BLOCK", R.string.BlockContact); }); }
        // Shared media, like the mute and search header actions, appears only when
        // account.personal returns a chat for this peer.
        if (managed != null) MaxUi.row(box, LocaleController.getString(R.string.SharedMedia), R.drawable.msg_media, false, () -> presentFragment(new MaxSharedMediaActivity(account.uuid, managed.id)));
        // With no linked person for this route in the snapshot the row starts a merge; otherwise
        // it edits the existing link. The snapshot revision is part of the signature, so a change
        // to the links redraws this row.
        MaxUi.section(box, LocaleController.getString(R.string.MaxLinkedAccounts)); LinkedContacts.Person linked = LinkedContacts.get().snapshot().person(route); MaxUi.row(box, LocaleController.getString(linked == null ? R.string.LinkedContactMerge : R.string.LinkedContactEdit), R.drawable.msg_folders, false, () -> { if (linked == null) LinkedContactUI.pick(this, route); else LinkedContactUI.edit(this, linked); }); }
    /**
     * Sends the contact action with two empty strings. On success it calls rebuild directly
     * instead of waiting for a watch callback; the signature check keeps a second, duplicate
     * notification from redrawing again.
     */
    private void action(MaxModels.Account account, String action) { MaxAccounts.get().contact(account.uuid, route.peer, action, "", "", (result, error) -> { if (error != null) MaxUi.error(this, error); else rebuild(); }); }
    /**
     * The dialog shows the peer name as its message. Only the positive button runs the action;
     * Cancel has no listener.
     */
    private void confirm(MaxModels.Account account, String action, int title) { showDialog(new AlertDialog.Builder(getParentActivity()).setTitle(LocaleController.getString(title)).setMessage(route.name()).setPositiveButton(LocaleController.getString(R.string.OK), (d, w) -> action(account, action)).setNegativeButton(LocaleController.getString(R.string.Cancel), null).create()); }
    /**
     * Watching starts before the refresh, so updates caused by the refresh reach rebuild. The
     * callback reads the account from the route again because it may have changed meanwhile, and
     * for bots it also requests bot info with an empty callback. The final rebuild draws the
     * cached data at once and returns early if the account is gone.
     */
    @Override public void onResume() { super.onResume(); MaxAccounts.get().watch(changed); MaxModels.Account account = route.maxAccount(); if (account != null) MaxAccounts.get().refreshContact(account.uuid, route.peer, (r, e) -> { MaxModels.Account current = route.maxAccount(); MaxModels.Contact fresh = current == null ? null : current.contacts.get(route.peer); if (fresh != null && fresh.bot) MaxAccounts.get().botInfo(account.uuid, route.peer, (br, be) -> {}); }); rebuild(); }
    /**
     * Unwatching before super.onPause stops model changes from rebuilding a paused screen.
     */
    @Override public void onPause() { MaxAccounts.get().unwatch(changed); super.onPause(); }
}
