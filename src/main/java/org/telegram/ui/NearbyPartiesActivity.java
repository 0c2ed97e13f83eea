/*
 * Screen for parties on the nearby mesh. With no party id it lists parties and offers to create
 * one; with an id it shows that party's invited, joining, left or joined state and the matching
 * actions. refresh rebuilds every row from session.parties and is rerun from onParties. Before
 * refreshing, onParties checks whether a pending created party or an accepted invitation should
 * open the party chat instead. User actions become session.mesh calls, whose results come back
 * through onParties and onPartyCreated. The static helpers name, choose and members build shared
 * name, member-picker and member-list dialogs for any BaseFragment.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.MeshParticipant;
import org.telegram.messenger.nearby.NearbyParties;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.LayoutHelper;

public final class NearbyPartiesActivity extends NearbyScreen {

    /**
     * Callback for the single-line name prompt.
     */
    private interface Name { void chosen(String value); }

    /**
     * Null shows the party list; otherwise the id of the party shown.
     */
    private final String partyId;
    /**
     * Pending accept or decline; refresh applies it once, while the party is still invited, and
     * then clears it.
     */
    private Boolean invitationDecision;
    /**
     * Set when the user accepts; onParties then replaces this screen with the party chat once the
     * party is joined.
     */
    private boolean openedChat;
    /**
     * Id from onPartyCreated whose party the session did not know yet; empty means none is
     * pending.
     */
    private String createdParty = "";
    /**
     * Null until createView, and refresh does nothing while it is null.
     */
    private LinearLayout box;

    public NearbyPartiesActivity(String partyId) {
        this.partyId = partyId;
    }

    /**
     * A non-null accept is applied on the first refresh that finds the party invited; accepting
     * also sets openedChat, so the chat opens when joining finishes.
     */
    public NearbyPartiesActivity(String partyId, Boolean accept) {
        this(partyId);
        invitationDecision = accept;
        openedChat = Boolean.TRUE.equals(accept);
    }

    @Override public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override public void onItemClick(int id) {
                // Only the back item is handled.
                if (id == -1) finishFragment();
            }
        });
        final ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(box);
        fragmentView = scroll;
        refresh();
        return scroll;
    }

    /**
     * Adds a clickable title/value cell to box; rows appear in call order.
     */
    private void row(String title, String value, Runnable action) {
        final TextSettingsCell cell = new TextSettingsCell(getParentActivity());
        cell.setTextAndValue(title, value, true);
        cell.setOnClickListener(view -> action.run());
        box.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /**
     * Adds a grey explanatory text block with side and vertical margins.
     */
    private void info(String text) {
        final TextView view = new TextView(getParentActivity());
        view.setText(text);
        view.setTextSize(15);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        box.addView(view, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 16, 20, 16));
    }

    // Party states: -1 left, 0 invited, 1 joined, 2 joining
    private void refresh() {
        // Waits until the view exists and is attached; removeAllViews then rebuilds everything
        // from current session data.
        if (box == null || getParentActivity() == null) return;
        box.removeAllViews();
        if (partyId == null) {
            actionBar.setTitle(LocaleController.getString(R.string.TgParties));
            // Create asks for a name, then for members from the available peers with none
            // preselected, and passes both to createParty.
            row(LocaleController.getString(R.string.TgPartyCreate), "", () -> name(LocaleController.getString(R.string.TgPartyCreate), value -> choose(this, available(), Collections.emptySet(), "", selected -> session.mesh.createParty(value, selected))));
            info(LocaleController.getString(R.string.TgPartyInfo));
            for (NearbyParties.Party party : session.parties.parties) {
                // Parties the user has left are hidden from the list.
                if (party.state == -1) continue;
                String value = party.state == 0 ? LocaleController.getString(R.string.TgPartyInvitation) :
                        party.state == 2 ? LocaleController.getString(R.string.TgPartyJoining) :
                                LocaleController.getString(R.string.TgPartyGroups);
                row(party.title, value, () -> presentFragment(new NearbyPartiesActivity(party.id)));
            }
            return;
        }
        final NearbyParties.Party party = session.parties.party(partyId);
        // An unknown party leaves the screen empty, because the rows were already removed.
        if (party == null) return;
        actionBar.setTitle(party.title);
        // Applies the decision from the constructor exactly once; declining closes the screen, and
        // accepting waits for onParties to open the chat.
        if (party.state == 0 && invitationDecision != null) {
            final boolean accept = invitationDecision;
            invitationDecision = null;
            session.mesh.acceptParty(party.id, accept);
            if (!accept) finishFragment();
            return;
        }
        if (party.state == 0) {
            info(LocaleController.getString(R.string.TgPartyInviteInfo) + "\n" + name(session, party.owner));
            // Accept sets openedChat so the chat opens once onParties reports the party as joined.
            row(LocaleController.getString(R.string.Accept), "", () -> { openedChat = true; session.mesh.acceptParty(party.id, true); });
            row(LocaleController.getString(R.string.Decline), "", () -> { session.mesh.acceptParty(party.id, false); finishFragment(); });
            return;
        }
        if (party.state == 2) {
            info(LocaleController.getString(R.string.TgPartyJoining));
            return;
        }
        if (party.state != 1) {
            info(LocaleController.getString(R.string.TgPartyLeft));
            return;
        }
        row(LocaleController.getString(R.string.TgPartyMembers), Integer.toString(party.members.size()), () -> members(this, party, null));
        // New groups always include the user's own identity, which stays checked and disabled in
        // the picker.
        row(LocaleController.getString(R.string.TgPartyNewGroup), "", () -> name(LocaleController.getString(R.string.TgPartyNewGroup), value -> choose(this, party.members, Collections.singleton(session.identity()), session.identity(), selected -> session.mesh.createPartyGroup(party.id, value, selected))));
        // Only the owner can invite; the candidates are available peers who are not already
        // members.
        if (party.owner.equals(session.identity())) {
            row(LocaleController.getString(R.string.TgPartyInvite), "", () -> {
                final List<String> invite = available();
                invite.removeAll(party.members);
                choose(this, invite, Collections.emptySet(), "", selected -> {
                    for (String id : selected) session.mesh.inviteParty(party.id, id);
                });
            });
        }
        for (Map.Entry<String, String> group : party.groups.entrySet()) {
            // Lists only the groups that include the current user.
            if (!party.member(group.getKey(), session.identity())) continue;
            row(group.getValue(), Integer.toString(party.groupMembers.get(group.getKey()).size()), () -> presentFragment(new NearbyPartyChatActivity(party.id, group.getKey())));
        }
        info(LocaleController.getString(R.string.TgPartyCoordinatorInfo));
        // The owner sees close wording and others see leave wording; both confirm through
        // leaveParty.
        row(LocaleController.getString(party.owner.equals(session.identity()) ? R.string.TgPartyClose : R.string.TgPartyLeave), "", () ->
                showDialog(new AlertDialog.Builder(getParentActivity())
                        .setTitle(LocaleController.getString(R.string.TgPartyLeave))
                        .setMessage(LocaleController.getString(party.owner.equals(session.identity()) ? R.string.TgPartyCloseInfo : R.string.TgPartyLeaveInfo))
                        .setPositiveButton(LocaleController.getString(R.string.OK), (dialog, which) -> session.mesh.leaveParty(party.id))
                        .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                        .create()));
    }

    /**
     * Collects other participants with privateMessaging set, in participant order; the
     * LinkedHashSet drops duplicate ids.
     */
    private List<String> available() {
        final Set<String> result = new LinkedHashSet<>();
        for (MeshParticipant participant : session.participants()) {
            if (!participant.id.equals(session.identity()) && participant.privateMessaging) result.add(participant.id);
        }
        return new ArrayList<>(result);
    }

    /**
     * Receives the final member list from choose.
     */
    interface Selection { void chosen(List<String> value); }

    /**
     * Opens a text prompt titled with the action; its Next button passes the entered name to
     * callback.
     */
    private void name(String title, Name callback) {
        AlertsCreator.createSimpleTextInputAlert(getParentActivity(), this, title, null, title,
                "", 40, true, LocaleController.getString(R.string.Next), getResourceProvider(), callback::chosen);
    }

    /**
     * The user's own id shows the localized you label; other ids use the peer card's name and fall
     * back to the raw id.
     */
    static String name(NearbySession session, String id) {
        if (id.equals(session.identity())) return LocaleController.getString(R.string.TgNearbyYou);
        return NearbyPeerActivity.card(session, id).optString("name", id);
    }

    /**
     * Builds a checkbox dialog over available, starting from initial plus constant; an empty
     * constant adds nothing, and constant's cell is disabled. Save passes the selection in
     * insertion order, and Cancel discards it.
     */
    static void choose(BaseFragment fragment, List<String> available, Set<String> initial, String constant, Selection callback) {
        final NearbySession session = NearbySession.get();
        final Set<String> selected = new LinkedHashSet<>(initial);
        if (!constant.isEmpty()) selected.add(constant);
        final LinearLayout box = new LinearLayout(fragment.getParentActivity());
        box.setOrientation(LinearLayout.VERTICAL);
        for (String id : available) {
            final CheckBoxCell cell = new CheckBoxCell(fragment.getParentActivity(), 1);
            cell.setText(name(session, id), "", selected.contains(id), true);
            cell.setEnabled(!id.equals(constant));
            cell.setOnClickListener(view -> {
                if (!selected.remove(id)) {
                    // Refuses new checks once the set reaches 32 if available contains the user's
                    // own identity, otherwise 31. Initial ids outside available still count toward
                    // that size, and unchecking is not limited.
                    if (selected.size() >= (available.contains(session.identity()) ? 32 : 31)) return;
                    selected.add(id);
                }
                cell.setChecked(selected.contains(id), true);
            });
            box.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        final ScrollView scroll = new ScrollView(fragment.getParentActivity());
        scroll.addView(box);
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
                .setTitle(LocaleController.getString(R.string.TgPartyChooseMembers))
                .setView(scroll)
                .setPositiveButton(LocaleController.getString(R.string.Save), (dialog, which) -> callback.chosen(new ArrayList<>(selected)))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    /**
     * Lists party members when group is null, or that group's members otherwise, and marks the
     * owner. The party owner or the group's owner also gets an edit entry, and group lists end
     * with a leave entry.
     */
    static void members(BaseFragment fragment, NearbyParties.Party party, String group) {
        final NearbySession session = NearbySession.get();
        final List<String> list = group == null ? party.members : party.groupMembers.getOrDefault(group, Collections.emptyList());
        final ArrayList<String> labels = new ArrayList<>();
        for (String id : list) {
            labels.add(name(session, id) + (id.equals(party.owner) ? " · " + LocaleController.getString(R.string.TgPartyOwner) : ""));
        }
        // Editing needs a group and the user being either the party owner or that group's owner.
        final boolean change = group != null && (party.owner.equals(session.identity()) || session.identity().equals(party.groupOwners.get(group)));
        if (change) labels.add(LocaleController.getString(R.string.TgPartyEditMembers));
        if (group != null) labels.add(LocaleController.getString(R.string.TgPartyLeaveGroup));
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
                .setTitle(LocaleController.getString(R.string.TgPartyMembers))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    // Indexes below list.size() are members, and tapping yourself does nothing.
                    // The extra entries follow in the order they were added: edit if present, then
                    // leave.
                    if (which < list.size()) {
                        final String id = list.get(which);
                        if (id.equals(session.identity())) return;
                        // In the party-wide list the owner gets a profile or remove menu; everyone
                        // else opens the profile directly.
                        if (group == null && party.owner.equals(session.identity())) {
                            fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
                                    .setTitle(name(session, id))
                                    .setItems(new String[] {
                                            LocaleController.getString(R.string.TgNearbyPeerProfile),
                                            LocaleController.getString(R.string.TgPartyRemove)
                                    }, (menuDialog, item) -> {
                                        if (item == 0) fragment.presentFragment(new NearbyPeerActivity(id));
                                        else fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
                                                .setTitle(LocaleController.getString(R.string.TgPartyRemove))
                                                .setMessage(name(session, id))
                                                .setPositiveButton(LocaleController.getString(R.string.OK), (confirmed, value) -> session.mesh.removePartyMember(party.id, id))
                                                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                                                .create());
                                    })
                                    .create());
                        } else {
                            fragment.presentFragment(new NearbyPeerActivity(id));
                        }
                    } else if (change && which == list.size()) {
                        // Picks from all party members, with current group members preselected and
                        // the group owner locked in.
                        choose(fragment, party.members, new HashSet<>(list), party.groupOwners.get(group), selected -> session.mesh.changePartyGroupMembers(party.id, group, selected));
                    } else {
                        // The remaining index is the leave entry, which exists only for group
                        // lists.
                        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
                                .setTitle(LocaleController.getString(R.string.TgPartyLeaveGroup))
                                .setMessage(LocaleController.getString(R.string.TgPartyLeaveInfo))
                                .setPositiveButton(LocaleController.getString(R.string.OK), (dialog2, which2) -> session.mesh.leavePartyGroup(party.id, group))
                                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                                .create());
                    }
                })
                .create());
    }

    /**
     * A party created from this screen opens its general chat as soon as it appears in a snapshot.
     * Otherwise an accepted invitation that reached the joined state opens the chat in place of
     * this screen, and any other update just rebuilds the rows.
     */
    @Override public void onParties(NearbyParties.Snapshot snapshot) {
        if (!createdParty.isEmpty()) {
            final NearbyParties.Party created = snapshot.party(createdParty);
            if (created != null) {
                createdParty = "";
                presentFragment(new NearbyPartyChatActivity(created.id, created.general));
                return;
            }
        }
        final NearbyParties.Party active = snapshot.party(partyId);
        if (openedChat && active != null && active.state == 1) {
            openedChat = false;
            presentFragment(new NearbyPartyChatActivity(active.id, active.general), true);
            return;
        }
        refresh();
    }

    /**
     * Only the list screen reacts; if the session does not know the party yet, its id waits in
     * createdParty for onParties.
     */
    @Override public void onPartyCreated(String id) {
        if (partyId != null) return;
        final NearbyParties.Party party = session.parties.party(id);
        if (party != null) presentFragment(new NearbyPartyChatActivity(id, party.general));
        else createdParty = id;
    }
}
