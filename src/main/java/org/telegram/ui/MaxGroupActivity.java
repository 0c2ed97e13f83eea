/*
 * Shows one chat of a cached account model as a profile screen. createView makes a scroll view
 * holding a vertical box and a single header view, then rebuild fills the box from the account's
 * cached chat. rebuild also runs on every resume and through the changed runnable, which is
 * registered in onResume and removed in onPause. Each rebuild clears the box and adds, in order,
 * the header with two actions, the info rows, the shared media row and one row per member key. A
 * missing account or chat leaves the box empty.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Iterator;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxModels;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Profile of a Max group or channel: header with title and member count, Mute, Search, Shared
 * media, the description and link, and the members, each opening its contact screen. Rebuilt from
 * the account's cached chat whenever the store changes.
 */
public final class MaxGroupActivity extends BaseFragment {
    /**
     * Key passed to MaxAccounts.get().account on each rebuild; chat is the id looked up in that
     * account's chats.
     */
    private final String account;
    private final long chat;
    /**
     * Kept in a field so onPause hands unwatch the same object that onResume gave watch; a new
     * method reference per call would be a different object.
     */
    private final Runnable changed = this::rebuild;
    /**
     * Null until createView runs; rebuild returns early until then, so a store callback or resume
     * that comes before the view exists does nothing.
     */
    private LinearLayout box;
    /**
     * Created once and reused; removeAllViews detaches it on each rebuild before it is added
     * again.
     */
    private MaxProfileHeader hero;

    public MaxGroupActivity(String account, long chat) {
        this.account = account;
        this.chat = chat;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.Info));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });
        ScrollView scroll = new ScrollView(context);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        scroll.addView(box);
        hero = new MaxProfileHeader(context);
        fragmentView = scroll;
        // box and hero must be assigned before this call, or rebuild returns at its null check.
        rebuild();
        return scroll;
    }

    private void rebuild() {
        if (box == null) return;
        MaxModels.Account current = MaxAccounts.get().account(account);
        MaxModels.Chat item = current == null ? null : current.chat(chat);
        // Cleared before the null check, so a chat that vanished from the store leaves an empty
        // screen rather than stale rows.
        box.removeAllViews();
        if (item == null) return;
        JSONObject participants = item.raw.optJSONObject("participants");
        // The larger of the reported count and the number of listed participants:
        // participantsCount 120 with 30 listed gives 120; a missing count (0) with 30 listed gives
        // 30.
        int members = Math.max(item.raw.optInt("participantsCount"), participants == null ? 0 : participants.length());
        hero.update(account, chat, item.title, LocaleController.formatPluralString("Members", members), item.avatar, false);
        box.addView(hero, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // item is captured at build time, so a tap sends the opposite of the state shown; the
        // label only changes when a later rebuild reads the new state. Errors from the request
        // open the MaxUi alert.
        hero.action(R.drawable.msg_mute,
                LocaleController.getString(item.muted ? R.string.UnmuteNotifications : R.string.MuteNotifications),
                () -> MaxAccounts.get().mute(account, chat, !item.muted, (result, error) -> {
                    if (error != null) MaxUi.error(this, error);
                }));
        hero.action(R.drawable.msg_search, LocaleController.getString(R.string.Search),
                () -> presentFragment(new MaxChatActivity(account, chat).searchOnOpen()));
        String description = item.raw.optString("description");
        String link = item.raw.optString("link");
        // optString gives "" for a missing key, so the Info header appears only if a description
        // or link has text.
        if (!description.isEmpty() || !link.isEmpty()) MaxUi.section(box, LocaleController.getString(R.string.Info));
        if (!description.isEmpty()) MaxUi.detail(box, description, LocaleController.getString(R.string.UserBio), () -> AndroidUtilities.addToClipboard(description));
        if (!link.isEmpty()) MaxUi.detail(box, link, LocaleController.getString(R.string.Username), () -> AndroidUtilities.addToClipboard(link));
        MaxUi.row(box, LocaleController.getString(R.string.SharedMedia), R.drawable.msg_media, false,
                () -> presentFragment(new MaxSharedMediaActivity(account, chat)));
        // Without a participants object, or with an empty one, the screen ends after the shared
        // media row.
        if (participants == null || participants.length() == 0) return;
        MaxUi.section(box, LocaleController.getString(R.string.TgNearbyMembers));
        // Keys are user ids in text form; a key that does not parse as a long gets no row.
        for (Iterator<String> keys = participants.keys(); keys.hasNext(); ) {
            long user;
            try {
                user = Long.parseLong(keys.next());
            } catch (NumberFormatException e) {
                continue;
            }
            MaxModels.Contact contact = current.contacts.get(user);
            // The own account's name for its own id, else the contact's name, else the bare
            // numeric id.
            String name = user == current.self ? current.name : contact == null ? Long.toString(user) : contact.name;
            LinkedContacts.Route route = LinkedContacts.maxRoute(current, user);
            // With no route the row gets a null click action, which MaxUi leaves untappable.
            MaxUi.row(box, name, R.drawable.msg_contacts, false, route == null ? null : () -> presentFragment(new MaxContactActivity(route)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MaxAccounts.get().watch(changed);
        // Rebuilds here to pick up store changes made while the screen was paused and not
        // watching.
        rebuild();
    }

    @Override
    public void onPause() {
        // Unwatched first, so no store callback reaches rebuild once the screen is paused.
        MaxAccounts.get().unwatch(changed);
        super.onPause();
    }
}
