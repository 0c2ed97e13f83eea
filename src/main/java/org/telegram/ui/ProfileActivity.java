/*
 * Shows a user or chat profile for the current account. onFragmentCreate refuses to open unless
 * the requested user or chat is already cached, and it registers three notification observers that
 * onFragmentDestroy removes again. createView builds a fixed header and an empty details column.
 * update() then fills the details column and rebuilds it from scratch on each interface or
 * chat-info notification. The gift flow is split across chooseGift and the notification handler:
 * when the catalog is not loaded yet, a flag is set, and the starGiftsLoaded notification
 * re-enters chooseGift. openChat either steps back to the chat beneath or pushes a new chat
 * screen.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ClientAdvertiserChannel;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.ProfileContactInfo;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.nearby.NearbyContactLinks;
import org.telegram.owpengram.FederatedUsername;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.Stars.StarsController;
import org.telegram.ui.Gifts.SendGiftSheet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Cells.TextCell;
import org.telegram.ui.Cells.TextDetailCell;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The profile of a user ({@code user_id}) or a chat ({@code chat_id}) of a main account: photo,
 * name, status, phone, username and about text, and a button that opens the chat.
 */
public class ProfileActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * A value of zero means "not set". When both ids are set, update() and openChat both take the
     * user branch.
     */
    private long userId, chatId;
    /**
     * This stays null until createView runs, which is why update() returns early before then.
     */
    private LinearLayout details;
    private TextView nameView, statusView;
    private BackupImageView avatarView;
    /** The gift list waits for the catalog to load. */
    private boolean giftsAsked;

    public ProfileActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        // Missing arguments yield 0 for both ids, and the check below then refuses creation.
        userId = arguments == null ? 0 : arguments.getLong("user_id", 0);
        chatId = arguments == null ? 0 : arguments.getLong("chat_id", 0);
        // Returning false stops the fragment from opening, so later code can assume at least one
        // id is set.
        if (userId == 0 && chatId == 0) return false;
        // The user or chat must already be in the MessagesController cache; nothing here loads it
        // from the server.
        if (userId != 0 && getMessagesController().getUser(userId) == null) return false;
        if (chatId != 0 && getMessagesController().getChat(chatId) == null) return false;
        // These three registrations must stay paired with the removals in onFragmentDestroy, or
        // the notification center keeps a reference to a closed screen.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.chatInfoDidLoad);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.updateInterfaces);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.starGiftsLoaded);
        // Chat dialog ids are negated chat ids, the same form openChat compares against, so
        // -chatId addresses this chat's dialog.
        if (chatId != 0 && ClientAdvertiserChannel.isDialog(-chatId)) ClientAdvertiserChannel.loadFull(currentAccount, -chatId, classGuid);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.chatInfoDidLoad);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.updateInterfaces);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.starGiftsLoaded);
        // Observers are removed before the base class tears the fragment down.
        super.onFragmentDestroy();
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
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column);
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        header.setPadding(0, AndroidUtilities.dp(20), 0, AndroidUtilities.dp(16));
        avatarView = new BackupImageView(context);
        // A radius of 45dp is half the 90dp view size, so the avatar is drawn as a circle.
        avatarView.setRoundRadius(AndroidUtilities.dp(45));
        header.addView(avatarView, LayoutHelper.createLinear(90, 90, Gravity.CENTER_HORIZONTAL));
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        nameView.setTypeface(AndroidUtilities.bold());
        nameView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        nameView.setGravity(Gravity.CENTER);
        header.addView(nameView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 16, 12, 16, 0));
        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        statusView.setGravity(Gravity.CENTER);
        header.addView(statusView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 16, 4, 16, 0));
        column.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        details = new LinearLayout(context);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        column.addView(details, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));
        fragmentView = scroll;
        // This first fill happens here because update() needs details, nameView and statusView to
        // exist.
        update();
        return fragmentView;
    }

    private void update() {
        // Notifications can arrive before createView has run; skipping here avoids touching views
        // that do not exist yet.
        if (details == null) return;
        // Every row is rebuilt from scratch, so repeated notifications never duplicate rows.
        details.removeAllViews();
        AvatarDrawable avatar = new AvatarDrawable();
        String about = null;
        if (userId != 0) {
            TLRPC.User user = getMessagesController().getUser(userId);
            // If the user has left the cache, the details stay empty with no Send Message row,
            // while the header keeps its earlier text.
            if (user == null) return;
            nameView.setText(UserObject.getUserName(user));
            avatarView.getImageReceiver().setForUserOrChat(user, avatar);
            avatarView.invalidate();
            // A last-seen text appears only when the status carries a positive expiry; otherwise
            // the status line is blank.
            statusView.setText(user.status != null && user.status.expires > 0 ? LocaleController.formatDateOnline(user.status.expires, null) : "");
            String phone = ProfileContactInfo.phone(user.phone);
            // An empty result means no phone row is added; otherwise a plus sign is prefixed to
            // the returned digits.
            if (!phone.isEmpty()) addDetail("+" + phone, LocaleController.getString(R.string.PhoneNumber));
            String username = UserObject.getPublicUsername(user);
            if (!TextUtils.isEmpty(username)) {
                OwpengramServer server = OwpengramServers.getServerForAccount(currentAccount);
                // The home host passed on is null when there is no server for the account or the
                // account is on official Telegram; otherwise it is that server's host.
                String home = server == null || OwpengramServers.serverIsOfficialTelegram(currentAccount) ? null : server.host;
                addDetail(FederatedUsername.forDisplay(username, home), LocaleController.getString(R.string.Username));
            }
        } else {
            TLRPC.Chat chat = getMessagesController().getChat(chatId);
            if (chat == null) return;
            nameView.setText(chat.title);
            // Chats get only the generated placeholder from id and title, not a loaded photo as
            // users do.
            avatar.setInfo(chat.id, chat.title, null);
            avatarView.setImageDrawable(avatar);
            statusView.setText(ProfileContactInfo.subtitle("", chat.username));
            TLRPC.ChatFull full = getMessagesController().getChatFull(chatId);
            // The about text exists only once ChatFull is cached; a later chatInfoDidLoad for this
            // chat re-runs update and fills it.
            if (full != null) about = full.about;
        }
        // Applies to both branches, but only the chat branch ever sets about, so users get no bio
        // row here.
        if (!TextUtils.isEmpty(about)) addDetail(about, LocaleController.getString(R.string.UserBio));
        TextCell open = new TextCell(getContext());
        open.setTextAndIcon(LocaleController.getString(R.string.SendMessage), R.drawable.msg_message, false);
        open.setBackground(Theme.getSelectorDrawable(false));
        open.setOnClickListener(v -> openChat());
        details.addView(open, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // A contact recognised nearby can be called over the mesh, without the server.
        if (userId != 0 && !NearbyContactLinks.peer(currentAccount, userId).isEmpty()) {
            TextCell call = new TextCell(getContext());
            call.setTextAndIcon(LocaleController.getString(R.string.TgNearbyDirectRadioCall), R.drawable.msg_calls, false);
            call.setBackground(Theme.getSelectorDrawable(false));
            call.setOnClickListener(v -> {
                // When tryCall returns false, nothing else happens apart from a short toast saying
                // the call is unavailable.
                if (!NearbyContactLinks.tryCall(currentAccount, userId, false)) {
                    Toast.makeText(getContext(), LocaleController.getString(R.string.TgNearbyDirectCallUnavailable), Toast.LENGTH_SHORT).show();
                }
            });
            details.addView(call, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        // The user is re-read from the cache because the user variable inside the branch above is
        // out of scope here.
        TLRPC.User user = userId != 0 ? getMessagesController().getUser(userId) : null;
        // The gift row is hidden for bots, for users flagged as self, and for the logged-in user's
        // own id.
        if (user != null && !user.bot && !user.self && userId != getUserConfig().getClientUserId()) {
            TextCell gift = new TextCell(getContext());
            gift.setTextAndIcon(LocaleController.getString(R.string.ProfileSendGift), R.drawable.msg_message, false);
            gift.setBackground(Theme.getSelectorDrawable(false));
            gift.setOnClickListener(v -> chooseGift());
            details.addView(gift, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
    }

    /** Lists the account's gift catalog with its prices, once loaded; the chosen one opens the send sheet. */
    private void chooseGift() {
        // This is null until the catalog has loaded.
        java.util.ArrayList<TL_stars.StarGift> gifts = StarsController.getInstance(currentAccount).getStarGifts();
        // The flag is true only when the catalog was missing, so the starGiftsLoaded handler
        // re-enters this method. A successful re-entry sets the flag back to false, so later loads
        // do not reopen the list.
        giftsAsked = gifts == null;
        // Without an activity the dialog cannot be built, and because the flag is false in that
        // case, no retry follows.
        if (gifts == null || getParentActivity() == null) return;
        CharSequence[] items = new CharSequence[gifts.size()];
        // Each label is just the star price; a gift costing 50 stars shows as "50 ★".
        for (int i = 0; i < items.length; i++) items[i] = gifts.get(i).stars + " ★";
        // The tapped position indexes the same list the labels were built from, so the chosen gift
        // is passed to the send sheet for this user.
        showDialog(new AlertDialog.Builder(getParentActivity()).setTitle(LocaleController.getString(R.string.ProfileSendGift))
                .setItems(items, (dialog, which) -> showDialog(new SendGiftSheet(getParentActivity(), currentAccount, gifts.get(which), userId, null, false, false)))
                .create());
    }

    /**
     * The label is shown with the value, and a long press copies only the value, for example the
     * "+"-prefixed phone number.
     */
    private void addDetail(String value, String label) {
        TextDetailCell cell = new TextDetailCell(getContext());
        cell.setTextAndValue(value, label, true);
        cell.setOnLongClickListener(v -> {
            AndroidUtilities.addToClipboard(value);
            return true;
        });
        details.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /** Goes back when the profile was opened from this chat, otherwise opens the chat. */
    private void openChat() {
        // These are the same id keys this fragment reads in onFragmentCreate, which ChatActivity
        // is given here.
        Bundle args = new Bundle();
        if (userId != 0) args.putLong("user_id", userId);
        else args.putLong("chat_id", chatId);
        // getBackgroundFragment returns the fragment directly beneath this one, or null when there
        // is no parent layout.
        BaseFragment previous = getParentLayout() == null ? null : getParentLayout().getBackgroundFragment();
        // Compares dialog ids: the user id for users, the negated chat id for chats. A match means
        // the profile was opened from that chat, so closing returns there instead of stacking a
        // second copy.
        if (previous instanceof ChatActivity && ((ChatActivity) previous).getDialogId() == (userId != 0 ? userId : -chatId)) {
            finishFragment();
            return;
        }
        // When MessagesController refuses to open the chat, the profile simply stays open.
        if (!getMessagesController().checkCanOpenChat(args, this)) return;
        ChatActivity chat = new ChatActivity(args);
        // The chat screen is bound to this profile's account before it is shown.
        chat.setCurrentAccount(currentAccount);
        presentFragment(chat);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // The && binds before the ||, so this is (a chatInfoDidLoad carrying the ChatFull for this
        // chatId) or any updateInterfaces, whatever its arguments.
        if (id == NotificationCenter.chatInfoDidLoad && args.length > 0 && args[0] instanceof TLRPC.ChatFull
                && ((TLRPC.ChatFull) args[0]).id == chatId || id == NotificationCenter.updateInterfaces) {
            update();
        } else if (id == NotificationCenter.starGiftsLoaded && giftsAsked) {
            chooseGift();
        }
    }
}
