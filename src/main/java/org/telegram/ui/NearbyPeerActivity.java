/*
 * Shows the profile of one nearby peer, named by the id passed to the constructor, and offers the
 * actions that apply to it. createView builds a fixed header (avatar, name, online status, and a
 * message, call and notifications action strip) and an empty box, then calls refresh to fill both
 * from the session's profile card, inbox entry and settings. refresh runs again on every inbox or
 * room update and after local toggles. It writes header views only when their values change, and
 * it rebuilds the box only when a list of derived flags and strings differs from the last one.
 * Sharing goes through chooseShare and preview, which end in session.mesh.shareProfile.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Objects;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.nearby.NearbyAvatar;
import org.telegram.messenger.nearby.NearbyContactLinks;
import org.telegram.messenger.nearby.NearbyIdentityCertificates;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyProfile;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.TextCell;
import org.telegram.ui.Cells.TextDetailCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkedContactUI;
import org.telegram.ui.Components.ProfileActionsView;

public final class NearbyPeerActivity extends NearbyScreen {
    /**
     * Peer id this screen shows; it is also the fallback title and the seed of the fallback avatar
     * key when the profile card lacks them.
     */
    private final String peer;
    private LinearLayout box;
    private ImageView avatar;
    private TextView name;
    private TextView status;
    private ProfileActionsView actions;
    /**
     * Mute state last pushed to the action strip; null means nothing has been pushed yet.
     */
    private Boolean notificationsEnabled;
    /**
     * Snapshot of the inputs the details box was last built from; refresh compares against it to
     * skip rebuilding.
     */
    private List detailState;
    /**
     * Avatar key last turned into a drawable, so a new NearbyAvatar is created only when the key
     * changes.
     */
    private String avatarKey;

    public NearbyPeerActivity(String id) {
        peer = id;
    }

    /**
     * Prepares the merge of the peer's nearby chat with the other chat of its linked person in the
     * inbox's preparedMerge; without a linked chat the user picks one to link instead.
     */
    public static void mergeChats(BaseFragment fragment, String peer) {
        NearbySession session = NearbySession.get();
        // Cleared first, so the pick path or a failed JSON build leaves no merge prepared by an
        // earlier call.
        session.inbox.preparedMerge = null;
        LinkedContacts.Route nearby = LinkedContacts.nearbyRoute(peer);
        LinkedContacts.Person person = LinkedContacts.get().snapshot().person(nearby);
        LinkedContacts.Route other = null;
        // Takes the first route of the linked person that is neither nearby nor saved; with no
        // person or no such route, the user is sent to pick a link instead.
        if (person != null) for (LinkedContacts.Route route : person.routes) {
            if (!route.nearby() && !route.saved()) {
                other = route;
                break;
            }
        }
        if (other == null) {
            LinkedContactUI.pick(fragment, nearby);
            return;
        }
        try {
            // The left side holds the peer id and its display name, falling back to the id; the
            // right side holds the other route's name and key.
            session.inbox.preparedMerge = new JSONObject()
                    .put("left", new JSONObject().put("peer", peer).put("title", session.displayName(peer, peer)))
                    .put("right", new JSONObject().put("title", other.name()).put("route", other.key()));
        } catch (org.json.JSONException ignored) {
        }
    }

    /**
     * Shared with the people list, so both screens read the same display profile for a peer.
     */
    public static JSONObject card(NearbySession session, String peer) {
        return session.displayProfile(peer);
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.TgNearbyPeerProfile));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override public void onItemClick(int id) {
                // The back button reports id -1.
                if (id == -1) finishFragment();
            }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(root);
        createHeader(context, root);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        root.addView(box, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // Reset so that a recreated view, whose cells are new and empty, gets every value written
        // by the refresh below instead of having it skipped as unchanged.
        avatarKey = null;
        notificationsEnabled = null;
        detailState = null;
        fragmentView = scroll;
        refresh();
        return scroll;
    }

    /**
     * Appends a tappable icon row to the details box; the action runs on each tap.
     */
    private void row(String text, int icon, Runnable action) {
        TextCell cell = new TextCell(getParentActivity());
        cell.setTextAndIcon(text, icon, false);
        cell.setBackground(Theme.getSelectorDrawable(true));
        cell.setOnClickListener(view -> action.run());
        box.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void detail(String value, String label) {
        // Empty values add no row, so a missing username or server leaves no blank entry.
        if (value.isEmpty()) return;
        TextDetailCell cell = new TextDetailCell(getParentActivity());
        cell.setTextAndValue(value, label, false);
        cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        box.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void info(String text) {
        TextInfoPrivacyCell cell = new TextInfoPrivacyCell(getParentActivity());
        cell.setText(text);
        box.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /**
     * Builds the views that live as long as the screen; refresh only updates their content, while
     * the box below it is rebuilt.
     */
    private void createHeader(Context context, LinearLayout root) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        avatar = new ImageView(context);
        header.addView(avatar, LayoutHelper.createLinear(96, 96, Gravity.CENTER_HORIZONTAL, 0, 20, 0, 12));
        name = new TextView(context);
        name.setTextSize(22);
        name.setTypeface(AndroidUtilities.bold());
        name.setGravity(Gravity.CENTER);
        name.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        header.addView(name, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 0, 20, 4));
        status = new TextView(context);
        status.setTextSize(14);
        status.setGravity(Gravity.CENTER);
        header.addView(status, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 0, 20, 8));
        actions = new ProfileActionsView(context, AndroidUtilities.dp(74));
        actions.mode = 0;
        actions.setActionsColor(Theme.getColor(Theme.key_windowBackgroundGray), false);
        actions.updatePosition(0f, AndroidUtilities.dp(74));
        // action ids: 0 = message, 5 = call, 1 = notifications
        actions.setOnActionClickListener((id, x, y) -> {
            if (id == 0) {
                presentFragment(new NearbyPrivateActivity(peer));
            } else if (id == 5) {
                NearbyDirectCallActivity.choose(this, peer);
            } else if (id == 1) {
                // Flips mute relative to the stored setting, then refreshes so the notifications
                // button reflects the new state.
                session.mutePrivate(peer, !NearbySettings.privateMuted(peer));
                refresh();
            }
        });
        header.addView(actions, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 74));
        root.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void refresh() {
        // Does nothing before createView or once the fragment has no activity, since every view
        // write needs both.
        if (box == null || getParentActivity() == null) return;
        Context context = getParentActivity();
        JSONObject profile = card(session, peer);
        NearbyInbox.Peer known = session.inbox.peer(peer);
        boolean block = NearbySettings.blocked(peer);
        // With no avatar in the card, the key comes from the peer id; for example, peer "a1" gives
        // "seed:a1".
        String key = profile.optString("avatar", "seed:" + peer);
        if (!Objects.equals(avatarKey, key)) {
            avatarKey = key;
            avatar.setImageDrawable(new NearbyAvatar(key));
        }
        String title = profile.optString("name", peer);
        // Each header value is compared before it is set, so frequent inbox and room callbacks
        // don't rewrite unchanged views.
        if (!TextUtils.equals(name.getText(), title)) {
            name.setText(title);
        }
        boolean online = session.online(peer);
        String current = LocaleController.getString(online ? R.string.TgNearbyPrivateOnline : R.string.TgNearbyPrivateOffline);
        if (!TextUtils.equals(status.getText(), current)) {
            status.setText(current);
        }
        int color = Theme.getColor(online ? Theme.key_windowBackgroundWhiteBlueText : Theme.key_windowBackgroundWhiteGrayText);
        if (status.getCurrentTextColor() != color) {
            status.setTextColor(color);
        }
        actions.beginApplyingActions();
        actions.set(0, true);
        // The message action is always shown; call is shown only while the peer isn't blocked.
        actions.set(5, !block);
        boolean push = !NearbySettings.privateMuted(peer);
        // The first refresh after createView always pushes the state because the field is null;
        // later refreshes push it only when mute changed.
        if (notificationsEnabled == null || notificationsEnabled != push) {
            notificationsEnabled = push;
            actions.setNotifications(push);
        }
        actions.commitActions();

        // These flags and block decide which rows follow: a contact-links card exists, a profile
        // was received, the peer is a contact, and this user shared a profile.
        boolean online_profile = NearbyContactLinks.card(session, peer) != null;
        boolean inbound = known != null && known.received != null;
        boolean contact = known != null && known.contact;
        boolean mine = known != null && known.shared != null;
        // Holds every input the box depends on; username and server count only when they would be
        // shown, and the shared name only when a shared profile exists. An equal snapshot means
        // the box is already correct and is kept.
        List state = Arrays.asList(
                Boolean.toString(online_profile),
                Boolean.toString(inbound),
                Boolean.toString(contact),
                Boolean.toString(mine),
                Boolean.toString(block),
                online_profile || inbound ? profile.optString("username") : "",
                online_profile || inbound ? profile.optString("server") : "",
                mine ? known.shared.optString("name") : ""
        );
        if (state.equals(detailState)) return;
        detailState = state;
        // Rebuilt from scratch in a fixed order: Info header, username and server, a received or
        // not-shared note, share, shared profile and revoke, delete contact, merge, shared
        // content, then block.
        box.removeAllViews();

        HeaderCell info = new HeaderCell(context);
        info.setText(LocaleController.getString(R.string.Info));
        info.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        box.addView(info);
        if (online_profile || inbound) {
            String username = profile.optString("username");
            if (!username.isEmpty()) {
                detail(UserObject.getUsernameForDisplay(username), LocaleController.getString(R.string.Username));
            }
            detail(profile.optString("server"), LocaleController.getString(R.string.TgNearbyAccountServer));
        }
        // Without a contact-links card, the note says whether a profile was received from the peer
        // or none was shared.
        if (!online_profile) {
            info(LocaleController.getString(inbound ? R.string.TgNearbyReceivedProfile : R.string.TgNearbyNotShared));
        }
        if (!block) {
            // Reads share profile when a card or contact exists and add contact otherwise; both
            // labels open chooseShare.
            String share = LocaleController.getString(online_profile || contact ? R.string.TgNearbyShareProfile : R.string.AddContact);
            row(share, R.drawable.msg_addcontact, this::chooseShare);
        }
        if (known != null && known.shared != null) {
            detail(known.shared.optString("name"), LocaleController.getString(R.string.TgNearbyYourSharedProfile));
            // Confirming the revoke passes null to shareProfile where preview passes a profile.
            row(LocaleController.getString(R.string.TgNearbyRevokeProfile), R.drawable.msg_cancel, () ->
                    showDialog(new AlertDialog.Builder(getParentActivity())
                            .setTitle(LocaleController.getString(R.string.TgNearbyRevokeProfile))
                            .setMessage(LocaleController.getString(R.string.TgNearbyRevokeInfo))
                            .setPositiveButton(LocaleController.getString(R.string.TgNearbyRevokeProfile),
                                    (dialog, option) -> session.mesh.shareProfile(peer, null))
                            .setNegativeButton(LocaleController.getString(R.string.Cancel), null).create()));
        }
        // Confirming the delete clears the contact flag through the mesh; the resulting inbox
        // update refreshes this screen.
        if (known != null && known.contact) {
            row(LocaleController.getString(R.string.DeleteContact), R.drawable.msg_delete, () ->
                    showDialog(new AlertDialog.Builder(context)
                            .setTitle(LocaleController.getString(R.string.DeleteContact))
                            .setMessage(LocaleController.getString(R.string.AreYouSureDeleteContact))
                            .setPositiveButton(LocaleController.getString(R.string.Delete), (dialog, option) -> session.mesh.setContact(peer, false))
                            .setNegativeButton(LocaleController.getString(R.string.Cancel), null).create()));
        }
        // Opens the same linked-contact picker that mergeChats falls back to, for this peer's
        // nearby route.
        row(LocaleController.getString(R.string.LinkedContactMerge), R.drawable.msg_folders,
                () -> LinkedContactUI.pick(this, LinkedContacts.nearbyRoute(peer)));
        row(LocaleController.getString(R.string.SharedContent), R.drawable.msg_gallery,
                () -> presentFragment(new NearbySharedMediaActivity(peer)));
        // The block flag is captured when the box is built; because it is part of the snapshot,
        // toggling it changes detailState, and the immediate refresh rebuilds the rows with the
        // opposite label.
        row(LocaleController.getString(block ? R.string.TgNearbyUnblock : R.string.TgNearbyBlockPerson), R.drawable.msg_block, () -> {
            session.block(peer, !block);
            refresh();
        });
    }

    /**
     * Offers three ways to share; the index of the chosen item selects the path.
     */
    private void chooseShare() {
        showDialog(new AlertDialog.Builder(getParentActivity())
                .setTitle(LocaleController.getString(R.string.TgNearbyShareProfile))
                .setMessage(LocaleController.getString(R.string.TgNearbyOneWayInfo))
                .setItems(new String[]{
                        LocaleController.getString(R.string.TgNearbyContactOnly),
                        LocaleController.getString(R.string.TgNearbyShareCustom),
                        LocaleController.getString(R.string.TgNearbyShareAccount)
                }, (dialog, option) -> {
                    if (option == 0) {
                        // Option 0 only marks the peer as a contact and sends no profile.
                        session.mesh.setContact(peer, true);
                        return;
                    }
                    if (option == 1) {
                        // Option 1 shows the custom profile for confirmation before anything is
                        // sent.
                        preview(NearbyProfile.custom());
                        return;
                    }
                    // Any other index asks for an account and waits for its identity certificates.
                    // It then builds the account profile on the global background queue and
                    // returns to the UI thread to show preview, or onError if building throws.
                    NearbyProfileActivity.accounts(this, account -> {
                        NearbyIdentityCertificates.prepare(account, () -> Utilities.globalQueue.postRunnable(() -> {
                            try {
                                JSONObject profile = NearbyProfile.account(account);
                                AndroidUtilities.runOnUIThread(() -> preview(profile));
                            } catch (Exception e) {
                                AndroidUtilities.runOnUIThread(() -> onError("account"));
                            }
                        }));
                    });
                }).create());
    }

    private void preview(JSONObject profile) {
        // Can be reached after a background hop, so it returns if the fragment has lost its
        // activity.
        if (getParentActivity() == null) return;
        // These locals shadow the fields; the dialog gets its own views and leaves the screen's
        // header and box untouched.
        LinearLayout box = new LinearLayout(getParentActivity());
        box.setOrientation(LinearLayout.VERTICAL);
        ImageView avatar = new ImageView(getParentActivity());
        avatar.setImageDrawable(new NearbyAvatar(profile.optString("avatar")));
        box.addView(avatar, LayoutHelper.createLinear(64, 64, Gravity.CENTER_HORIZONTAL));
        TextView text = new TextView(getParentActivity());
        text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        text.setTextSize(16);
        // The text is the name, then @username and the server on their own lines when present,
        // then a blank line and the note. For example, name "Ann" and server "s1" with no username
        // give "Ann\ns1".
        String message = profile.optString("name");
        if (!profile.optString("username").isEmpty()) message += "\n@" + profile.optString("username");
        if (!profile.optString("server").isEmpty()) message += "\n" + profile.optString("server");
        text.setText(message + "\n\n" + LocaleController.getString(R.string.TgNearbySharePreview));
        box.addView(text, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 12, 20, 12));
        // Sharing happens only on the positive button and sends the very profile object shown.
        showDialog(new AlertDialog.Builder(getParentActivity())
                .setTitle(LocaleController.getString(R.string.TgNearbyShareProfile))
                .setView(box)
                .setPositiveButton(LocaleController.getString(R.string.TgNearbyShareAction), (dialog, option) ->
                        session.mesh.shareProfile(peer, profile))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null).create());
    }

    /**
     * Both session callbacks just rerun refresh, which skips the parts that haven't changed.
     */
    @Override public void onInbox(NearbyInbox.Snapshot snapshot) { refresh(); }
    @Override public void onRoom(List participants, List transit) { refresh(); }
}
