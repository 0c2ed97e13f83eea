/*
 * Runs the nearby mesh room chat screen. createView builds the header, menus, message list, reply
 * bar and composer around the session's shared NearbyGroupChatSource and restores the saved draft.
 * While resumed, the fragment is attached as listener to the session, its call and its location,
 * and every callback funnels into rebuildRows. rebuildRows merges bursts into one UI-thread pass
 * that resubmits messages, events and participants and refreshes selection, pinned items and the
 * reply preview. begin() gates the mesh behind consent, visibility, Play Services, permissions and
 * radio checks. Text sends carry a request counter so only the newest completion may clear the
 * composer and the stored draft.
 */
package org.telegram.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Objects;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ClientCampaigns;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.SpeechPlayback;
import org.telegram.messenger.StreamingMedia;
import org.telegram.messenger.nearby.FindSession;
import org.telegram.messenger.nearby.MeshContent;
import org.telegram.messenger.nearby.MeshMessage;
import org.telegram.messenger.nearby.MeshParticipant;
import org.telegram.messenger.nearby.MeshTimeline;
import org.telegram.messenger.nearby.MeshEvent;
import org.telegram.messenger.nearby.NearbyAttachments;
import org.telegram.messenger.nearby.NearbyBusiness;
import org.telegram.messenger.nearby.NearbyBusinessFeatures;
import org.telegram.messenger.nearby.NearbyCall;
import org.telegram.messenger.nearby.NearbyGroupChatSource;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyLocation;
import org.telegram.messenger.nearby.NearbyMesh;
import org.telegram.messenger.nearby.NearbyMessageObject;
import org.telegram.messenger.nearby.NearbyNativeMedia;
import org.telegram.messenger.nearby.NearbyProfile;
import org.telegram.messenger.nearby.NearbyPublicCalls;
import org.telegram.messenger.nearby.NearbyReceipts;
import org.telegram.messenger.nearby.NearbyRequirements;
import org.telegram.messenger.nearby.NearbyService;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Components.ChatAttachAlert;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.FragmentContextView;
import org.telegram.ui.Components.GroupChatListView;
import org.telegram.ui.Components.GroupChatMessagesAdapter;
import org.telegram.ui.Components.GroupChatSource;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.NearbyAttachmentViewer;
import org.telegram.ui.Components.NearbyChatLayout;
import org.telegram.ui.Components.NearbyReadTracker;
import org.telegram.ui.Components.NearbyReplyView;

/**
 * Fragment for the room chat; it also receives mesh, call and location callbacks, but only between
 * onResume and onPause, where it attaches and detaches itself from the session.
 */
public final class NearbyMeshActivity extends BaseFragment implements NearbyMesh.Listener, NearbyCall.Listener, NearbyLocation.Listener {
	/**
	 * Action bar item ids handled in onItemClick; the search id serves both the header search
	 * field and its overflow entry, so either one opens the search field.
	 */
	private static final int settings = 101;
	private static final int callKind = 103;
	private static final int stopLocation = 104;
	private static final int muteRoomAction = 111;
	private static final int unmuteRoomAction = 112;
	private static final int blocked = 113;
	private static final int search = 116;
	private static final int parties = 107;
	private static final int hostStream = 117;
	/**
	 * Permission request codes: telegramPermissions routes results back into begin's startup flow,
	 * and privatePermissions into the feature action held in permissionAction.
	 */
	private static final int telegramPermissions = 947;
	private static final int privatePermissions = 949;
	/**
	 * Request code handed to the Play Services error dialog that begin shows on a user-initiated
	 * start.
	 */
	private static final int playServicesRequest = 948;
	NearbyMesh mesh;
	private NearbySession session;
	/**
	 * Latest snapshots from onState and onRoom; they start empty so a rebuild before the first
	 * callback submits nothing instead of failing.
	 */
	private List<MeshMessage> messages = Collections.emptyList();
	private List<MeshParticipant> participants = Collections.emptyList();
	private List<MeshEvent> events = Collections.emptyList();
	/**
	 * Replaced in createView by source.rows, so it reads whatever the source produced on its last
	 * submit and indexes match the adapter's positions.
	 */
	private ArrayList<NearbyGroupChatSource.Row> rows = new ArrayList<>();
	private GroupChatMessagesAdapter adapter;
	private NearbyGroupChatSource source;
	private GroupChatListView list;
	private EditTextBoldCursor input;
	private ChatAvatarContainer roomHeader;
	private ActionBarMenuItem roomMenu;
	private ActionBarMenuItem searchItem;
	private FragmentContextView callHeader;
	/**
	 * Re-run updateCallHeader when a shown stream announcement reaches its until time; cancelled
	 * on pause, on destroy and at the start of every header update.
	 */
	private final Runnable callHeaderExpiry = this::updateCallHeader;
	/**
	 * Registered with ClientCampaigns only while resumed, so campaign changes rebuild the rows
	 * only when they can be seen.
	 */
	private final Runnable campaignChanged = this::rebuildRows;
	private NearbyChatLayout nativeChat;
	private NearbyReadTracker readTracker;
	/**
	 * True between onResume and onPause; begin, onQueued, onError and error do nothing while it is
	 * false.
	 */
	private boolean resumed;
	/**
	 * Together with enableShown, stops begin(false) from reopening the same consent or enable
	 * prompt on each resume; a user-initiated begin ignores both flags.
	 */
	private boolean consentShown;
	private boolean enableShown;
	/**
	 * Set between the startup permission request and its result; while it is set, onPause keeps
	 * the prompt flags so the resume after the system dialog does not start a second request.
	 */
	private boolean permissionsPending;
	private boolean permissionsRequested;
	/**
	 * Feature action waiting for the privatePermissions result; it is taken and cleared whether or
	 * not the grant succeeds.
	 */
	private Runnable permissionAction;
	/**
	 * Token passed to session.retain before a feature permission request, and released when
	 * permission results arrive and on destroy.
	 */
	private final Object featureLease = new Object();
	/**
	 * Set while prepareGroupMedia is running, so repeated call taps start only one preparation.
	 */
	private boolean preparingCall;
	private String searchQuery = "";
	private String automaticHint = "";
	/**
	 * Id and summary of the message being replied to; an empty id means no reply, and both values
	 * are saved in the draft.
	 */
	private String replyId = "";
	private String replyQuote = "";
	private final Runnable saveRoomDraft = this::saveDraft;
	/**
	 * Raised on every text or reply change; dispatchText copies it to pendingDraftRevision so
	 * textSendComplete can tell whether the user edited while the send was in flight.
	 */
	private long draftRevision;
	private long pendingDraftRevision;
	/**
	 * Increasing id of the latest text send; a completion whose id differs from it is stale and
	 * ignored.
	 */
	private long pendingRequest;
	private long mediaTarget;
	/**
	 * Composer text at the time a send started; while it is non-null, both composer send paths
	 * refuse new content.
	 */
	private String pendingText;
	/**
	 * Stored draft JSON right after the send-time save, compared on completion to see whether
	 * anything rewrote the draft meanwhile.
	 */
	private String pendingStoredDraft;
	/**
	 * Ids of selected messages in selection order; passed to NearbyMessageSelection and to
	 * source.submit, and while non-empty, taps toggle selection instead of opening rows.
	 */
	private final Set<String> selected = new LinkedHashSet<>();
	private NearbyMessageSelection selection;
	/**
	 * Own identity with any "tg-" prefix removed, compared against senders to decide which
	 * messages and locations are mine.
	 */
	private String localIdentity = "";
	/**
	 * Text of the current connection problem; automaticHint holds the last one toasted without
	 * user action, so hint(false) does not repeat it.
	 */
	private String connectionHint = "";
	/**
	 * Set when the permission help dialog is owed but could not be shown; begin shows it on a
	 * later pass.
	 */
	private boolean permissionHelpPending;
	/**
	 * Set while a rebuild is queued on the UI thread, so further rebuildRows calls before it runs
	 * add nothing.
	 */
	private boolean rebuildPosted;
	private NearbyPinnedMessages pinnedMessages;
	private NearbyReplyView replyBar;
	/**
	 * Message id to scroll to once rows exist; the first rebuild or media-ready pass resets it to
	 * 0 after posting the scroll.
	 */
	private int initialPlaybackMessage;
	/**
	 * Id of the last find invite shown, so each invitation opens at most one dialog.
	 */
	private String shownFindInvite = "";

	public NearbyMeshActivity() {
	}

	/**
	 * Opens the room and, once the message with this id is in the list, scrolls to it for
	 * playback.
	 */
	public NearbyMeshActivity(int initialPlaybackMessage) {
		this.initialPlaybackMessage = initialPlaybackMessage;
	}

	/**
	 * Back first closes the search field, then clears the selection, then defers to the chat
	 * layout; returning false consumes the press. When invoked is false it only reports that back
	 * is allowed.
	 */
	@Override public boolean onBackPressed(boolean invoked) {
		if(!invoked) return true;
		if(actionBar.isSearchFieldVisible()) {
			actionBar.closeSearchField();
			return false;
		}
		if(!selected.isEmpty()) {
			selection.clear();
			return false;
		}
		return nativeChat == null || nativeChat.back();
	}

	/**
	 * Builds the UI around the session's shared source. The draft is restored before the
	 * TextWatcher is attached, so loading it neither raises draftRevision nor schedules a save.
	 */
	@Override public View createView(Context context) {
		Theme.createChatResources(context, false);
		session = NearbySession.get();
		mesh = session.mesh;
		// The source owns the row list; rows is bound to it so later code reads the same list the
		// adapter shows.
		source = new NearbyGroupChatSource(currentAccount, session);
		rows = source.rows;
		// The title is shown by roomHeader instead, which opens the participant list when tapped.
		actionBar.setTitle(null);
		actionBar.setBackButtonImage(R.drawable.ic_ab_back);
		Theme.ResourcesProvider provider = getResourceProvider();
		roomHeader = new ChatAvatarContainer(context, this, false, provider);
		roomHeader.getTitleTextView().setPadding(0, 0, 0, 0);
		roomHeader.setTitle(LocaleController.getString(R.string.TgNearbyTitle));
		roomHeader.getAvatarImageView().setImageDrawable(context.getDrawable(R.drawable.tg_nearby_avatar));
		roomHeader.setOnClickListener(v -> showParticipants());
		roomHeader.getAvatarImageView().setOnClickListener(v -> showParticipants());
		// The margins leave 56dp for the back button on the left and 96dp for the menu items on
		// the right.
		actionBar.addView(roomHeader, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 56, 0, 96, 0));
		actionBar.setChatAvatarContainer(roomHeader);
		ActionBarMenu menu = actionBar.createMenu();
		menu.addItem(callKind, R.drawable.call).setContentDescription(LocaleController.getString(R.string.Call));
		// The header search item stays hidden until the overflow search entry opens it, and
		// onSearchCollapse hides it again.
		searchItem = menu.addItem(search, R.drawable.outline_header_search).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
			@Override public void onTextChanged(EditText editText) {
				searchQuery = editText.getText().toString();
				rebuildRows();
			}

			@Override public void onSearchExpand() {
				// Opening search drops any selection, so selection actions and search do not
				// compete for the action bar.
				if(selection != null) selection.clear();
				roomHeader.setVisibility(View.GONE);
			}

			// Collapsing clears the query and rebuilds, so the full history returns.
			@Override public void onSearchCollapse() {
				searchQuery = "";
				searchItem.setVisibility(View.GONE);
				roomHeader.setVisibility(View.VISIBLE);
				rebuildRows();
			}
		});
		searchItem.setSearchFieldHint(LocaleController.getString(R.string.AvatarPreviewSearchMessages));
		searchItem.setVisibility(View.GONE);
		roomMenu = menu.addItem(0, R.drawable.ic_ab_other);
		roomMenu.addSubItem(search, R.drawable.msg_search, LocaleController.getString(R.string.AvatarPreviewSearchMessages));
		roomMenu.addSubItem(parties, R.drawable.msg_groups, LocaleController.getString(R.string.TgParties));
		roomMenu.addSubItem(settings, R.drawable.msg_settings, LocaleController.getString(R.string.TgNearbyGlobalSettings));
		roomMenu.addSubItem(stopLocation, R.drawable.msg_location, LocaleController.getString(R.string.TgNearbyStopLocation));
		actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
			@Override public void onItemClick(int id) {
				// Selection mode gets the first chance at every action id; if it handles the id,
				// normal dispatch is skipped.
				if(selection != null && selection.onAction(id)) return;
				if((id == muteRoomAction || id == unmuteRoomAction)) {
					// The same branch handles both ids: muteRoom(true) for mute and
					// muteRoom(false) for unmute, then the overflow swaps which of the two is
					// visible.
					session.muteRoom(id == muteRoomAction);
					updateLocationMenu();
					// On API 33 and above, unmuting also asks for POST_NOTIFICATIONS if it is not
					// granted; code 952 matches neither branch in
					// onRequestPermissionsResultFragment, so only its shared forwarding runs.
					if(id == unmuteRoomAction
							&& Build.VERSION.SDK_INT >= 33
							&& getParentActivity().checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
							!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
						getParentActivity().requestPermissions(
								new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
								952
						);
					}
				} else if(id == blocked) {
					presentFragment(new NearbyPeopleActivity(3));
				} else if(id == search) {
					actionBar.openSearchField("", true);
				} else if(id == -1) {
					if(onBackPressed(true)) finishFragment();
				} else if(id == parties) {
					presentFragment(new NearbyPartiesActivity(null));
				} else if(id == settings) showSettings();
				else if(id == callKind) openGroupCall();
				else if(id == hostStream) openStream();
				else if(id == stopLocation) {
					// Stops the outgoing location broadcast, then reapplies the service so its
					// state follows the change.
					session.location.stop();
					NearbyService.apply(getParentActivity());
				}
			}
		});
		// Mute and unmute are both added here; updateLocationMenu shows exactly one of them, based
		// on NearbySettings.roomMuted().
		roomMenu.addSubItem(muteRoomAction, R.drawable.msg_mute, LocaleController.getString(R.string.TgNearbyMuteRoom));
		roomMenu.addSubItem(unmuteRoomAction, R.drawable.msg_unmute, LocaleController.getString(R.string.TgNearbyUnmuteRoom));
		roomMenu.addSubItem(blocked, R.drawable.msg_contacts, LocaleController.getString(R.string.TgNearbyBlockedPeople));
		roomMenu.addSubItem(hostStream, R.drawable.calls_video, LocaleController.getString(R.string.TgNearbyStream));
		updateLocationMenu();
		// Registers a native media target; the handle is returned by the composer host's
		// mediaTarget() and unregistered on destroy when it is non-zero.
		mediaTarget = NearbyNativeMedia.register(new NearbyMeshActivity$4(this));
		// The composer's edit check is begin(true), so each send attempt re-runs the startup gates
		// and shows their prompts.
		fragmentView = nativeChat = new NearbyChatLayout(context, this, currentAccount, composerHost(() -> begin(true)));
		list = new GroupChatListView(context);
		list.useMediaAlbums();
		adapter = new GroupChatMessagesAdapter(currentAccount, source, new GroupChatMessagesAdapter.Actions() {
			@Override public void open(GroupChatSource.Entry row) {
				NearbyGroupChatSource.Row value = (NearbyGroupChatSource.Row) row;
				// In selection mode, a tap toggles ordinary messages and ignores service rows.
				if(!selected.isEmpty()) {
					if(value.message != null && value.serviceText == null) toggle(value.message.id);
					return;
				}
				openRow(value);
			}

			@Override public void menu(GroupChatSource.Entry row) {
				menu(row, null);
			}

			@Override public void menu(GroupChatSource.Entry row, View anchor) {
				rowMenu((NearbyGroupChatSource.Row) row, anchor);
			}

			// Long-press selection applies only to ordinary messages; service and location rows
			// get their menu instead.
			@Override public void select(GroupChatSource.Entry row, View anchor) {
				NearbyGroupChatSource.Row value = (NearbyGroupChatSource.Row) row;
				if(value.message != null && value.serviceText == null) toggle(value.message.id);
				else rowMenu(value, anchor);
			}

			@Override public void reaction(GroupChatSource.Entry row, String reaction) {
				NearbyGroupChatSource.Row value = (NearbyGroupChatSource.Row) row;
				if(value.message != null) {
					// Picking the reaction that is already selected sends an empty value, so a
					// second tap on it removes the reaction.
					mesh.messageAction(value.message.id, "reaction", reaction.equals(NearbyMessageObject.selectedReaction(value.object)) ? "" : reaction, true);
				}
			}

			@Override public void profile(GroupChatSource.Entry row) {
				NearbyGroupChatSource.Row value = (NearbyGroupChatSource.Row) row;
				// Tapping your own avatar does nothing; other senders open their peer screen.
				if(value.sender != null && !value.sender.equals(localIdentity)) {
					presentFragment(new NearbyPeerActivity(value.sender));
				}
			}

			@Override public void vote(GroupChatSource.Entry row, int option) {
				NearbyGroupChatSource.Row value = (NearbyGroupChatSource.Row) row;
				if(value.message == null) return;
				try {
					// A vote is a new "vote" message that points at the poll's id; for example,
					// option 1 on poll "p7" sends {poll:"p7", option:1}.
					mesh.sendContent(MeshContent.of("vote").put("poll", value.message.id).put("option", option));
				} catch(Exception exception) { onError("vote"); }
			}

			@Override public void todo(GroupChatSource.Entry row, int id, boolean checked) {
				NearbyGroupChatSource.Row value = (NearbyGroupChatSource.Row) row;
				if(value.message == null) return;
				try {
					mesh.messageAction(value.message.id, "todo", new JSONObject().put("id", id).put("checked", checked).toString(), true);
				} catch(Exception exception) { onError("todo"); }
			}

			// Scrolls to the first entry whose MessageObject id matches; if the replied message is
			// not loaded, nothing happens.
			@Override public void reply(GroupChatSource.Entry row, int messageID) {
				for(int index = 0; index < source.size(); index++) {
					MessageObject object = source.entry(index).object;
					if(object == null || object.getId() != messageID) continue;
					list.smoothScrollToPosition(index);
					return;
				}
			}
		});
		list.setAdapter(adapter);
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Scrolling upward into the top asks the mesh for older history; the state
				// callback that follows rebuilds the rows.
				if(dy < 0 && !recyclerView.canScrollVertically(-1)) {
					mesh.loadOlderHistory();
				}
			}
		});
		list.setClipToPadding(false);
		list.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
		// Positions are bounds-checked because rows can change between layout and the tap.
		list.setOnItemClickListener((view, position) -> {
			if(position < 0) return;
			if(position >= rows.size()) return;
			NearbyGroupChatSource.Row row = rows.get(position);
			if(!selected.isEmpty()) {
				if(row.message != null && row.serviceText == null) toggle(row.message.id);
			} else rowMenu(row, view);
		});
		list.setOnItemLongClickListener((view, position) -> {
			if(position < 0) return false;
			if(position >= rows.size()) return false;
			NearbyGroupChatSource.Row row = rows.get(position);
			// Long-press starts selection on ordinary messages; other rows open their menu, and
			// the press is always consumed.
			if(row.message != null && row.serviceText == null) toggle(row.message.id);
			else rowMenu(row, view);
			return true;
		});
		// The close action clears the reply; tapping the bar scrolls to the replied message when
		// it is present in the source.
		replyBar = new NearbyReplyView(context, getResourceProvider(), this::clearReply, () -> {
			MessageObject replyTarget = null;
			for(int index = 0; index < source.size(); index++) {
				if(replyId.equals(source.entry(index).key)) {
					replyTarget = source.entry(index).object;
					break;
				}
			}
			if(replyTarget != null) revealPlayback(replyTarget.getId());
		});
		// Views count as read only while no dialog covers the list, and viewed ids are reported as
		// room messages with an empty peer.
		readTracker = new NearbyReadTracker(list, () -> getVisibleDialog() == null,
				viewed -> mesh.messagesViewed("room", "", viewed));
		nativeChat.setPlaybackSource(source);
		nativeChat.setContent(list, replyBar);
		input = nativeChat.composer.getEditField();
		// Offline call bar placed by the chat layout; updateCallHeader decides its mode and
		// actions.
		callHeader = FragmentContextView.createOfflineCall(context, this, getResourceProvider());
		nativeChat.setCallHeader(callHeader);
		updateCallHeader();
		pinnedMessages = new NearbyPinnedMessages(this, nativeChat);
		// Selection shares the selected set and hides roomHeader while active; its changes call
		// back into rebuildRows.
		selection = new NearbyMessageSelection(this, nativeChat, selected, this::rebuildRows, new View[]{roomHeader});
		// Swiping a message row starts a reply; rows without a message are ignored.
		nativeChat.setSwipeReply(row -> {
			MeshMessage item = ((NearbyGroupChatSource.Row) row).message;
			if(item != null) replyTo(item);
		});
		try {
			// The draft is stored as JSON {text, reply, quote}; optString gives "" for absent
			// keys, so the default "{}" leaves the composer empty with no reply, and a parse
			// failure is only logged.
			String stored = NearbySettings.preferences().getString("room_draft", "{}");
			JSONObject draft = new JSONObject(stored);
			input.setText(draft.optString("text"));
			replyId = draft.optString("reply");
			replyQuote = draft.optString("quote");
		} catch(Exception exception) { FileLog.e(exception); }
		input.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { draftTextChanged(); }
			@Override public void afterTextChanged(Editable s) {}
		});
		// Shows the restored reply, if any, before the first rebuild.
		updateReplyPreview();
		return fragmentView;
	}

	/**
	 * Campaign tracking and the first rebuild come first, then the listeners attach, and
	 * begin(false) runs last so its prompts see resumed already set to true.
	 */
	@Override public void onResume() {
		super.onResume();
		if(source != null) source.beginCampaignVisit();
		ClientCampaigns.watch(campaignChanged);
		rebuildRows();
		NearbyBusiness.refreshIfNeeded();
		resumed = true;
		if(readTracker != null) readTracker.resumed();
		if(nativeChat != null) nativeChat.resumed();
		// Lets the window resize for the keyboard while this fragment is shown; it is undone in
		// onFragmentDestroy.
		AndroidUtilities.requestAdjustResize(getParentActivity(), classGuid);
		if(session != null) {
			session.showRoom(true);
			session.attach(this);
			session.call.attach(this);
			session.location.attach(this);
			begin(false);
		}
	}

	@Override public void onTransitionAnimationEnd(boolean open, boolean backward) {
		super.onTransitionAnimationEnd(open, backward);
		// Runs begin(false) again when the open transition ends; its own flags keep it from
		// repeating a prompt it has already shown.
		if(open) begin(false);
	}

	@Override public void onPause() {
		ClientCampaigns.unwatch(campaignChanged);
		resumed = false;
		// While a permission dialog is pending the flags are kept, because the system dialog
		// itself pauses the fragment; otherwise the next resume may prompt and toast again.
		if(!permissionsPending) {
			permissionsRequested = false;
			enableShown = false;
			automaticHint = "";
		}
		AndroidUtilities.cancelRunOnUIThread(callHeaderExpiry);
		if(readTracker != null) readTracker.paused();
		if(nativeChat != null) nativeChat.paused();
		if(session != null) {
			session.showRoom(false);
			session.detach(this);
			session.call.detach(this);
			session.location.detach(this);
			// Listeners are detached before pauseScreen, so no callbacks reach this fragment while
			// it is off screen.
			session.pauseScreen();
		}
		super.onPause();
	}

	@Override public void onFragmentDestroy() {
		ClientCampaigns.unwatch(campaignChanged);
		AndroidUtilities.cancelRunOnUIThread(callHeaderExpiry);
		if(selection != null) selection.destroy();
		if(readTracker != null) readTracker.destroy();
		// The draft is saved right away and the debounced save is then cancelled, so nothing
		// writes after destroy.
		saveDraft();
		AndroidUtilities.cancelRunOnUIThread(saveRoomDraft);
		if(mediaTarget != 0) NearbyNativeMedia.unregister(mediaTarget);
		if(nativeChat != null) nativeChat.destroy();
		// Releases the feature lease in case a permission request was still open when the fragment
		// closed.
		if(session != null) session.release(featureLease);
		AndroidUtilities.removeAdjustResize(getParentActivity(), classGuid);
		super.onFragmentDestroy();
	}

	/**
	 * Attachment sheets stay open across pauses; other dialogs follow the default behaviour.
	 */
	@Override public boolean dismissDialogOnPause(Dialog dialog) {
		return !(dialog instanceof ChatAttachAlert)
				&& super.dismissDialogOnPause(dialog);
	}

	/**
	 * Checks the startup gates in order (consent, room visibility, Play Services, permissions,
	 * radios) and stops at the first that fails. It returns false before consent or visibility,
	 * true when every gate passes, and otherwise whether LAN is available, in which case the mesh
	 * has already been started over LAN.
	 */
	private boolean begin(boolean userInitiated) {
		if(!resumed || mesh == null || getParentActivity() == null) return false;
		if(!NearbySettings.consent()) {
			// Without user action, the consent dialog is shown at most once per fragment.
			if(consentShown && !userInitiated) return false;
			// showDialog gives null when the dialog could not be shown, so the flag only records a
			// dialog that actually appeared.
			consentShown = showDialog(new AlertDialog.Builder(getParentActivity())
					.setTitle(LocaleController.getString(R.string.TgNearbyTitle))
					.setMessage(LocaleController.getString(R.string.TgNearbyConsent))
					.setPositiveButton(LocaleController.getString(R.string.TgNearbyConnect), (dialog, which) -> {
						// Accepting also makes the room visible and re-enters begin, so the user
						// continues straight into the later gates.
						NearbySettings.acceptConsent();
						NearbySettings.setVisible(true);
						begin(true);
					})
					.setNegativeButton(LocaleController.getString(R.string.Cancel), null)
					.create()) != null;
			return false;
		}
		if(!NearbySettings.visible()) {
			// The enable prompt reappears on a user action or after onPause has reset enableShown.
			if(!enableShown || userInitiated) {
				enableShown = showDialog(new AlertDialog.Builder(getParentActivity())
						.setTitle(LocaleController.getString(R.string.TgNearbyTitle))
						.setMessage(LocaleController.getString(R.string.TgNearbyEnableRoom))
						.setPositiveButton(LocaleController.getString(R.string.TgNearbyConnect), (dialog, which) -> {
							NearbySettings.setVisible(true);
							begin(true);
						})
						.setNegativeButton(LocaleController.getString(R.string.Cancel), null)
						.create()) != null;
			}
			return false;
		}
		// If LAN is usable, the mesh starts here before the later gates, so LAN works even when
		// Play Services or permissions are missing.
		boolean ready = NearbyRequirements.lanAvailable(getParentActivity());
		if(ready) {
			mesh.start();
			NearbyService.apply(getParentActivity());
		}
		int playServices = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(getParentActivity());
		// Without Play Services the hint is toasted; a user-initiated attempt also shows Google's
		// resolution dialog when one is available.
		if(playServices != com.google.android.gms.common.ConnectionResult.SUCCESS) {
			connectionHint = LocaleController.getString(R.string.TgNearbyNeedsGms);
			hint(userInitiated);
			if(userInitiated) {
				Dialog error = GoogleApiAvailability.getInstance()
						.getErrorDialog(getParentActivity(), playServices, playServicesRequest);
				if(error != null) error.show();
			}
			return ready;
		}
		String[] missing = NearbyRequirements.missing(getParentActivity());
		if(missing.length > 0) {
			connectionHint = LocaleController.getString(R.string.TgNearbyPermissions);
			// Skips a new request while one is in flight, or when one was made earlier this resume
			// and the call is automatic. In the automatic case, any deferred denial help is shown
			// instead.
			if(permissionsPending || permissionsRequested && !userInitiated) {
				if(permissionHelpPending && !permissionsPending) showMissingPermissions();
				return ready;
			}
			// Both flags are set before requesting, because the request pauses the fragment and
			// onPause reads permissionsPending.
			permissionsRequested = true;
			permissionsPending = true;
			getParentActivity().requestPermissions(missing, telegramPermissions);
			return ready;
		}
		String problem = NearbyRequirements.radioProblem(getParentActivity());
		// An empty radioProblem means everything is ready, so all hints are cleared and discovery
		// resumes.
		if(problem.isEmpty()) {
			permissionHelpPending = false;
			connectionHint = "";
			automaticHint = "";
			mesh.start();
			mesh.resumeDiscovery();
			NearbyService.apply(getParentActivity());
			return true;
		}
		// Maps problem codes to messages, for example "location" to TgNearbyLocation; any unknown
		// code falls back to the radios message.
		connectionHint = LocaleController.getString("permissions".equals(problem) ? R.string.TgNearbyPermissions
				: "unsupported".equals(problem) ? R.string.TgNearbyUnsupported
				: "location".equals(problem) ? R.string.TgNearbyLocation : R.string.TgNearbyRadios);
		hint(userInitiated);
		// For user-initiated attempts, "unsupported" gets no settings shortcut; "location" opens
		// location settings and every other code opens wireless settings.
		if(userInitiated && !"unsupported".equals(problem)) {
			showDialog(new AlertDialog.Builder(getParentActivity())
					.setMessage(connectionHint)
					.setPositiveButton(LocaleController.getString(R.string.Settings), (dialog, which) ->
							getParentActivity().startActivity(new Intent("location".equals(problem)
									? android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
									: android.provider.Settings.ACTION_WIRELESS_SETTINGS)))
					.setNegativeButton(LocaleController.getString(R.string.Cancel), null)
					.create());
		}
		return ready;
	}

	/**
	 * Marks help as owed before the resumed check, so help requested while off screen is shown by
	 * begin on a later pass.
	 */
	private void showMissingPermissions() {
		permissionHelpPending = true;
		if(getParentActivity() == null || !resumed) return;
		connectionHint = LocaleController.getString(R.string.TgNearbyPermissions);
		// Stays pending only when the dialog could not be shown now.
		permissionHelpPending = showDialog(new AlertDialog.Builder(getParentActivity())
				.setTitle(LocaleController.getString(R.string.TgNearbyTitle))
				.setMessage(LocaleController.getString(R.string.TgNearbyPermissionsDenied))
				.setPositiveButton(LocaleController.getString(R.string.Settings), (dialog, which) ->
						getParentActivity().startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + getParentActivity().getPackageName()))))
				.setNegativeButton(LocaleController.getString(R.string.Cancel), null)
				.create()) == null;
	}

	/**
	 * When force is true the hint always toasts; otherwise it toasts only when it differs from the
	 * last automatic hint. For example, two resumes with the same problem toast once, unless
	 * onPause cleared automaticHint in between.
	 */
	private void hint(boolean force) {
		if(!force && connectionHint.equals(automaticHint)) return;
		automaticHint = connectionHint;
		Toast.makeText(getParentActivity(), connectionHint, Toast.LENGTH_LONG).show();
	}

	/**
	 * Runs the action right away when nothing is missing or before Android M; otherwise it
	 * requests only the missing permissions and keeps the action and the feature lease until the
	 * result arrives.
	 */
	private void permission(String[] permissions, Runnable action) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			action.run();
			return;
		}
		ArrayList<String> missing = new ArrayList<>();
		for(String permission : permissions) {
			if(getParentActivity().checkSelfPermission(permission)
					!= PackageManager.PERMISSION_GRANTED) missing.add(permission);
		}
		if(missing.isEmpty()) {
			action.run();
			return;
		}
		permissionAction = action;
		session.retain(featureLease);
		getParentActivity().requestPermissions(missing.toArray(new String[0]), privatePermissions);
	}

	@Override public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
		super.onActivityResultFragment(requestCode, resultCode, data);
		if(nativeChat != null) nativeChat.activityResult(requestCode, resultCode, data);
	}

	/**
	 * The chat layout sees every result first. granted needs at least one result with all of them
	 * granted, so an empty result array counts as a denial.
	 */
	@Override public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResultFragment(requestCode, permissions, results);
		if(nativeChat != null) nativeChat.permissionsReturned(requestCode, permissions, results);
		session.release(featureLease);
		boolean granted = results.length > 0;
		for(int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
		if(requestCode == telegramPermissions) {
			permissionsPending = false;
			// A grant re-enters the startup flow; a denial shows the settings help.
			if(granted) begin(false);
			else showMissingPermissions();
			return;
		}
		if(requestCode == privatePermissions) {
			Runnable action = permissionAction;
			permissionAction = null;
			// A granted feature action runs on the UI thread 250 ms later; a denial or a missing
			// action shows the feature permission notice.
			if(granted && action != null) AndroidUtilities.runOnUIThread(action, 250);
			else notice(LocaleController.getString(R.string.TgNearbyFeaturePermission));
		}
	}

	private void notice(String text) {
		if(getParentActivity() == null) return;
		showDialog(new AlertDialog.Builder(getParentActivity())
				.setTitle(LocaleController.getString(R.string.TgNearbyTitle))
				.setMessage(text)
				.setPositiveButton(LocaleController.getString(R.string.OK), null)
				.create());
	}

	/**
	 * Strips a "tg-" prefix, for example "tg-ab12" becomes "ab12", so the identity matches the
	 * sender ids in messages.
	 */
	@Override public void onState(String state, String identity, int peers, List<MeshMessage> messages) {
		localIdentity = identity.startsWith("tg-") ? identity.substring(3) : identity;
		this.messages = messages;
		rebuildRows();
		// A failed state only updates the hint text here; it is shown by the next hint call.
		if("failed".equals(state)) connectionHint = LocaleController.getString(R.string.TgNearbyFailed);
	}

	/**
	 * Participants feed the subtitle, the call header and selectLocationRecipients; changed() then
	 * refreshes the menu and header and asks for another, merged rebuild.
	 */
	@Override public void onRoom(List<MeshParticipant> participants, List<MeshEvent> events) {
		this.participants = participants;
		this.events = events;
		updateSubtitle();
		rebuildRows();
		changed();
	}

	@Override public void onInbox(NearbyInbox.Snapshot snapshot) { rebuildRows(); }

	@Override public void onQueued() {
		if(resumed) Toast.makeText(getParentActivity(), LocaleController.getString(R.string.TgNearbyQueued), Toast.LENGTH_LONG).show();
	}

	@Override public void onReceipts(NearbyReceipts.Snapshot snapshot) { rebuildRows(); }

	/**
	 * Media files changed but the rows did not, so it refreshes without resubmitting and drops
	 * cached media state first.
	 */
	@Override public void onMediaReady() {
		if(adapter == null) return;
		source.invalidateMedia();
		adapter.refresh();
		nativeChat.historyChanged();
		updatePinnedMessages();
		updateReplyPreview();
		// The initial scroll may happen here or in rebuildRowsNow, whichever comes first;
		// resetting the id ensures it runs only once.
		if(initialPlaybackMessage != 0) {
			int id = initialPlaybackMessage;
			initialPlaybackMessage = 0;
			list.post(() -> revealPlayback(id));
		}
	}

	/**
	 * Direct traffic can carry a find invitation, so the invite check runs after each direct
	 * message.
	 */
	@Override public void onDirect(String identity, JSONObject message) {
		rebuildRows();
		showFindInvite();
	}

	/**
	 * Shows an invite only when nothing else is happening: resumed, no dialog, no operations, no
	 * call, a new INVITED state, private messages allowed and the peer neither blocked nor muted.
	 */
	private void showFindInvite() {
		FindSession find = session.finder.protocol;
		if(!resumed || getParentActivity() == null || getVisibleDialog() != null
				|| session.hasOperations()
				|| session.call.active()
				|| find.state != FindSession.State.INVITED
				|| find.id.equals(shownFindInvite)
				|| !NearbySettings.allowPrivateMessages()
				|| NearbySettings.blocked(find.peer)
				|| NearbySettings.privateMuted(find.peer)) return;
		String id = find.id;
		String peer = find.peer;
		shownFindInvite = id;
		showDialog(new AlertDialog.Builder(getParentActivity())
				.setTitle(NearbyPeerActivity.card(session, peer).optString("name", peer))
				.setMessage(LocaleController.getString(R.string.TgNearbyFindInvite) + "\n\n"
						+ LocaleController.getString(R.string.TgNearbyFindConsent))
				.setPositiveButton(LocaleController.getString(R.string.TgNearbyFindAccept), (dialog, which) -> {
					// Each button first checks that the invite is still the current one, because
					// the protocol may have moved on before the user answered.
					if(id.equals(session.finder.protocol.id)) {
						presentFragment(new NearbyFindActivity(peer, id));
					}
				})
				.setNegativeButton(LocaleController.getString(R.string.Cancel), (dialog, which) -> {
					if(id.equals(session.finder.protocol.id)) session.finder.stop();
				})
				.create());
	}

	@Override public void onError(String code) {
		if(!resumed || getParentActivity() == null) return;
		// Stream limit codes get a blocking notice instead of a toast.
		if(code.equals("stream limit") || code.equals("stream minute")) {
			notice(LocaleController.getString(code.equals("stream limit")
					? R.string.TgNearbyStreamEnded : R.string.TgNearbyStreamMinute));
			return;
		}
		if(code.startsWith("quota:")) {
			// A "quota:" code carries the wait in seconds after the six-character prefix, for
			// example "quota:45" gives "45".
			Toast.makeText(getParentActivity(), "Лимит публичных сообщений. Повторите через "
					+ code.substring(6) + " с. Лимиты — в настройках бизнес-аккаунта.", Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(getParentActivity(),
				LocaleController.getString(NearbyConnectionUi.message(code)), Toast.LENGTH_LONG).show();
		FileLog.e("Nearby: " + code);
	}

	/**
	 * Video frames are not rendered here, so each delivered frame is recycled right away to free
	 * its memory.
	 */
	@Override public boolean rendersVideo() {
		return false;
	}

	@Override public void video(String ignored, Bitmap frame) {
		frame.recycle();
	}

	@Override public void onSent(String text) {
	}

	/**
	 * Merges bursts of callbacks into one rebuild per UI-thread turn; the flag is cleared before
	 * rebuildRowsNow runs, so a call made during the rebuild queues another one.
	 */
	private void rebuildRows() {
		if(rebuildPosted) return;
		rebuildPosted = true;
		AndroidUtilities.runOnUIThread(() -> {
			rebuildPosted = false;
			rebuildRowsNow();
		});
	}

	/**
	 * Resubmits all state to the source and then refreshes everything that reads rows. If
	 * RecyclerView is in the middle of layout, it retries after that layout through a post.
	 */
	private void rebuildRowsNow() {
		if(adapter == null) return;
		if(list.isComputingLayout()) {
			list.post(this::rebuildRows);
			return;
		}
		// Whether the list was at the bottom is read before the submit, so new rows auto-scroll
		// only when the user was already there.
		boolean wasAtBottom = !list.canScrollVertically(1);
		source.setSearchQuery(searchQuery);
		source.submit(messages, events, participants, localIdentity, selected);
		source.insertCampaigns(ClientCampaigns.activeCampaigns("client_nearby"));
		// Builds the selection's item list from ordinary message rows only; messages that are no
		// longer present drop out of the selection through sync.
		ArrayList<NearbyMessageSelection.Item> selectable = new ArrayList<>();
		for(NearbyGroupChatSource.Row value : rows) {
			if(value.message == null || value.serviceText != null) continue;
			MeshMessage message = value.message;
			JSONObject content = content(message);
			// Delete-for-all is offered only for your own non-private messages; each item's reply
			// and delete callbacks capture its MeshMessage.
			selectable.add(new NearbyMessageSelection.Item(message.id, content,
					message.sender.equals(localIdentity)
							&& !content.optBoolean("private"),
					() -> replyTo(message),
					forAll -> mesh.messageAction(message.id, "delete", "", forAll)));
		}
		if(selection != null) selection.sync(selectable);
		adapter.refresh();
		nativeChat.historyChanged();
		updatePinnedMessages();
		updateReplyPreview();
		if(initialPlaybackMessage != 0) {
			int id = initialPlaybackMessage;
			initialPlaybackMessage = 0;
			list.post(() -> revealPlayback(id));
		}
		// Keeps the latest message in view after a rebuild when the user had been at the bottom.
		if(wasAtBottom && !rows.isEmpty()) list.scrollToPosition(rows.size() - 1);
	}

	private JSONObject content(MeshMessage message) {
		return source.content(message);
	}

	/**
	 * A message outside an album, or not in rows, toggles alone; a message in an album (group id
	 * non-zero) toggles every row with the same group id.
	 */
	private void toggle(String key) {
		if(selection == null) return;
		MessageObject target = null;
		for(NearbyGroupChatSource.Row candidate : rows) {
			if(key.equals(candidate.key)) {
				target = candidate.object;
				break;
			}
		}
		if(target == null || target.getGroupId() == 0) {
			selection.toggle(key);
			return;
		}
		// Album items are selected together.
		ArrayList<String> keys = new ArrayList<>();
		for(NearbyGroupChatSource.Row candidate : rows) {
			if(candidate.object != null
					&& candidate.object.getGroupId() == target.getGroupId()) {
				keys.add(candidate.key);
			}
		}
		selection.toggleAll(keys);
	}

	private void updateSubtitle() {
		if(roomHeader != null) {
			// The count comes from session.people(), not from the participants list kept here.
			roomHeader.setSubtitle(LocaleController.formatPluralString(
					"Members", session.people().size()));
		}
	}

	/**
	 * Sets the reply target, saves it through the debounced draft and moves focus and the keyboard
	 * to the composer.
	 */
	private void replyTo(MeshMessage message) {
		replyId = message.id;
		// The quote is a one-line summary of the content, so replies to media or polls still show
		// readable text.
		replyQuote = NearbyAttachments.summary(content(message));
		draftRevision++;
		updateReplyPreview();
		scheduleDraft();
		input.requestFocus();
		AndroidUtilities.showKeyboard(input);
	}

	/**
	 * Clears the reply and hides the bar directly; raising draftRevision marks the change for any
	 * send in flight.
	 */
	final void clearReply() {
		replyId = "";
		replyQuote = "";
		draftRevision++;
		if(replyBar != null) replyBar.setVisibility(View.GONE);
		scheduleDraft();
	}

	/**
	 * When the replied message is not in the source, the bar keeps the saved quote and shows the
	 * generic Reply title without a preview.
	 */
	private void updateReplyPreview() {
		if(replyBar == null) return;
		if(replyId.isEmpty()) {
			replyBar.setVisibility(View.GONE);
			return;
		}
		MessageObject target = null;
		String path = null;
		for(int index = 0; index < source.size(); index++) {
			if(!replyId.equals(source.entry(index).key)) continue;
			GroupChatSource.Entry entry = source.entry(index);
			target = entry.object;
			path = entry.previewPath;
			break;
		}
		replyBar.bind(replyId, target == null ? LocaleController.getString(R.string.Reply)
				: target.customName, target, replyQuote, path);
		replyBar.setVisibility(View.VISIBLE);
	}

	private void rowMenu(NearbyGroupChatSource.Row row, View anchor) {
		// Service rows and date rows (non-zero date) have no menu.
		if(row == null || row.serviceText != null || row.date != 0) return;
		if(row.location != null) {
			boolean mine = localIdentity.equals(row.sender);
			// A location counts as pinned when it is pinned locally or by a shared business pin.
			boolean pinned = NearbySettings.preferences().getBoolean("geo_pin_" + row.key, false)
					|| NearbyBusinessFeatures.sharedPin(session, row.sender, row.key);
			NearbyMessageMenu.show(this, anchor, row.object, "", mine, false, pinned, false,
					null, null, (action, ignored, forAll) -> {
				if(action.equals("delete")) {
					// Deleting your own location stops broadcasting only if the row is the current
					// broadcast; deleting someone else's only hides it locally. Both remove the
					// local pin.
					if(mine) {
						JSONObject current = session.location.current();
						if(current != null && row.key.equals(
								NearbyBusinessFeatures.locationId(localIdentity, current))
						) session.location.stop();
					} else {
						NearbySettings.preferences().edit()
								.putBoolean("geo_hidden_" + row.key, true).apply();
					}
					NearbySettings.preferences().edit().remove("geo_pin_" + row.key).apply();
					rebuildRows();
				} else if(action.equals("pin") || action.equals("unpin")) {
					boolean enabled = action.equals("pin");
					// Your own public business location in advanced mode asks whether to pin it
					// locally or for everyone.
					if(enabled && mine && NearbyBusiness.advanced()
							&& "public_business".equals(row.location.optString("scope"))) {
						showDialog(new AlertDialog.Builder(getParentActivity())
								.setTitle(LocaleController.getString(R.string.PinMessage))
								.setMessage(LocaleController.getString(R.string.TgNearbyBusinessPinInfo))
								.setItems(new String[]{
										LocaleController.getString(R.string.TgNearbyPinLocal),
										LocaleController.getString(R.string.TgNearbyPinAll)
								}, (dialog, which) -> {
									if(which == 1) mesh.pinPublicLocation(row.key, true);
									else pinLocationLocally(row, true);
								})
								.create());
						return;
					}
					// Unpinning a shared pin withdraws it for everyone when it is yours; otherwise
					// it is hidden only for this user.
					if(!enabled && NearbyBusinessFeatures.sharedPin(session, row.sender, row.key)) {
						if(mine) mesh.pinPublicLocation(row.key, false);
						else NearbySettings.preferences().edit()
								.putBoolean("business_pin_hidden_" + row.key, true).apply();
					}
					pinLocationLocally(row, enabled);
				}
			}, null, null, null, () -> openLocation(row));
			return;
		}
		MeshMessage message = row.message;
		if(message != null) messageMenu(message, anchor);
	}

	private void pinLocationLocally(NearbyGroupChatSource.Row row, boolean pinned) {
		NearbySettings.preferences().edit()
				.putBoolean("geo_pin_" + row.key, pinned).apply();
		updatePinnedMessages();
	}

	private void messageMenu(MeshMessage message, View anchor) {
		if(!selected.isEmpty()) {
			// While selecting, any menu request toggles the message instead.
			toggle(message.id);
			return;
		}
		MeshTimeline.Entry entry = session.timeline.entries.get(message.id);
		if(entry == null) return;
		JSONObject content = entry.content;
		// Private messages carry their own outgoing flag; room messages are mine when the sender
		// is the local identity.
		boolean mine = content.optBoolean("private")
				? content.optBoolean("outgoing") : message.sender.equals(localIdentity);
		boolean forAll = !content.optBoolean("private");
		MessageObject object = source.object(message);
		// Media copies only its caption, while other kinds copy the text that body() builds.
		String copyText = "media".equals(content.optString("kind"))
				? content.optString("text") : body(content);
		// Only text and media can be forwarded.
		boolean forward = Arrays.asList("text", "media").contains(content.optString("kind"));
		boolean pinned = entry.pinned || NearbyBusinessFeatures.sharedPin(session, message);
		NearbyMessageMenu.show(this, anchor, object, copyText, mine, forward, pinned, forAll,
				() -> replyTo(message),
				() -> toggle(message.id),
				(action, ignored, delegateForAll) -> messageAction(message, action, ignored, delegateForAll),
				() -> NearbyMessageMenu.forward(this, Collections.singletonList(content), () -> {}));
	}

	/**
	 * Shared pins and pins in advanced mode need special handling; everything else becomes a mesh
	 * action, with pin and unpin forced to local scope.
	 */
	private void messageAction(MeshMessage message, String action, String value, boolean forAll) {
		boolean shared = NearbyBusinessFeatures.sharedPin(session, message);
		if(action.equals("unpin") && shared) {
			// Your own shared pin is withdrawn for all; someone else's is hidden only for this
			// user.
			if(message.sender.equals(localIdentity)) mesh.messageAction(message.id, action, value, true);
			else {
				NearbySettings.preferences().edit()
						.putBoolean("business_pin_hidden_" + message.id, true).apply();
				updatePinnedMessages();
			}
			return;
		}
		// Pinning your own message in advanced mode asks whether to pin locally (0) or for
		// everyone (1).
		if(action.equals("pin") && message.sender.equals(localIdentity) && NearbyBusiness.advanced()) {
			showDialog(new AlertDialog.Builder(getParentActivity())
					.setTitle(LocaleController.getString(R.string.PinMessage))
					.setMessage(LocaleController.getString(R.string.TgNearbyBusinessPinInfo))
					.setItems(new String[]{
							LocaleController.getString(R.string.TgNearbyPinLocal),
							LocaleController.getString(R.string.TgNearbyPinAll)
					}, (dialog, which) -> mesh.messageAction(message.id, action, value, which == 1))
					.create());
			return;
		}
		mesh.messageAction(message.id, action, value,
				!action.equals("pin") && !action.equals("unpin") && forAll);
	}

	/**
	 * Messages are collected first and locations after, so pinned messages come before pinned
	 * locations. Each item's reveal callback searches rows at tap time, because indexes shift as
	 * rows change.
	 */
	private void updatePinnedMessages() {
		if(pinnedMessages == null) return;
		List<NearbyPinnedMessages.Item> items = new ArrayList<>();
		for(NearbyGroupChatSource.Row row : rows) {
			if(row.message == null || row.serviceText != null || row.object == null) continue;
			MeshTimeline.Entry entry = session.timeline.entries.get(row.message.id);
			// A message counts as pinned when its timeline entry says so or a shared business pin
			// covers it; rows missing from the timeline are skipped.
			if(entry == null
					|| !entry.pinned && !NearbyBusinessFeatures.sharedPin(session, row.message)) continue;
			final MeshMessage message = row.message;
			items.add(new NearbyPinnedMessages.Item(message.id, row.object, row.previewPath, () -> {
				for(int index = 0; index < rows.size(); index++) {
					if(message.id.equals(rows.get(index).key)) {
						NearbyPinnedMessages.reveal(list, index);
						return;
					}
				}
			}, () -> messageAction(message, "unpin", "", false)));
		}
		for(NearbyGroupChatSource.Row row : rows) {
			if(row.location == null || row.object == null) continue;
			boolean pinned = NearbySettings.preferences()
					.getBoolean("geo_pin_" + row.key, false)
					|| NearbyBusinessFeatures.sharedPin(session, row.sender, row.key);
			if(!pinned) continue;
			items.add(new NearbyPinnedMessages.Item(row.key, row.object, row.previewPath, () -> {
				for(int index = 0; index < rows.size(); index++) {
					if(row.key.equals(rows.get(index).key)) {
						NearbyPinnedMessages.reveal(list, index);
						return;
					}
				}
			}, () -> {
				if(NearbyBusinessFeatures.sharedPin(session, row.sender, row.key)) {
					if(localIdentity.equals(row.sender)) mesh.pinPublicLocation(row.key, false);
					else NearbySettings.preferences().edit()
							.putBoolean("business_pin_hidden_" + row.key, true).apply();
				}
				pinLocationLocally(row, false);
			}));
		}
		pinnedMessages.update(items);
	}

	/**
	 * Scrolls to the first source entry whose MessageObject id matches; an unknown id does
	 * nothing.
	 */
	public void revealPlayback(int id) {
		if(source == null || list == null) return;
		for(int index = 0; index < source.size(); index++) {
			MessageObject object = source.entry(index).object;
			if(object != null && object.getId() == id) {
				NearbyPinnedMessages.reveal(list, index);
				return;
			}
		}
	}

	private void showParticipants() {
		presentFragment(new NearbyPeopleActivity(0));
	}

	private void showSettings() {
		presentFragment(new NearbySettingsActivity());
	}

	/**
	 * Features that need rich mode show an explanatory notice and return false when it is off.
	 */
	private boolean rich() {
		if(NearbySettings.rich()) return true;
		notice(LocaleController.getString(R.string.TgNearbyEconomyInfo));
		return false;
	}

	/**
	 * Adapter from composer events to the mesh; canEdit is checked before any send, so a failed
	 * startup gate blocks sending.
	 */
	private NearbyChatLayout.Host composerHost(BooleanSupplier canEdit) {
		return new NearbyChatLayout.Host() {
			@Override public boolean sendText(String text) {
				// Returns false on every path; the field is cleared later by textSendComplete,
				// once the mesh reports the result.
				if(pendingText != null || !canEdit.getAsBoolean()) return false;
				try {
					dispatchText(MeshContent.of("text").put("text", text), text);
				} catch(Exception exception) { onError("text"); }
				return false;
			}

			@Override public long mediaTarget() { return mediaTarget; }

			@Override public boolean sendContent(JSONObject content) {
				if(pendingText != null || !canEdit.getAsBoolean()) return false;
				// Text content is rerouted through dispatchText so it follows the same
				// pending-send rules as typed text.
				if("text".equals(content.optString("kind"))) {
					dispatchText(content, content.optString("text"));
					return false;
				}
				// Other content is sent right away with the reply attached, and the reply is
				// cleared; true tells the composer the content went out.
				mesh.sendContent(withReply(content));
				clearReply();
				return true;
			}

			@Override public void sendLocation(TLRPC.MessageMedia location) {
				selectLocationRecipients(location);
			}

			@Override public void error(String code) {
				onError(code);
			}

			@Override public void speechStarted(MessageObject object) {
				// Scrolls to the entry that SpeechPlayback treats as the same message as the one
				// starting speech.
				for(int index = 0; index < source.size(); index++) {
					if(!SpeechPlayback.same(source.entry(index).object, object)) continue;
					NearbyPinnedMessages.reveal(list, index, object);
					return;
				}
			}

			@Override public boolean canAttachMedia() {
				return rich() && begin(true);
			}

			@Override public boolean canRecord() {
				// While a call is active, recording opens the call screen instead.
				if(session.call.active()) {
					callControls();
					return false;
				}
				return rich() && begin(true);
			}
		};
	}

	private void draftTextChanged() {
		draftRevision++;
		scheduleDraft();
	}

	/**
	 * Debounces draft saves: each change cancels the pending save and schedules a new one 450 ms
	 * later. For example, keystrokes 200 ms apart save once, 450 ms after the last one.
	 */
	private void scheduleDraft() {
		AndroidUtilities.cancelRunOnUIThread(saveRoomDraft);
		AndroidUtilities.runOnUIThread(saveRoomDraft, 450);
	}

	private void saveDraft() {
		if(input == null) return;
		// Writes the whole composer state as one JSON object under "room_draft", the key
		// createView reads.
		try { NearbySettings.preferences().edit().putString("room_draft",
				new JSONObject().put("text", input.getText().toString())
						.put("reply", replyId).put("quote", replyQuote).toString()).apply();
		} catch(Exception exception) { FileLog.e(exception); }
	}

	/**
	 * Trimmed text that is empty is dropped. The untrimmed field text and the draft revision are
	 * recorded, the draft is saved immediately with its debounce cancelled, and external input
	 * stays disabled until the completion arrives.
	 */
	private void dispatchText(JSONObject content, String text) {
		String clean = text.trim();
		if(pendingText != null || clean.isEmpty()) return;
		pendingText = input != null ? input.getText().toString() : clean;
		pendingDraftRevision = draftRevision;
		// Each send gets a new id; the completion lambda captures it, so an older completion
		// cannot finish a newer send.
		long request = ++pendingRequest;
		saveDraft();
		AndroidUtilities.cancelRunOnUIThread(saveRoomDraft);
		pendingStoredDraft = NearbySettings.preferences().getString("room_draft", "{}");
		if(nativeChat != null) nativeChat.composer.setExternalInputEnabled(false);
		mesh.sendComposerContent(withReply(content), clean,
				sent -> textSendComplete(request, sent));
	}

	/**
	 * Ignores completions when nothing is pending or the id is stale. External input is always
	 * re-enabled, but the composer is cleared only after a successful send.
	 */
	private void textSendComplete(long request, boolean sent) {
		if(pendingText == null || request != pendingRequest) return;
		// The composer is cleared only if it was not edited while the send was in flight.
		boolean unchanged = draftRevision == pendingDraftRevision
				&& input != null && input.getText().toString().equals(pendingText);
		// True when nothing rewrote the stored draft since the send began; only then is the
		// emptied draft saved over it.
		boolean draftSaved = Objects.equals(pendingStoredDraft,
				NearbySettings.preferences().getString("room_draft", "{}"));
		pendingText = null;
		pendingStoredDraft = null;
		if(nativeChat != null) nativeChat.composer.setExternalInputEnabled(true);
		// A failed send, or text edited meanwhile, leaves the composer and reply untouched so
		// nothing typed is lost.
		if(!sent || !unchanged) return;
		input.setText("");
		clearReply();
		if(draftSaved) saveDraft();
		// Cancels the debounced save that setText and clearReply scheduled, so the send outcome
		// alone decides whether the draft is rewritten.
		AndroidUtilities.cancelRunOnUIThread(saveRoomDraft);
	}

	/**
	 * Returns a copy of the content with reply, quote and reply_name added when a reply is set.
	 * The name comes from the loaded entry or, failing that, from the timeline; JSON errors are
	 * only logged.
	 */
	final JSONObject withReply(JSONObject content) {
		JSONObject output = content == null ? new JSONObject() : NearbyProfile.copy(content);
		try {
			if(!replyId.isEmpty()) {
				output.put("reply", replyId).put("quote", replyQuote);
				MessageObject replied = null;
				if(source != null) {
					for(int index = 0; index < source.size(); index++) {
						if(replyId.equals(source.entry(index).key)) {
							replied = source.entry(index).object;
							break;
						}
					}
				}
				if(replied != null) {
					output.put("reply_name", replied.customName);
				} else if(session != null) {
					MeshTimeline.Entry previous = session.timeline.entries.get(replyId);
					if(previous != null) output.put("reply_name", session.displayName(
							previous.original.sender,
							previous.content.optString("login", previous.original.sender)));
				}
			}
		} catch(Exception exception) { FileLog.e(exception); }
		return output;
	}

	private void selectLocationRecipients(TLRPC.MessageMedia attachedLocation) {
		// Without advanced business mode, locations always go to chosen private recipients.
		if(!NearbyBusiness.advanced()) {
			selectPrivateLocationRecipients(attachedLocation);
			return;
		}
		showDialog(new AlertDialog.Builder(getParentActivity())
				.setTitle(LocaleController.getString(R.string.TgNearbyLocationShare))
				.setItems(new String[]{
						LocaleController.getString(R.string.TgNearbySelectRecipients),
						LocaleController.getString(R.string.TgNearbyLocationEveryone)
				}, (dialog, which) -> {
					if(which == 0) selectPrivateLocationRecipients(attachedLocation);
					else if(attachedLocation == null) nativeChat.didPressAttachButton();
					else try {
						if(attachedLocation instanceof TLRPC.TL_messageMediaGeoLive) {
							permission(new String[]{
									android.Manifest.permission.ACCESS_COARSE_LOCATION,
									android.Manifest.permission.ACCESS_FINE_LOCATION
							}, () -> {
								try {
									session.location.startPublic(attachedLocation.period);
									session.refreshConnectivity();
									NearbyService.apply(getParentActivity());
								} catch(Exception exception) { onError("location"); }
							});
						} else session.location.sharePublicPoint(
								attachedLocation.geo.lat, attachedLocation.geo._long);
					} catch(Exception exception) { onError("location"); }
				})
				.create());
	}

	/**
	 * Lists every participant except yourself as a checkbox; with nobody else present it shows a
	 * notice instead of an empty dialog.
	 */
	private void selectPrivateLocationRecipients(TLRPC.MessageMedia attachedLocation) {
		ArrayList<MeshParticipant> recipients = new ArrayList<>();
		for(MeshParticipant participant : participants) {
			if(!participant.id.equals(localIdentity)) recipients.add(participant);
		}
		if(recipients.isEmpty()) {
			notice(LocaleController.getString(R.string.TgNearbyNobody));
			return;
		}
		LinearLayout layout = new LinearLayout(getParentActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		Set<String> recipientIDs = new HashSet<>();
		for(MeshParticipant participant : recipients) {
			CheckBoxCell cell = new CheckBoxCell(getParentActivity(), 1);
			cell.setText(session.displayName(participant.id, participant.login), "", false, true);
			cell.setOnClickListener(clicked -> {
				// Each cell toggles its own membership in recipientIDs and its check mark
				// together.
				if(recipientIDs.contains(participant.id)) {
					recipientIDs.remove(participant.id);
					cell.setChecked(false, true);
				} else {
					recipientIDs.add(participant.id);
					cell.setChecked(true, true);
				}
			});
			layout.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
		}
		ScrollView scroller = new ScrollView(getParentActivity());
		scroller.addView(layout);
		showDialog(new AlertDialog.Builder(getParentActivity())
				.setTitle(LocaleController.getString(R.string.TgNearbySelectRecipients))
				.setView(scroller)
				.setPositiveButton(LocaleController.getString(R.string.Next), (dialog, which) -> {
					// Without an attached location, the next step picks point or live;
					// chooseLocation ignores an empty selection.
					if(attachedLocation == null) {
						chooseLocation(new ArrayList<>(recipientIDs));
						return;
					}
					try {
						// A live attachment starts a private broadcast for its period; a point is
						// sent once to the chosen ids.
						if(attachedLocation instanceof TLRPC.TL_messageMediaGeoLive) {
							session.location.start(new ArrayList<>(recipientIDs),
									true, attachedLocation.period, "");
						} else session.location.sharePoint(new ArrayList<>(recipientIDs),
								attachedLocation.geo.lat, attachedLocation.geo._long);
						NearbyService.apply(getParentActivity());
					} catch(Exception exception) { onError("location"); }
				})
				.setNegativeButton(LocaleController.getString(R.string.Cancel), null)
				.create());
	}

	/**
	 * Item 1 starts a live share and item 0 a single point; both need location permissions, and a
	 * failure stops location sharing before the notice.
	 */
	private void chooseLocation(List<String> recipients) {
		if(recipients.isEmpty()) return;
		showDialog(new AlertDialog.Builder(getParentActivity())
				.setTitle(LocaleController.getString(R.string.TgNearbyLocationShare))
				.setItems(new String[]{
						LocaleController.getString(R.string.TgNearbyPoint),
						LocaleController.getString(R.string.TgNearbyLive)
				}, (dialog, which) -> permission(new String[]{
						android.Manifest.permission.ACCESS_COARSE_LOCATION,
						android.Manifest.permission.ACCESS_FINE_LOCATION
				}, () -> {
					try { session.location.start(recipients, which == 1);
						NearbyService.apply(getParentActivity());
					} catch(Exception exception) {
						session.location.stop();
						notice(LocaleController.getString(R.string.TgNearbyLocation));
					}
				}))
				.create());
	}

	/**
	 * Joins the stream only through a participant who currently hosts that call id, still counts
	 * as a stream host now and is not blocked; otherwise it shows the stream-ended notice.
	 */
	private void watchStream(String call) {
		if(session.call.active()) {
			callControls();
			return;
		}
		if(!rich() || !begin(true)) return;
		for(MeshParticipant participant : participants) {
			if(call.equals(participant.call)
					&& NearbyPublicCalls.streamHost(participant, System.currentTimeMillis())
					&& !NearbySettings.blocked(participant.id)) {
				try {
					session.call.watchStream(participant);
					NearbyService.apply(getParentActivity());
					callControls();
				} catch(Exception exception) { notice(LocaleController.getString(R.string.TgNearbyStreamEnded)); }
				return;
			}
		}
		notice(LocaleController.getString(R.string.TgNearbyStreamEnded));
	}

	/**
	 * Prepares media, then runs the start action. The call state is checked again after
	 * preparation because a call may have started meanwhile, and a failing action stops the call
	 * before the notice.
	 */
	private void prepareCall(boolean video, StartCall action) {
		if(preparingCall) return;
		if(session.call.active()) {
			callControls();
			return;
		}
		preparingCall = true;
		session.prepareGroupMedia(video, () -> {
			preparingCall = false;
			if(session.call.active()) {
				callControls();
				return;
			}
			try {
				action.run();
				NearbyService.apply(getParentActivity());
				callControls();
			} catch(Exception exception) {
				session.call.stop();
				notice(LocaleController.getString(R.string.TgNearbyCallFailed));
			}
		}, () -> {
			preparingCall = false;
			notice(LocaleController.getString(R.string.TgNearbyCallFailed));
		});
	}

	/**
	 * Lets start actions throw checked exceptions, which prepareCall catches as a single failure.
	 */
	private interface StartCall {
		void run() throws IOException, NoSuchAlgorithmException, JSONException;
	}

	/**
	 * Opens controls when already in a call; otherwise it needs rich mode and the microphone, then
	 * joins or creates the group call and announces it to the room as a "call" message.
	 */
	private void openGroupCall() {
		if(session.call.active()) {
			callControls();
			return;
		}
		if(!rich()) return;
		permission(new String[]{android.Manifest.permission.RECORD_AUDIO}, () ->
				prepareCall(false, () -> {
					String call = session.call.groupToJoin();
					session.call.start(call, false);
					mesh.sendContent(MeshContent.of("call").put("call", call));
				}));
	}

	/** Hosts a stream for the room, announced like a group call. */
	private void openStream() {
		if(session.call.active()) {
			callControls();
			return;
		}
		if(!rich()) return;
		permission(new String[]{android.Manifest.permission.RECORD_AUDIO}, () ->
				prepareCall(false, () -> {
					// The new stream's call id is announced as "stream" content, which openRow
					// turns into watchStream for other users.
					String call = session.call.startStream(false);
					mesh.sendContent(MeshContent.of("stream").put("call", call));
				}));
	}

	/**
	 * Shows the header when in a call or when any public call is announced, using the first
	 * announcement. Receive mode is a stream you are not in: it shows the host name and watches on
	 * tap. The mute action is offered only while speaking with the microphone captured.
	 */
	private void updateCallHeader() {
		AndroidUtilities.cancelRunOnUIThread(callHeaderExpiry);
		if(callHeader == null || session == null) return;
		boolean active = session.call.active();
		List<NearbyPublicCalls.Announcement> announcements = publicCalls();
		NearbyPublicCalls.Announcement current = announcements.isEmpty()
				? null : announcements.get(0);
		boolean receive = !active && current != null && current.streaming();
		callHeader.setOfflineCall(active || current != null, active, session.call.muted(),
				LocaleController.getString(active ? R.string.ReturnToCall
						: receive ? R.string.TgNearbyStream : R.string.TgNearbyCall),
				receive ? current.name : LocaleController.formatPluralString("Participants",
						current == null ? 0 : current.participants),
				active ? this::callControls : receive
						? () -> watchStream(current.call) : this::openGroupCall,
				active && session.call.canSpeak() && session.call.capturingMicrophone()
						? () -> session.call.mute(!session.call.muted()) : null);
		if(receive && resumed) {
			// Schedules a refresh at the announcement's expiry; Math.max keeps the delay at least
			// 1 ms, so an expired announcement refreshes almost at once.
			AndroidUtilities.runOnUIThread(callHeaderExpiry,
					Math.max(1L, current.until - System.currentTimeMillis()));
		}
	}

	private List<NearbyPublicCalls.Announcement> publicCalls() {
		// Announcements from current participants, judged at the current time and skipping blocked
		// ids.
		return NearbyPublicCalls.available(participants, session.identity(),
				System.currentTimeMillis(), NearbySettings::blocked);
	}

	private void callControls() {
		if(session.call.active()) {
			// An empty private peer means a group call or stream; otherwise the direct call screen
			// opens for the current direct call.
			presentFragment(session.call.privatePeer().isEmpty()
					? new NearbyCallActivity()
					: new NearbyDirectCallActivity(session.directCall.id()));
		}
	}

	/**
	 * Shows exactly one of mute and unmute, and Stop location only while a broadcast is running.
	 */
	private void updateLocationMenu() {
		if(roomMenu == null || session == null) return;
		roomMenu.setSubItemShown(muteRoomAction, !NearbySettings.roomMuted());
		roomMenu.setSubItemShown(unmuteRoomAction, NearbySettings.roomMuted());
		if(session.location.isBroadcasting()) roomMenu.showSubItem(stopLocation);
		else roomMenu.hideSubItem(stopLocation);
	}

	@Override public void changed() {
		updateLocationMenu();
		updateCallHeader();
		rebuildRows();
	}

	/**
	 * Call errors always produce a notice; unknown codes fall back to the generic call-failed
	 * text.
	 */
	@Override public void error(String code) {
		if(!resumed) return;
		notice(LocaleController.getString(code.equals("stream limit")
				? R.string.TgNearbyStreamEnded
				: code.equals("stream minute")
				? R.string.TgNearbyStreamMinute
				: code.equals("voice version") ? R.string.TgNearbyVoiceUpdate : R.string.TgNearbyCallFailed));
	}

	/**
	 * Locations open the map. Messages first try the attachment viewer, and if it declines,
	 * dispatch on kind; unknown kinds open the message menu.
	 */
	private void openRow(NearbyGroupChatSource.Row row) {
		if(row == null) return;
		if(row.location != null) { openLocation(row); return; }
		if(row.message == null) return;
		JSONObject content = content(row.message);
		String kind = content.optString("kind");
		if(!NearbyAttachmentViewer.open(this, source.object(row.message), content)) {
			if("media".equals(kind)) playMedia(row.message, content);
			else if("poll".equals(kind)) showPollResults(row, content);
			else if("stream".equals(kind)) watchStream(content.optString("call"));
			else if("call".equals(kind)) openGroupCall();
			else if("geo".equals(kind)) openLocation(row);
			else messageMenu(row.message, null);
		}
	}

	private void showPollResults(NearbyGroupChatSource.Row row, JSONObject content) {
		try {
			JSONArray options = content.getJSONArray("options");
			// counts is read by option index, so the first option's count is counts[0].
			int[] counts = MeshContent.tally(row.message, messages);
			StringBuilder text = new StringBuilder();
			for(int index = 0; index < options.length(); index++) {
				if(index > 0) text.append("\n\n");
				// Options are separated by blank lines, for example "Yes · 3\n\nNo · 1".
				text.append(options.getString(index)).append(" · ").append(counts[index]);
			}
			showDialog(new AlertDialog.Builder(getParentActivity())
					.setTitle(content.getString("question"))
					.setMessage(text.toString())
					.setPositiveButton(LocaleController.getString(R.string.OK), null)
					.setNeutralButton(LocaleController.getString(R.string.TgNearbyChangeVote), (dialog, which) -> {
						final CharSequence[] visible = new CharSequence[options.length()];
						for(int index = 0; index < visible.length; index++) visible[index] = options.optString(index);
						showDialog(new AlertDialog.Builder(getParentActivity())
								.setTitle(content.optString("question"))
								.setItems(visible, (pickerDialog, option) -> {
									try { mesh.sendContent(MeshContent.of("vote")
											.put("poll", row.message.id).put("option", option));
									} catch(Exception exception) { onError("vote"); }
								})
								.create());
					})
					.create());
		} catch(Exception exception) { onError("poll"); }
	}

	/**
	 * Finds the row by key again to use its current index; a row without a MessageObject does
	 * nothing. Rows without location data pass the message content instead.
	 */
	private void openLocation(NearbyGroupChatSource.Row row) {
		for(int index = 0; index < rows.size(); index++) {
			if(!row.key.equals(rows.get(index).key)) continue;
			NearbyGroupChatSource.Row value = rows.get(index);
			MessageObject object = source.entry(index).object;
			if(object != null) {
				presentFragment(new NearbyLocationActivity(object, value.sender,
						value.location == null ? content(value.message) : value.location));
			}
			return;
		}
	}

	private void playMedia(MeshMessage message, JSONObject content) {
		MessageObject source = this.source.object(message);
		if(source == null) return;
		// Downloaded files are required only for non-video media; videos and round videos open
		// even without a local file.
		if(!mesh.media.file(content.optString("hash")).isFile() && !source.isVideo()
				&& !source.isRoundVideo()) {
			notice(LocaleController.getString(R.string.TgNearbyDownloading));
			return;
		}
		// Voice and round clips play inline in the chat layout; other media opens the full viewer
		// together with the source for browsing.
		MessageObject media = StreamingMedia.viewerMessage(source);
		if(media.isRoundVideo()) {
			nativeChat.playRound(media);
		} else if(media.isVoice()) {
			nativeChat.playVoice(media);
		} else {
			NearbyMediaViewer.open(this, media, this.source);
		}
	}

	/**
	 * Builds plain copy text by kind and returns "" for kinds it does not know. For example, geo
	 * at 52.1, 13.4 ends in "52.10000, 13.40000", and Locale.US keeps the decimal point.
	 */
	private String body(JSONObject content) {
		String kind = content.optString("kind");
		if(Arrays.asList("todo", "contact").contains(kind)) return NearbyAttachments.summary(content);
		if("text".equals(kind)) return content.optString("text");
		if("media".equals(kind)) return (content.optString("text").isEmpty() ? "" : content.optString("text") + "\n") + "▶  " + LocaleController.getString("voice".equals(content.optString("media"))
				? R.string.TgNearbyVoice
				: "round".equals(content.optString("media")) ? R.string.TgNearbyRound
				: R.string.TgNearbyVideo);
		if("poll".equals(kind)) return "☷  " + content.optString("question") + "\n" + LocaleController.getString(R.string.TgNearbyVote);
		if("call".equals(kind)) return LocaleController.getString(R.string.TgNearbyCall) + "\n" + LocaleController.getString(R.string.TgNearbyJoinCall);
		if("geo".equals(kind)) return LocaleController.getString(content.optBoolean("live")
				? R.string.TgNearbyLive : R.string.TgNearbyPoint)
				+ "\n" + String.format(Locale.US, "%.5f, %.5f", content.optDouble("lat"), content.optDouble("lon"));
		return "";
	}
}
