package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.EmptyTextProgressView;

/**
 * The main shell under the action bar; the chat, contact and nearby screens join it as tabs.
 */
public class MainTabsActivity extends BaseFragment {
    /** Show the list of every account (main, Max and nearby) rather than the selected one. */
    private final boolean allAccounts;
    private String maxAccount;

    public MainTabsActivity(boolean allAccounts) {
        this.allAccounts = allAccounts;
    }

    /** Opens on the chats of this Max account. */
    public MainTabsActivity selectMaxAccount(String uuid) {
        maxAccount = uuid;
        return this;
    }

    /** Replaces the screen of fragment with the main tabs of every account. */
    public static void openAllAccounts(BaseFragment fragment) {
        fragment.presentFragment(new MainTabsActivity(true), true);
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.AppName));
        EmptyTextProgressView empty = new EmptyTextProgressView(context);
        empty.setText(LocaleController.getString(R.string.FilterNoChatsToDisplay));
        empty.showTextView();
        return fragmentView = empty;
    }
}
