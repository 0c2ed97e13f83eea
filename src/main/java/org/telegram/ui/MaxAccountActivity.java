/*
 * Shows the profile screen for one account, looked up by id, as a header with action buttons
 * followed by info and settings rows. createView wraps a vertical LinearLayout in a ScrollView and
 * calls rebuild, which reads the account from MaxAccounts and redraws the rows. rebuild also runs
 * from onResume and from the changed runnable, which is registered with MaxAccounts.watch in
 * onResume and removed in onPause. A signature of the shown fields, the theme colour and the
 * locale lets rebuild skip redrawing when nothing visible changed. The static confirmLogout
 * accepts any BaseFragment and shows a confirmation dialog before calling MaxAccounts.remove.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxModels;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public final class MaxAccountActivity extends BaseFragment {
    private final String id;
    private LinearLayout box;
    private MaxProfileHeader hero;
    /**
     * Signature of the last drawn state. A real signature always contains a colour int, so it is
     * never empty and an empty value forces the next rebuild to redraw.
     */
    private String rendered = "";

    public MaxAccountActivity(String id) {
        this.id = id;
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.MaxProfileTitle));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button; 1 is the edit item added to the menu below.
                if (id == -1) {
                    finishFragment();
                } else if (id == 1) {
                    presentFragment(new MaxProfileEditActivity(MaxAccountActivity.this.id, null));
                }
            }
        });
        actionBar.createMenu().addItem(1, R.drawable.msg_edit);
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        box = new LinearLayout(context);
        // Reset so rebuild fills the new box even when the account data has not changed since a
        // previous view was created.
        rendered = "";
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        scroll.addView(box);
        fragmentView = scroll;
        rebuild();
        return scroll;
    }

    private void rebuild() {
        // box is null until createView runs, so calls from onResume or the watcher before then do
        // nothing.
        if (box == null) {
            return;
        }
        MaxModels.Account account = MaxAccounts.get().account(id);
        // An unknown or removed id leaves the current rows as they are.
        if (account == null) {
            return;
        }
        // Theme colour and locale are part of the key, so a theme or language switch redraws rows
        // with new colours and strings even if the account is unchanged.
        String signature = account.name + account.avatar + account.description + account.error + account.state + Theme.getColor(Theme.key_windowBackgroundWhite) + LocaleController.getInstance().getCurrentLocale();
        if (signature.equals(rendered)) {
            // On an unchanged signature the only work left is asking the header to retry its
            // avatar.
            if (hero != null) hero.retryAvatar();
            return;
        }
        rendered = signature;
        // Keep the existing profile header and rebuild only the rows below it.
        if (hero != null && hero.getParent() == box) {
            // The header is box's first child, so indexes 1 and up are the rows from the previous
            // rebuild.
            box.removeViews(1, box.getChildCount() - 1);
        } else {
            box.removeAllViews();
        }
        if (hero == null) {
            hero = new MaxProfileHeader(box.getContext());
        }
        hero.update(account.uuid, account.self, account.name, MaxUi.state(account.state), account.avatar, false);
        if (hero.getParent() != box) {
            // A view can have only one parent, so it is detached from any earlier container, such
            // as a box from a previous createView, before being added.
            if (hero.getParent() instanceof ViewGroup) ((ViewGroup) hero.getParent()).removeView(hero);
            box.addView(hero, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        hero.action(R.drawable.msg_edit, LocaleController.getString(R.string.Edit), () -> presentFragment(new MaxProfileEditActivity(id, null)));
        // MaxAccounts.personal resolves the personal chat. On success MaxChatActivity(id, 0)
        // opens; otherwise the error is shown on this fragment.
        hero.action(R.drawable.msg_saved, LocaleController.getString(R.string.SavedMessages), () -> MaxAccounts.get().personal(id, account.self, (chat, error) -> {
            if (error != null) MaxUi.error(this, error);
            else presentFragment(new MaxChatActivity(id, 0));
        }));
        hero.action(R.drawable.msg_media, LocaleController.getString(R.string.SharedMedia), () -> presentFragment(new MaxSharedMediaActivity(id, 0)));
        MaxUi.section(box, LocaleController.getString(R.string.Info));
        // The bio row appears only for a non-empty description, and tapping it copies the text to
        // the clipboard.
        if (!account.description.isEmpty()) {
            MaxUi.detail(box, account.description, LocaleController.getString(R.string.UserBio), () -> AndroidUtilities.addToClipboard(account.description));
        }
        MaxUi.row(box, LocaleController.getString(R.string.MaxEditProfile), R.drawable.msg_edit, false, () -> presentFragment(new MaxProfileEditActivity(id, null)));
        MaxUi.row(box, LocaleController.getString(R.string.SavedMessages), R.drawable.msg_saved, false, () -> MaxAccounts.get().personal(id, account.self, (chat, error) -> {
            if (error != null) MaxUi.error(this, error);
            else presentFragment(new MaxChatActivity(id, 0));
        }));
        MaxUi.row(box, LocaleController.getString(R.string.MaxReconnect), R.drawable.msg_retry, false, () -> {
            // With error auth_required the row opens login; in any other state it asks MaxAccounts
            // to reconnect this id.
            if ("auth_required".equals(account.error)) presentFragment(new MaxLoginActivity());
            else MaxAccounts.get().reconnect(id);
        });
        MaxUi.section(box, LocaleController.getString(R.string.Settings));
        MaxUi.row(box, LocaleController.getString(R.string.ProxySettings), R.drawable.msg_settings, false, () -> presentFragment(new ProxyListActivity()));
        // After a successful removal, done closes this screen.
        MaxUi.row(box, LocaleController.getString(R.string.LogOut), R.drawable.msg_leave, true, () -> confirmLogout(this, id, this::finishFragment));
    }

    static void confirmLogout(BaseFragment fragment, String id, Runnable done) {
        // No dialog can be built without an attached activity, so nothing happens and done is
        // never called.
        if (fragment.getParentActivity() == null) return;
        // The positive button removes the account. done runs only when remove reports no error;
        // otherwise the error is shown on the given fragment.
        AlertDialog alert = new AlertDialog.Builder(fragment.getParentActivity()).setTitle(LocaleController.getString(R.string.MaxLogoutTitle)).setMessage(LocaleController.getString(R.string.MaxLogoutDescription)).setPositiveButton(LocaleController.getString(R.string.LogOut), (dialog, w) -> MaxAccounts.get().remove(id, (result, error) -> {
            if (error != null) MaxUi.error(fragment, error);
            else done.run();
        })).setNegativeButton(LocaleController.getString(R.string.Cancel), null).create();
        fragment.showDialog(alert);
    }

    /**
     * Kept in a field so that watch and unwatch receive the same Runnable instance. Evaluating
     * this::rebuild again would create a different object.
     */
    private final Runnable changed = this::rebuild;

    @Override
    public void onResume() {
        super.onResume();
        MaxAccounts.get().watch(changed);
        // Catches changes made while paused, since no watcher was registered during that time.
        rebuild();
    }

    @Override
    public void onPause() {
        MaxAccounts.get().unwatch(changed);
        super.onPause();
    }
}
