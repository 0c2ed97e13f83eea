/*
 * Hosts three embedded screens as tabs inside one fragment: a chat list, a contact list and a
 * nearby screen. Each page is created the first time its tab is chosen and kept until this
 * fragment is destroyed. select moves the chosen page's action bar and view into a content frame
 * above a row of tab buttons, and passes pause and resume on, so only the visible page is resumed.
 * The constructor flag or a global setting decides whether the chats tab covers every account, and
 * onFragmentCreate loads dialogs for the same set of accounts. The overflow menu lists each
 * activated slot and holds the other actions.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AccountMediaSettings;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppApkSharing;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.SpeechController;
import org.telegram.messenger.SpeechProfile;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The main shell: tabs for the chats (of every account, or of the selected one), the contacts and
 * the nearby room, each an embedded screen with its own bar; the menu switches between the
 * signed-in accounts, adds an account and opens the nearby private chats and contacts.
 */
public class MainTabsActivity extends BaseFragment {
    /**
     * These ids must stay below MENU_ACCOUNT, since every id at or above it is taken as an account
     * switch once MENU_ADD_ACCOUNT is ruled out.
     */
    static final int MENU_ADD_ACCOUNT = 1;
    static final int MENU_NEARBY_CHATS = 2;
    static final int MENU_NEARBY_CONTACTS = 3;
    static final int MENU_SHARE_APP = 4;
    static final int MENU_SPEECH = 5, MENU_SPEECH_VOICE = 6, MENU_AUTOPLAY_VIDEO = 7, MENU_AUTOPLAY_GIFS = 8;
    /** MENU_ACCOUNT + slot switches to the signed-in account of that slot. */
    static final int MENU_ACCOUNT = 100;
    /**
     * Indexes into pages and buttons, which is why both hold three entries.
     */
    static final int TAB_CHATS = 0, TAB_CONTACTS = 1, TAB_NEARBY = 2;
    /** Show the list of every account (main, Max and nearby) rather than the selected one. */
    private final boolean allAccounts;
    private String maxAccount;
    private final BaseFragment[] pages = new BaseFragment[3];
    private final TextView[] buttons = new TextView[3];
    private FrameLayout content;
    /**
     * -1 means no tab is shown yet, so the first select always goes through.
     */
    private int current = -1;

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

    /** Loads the chat lists the chats tab shows: of every signed-in account, or of this one. */
    @Override
    public boolean onFragmentCreate() {
        // Only activated slots load dialogs: every such slot, or just this fragment's slot,
        // matching what the chats tab shows.
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (UserConfig.getInstance(account).isClientActivated() && (showsAllAccounts() || account == currentAccount)) {
                MessagesController.getInstance(account).loadDialogs();
            }
        }
        return super.onFragmentCreate();
    }

    private boolean showsAllAccounts() {
        // A true constructor flag wins; otherwise the global setting decides, and its default is
        // false.
        return allAccounts || MessagesController.getGlobalMainSettings().getBoolean("main_tabs_all_accounts", false);
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.AppName));
        // Id 0 belongs to the overflow button itself, not to any action.
        ActionBarMenuItem other = actionBar.createMenu().addItem(0, R.drawable.ic_ab_other);
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (!UserConfig.getInstance(a).isClientActivated()) continue;
            String name = LocaleController.formatString("LinkedContactOwner", R.string.LinkedContactOwner, OwpengramServers.serverNameForAccount(a), UserObject.getUserName(UserConfig.getInstance(a).getCurrentUser()));
            // The check mark marks this fragment's slot among the signed-in accounts.
            other.addSubItem(MENU_ACCOUNT + a, R.drawable.msg_openprofile, name, true).setChecked(a == currentAccount);
        }
        other.addSubItem(MENU_ADD_ACCOUNT, R.drawable.msg_add, LocaleController.getString(R.string.AddAccount));
        other.addSubItem(MENU_NEARBY_CHATS, R.drawable.msg_discussion, LocaleController.getString(R.string.TgNearbyPrivateChats));
        other.addSubItem(MENU_NEARBY_CONTACTS, R.drawable.msg_contacts, LocaleController.getString(R.string.TgNearbyContacts));
        other.addSubItem(MENU_SHARE_APP, R.drawable.msg_share, LocaleController.getString(R.string.ShareTg));
        other.addSubItem(MENU_SPEECH, R.drawable.msg_voice_headphones, LocaleController.getString(R.string.SpeechReadAloud));
        other.addSubItem(MENU_SPEECH_VOICE, R.drawable.msg_settings, LocaleController.getString(R.string.SpeechGender));
        ActionBarMenuSubItem video = other.addSubItem(MENU_AUTOPLAY_VIDEO, R.drawable.msg_media, LocaleController.getString(R.string.AutoplayVideo), true);
        ActionBarMenuSubItem gifs = other.addSubItem(MENU_AUTOPLAY_GIFS, R.drawable.msg_gallery, LocaleController.getString(R.string.AutoplayGIF), true);
        // Both autoplay toggles show and change the setting of this fragment's slot only.
        video.setChecked(AccountMediaSettings.videoEnabled(currentAccount));
        gifs.setChecked(AccountMediaSettings.gifsEnabled(currentAccount));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // A new account signs in on the next free slot, after choosing its server.
                if (id == MENU_ADD_ACCOUNT) presentFragment(new ServerSelectFragment(OwpengramServers.firstFreeAccountSlot()));
                else if (id >= MENU_ACCOUNT && LaunchActivity.instance != null) LaunchActivity.instance.switchToAccount(id - MENU_ACCOUNT, true);
                else if (id == MENU_NEARBY_CHATS) presentFragment(new NearbyPeopleActivity(2));
                else if (id == MENU_NEARBY_CONTACTS) presentFragment(new NearbyPeopleActivity(1));
                else if (id == MENU_SHARE_APP) new AppApkSharing().share(MainTabsActivity.this);
                else if (id == MENU_SPEECH) presentFragment(new SpeechSettingsActivity());
                else if (id == MENU_SPEECH_VOICE) SpeechProfile.choose(MainTabsActivity.this, SpeechController.subscriptionAccount(), null);
                else if (id == MENU_AUTOPLAY_VIDEO) {
                    // The value is read back after writing, so the check mark shows what was
                    // stored.
                    AccountMediaSettings.setAutoplayVideo(currentAccount, !AccountMediaSettings.videoEnabled(currentAccount));
                    video.setChecked(AccountMediaSettings.videoEnabled(currentAccount));
                } else if (id == MENU_AUTOPLAY_GIFS) {
                    AccountMediaSettings.setAutoplayGifs(currentAccount, !AccountMediaSettings.gifsEnabled(currentAccount));
                    gifs.setChecked(AccountMediaSettings.gifsEnabled(currentAccount));
                }
            }
        });
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        content = new FrameLayout(context);
        // A height of 0 with weight 1 makes the content fill all the space above the 48dp tab bar.
        root.addView(content, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // The title order follows TAB_CHATS, TAB_CONTACTS and TAB_NEARBY.
        int[] titles = {R.string.Chats, R.string.TgNearbyContacts, R.string.TgNearbyTitle};
        for (int i = 0; i < 3; i++) {
            // A copy for the click lambda, since i changes as the loop runs.
            int tab = i;
            TextView button = buttons[i] = new TextView(context);
            button.setText(LocaleController.getString(titles[i]));
            button.setTag(i);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(14);
            button.setBackground(Theme.getSelectorDrawable(false));
            button.setOnClickListener(v -> select(tab));
            bar.addView(button, LayoutHelper.createLinear(0, 48, 1f));
        }
        root.addView(bar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        fragmentView = root;
        // Opens on the chats tab; with current at -1 this always goes through.
        select(TAB_CHATS);
        return fragmentView;
    }

    private BaseFragment page(int tab) {
        if (pages[tab] == null) {
            // The kind of chats page is fixed when it is first created, so a later change to the
            // global setting does not affect an existing page.
            BaseFragment page = tab == TAB_CHATS ? (showsAllAccounts() ? new AllChatsActivity() : new DialogsActivity(new Bundle()))
                    : tab == TAB_CONTACTS ? new AllContactsActivity() : new NearbyMeshActivity();
            page.setCurrentAccount(currentAccount);
            // The page shares this fragment's layout, so screens it opens go onto the same stack.
            page.setParentLayout(getParentLayout());
            // If the page refuses to be created, nothing is cached and null comes back, so select
            // keeps the current tab.
            if (!page.onFragmentCreate()) return null;
            pages[tab] = page;
        }
        return pages[tab];
    }

    /** Shows a tab: the embedded screen's bar and content replace the previous tab's. */
    void select(int tab) {
        // Choosing the tab already shown does nothing.
        if (tab == current) return;
        BaseFragment page = page(tab);
        if (page == null) return;
        // The old page is paused only while this fragment is running; when isPaused is true both
        // are already paused.
        if (current >= 0 && pages[current] != null && !isPaused) pages[current].onPause();
        content.removeAllViews();
        // The view is built once and reused on later selections.
        if (page.getFragmentView() == null) page.setFragmentView(page.createView(getParentActivity()));
        LinearLayout holder = new LinearLayout(getParentActivity());
        holder.setOrientation(LinearLayout.VERTICAL);
        // The bar and view may still sit in the holder from an earlier selection, and Android will
        // not add a view that has a parent, so both are detached first.
        if (page.getActionBar() != null) holder.addView(detach(page.getActionBar()), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        if (page.getFragmentView() != null) holder.addView(detach(page.getFragmentView()), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        content.addView(holder, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        current = tab;
        // Only the chosen tab's label is blue; the others are gray.
        for (int i = 0; i < 3; i++) buttons[i].setTextColor(Theme.getColor(i == tab ? Theme.key_windowBackgroundWhiteBlueText : Theme.key_windowBackgroundWhiteGrayText));
        if (!isPaused) page.onResume();
    }

    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible page is resumed or paused; hidden pages stay paused.
        if (current >= 0 && pages[current] != null) pages[current].onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (current >= 0 && pages[current] != null) pages[current].onPause();
    }

    @Override
    public void onFragmentDestroy() {
        // Destroys every page created so far, including hidden ones.
        for (BaseFragment page : pages) if (page != null) page.onFragmentDestroy();
        super.onFragmentDestroy();
    }
}
