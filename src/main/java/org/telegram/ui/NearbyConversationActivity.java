/*
 * Runs one nearby-mesh conversation screen, either a direct chat with a peer (non-empty peer) or a
 * group inside a party (empty peer, with party and group set). Session snapshots and mesh
 * callbacks call refresh(), which folds any burst of calls into one UI-thread rebuild(). rebuild()
 * reads the inbox or the party timeline, adds live-location rows, sorts them, inserts day
 * separators and hands the list to the adapter. The cached MessageObjects, the selection set and
 * the reply state live in fields that rebuild() prunes and rebinds each time. The composer, menus
 * and list actions send through session.mesh, and the drafts of direct chats are saved with a
 * short delay.
 */
package org.telegram.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.SpeechPlayback;
import org.telegram.messenger.StreamingMedia;
import org.telegram.messenger.nearby.MeshContent;
import org.telegram.messenger.nearby.NearbyAttachments;
import org.telegram.messenger.nearby.NearbyAvatar;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyLocation;
import org.telegram.messenger.nearby.NearbyMediaAlbum;
import org.telegram.messenger.nearby.NearbyMessageObject;
import org.telegram.messenger.nearby.NearbyNativeMedia;
import org.telegram.messenger.nearby.NearbyParties;
import org.telegram.messenger.nearby.NearbyProfile;
import org.telegram.messenger.nearby.NearbyReceipts;
import org.telegram.messenger.nearby.NearbyService;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.ChatAttachAlert;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.ChatReplyContainer;
import org.telegram.ui.Components.GroupChatListView;
import org.telegram.ui.Components.GroupChatMessagesAdapter;
import org.telegram.ui.Components.GroupChatSource;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.NearbyAttachmentViewer;
import org.telegram.ui.Components.NearbyChatLayout;
import org.telegram.ui.Components.NearbyReadTracker;
import org.telegram.ui.Components.NearbyReplyView;

/**
 * Subclasses pick the conversation by passing the three ids; an empty peer makes it a party
 * conversation, and writable() decides whether the composer and most send paths are enabled.
 */
abstract class NearbyConversationActivity extends NearbyScreen implements NearbyLocation.Listener {
	/**
	 * For a direct chat only peer is used by direct(); the party-specific paths read party and
	 * group, so all three are compared in matchesConversation.
	 */
	protected final String peer, party, group;

	public boolean matchesConversation(String peer, String party, String group) {
		return this.peer.equals(peer) && this.party.equals(party) && this.group.equals(group);
	}

	/**
	 * Scans the current rows for the message id and reveals the first match; date rows and other
	 * rows without an object are skipped, and nothing happens when no row matches, for example
	 * when the search filter hides it.
	 */
	public void revealPlayback(int id) {
		for (int i = 0; i < this.rows.size(); i++) if (this.rows.get(i).object != null && this.rows.get(i).object.getId() == id) {
			NearbyPinnedMessages.reveal(this.list, i);
			return;
		}
	}
	/**
	 * A non-zero id is revealed once, after the next rebuild lays out its rows, and is then reset
	 * to zero.
	 */
	protected int initialPlaybackMessage;
	/**
	 * A non-empty key opens a reply to that row the first time a rebuild finds it with content,
	 * and is then cleared so later rebuilds leave the reply alone.
	 */
	protected String initialReply = "";
	private GroupChatMessagesAdapter adapter;
	private NearbyReadTracker readTracker;
	private boolean refreshPosted;
	NearbyMessageSelection selection;
	private NearbyPinnedMessages pinnedMessages;
	NearbyChatLayout chat;
	private GroupChatSource source;
	private GroupChatListView list;
	private ChatReplyContainer replyPreview;
	private NearbyReplyView reply;
	/**
	 * Empty strings mean no reply; withReply() and the text send paths pass these values
	 * unchanged, so a message without a reply carries empty reply and quote fields.
	 */
	private String replyId = "", quote = "";
	/**
	 * Holds only the most recent text handed to the mesh; sent() compares it with the composer and
	 * clears it, so a second send before the first is confirmed replaces it.
	 */
	private String sentText;
	/**
	 * lastTyping is the elapsed-realtime of the last typing notice sent; peerTypingUntil is the
	 * elapsed-realtime until which the peer is shown as typing.
	 */
	private long lastTyping, peerTypingUntil;
	private final Runnable typingExpired = this::updateSubtitle;

	private ActionBarMenuItem searchItem;

	/**
	 * Tracks the hidden flag last seen for the peer, so onInbox can react only to the change from
	 * visible to hidden.
	 */
	private boolean privateChatHidden;
	private ChatAvatarContainer privateHeader;

	private String searchQuery = "";

	/**
	 * The last draft JSON sent or restored; saveDraft skips the mesh call while the serialized
	 * draft still equals it.
	 */
	private String lastDraft = "";
	private final Runnable draftSave = this::saveDraft;
	/**
	 * Draft saving stays off until restoreDraft has filled the composer, and it is switched off
	 * again when the chat becomes hidden.
	 */
	private boolean draftRestored;
	private long mediaTarget;
	/**
	 * Selected row keys in insertion order; NearbyMessageSelection gets the same set object, and
	 * rebuild() drops keys whose rows no longer exist.
	 */
	private final Set<String> selected = new LinkedHashSet<>();
	private ItemOptions messagePopup;
	NearbyConversationActivity(String peer, String party, String group) {
		this.peer = peer;
		this.party = party;
		this.group = group;
	}

	/**
	 * A direct conversation is exactly one with a non-empty peer.
	 */
	final boolean direct() {
		return !peer.isEmpty();
	}

	/**
	 * Direct chats are writable unless the peer is blocked; a party group needs the party to
	 * exist, its state to equal 1 and the local identity to be a member of this group.
	 */
	private boolean writable() {
		var item = session.parties.party(party);
		return direct() ? !NearbySettings.blocked(peer) : item != null && item.state == 1 && item.member(group, session.identity());
	}

	/**
	 * Title and header taps open the peer screen for direct chats, or the member list when the
	 * party is still known; a party missing from the session does nothing.
	 */
	final void members() {
		if (direct()) presentFragment(new NearbyPeerActivity(peer));
		else {
			var item = session.parties.party(party);
			if (item != null) NearbyPartiesActivity.members(this, item, group);
		}
	}

	/**
	 * Builds the action bar, composer host, list, adapter, reply bar, selection and pinned bar in
	 * that order, restores the draft before attaching the text watcher so restoring does not
	 * schedule a save, and ends with a first refresh.
	 */
	@Override
	public View createView(Context context) {
		// The projection must know the conversation before add() creates any message objects
		// through it.
		this.projection.setConversation(peer, party, group);
		Theme.createChatResources(context, false);
		actionBar.setBackButtonImage(R.drawable.ic_ab_back);
		actionBar.setTitleActionRunnable(this::members);
		if (direct()) {
			var peerItem = session.inbox.peer(peer);
			this.privateChatHidden = peerItem != null && peerItem.hidden;
			var provider = getResourceProvider();
			this.privateHeader = new ChatAvatarContainer(context, this, false, provider);
			this.privateHeader.getTitleTextView().setPadding(0, 0, 0, 0);
			this.privateHeader.setOnClickListener(v -> members());
			actionBar.addView(privateHeader, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 56, 0, 96, 0));
			actionBar.setChatAvatarContainer(privateHeader);
		}
		// Typing into the search field lowercases and trims the query with Locale.ROOT, matching
		// how add() lowercases each message summary, then refreshes.
		searchItem = actionBar.createMenu().addItem(R.id.nearby_search, R.drawable.outline_header_search).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
			@Override public void onTextChanged(EditText editText) {
				searchQuery = editText.getText().toString().trim().toLowerCase(Locale.ROOT);
				refresh();
			}
			// Opening search ends any selection and hides the custom direct-chat header so the
			// search field has the bar.
			@Override public void onSearchExpand() {
				if (selection != null) selection.clear();
				if (privateHeader != null) privateHeader.setVisibility(View.GONE);
			}
			// Collapsing clears the filter and refreshes; in direct chats the search item is
			// hidden again because it is only opened from the overflow menu.
			@Override public void onSearchCollapse() {
				searchQuery = "";
				if (direct()) searchItem.setVisibility(View.GONE);
				if (privateHeader != null) privateHeader.setVisibility(View.VISIBLE);
				refresh();
			}
		});
		searchItem.setSearchFieldHint(LocaleController.getString(R.string.Search));
		searchItem.setVisibility(View.GONE);
		var call = actionBar.createMenu().addItem(R.id.nearby_call, R.drawable.msg_calls);
		call.setContentDescription(LocaleController.getString(R.string.Call));
		// Direct chats let NearbyDirectCallActivity.choose handle the call; party chats go through
		// openPartyCall's permission and media preparation.
		call.setOnClickListener(v -> {
			if (direct()) NearbyDirectCallActivity.choose(this, peer);
			else openPartyCall();
		});
		// Party chats get members and chat settings entries; direct chats get find, merge, shared
		// media and settings; search is offered in both.
		var other = actionBar.createMenu().addItem(R.id.nearby_other, R.drawable.ic_ab_other);
		if (!direct()) other.addSubItem(R.id.nearby_members, R.drawable.msg_contacts, LocaleController.getString(R.string.TgPartyMembers));
		if (!direct()) other.addSubItem(R.id.nearby_chat_settings, R.drawable.msg_settings, LocaleController.getString(R.string.ChatSettings));
		other.addSubItem(R.id.nearby_search, R.drawable.msg_search, LocaleController.getString(R.string.Search));
		if (direct()) other.addSubItem(R.id.nearby_find, R.drawable.msg_location, LocaleController.getString(R.string.TgNearbyFind));
		if (direct()) other.addSubItem(R.id.nearby_merge_chats, R.drawable.msg_folders, LocaleController.getString(R.string.LinkedContactMergeChats));
		if (direct()) other.addSubItem(R.id.nearby_shared_media, R.drawable.msg_gallery, LocaleController.getString(R.string.SharedContent));
		if (direct()) other.addSubItem(R.id.nearby_settings, R.drawable.msg_settings, LocaleController.getString(R.string.ChatSettings));
		actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
			@Override
			public void onItemClick(int id) {
				// While messages are selected the selection may consume the id first, so the
				// normal menu actions run only when it returns false.
				if (selection != null && selection.onAction(id)) return;
				if (id == -1) finishFragment();
				else if (id == R.id.nearby_members) members();
				else if (id == R.id.nearby_chat_settings || id == R.id.nearby_settings) {
					NearbyChatSettingsSheet.present(NearbyConversationActivity.this, peer, party, group, null, group);
				} else if (id == R.id.nearby_merge_chats) {
					// After mergeChats, a prepared merge row in the inbox is turned into a new
					// JSON object whose left and right sides are rebuilt as local and peer groups;
					// any JSON failure silently skips opening the merge screen.
					NearbyPeerActivity.mergeChats(NearbyConversationActivity.this, peer);
					var row = session.inbox.preparedMerge;
					if (row != null) {
						var conversation = row.optJSONObject("left");
						try {
							presentFragment(new NearbyMergeChatsActivity(new JSONObject(row.toString()).
								put("left", NearbyMergeChatsActivity.localGroup(conversation, conversation.optString("title", LocaleController.getString(R.string.LinkedContactMergeLocalChat)))).
								put("right", NearbyMergeChatsActivity.peerGroup(row.optJSONObject("right")))));
						} catch (Exception ignored) {}
					}
				} else if (id == R.id.nearby_find) {
					presentFragment(new NearbyFindActivity(peer));
				} else if (id == R.id.nearby_shared_media) {
					presentFragment(new NearbySharedMediaActivity(peer));
				} else if (id == R.id.nearby_search) {
					searchItem.setVisibility(View.VISIBLE);
					searchItem.openSearch(true);
				}
			}
		});
		// Media from the composer goes over the mesh to this conversation; the reply is taken and
		// cleared at once, so a reply chosen meanwhile stays, and the composer is cleared once it
		// is sent. The id is kept so the target can be unregistered on destroy.
		mediaTarget = NearbyNativeMedia.register((uri, kind, metadata, run) -> {
			var content = withReply(metadata);
			clearReply();
			session.mesh.sendConversationMedia(peer, party, group, uri, kind, content, () -> {
				if (chat != null) {
					chat.composer.setFieldText("");
				}
				if (run != null) run.run();
			});
		});
		// The host connects the composer to this screen: every send path checks writable() first,
		// and content sends attach and then clear the current reply.
		fragmentView = chat = new NearbyChatLayout(context, this, currentAccount, new NearbyChatLayout.Host() {
			@Override public void speechStarted(MessageObject object) {
				for (int i = 0; i < source.size(); i++) if (SpeechPlayback.same(source.entry(i).object, object)) {
					NearbyPinnedMessages.reveal(list, i, object);
					return;
				}
			}

			// Text goes to the mesh with the current reply and quote; the composer is not cleared
			// here but in sent(), once the mesh reports the message sent.
			@Override public boolean sendText(String text) {
				if (!writable()) return false;
				sentText = text;
				if (direct()) session.mesh.sendDirectReply(peer, text, replyId, quote);
				else session.mesh.sendParty(party, group, text, replyId, quote);
				return false;
			}

			// Structured content is sent with the reply fields merged in by withReply(), and the
			// reply is cleared right after sending.
			@Override public boolean sendContent(JSONObject value) {
				if (!writable()) return false;
				session.mesh.sendConversationContent(peer, party, group, withReply(value));
				clearReply();
				return true;
			}

			@Override public void sendLocation(TLRPC.MessageMedia location) {
				shareLocation(location);
			}

			@Override public boolean canAttachMedia() {
				return writable() && NearbyChatLayout.Host.super.canAttachMedia();
			}

			// Uses the same test as the own-location row in rebuild(): broadcasting with a scope
			// equal to this conversation's, and, in direct chats, sharing with this peer.
			@Override public boolean sharingLocation() {
				var own = session.location.current();
				return own != null && session.location.isBroadcasting() && locationScope().equals(own.optString("scope")) && (!direct() || session.location.sharingWith(peer));
			}

			@Override public void typing(String text) {
				long now = SystemClock.elapsedRealtime();
				// Typing notices are throttled to one per 4500 ms and only sent to an online peer;
				// for example keystrokes at 0, 3000 and 5000 ms send notices at 0 and 5000 ms
				// only.
				if (direct() && session.online(peer) && writable() && now - lastTyping >= 4500L) {
					lastTyping = now;
					try {
						session.mesh.sendPrivate(peer, new JSONObject().put("kind", "dm_typing").put("at", System.currentTimeMillis()));
					} catch (Exception ignored) {}
				}
			}

			// Recording needs a writable chat, the rich setting on and no active call; each
			// refusal reports its own error key.
			@Override public boolean canRecord() {
				if (!writable()) return false;
				if (!NearbySettings.rich()) {
					onError("economy");
					return false;
				}
				if (session.call.active()) {
					onError("call active");
					return false;
				}
				return true;
			}

			@Override public void error(String message) {
				onError(message);
			}

			@Override public long mediaTarget() {
				return mediaTarget;
			}
		});
		list = new GroupChatListView(context);
		list.useMediaAlbums();
		// The source reads the live rows list, so the adapter and playback always see the latest
		// rebuild without copying.
		source = new GroupChatSource() {
			@Override public int size() {
				return rows.size();
			}

			@Override public Entry entry(int position) {
				return rows.get(position);
			}

			@Override public boolean isGroup() {
				return !direct();
			}
		};
		chat.setPlaybackSource(source);
		adapter = new GroupChatMessagesAdapter(currentAccount, source, new GroupChatMessagesAdapter.Actions() {
			@Override public void open(GroupChatSource.Entry entry) {
				openRow((Row) entry);
			}

			@Override public void menu(GroupChatSource.Entry entry) {
				messageMenu((Row) entry, null);
			}

			@Override public void menu(GroupChatSource.Entry entry, View view) {
				messageMenu((Row) entry, view);
			}

			@Override public void select(GroupChatSource.Entry entry, View view) {
				selectRow((Row) entry);
			}

			// Tapping the reaction already chosen sends an empty value, which removes it; any
			// other value replaces it.
			@Override public void reaction(GroupChatSource.Entry entry, String value) {
				var row = (Row) entry;
				action(row, "reaction", value.equals(NearbyMessageObject.selectedReaction(row.object)) ? "" : value, true);
			}

			@Override public void profile(GroupChatSource.Entry entry) {
				var row = (Row) entry;
				if (!row.mine) presentFragment(new NearbyPeerActivity(row.sender));
			}

			@Override public void vote(GroupChatSource.Entry entry, int option) {
				try {
					action((Row) entry, "vote", new JSONObject().put("option", option).toString(), true);
				} catch (Exception ignored) {
					onError("vote");
				}
			}

			@Override public void todo(GroupChatSource.Entry entry, int id, boolean complete) {
				try {
					action((Row) entry, "todo", new JSONObject().put("id", id).put("checked", complete).toString(), true);
				} catch (Exception ignored) {
					onError("todo");
				}
			}

			// Jumps to the replied-to message by scanning rows for its message id; no scroll
			// happens when it is not in the current rows.
			@Override public void reply(GroupChatSource.Entry entry, int messageId) {
				for (int i = 0; i < rows.size(); i++) if (rows.get(i).object != null && rows.get(i).object.getId() == messageId) {
					list.smoothScrollToPosition(i);
					return;
				}
			}
		});
		list.setAdapter(adapter);
		// Cells carry their Row as a tag; a plain tap opens the message menu, while the long press
		// handler below starts or extends selection.
		list.setOnItemClickListener((view, position, x, y) -> {
			if (view instanceof ChatMessageCell row) messageMenu((Row) row.getTag(), row);
		});
		list.setOnItemLongClickListener((view, position) -> {
			if (!(view instanceof ChatMessageCell row)) return false;
			selectRow((Row) row.getTag());
			return true;
		});
		list.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
		list.setClipToPadding(false);
		// The second callback reveals the replied-to row by key when it has an object; the first
		// clears the reply.
		reply = new NearbyReplyView(context, getResourceProvider(), this::clearReply, () -> {
			for (var row : rows) if (replyId.equals(row.key) && row.object != null) {
				revealPlayback(row.object.getId());
				break;
			}
		});
		replyPreview = reply.preview;
		// Views are reported as read only while no dialog covers the screen.
		readTracker = new NearbyReadTracker(list, () -> getVisibleDialog() == null, this::sendViewed);
		chat.setContent(list, reply);
		pinnedMessages = new NearbyPinnedMessages(this, chat);
		// The direct header is handed over so the selection can swap it out while messages are
		// selected.
		selection = new NearbyMessageSelection(this, chat, selected, this::refresh, privateHeader == null ? new View[0] : new View[] {privateHeader});
		// Direct chats enable delete for the peer's messages, using the peer's card name or its id
		// when the card has none.
		if (direct()) selection.privateConversation(NearbyPeerActivity.card(session, peer).optString("name", peer), (keys, globally) -> session.mesh.deleteDirectMessages(peer, keys, globally));
		chat.setSwipeReply(entry -> replyTo((Row) entry));
		restoreDraft();
		chat.composer.getEditField().addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

			@Override public void onTextChanged(CharSequence value, int start, int before, int count) {
				scheduleDraft();
			}

			@Override public void afterTextChanged(Editable value) {}
		});
		refresh();
		return fragmentView;
	}
	/**
	 * The scope string matches locationScope(), so receipts and read marks use one key per
	 * conversation.
	 */
	private void sendViewed(List<String> ids) {
		session.mesh.messagesViewed(direct() ? "dm" : "party:" + party + ":" + group, peer, ids);
	}
	/**
	 * Guards against a second tap while media is being prepared; an active call opens the call
	 * screen only when it belongs to this party group.
	 */
	private void openPartyCall() {
		if (!writable() || getParentActivity() == null || preparingPartyCall) return;
		if (session.call.active()) {
			if (session.partyCalls.belongs(party, group)) presentFragment(new NearbyCallActivity());
			else onError("call active");
			return;
		}
		// The session is retained while the system permission dialog is up and released in
		// onRequestPermissionsResultFragment, which calls this method again on a grant.
		if (Build.VERSION.SDK_INT >= 23 && getParentActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			session.retain(this);
			getParentActivity().requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 964);
			return;
		}
		// The flag is reset in both the success and failure callbacks; on success the screen may
		// be gone, so a missing activity ends the flow without starting the call.
		preparingPartyCall = true;
		session.prepareGroupMedia(false, () -> {
			preparingPartyCall = false;
			if (getParentActivity() == null) return;
			try {
				session.partyCalls.start(party, group, false);
				NearbyService.apply(getParentActivity());
				presentFragment(new NearbyCallActivity());
			} catch (Exception error) {
				FileLog.e(error);
				onError("call failed");
			}
		}, () -> {
			preparingPartyCall = false;
			onError("call failed");
		});
	}
	/**
	 * Returns the content with reply and quote set, plus the replied-to sender's name when that
	 * row is loaded; a null content yields an object holding only these fields.
	 */
	final JSONObject withReply(JSONObject content) {
		var result = content == null ? new JSONObject() : NearbyProfile.copy(content);
		try {
			result.put("reply", replyId).put("quote", quote);
			for (var row : rows) if (replyId.equals(row.key) && row.object != null) {
				result.put("reply_name", row.object.customName);
				break;
			}
		} catch (Exception ignored) {}
		return result;
	}
	/**
	 * Clearing the reply also schedules a draft save, because the saved draft stores the reply id
	 * and quote.
	 */
	final void clearReply() {
		replyId = "";
		quote = "";
		if (reply != null) reply.setVisibility(View.GONE);
		scheduleDraft();
	}
	/**
	 * Direct messages and party messages use different mesh calls, but both are keyed by the row
	 * key.
	 */
	private void action(Row row, String kind, String value, boolean globally) {
		if (direct()) session.mesh.directMessageAction(peer, row.key, kind, value, globally);
		else session.mesh.partyMessageAction(party, group, row.key, kind, value, globally);
	}
	/**
	 * Rows without content and live-location rows cannot be selected; a row in a media album
	 * toggles every row with the same group id together.
	 */
	private void selectRow(Row row) {
		if (row == null || row.content == null || row.key.startsWith("geo:")) return;
		dismissMessageMenu();
		if (row.object != null && row.object.getGroupId() != 0) {
			var keys = new ArrayList<String>();
			for (var item : rows) if (item.object != null && item.object.getGroupId() == row.object.getGroupId()) keys.add(item.key);
			selection.toggleAll(keys);
		} else selection.toggle(row.key);
	}
	private void dismissMessageMenu() {
		if (messagePopup != null) {
			messagePopup.dismiss();
			messagePopup = null;
		}
	}
	/**
	 * Once anything is selected, a tap toggles selection instead of opening the menu.
	 */
	private void messageMenu(Row row, View view) {
		if (row == null || row.content == null || row.key.startsWith("geo:")) return;
		if (!selected.isEmpty()) {
			selectRow(row);
			return;
		}
		dismissMessageMenu();
		var value = row.content.optString("text");
		var kind = row.content.optString("kind");
		// Copy is offered only for text and media kinds, and retry only for a failed direct
		// message.
		messagePopup = NearbyMessageMenu.show(this, view, row.object, value, row.mine, List.of("text", "media").contains(kind), row.pinned, true, () -> replyTo(row), () -> selectRow(row), (action, text, globally) -> action(row, action, text, globally), () -> NearbyMessageMenu.forward(this, java.util.Collections.singletonList(row.content), () -> {}), direct() ? NearbyPeerActivity.card(session, peer).optString("name", peer) : null, direct() && row.object.isSendError() ? () -> action(row, "retry", "", false) : null);
	}
	private void replyTo(Row row) {
		replyId = row.key;
		quote = NearbyAttachments.summary(row.content);
		// Keeps the quote to 160 characters; a 200-character summary keeps its first 160.
		if (quote.length() > 160) quote = quote.substring(0, 160);
		scheduleDraft();
		updateReplyPreview();
		reply.setVisibility(View.VISIBLE);
		chat.composer.getEditField().requestFocus();
		AndroidUtilities.showKeyboard(chat.composer.getEditField());
	}
	/**
	 * Binds the reply bar from the matching loaded row, or falls back to the generic Reply label
	 * with no message when the row is not loaded, for example because search filters it out.
	 */
	private void updateReplyPreview() {
		if (reply == null) return;
		Row row = null;
		for (var item : rows) if (replyId.equals(item.key) && item.content != null) {
			row = item;
			break;
		}
		reply.bind(replyId, row == null ? LocaleController.getString(R.string.Reply) : row.object.customName, row == null ? null : row.object, quote, row == null ? null : row.previewPath);
	}
	/**
	 * Handles selection first, then lets the attachment viewer claim the row, and only then falls
	 * back to location, poll or media handling.
	 */
	private void openRow(Row row) {
		if (row == null || row.content == null) return;
		if (!selected.isEmpty()) {
			if (!row.key.startsWith("geo:")) selectRow(row);
			return;
		}
		if (row.object == null || NearbyAttachmentViewer.open(this, row.object, row.content)) return;
		if (row.content.optString("kind").equals("geo")) presentFragment(new NearbyLocationActivity(row.object, row.sender, row.content));
		else if (row.content.optString("kind").equals("poll")) {
			var options = row.content.optJSONArray("options");
			if (options == null) return;
			var items = new CharSequence[options.length()];
			for (int i = 0; i < items.length; i++) items[i] = options.optString(i);
			showDialog(new AlertDialog.Builder(getParentActivity()).setTitle(row.content.optString("question")).setItems(items, (dialog, option) -> {
				try {
					action(row, "vote", new JSONObject().put("option", option).toString(), true);
				} catch (Exception ignored) {
					onError("vote");
				}
			}).create());
		} else if (MeshContent.media(row.content)) {
			// A missing file that is not a video asks the sender to resend the media for this
			// scope and reports downloading; videos and files present on disk open in a viewer.
			if (!row.object.mediaExists && !row.object.isVideo() && !row.object.isRoundVideo()) {
				session.mesh.retryPrivateMedia(row.sender, row.content.optString("hash"), direct() ? "" : party + ":" + group);
				onError("downloading");
			} else {
				var opened = StreamingMedia.viewerMessage(row.object);
				if (opened.isRoundVideo()) chat.playRound(opened);
				else if (opened.isVoice()) chat.playVoice(opened);
				else NearbyMediaViewer.open(this, opened, source);
			}
		}
	}
	/**
	 * Live-location entries and the own broadcast carry this scope, and only matching ones are
	 * shown here.
	 */
	private String locationScope() {
		return direct() ? "dm" : "party:" + party + ":" + group;
	}
	/**
	 * Live locations start a broadcast to the peer or to every other member of the group; a static
	 * location is sent once as geo content; JSON errors report a location error.
	 */
	private void shareLocation(TLRPC.MessageMedia location) {
		if (!writable()) return;
		try {
			if (location instanceof TLRPC.TL_messageMediaGeoLive live) {
				var peers = new ArrayList<String>();
				if (direct()) peers.add(peer);
				else {
					var item = session.parties.party(party);
					if (item != null) for (var member : item.groupMembers.get(group)) if (!member.equals(session.identity())) peers.add(member);
				}
				session.location.start(peers, true, live.period, locationScope());
				NearbyService.apply(getParentActivity());
			} else session.mesh.sendConversationContent(peer, party, group, MeshContent.of("geo").put("lat", location.geo.lat).put("lon", location.geo._long).put("at", System.currentTimeMillis()).put("live", false));
		} catch (Exception ignored) {
			onError("location");
		}
	}
	/**
	 * Each pinned item looks its row up by key when tapped, because rows are rebuilt between the
	 * bar update and the tap.
	 */
	private void updatePinnedMessages() {
		var items = new ArrayList<NearbyPinnedMessages.Item>();
		for (var row : rows) if (row.pinned && row.object != null) {
			items.add(new NearbyPinnedMessages.Item(row.key, row.object, row.previewPath, () -> {
				for (int i = 0; i < rows.size(); i++) if (row.key.equals(rows.get(i).key)) {
					NearbyPinnedMessages.reveal(list, i);
					break;
				}
			}, () -> {
				// Direct chats ask through the pin dialog whether to unpin for both sides; party
				// chats unpin with globally set to false.
				if (direct()) NearbyMessageMenu.pin(this, NearbyPeerActivity.card(session, peer).optString("name", peer), true, globally -> action(row, "unpin", "", globally));
				else action(row, "unpin", "", false);
			}));
		}
		pinnedMessages.update(items);
	}
	/**
	 * Coalesces calls: while one rebuild is posted, further refreshes return at once, so three
	 * snapshot callbacks in a row cause one rebuild; nothing runs before createView has made the
	 * adapter.
	 */
	private void refresh() {
		if (adapter == null || refreshPosted) return;
		refreshPosted = true;
		AndroidUtilities.runOnUIThread(() -> {
			refreshPosted = false;
			if (adapter != null) rebuild();
		});
	}
	/**
	 * rows is the displayed list, objects caches the MessageObject per key and versions holds the
	 * signature each cached object was built from.
	 */
	private final List<Row> rows = new ArrayList<>();
	private final NearbyMessageObject projection = new NearbyMessageObject();
	private final Map<String, MessageObject> objects = new HashMap<>();
	private final Map<String, String> versions = new HashMap<>();
	/**
	 * Appends one row unless its sender is blocked (own rows always pass) or its summary does not
	 * contain the search query; the MessageObject is rebuilt only when the row's signature
	 * changes.
	 */
	private void add(String key, String sender, long at, JSONObject content, boolean mine, int delivered, boolean failed, boolean edited, boolean pinned, Map reactions, String ownReaction) {
		if ((mine || !NearbySettings.blocked(sender)) && (searchQuery.isEmpty() || NearbyAttachments.summary(content).toLowerCase(Locale.ROOT).contains(searchQuery))) {
			var row = new Row();
			row.key = key;
			row.sender = sender;
			row.at = at;
			row.content = content;
			row.mine = mine;
			row.pinned = pinned;
			row.selecting = !selected.isEmpty();
			row.selected = selected.contains(key);
			var displayName = session.displayName(sender, content.optString("login", sender));
			var path = MeshContent.media(content) ? session.mesh.media.file(content.optString("hash")) : null;
			// The signature covers everything that changes the built object, including whether the
			// media file now exists, so a finished download forces a rebuild of that object.
			var signature = content + ":" + displayName + ":" + delivered + ":" + failed + ":" + edited + ":" + pinned + ":" + reactions + ":" + ownReaction + ":" + (path != null && path.isFile());
			var item = objects.get(key);
			// An unchanged signature reuses the cached object, which keeps cells and playback
			// bound to the same instance across rebuilds.
			if (item == null || !signature.equals(versions.get(key))) {
				var body = NearbyProfile.copy(content);
				try {
					body.put("login", displayName);
				} catch (Exception ignored) {}
				item = projection.create(currentAccount, key, sender, at, body, mine, path);
				item.messageOwner.params.put("nearby_peer", peer);
				item.messageOwner.params.put("nearby_party", party);
				item.messageOwner.params.put("nearby_group", group);
				NearbyMessageObject.setDelivery(item, delivered, failed);
				item.messageOwner.pinned = pinned;
				if (edited) {
					item.messageOwner.edit_date = item.messageOwner.date;
					item.messageOwner.flags |= 1 << 15;
				}
				NearbyMessageObject.setReactions(item, reactions, ownReaction);
				objects.put(key, item);
				versions.put(key, signature);
			}
			row.object = item;
			row.version = signature + ":" + row.selected + ":" + row.selecting;
			// The avatar string is added to the row version, so a changed profile picture redraws
			// the row even when the message object is reused.
			var profile = NearbyPeerActivity.card(session, sender).optString("avatar", "seed:" + sender);
			row.avatar = new NearbyAvatar(profile);
			row.version += ":" + profile;
			// Photos, videos, round videos and type 9 get a preview path only when the media file
			// exists; type 1 uses the file itself and the rest use the mesh preview, which must
			// also be a non-empty file.
			if (path != null && path.isFile() && (item.isVideo() || item.isRoundVideo() || item.type == 1 || item.type == 9)) {
				var preview = item.type == 1 ? path : session.mesh.preview(content.optString("hash"));
				if (preview.isFile() && preview.length() > 0) row.previewPath = preview.getAbsolutePath();
			}
			rows.add(row);
		}
	}
	/**
	 * Runs on the UI thread; if the list is mid-layout the work is retried through refresh() on
	 * the list's next post instead of changing rows under the layout.
	 */
	private void rebuild() {
		if (list.isComputingLayout()) {
			list.post(this::refresh);
			return;
		}
		// true when the list is scrolled up from the newest message
		boolean bottom = list.canScrollVertically(1);
		rows.clear();
		// A message without structured content becomes a text kind; the delivered state is the
		// higher of the stored flag and the receipt state, so either source can mark it delivered.
		if (direct()) for (var message : session.inbox.messages) if (peer.equals(message.peer)) try {
			var content = message.content == null ? new JSONObject().put("kind", "text").put("text", message.text) : NearbyProfile.copy(message.content);
			content.put("login", message.outgoing ? NearbySettings.login() : NearbyPeerActivity.card(session, peer).optString("name", peer)).put("reply", message.reply).put("quote", message.quote);
			add(message.id, message.outgoing ? session.identity() : peer, message.at, content, message.outgoing, Math.max(message.delivered ? 1 : 0, session.receipts.state("dm:" + peer, message.id)), message.failed, message.edited, message.pinned, message.reactions, message.myReaction);
		} catch (Exception ignored) {}
		// The loop variable named group is a timeline entry, so the conversation's group id is
		// read as this.group here.
		if (!direct()) for (var group : session.parties.timeline(party, this.group).entries.values()) {
			add(group.original.id, group.original.sender, group.original.created, group.content, group.original.sender.equals(session.identity()), session.receipts.state("party:" + party + ":" + this.group, group.original.id), session.parties.failed.contains(group.original.id), group.edited, group.pinned, group.reactions, group.reactionFor(session.identity()));
		}
		// Other devices' live locations appear only while live and before their until time, and in
		// direct chats only the peer's own one.
		for (var location : session.locations.entrySet()) {
			var item = location.getValue();
			if (locationScope().equals(item.optString("scope")) && item.optBoolean("live") && item.optLong("until") > System.currentTimeMillis() && (!direct() || peer.equals(location.getKey()))) add("geo:" + location.getKey() + ":" + item.optString("track"), location.getKey(), item.optLong("started", item.optLong("at")), item, false, 0, false, false, false, java.util.Collections.emptyMap(), "");
		}
		var own = session.location.current();
		if (own != null && session.location.isBroadcasting() && locationScope().equals(own.optString("scope")) && (!direct() || session.location.sharingWith(peer))) add("geo:self:" + own.optString("track"), session.identity(), own.optLong("started"), own, true, 0, false, false, false, java.util.Collections.emptyMap(), "");
		// Each row's time is replaced with what NearbyMediaAlbum.at returns for its content before
		// sorting.
		for (var row : rows) if (row.content != null) row.at = NearbyMediaAlbum.at(row.content, row.at);
		// album members stay together, in album order
		rows.sort(Comparator.comparingLong((Row row) -> row.at).thenComparing(NearbyConversationActivity::rowGroupKey).
			thenComparingInt(row -> row.content == null ? 0 : row.content.optInt("album_index")).
			thenComparing(NearbyConversationActivity::rowKey));
		var calendar = Calendar.getInstance();
		String day = "";
		// A day separator is inserted before the first row of each calendar day, and i is advanced
		// past it; rows on days A, A, B become date A, row, row, date B, row.
		for (int i = 0; i < rows.size(); i++) {
			var row = rows.get(i);
			calendar.setTimeInMillis(row.at);
			var next = calendar.get(Calendar.YEAR) + ":" + calendar.get(Calendar.DAY_OF_YEAR);
			if (!next.equals(day)) {
				var date = new Row();
				date.key = "date:" + next;
				date.date = (int) (row.at / 1000);
				rows.add(i, date);
				i++;
				day = next;
			}
		}
		// Caches and the selection are pruned to keys still shown, so filtered or deleted messages
		// release their objects and drop out of selection.
		var alive = new HashSet<String>();
		for (var row : rows) alive.add(row.key);
		objects.keySet().retainAll(alive);
		versions.keySet().retainAll(alive);
		selected.retainAll(alive);
		// Reply headers are bound only when the target is among the current rows.
		for (var row : rows) if (row.content != null && row.object != null && !row.content.optString("reply").isEmpty()) {
			var target = objects.get(row.content.optString("reply"));
			if (target != null) projection.bindReply(row.object, target);
		}
		// Selection gets every content row except live locations, each with its reply and delete
		// actions.
		var selectionRows = new ArrayList<NearbyMessageSelection.Item>();
		for (var row : rows) if (row.content != null && !row.key.startsWith("geo:")) selectionRows.add(new NearbyMessageSelection.Item(row.key, row.content, row.mine, () -> replyTo(row), globally -> action(row, "delete", "", globally)));
		selection.sync(selectionRows);
		for (var row : rows) {
			row.selected = selected.contains(row.key);
			row.selecting = !selected.isEmpty() && row.content != null && !row.key.startsWith("geo:");
		}
		if (!initialReply.isEmpty()) for (var row : rows) if (initialReply.equals(row.key) && row.content != null) {
			initialReply = "";
			replyTo(row);
			break;
		}
		adapter.refresh();
		chat.historyChanged();
		updatePinnedMessages();
		// The reveal is posted so it runs after the adapter has laid out the new rows.
		if (initialPlaybackMessage != 0) {
			int messageId = initialPlaybackMessage;
			initialPlaybackMessage = 0;
			list.post(() -> revealPlayback(messageId));
		}
		// The reply bar is rebound each time because the target row or its name may have changed.
		if (!replyId.isEmpty()) updateReplyPreview();
		if (!bottom && !rows.isEmpty()) list.scrollToPosition(rows.size() - 1);
		var item = session.parties.party(party);
		// Party groups show the party title for the general group and the group name otherwise; a
		// missing party or group name falls back to the generic groups label.
		actionBar.setTitle(direct() ? NearbyPeerActivity.card(session, peer).optString("name", peer) : item == null ? LocaleController.getString(R.string.TgPartyGroups) : item.general.equals(group) ? item.title : item.groups.getOrDefault(group, LocaleController.getString(R.string.TgPartyGroups)));
		// Direct chats draw name and avatar in the custom header, so the plain action bar title is
		// cleared.
		if (privateHeader != null) {
			privateHeader.setTitle(NearbyPeerActivity.card(session, peer).optString("name", peer));
			privateHeader.getAvatarImageView().setImageDrawable(new NearbyAvatar(NearbyPeerActivity.card(session, peer).optString("avatar", "seed:" + peer)));
			actionBar.setTitle(null);
		}
		updateSubtitle();
		chat.composer.setEnabled(writable());
		chat.composer.getEditField().setEnabled(writable());
		chat.composer.getEditField().setHint(LocaleController.getString(writable() ? R.string.TypeMessage : R.string.TgNearbyBlocked));
		// Each rebuild of a direct chat marks the peer's messages as read.
		if (direct()) session.readPrivate(peer);
	}
	public static String rowKey(Row row) {
		return row.key;
	}
	/**
	 * Album rows share one key built from sender and album content, so rows with equal times stay
	 * together; other rows use their own key.
	 */
	public static String rowGroupKey(Row row) {
		return row.content != null && NearbyMediaAlbum.valid(row.content) ? NearbyMediaAlbum.key(row.sender, row.content) : row.key;
	}
	/**
	 * Direct chats show Typing only while the peer is online and the typing window is open, no
	 * subtitle when online and idle, and the offline text otherwise; party chats show encrypted or
	 * left depending on writable().
	 */
	private void updateSubtitle() {
		if (actionBar == null) return;
		var value = direct()
			? session.online(peer) ? (SystemClock.elapsedRealtime() < peerTypingUntil ? LocaleController.getString(R.string.Typing) : null) : LocaleController.getString(R.string.TgNearbyPrivateOffline)
			: LocaleController.getString(writable() ? R.string.TgPartyEncrypted : R.string.TgPartyLeft);
		if (privateHeader != null) {
			privateHeader.setSubtitle(value);
			privateHeader.getSubtitleTextView().setVisibility(value == null ? View.GONE : View.VISIBLE);
			actionBar.setSubtitle(null);
		} else actionBar.setSubtitle(value);
	}

	/**
	 * Debounces draft saves to 450 ms after the last change, only for direct chats whose draft has
	 * been restored.
	 */
	private void scheduleDraft() {
		if (direct() && draftRestored) {
			AndroidUtilities.cancelRunOnUIThread(draftSave);
			AndroidUtilities.runOnUIThread(draftSave, 450);
		}
	}

	/**
	 * Cancels any pending delayed save and writes at once, so pause and destroy do not lose the
	 * last edit; unchanged drafts are not resent.
	 */
	final void saveDraft() {
		AndroidUtilities.cancelRunOnUIThread(draftSave);
		if (!direct() || chat == null || !draftRestored) return;
		try {
			var value = new JSONObject().put("text", chat.composer.getEditField().getText().toString()).put("reply", replyId).put("quote", quote).toString();
			if (!value.equals(lastDraft)) {
				lastDraft = value;
				session.mesh.privateChatAction(peer, "draft", value);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Runs once per screen; the flag is set before the fields are filled, and lastDraft is set to
	 * the restored state so the first save does not repeat it.
	 */
	private void restoreDraft() {
		if (!direct() || chat == null || draftRestored) return;
		var peerItem = session.inbox.peer(peer);
		draftRestored = true;
		if (peerItem != null) {
			chat.composer.setFieldText(peerItem.draft);
			replyId = peerItem.draftReply;
			quote = peerItem.draftQuote;
			if (!replyId.isEmpty()) {
				updateReplyPreview();
				reply.setVisibility(View.VISIBLE);
			}
		}
		try {
			lastDraft = new JSONObject().put("text", chat.composer.getEditField().getText().toString()).put("reply", replyId).put("quote", quote).toString();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Back closes the message menu, then the search field, then the selection, and only then lets
	 * the chat layout decide.
	 */
	@Override
	public boolean onBackPressed(boolean finish) {
		if (!finish) return true;
		if (messagePopup != null && messagePopup.isShown()) {
			dismissMessageMenu();
			return false;
		}
		if (actionBar.isSearchFieldVisible()) {
			actionBar.closeSearchField();
			return false;
		}
		if (!selected.isEmpty()) {
			selection.clear();
			return false;
		}
		return chat == null || chat.back();
	}
	/**
	 * Registers for location updates, resumes read tracking and marks the direct chat as shown;
	 * onPause undoes each of these.
	 */
	@Override
	public void onResume() {
		session.location.attach(this);
		if (readTracker != null) readTracker.resumed();
		if (direct()) session.showPrivate(this, peer);
		super.onResume();
		if (chat != null) chat.resumed();
		AndroidUtilities.requestAdjustResize(getParentActivity(), classGuid);
		refresh();
	}
	/**
	 * The draft is flushed before the screen leaves, since the delayed save may not have run yet.
	 */
	@Override
	public void onPause() {
		dismissMessageMenu();
		saveDraft();
		session.location.detach(this);
		if (readTracker != null) readTracker.paused();
		if (direct()) session.hidePrivate(this);
		if (chat != null) chat.paused();
		super.onPause();
	}
	/**
	 * Releases the session, stops the typing timer, flushes the draft and unregisters the media
	 * target registered in createView.
	 */
	@Override
	public void onFragmentDestroy() {
		session.release(this);
		dismissMessageMenu();
		AndroidUtilities.cancelRunOnUIThread(typingExpired);
		saveDraft();
		if (selection != null) selection.destroy();
		if (readTracker != null) readTracker.destroy();
		if (chat != null) chat.destroy();
		NearbyNativeMedia.unregister(mediaTarget);
		if (direct()) session.hidePrivate(this);
		AndroidUtilities.removeAdjustResize(getParentActivity(), classGuid);
		super.onFragmentDestroy();
	}

	/**
	 * The attach alert is kept open across pause; other dialogs follow the base rule.
	 */
	@Override
	public boolean dismissDialogOnPause(Dialog dialog) {
		return !(dialog instanceof ChatAttachAlert) && super.dismissDialogOnPause(dialog);
	}

	@Override
	public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
		super.onActivityResultFragment(requestCode, resultCode, data);
		if (chat != null) chat.activityResult(requestCode, resultCode, data);
	}

	@Override public void changed() { refresh(); }
	@Override public void error(String kind) { onError(kind); }
	/**
	 * Set while party call media is being prepared; cleared by either preparation callback.
	 */
	private boolean preparingPartyCall;
	/**
	 * A typing notice from this peer opens a 6000 ms window and restarts the timer that clears it;
	 * location messages only trigger a refresh.
	 */
	@Override public void onDirect(String sender, JSONObject content) {
		if (direct() && peer.equals(sender) && content.optString("kind").equals("dm_typing")) {
			peerTypingUntil = SystemClock.elapsedRealtime() + 6000;
			updateSubtitle();
			AndroidUtilities.cancelRunOnUIThread(typingExpired);
			AndroidUtilities.runOnUIThread(typingExpired, 6000);
		} else if (content.optString("kind").startsWith("geo")) {
			refresh();
		}
	}
	/**
	 * Request code 964 is the one openPartyCall uses; other codes go to the chat layout.
	 */
	@Override public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResultFragment(requestCode, permissions, results);
		if (requestCode == 964) {
			session.release(this);
			if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) openPartyCall();
			return;
		}
		if (chat != null) chat.permissionsReturned(requestCode, permissions, results);
	}
	@Override public void onReceipts(NearbyReceipts.Snapshot value) { refresh(); }
	/**
	 * Only the change from visible to hidden closes the screen; draft saving is turned off first
	 * so onPause and destroy do not save into the hidden chat.
	 */
	@Override public void onInbox(NearbyInbox.Snapshot value) {
		if (!direct()) return;
		var item = value.peer(peer);
		boolean hidden = item != null && item.hidden;
		boolean hiddenNow = hidden && !privateChatHidden;
		privateChatHidden = hidden;
		if (hiddenNow) {
			draftRestored = false;
			AndroidUtilities.cancelRunOnUIThread(draftSave);
			session.hidePrivate(this);
			finishFragment();
		} else refresh();
	}
	@Override public void onParties(NearbyParties.Snapshot value) { if (!direct()) refresh(); }
	@Override public void onRoom(List members, List percent) { refresh(); }

	@Override public void onMediaReady() { refresh(); }
	/**
	 * Both callbacks filter to this conversation before clearing the composer.
	 */
	@Override public void onPrivateSent(String recipient, String messageId) { if (direct() && peer.equals(recipient)) sent(); }
	@Override public void onPartySent(String chat, String messageId, String media) { if (!direct() && party.equals(chat)) sent(); }
	/**
	 * Clears the composer and reply only when its trimmed text still equals what was sent, so text
	 * typed after sending is kept.
	 */
	private void sent() {
		String text = sentText;
		sentText = null;
		if (text != null && chat != null && chat.composer.getEditField().getText().toString().trim().equals(text.trim())) {
			chat.composer.setFieldText("");
			clearReply();
		}
	}
	/**
	 * Adds sender, time, content and flags to the adapter entry; date separators leave content
	 * null.
	 */
	private static final class Row extends GroupChatSource.Entry {
		String sender;
		long at;
		JSONObject content;
		boolean mine, pinned;
	}
}
