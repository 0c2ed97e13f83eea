package org.telegram.ui;

import android.content.Context;
import android.view.View;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.EmptyTextProgressView;

/**
 * The main shell under the action bar; the chat, contact and nearby screens join it as tabs.
 */
public class MainTabsActivity extends BaseFragment {
    static final int MENU_ADD_ACCOUNT = 1;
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
        ActionBarMenuItem other = actionBar.createMenu().addItem(0, R.drawable.ic_ab_other);
        other.addSubItem(MENU_ADD_ACCOUNT, R.drawable.msg_add, LocaleController.getString(R.string.AddAccount));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // A new account signs in on the next free slot, after choosing its server.
                if (id == MENU_ADD_ACCOUNT) presentFragment(new ServerSelectFragment(OwpengramServers.firstFreeAccountSlot()));
            }
        });
        EmptyTextProgressView empty = new EmptyTextProgressView(context);
        empty.setText(LocaleController.getString(R.string.FilterNoChatsToDisplay));
        empty.showTextView();
        return fragmentView = empty;
    }
}
