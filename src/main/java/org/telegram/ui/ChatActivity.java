/*
 * Runs one chat's screen by keeping the loaded history in linked structures: the id-sorted
 * messages list, the messagesById map, and the rows list that rebuild derives from them with date
 * headers and album groups, which the adapter reads through source. Pages come from
 * messages.getHistory requests or, for ClientAdvertiserChannel dialogs, from messagesDidLoad
 * notifications matched by loadRequestId and classGuid. Both paths end in mergeObjects, which
 * replaces duplicates, re-sorts, links replies, rebuilds rows, reports the read mark and decides
 * scrolling. Observers registered in onFragmentCreate and removed in onFragmentDestroy keep
 * history, reactions, files, playback and header current. Cell taps come back through
 * ChatMessageCellDelegate.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.ClientAdvertiserChannel;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessageTranslation;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.SpeechController;
import org.telegram.messenger.SpeechTimeline;
import org.telegram.messenger.StreamingMedia;
import org.telegram.messenger.TgRuStickerCatalog;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.ShareDialogCell;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChatActivityEnterView;
import org.telegram.ui.Components.ChatAttachAlert;
import org.telegram.ui.Components.ChatAttachAlertDocumentLayout;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.GroupChatListView;
import org.telegram.ui.Components.GroupChatMessagesAdapter;
import org.telegram.ui.Components.GroupChatSource;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ReactionsContainerLayout;
import org.telegram.ui.Components.ShareAlert;
import org.telegram.ui.Components.SizeNotifierFrameLayout;
import org.telegram.ui.Components.UndoView;
import org.telegram.ui.Stories.recorder.StoryEntry;
import org.telegram.ui.Stories.recorder.StoryRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The chat of a main account with a user or a group: its history, paged from the server (or from a
 * local advertiser channel), newest at the bottom; the composer; the header that opens the profile.
 */
public class ChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * PAGE is the number of messages asked for per request; PICK_DOCUMENT is the request code the
     * system document picker answers with in onActivityResultFragment.
     */
    private static final int PAGE = 50, PICK_DOCUMENT = 8874;
    /**
     * Playback events, registered and removed in loops alongside the other observers;
     * didReceivedNotification answers each by invalidating the visible cells so progress and play
     * state repaint.
     */
    private static final int[] PLAYER_EVENTS = {NotificationCenter.messagePlayingDidStart, NotificationCenter.messagePlayingPlayStateChanged,
            NotificationCenter.messagePlayingProgressDidChanged, NotificationCenter.messagePlayingDidReset};

    public ChatActivityEnterView chatActivityEnterView;
    private TextView replyBar;
    private long dialogId;
    private TLRPC.User currentUser;
    private TLRPC.Chat currentChat;
    private int startMessageId;
    private GroupChatListView chatListView;
    private GroupChatMessagesAdapter adapter;
    private ChatAvatarContainer avatarContainer;
    private UndoView undoView;
    private ChatAttachAlert attachAlert;
    private SizeNotifierFrameLayout contentView;
    /**
     * messages is re-sorted by ascending id after each merge, and messagesById maps the same
     * objects by id. mergeObjects and messageReceivedByServer remove a replaced object from both,
     * so the two stay in step.
     */
    private final ArrayList<MessageObject> messages = new ArrayList<>();
    private final HashMap<Integer, MessageObject> messagesById = new HashMap<>();
    /**
     * Cleared and refilled by rebuild from messages, so album groups never hold a message that
     * left the history.
     */
    private final LongSparseArray<MessageObject.GroupedMessages> groupedMessagesMap = new LongSparseArray<>();
    /**
     * What the adapter shows, in display order: a date header entry before each new day, then a
     * message entry per message.
     */
    private final ArrayList<GroupChatSource.Entry> rows = new ArrayList<>();
    private final GroupChatSource source = new GroupChatSource() {
        @Override public int size() { return rows.size(); }
        @Override public Entry entry(int position) { return rows.get(position); }
        // True for a basic group (a chat that is not a channel) and for a megagroup; false for
        // users and broadcast channels. && binds tighter than ||, so each side is one complete
        // case.
        @Override public boolean isGroup() { return currentChat != null && !ChatObject.isChannel(currentChat) || currentChat != null && currentChat.megagroup; }
    };
    /**
     * loading stops overlapping page loads; endReached stops paging further back; scrollOnLoad
     * asks the next merge to jump, to the opening message or to the bottom.
     */
    private boolean loading, endReached, scrollOnLoad = true;
    /**
     * requestToken is the latest getHistory request; loadRequestId numbers advertiser-channel
     * loads so that late replies to earlier ones are dropped; readMaxId is the highest id already
     * reported as read.
     */
    private int requestToken, loadRequestId, readMaxId;
    /** The voice, music or round message whose tap waits for its file, to play once it is here. */
    private MessageObject playOnLoad;

    public ChatActivity(Bundle args) {
        super(args);
    }

    public long getDialogId() {
        return dialogId;
    }

    /** The messages read aloud from {@code seed} on: this chat's history, paged further as needed. */
    public SpeechTimeline.Source speechSource(MessageObject seed) {
        // The history is copied, so merges made after this call do not change what the timeline
        // starts from.
        return new SpeechTimeline.Telegram(currentAccount, dialogId, 0, new ArrayList<>(messages), seed);
    }

    /** The albums of the loaded history by group id. */
    static LongSparseArray<MessageObject.GroupedMessages> groupedMessagesMap(ChatActivity activity) {
        // Lets MessageShareAlert find an album's messages when reposting it as a story.
        return activity.groupedMessagesMap;
    }

    static UndoView undoView(ChatActivity activity) {
        // Lets MessageShareAlert reach the undo bar after createUndoView has made it.
        return activity.undoView;
    }

    /** Makes the undo bar at the bottom of the chat, once. */
    public void createUndoView() {
        // Does nothing before createView has made contentView and on repeat calls, so
        // MessageShareAlert.onSend can call it on every send.
        if (undoView != null || contentView == null) return;
        undoView = new UndoView(contentView.getContext());
        // The 60dp bottom margin keeps the bar above the composer.
        contentView.addView(undoView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -2f, Gravity.BOTTOM, 8, 0, 8, 60));
    }

    @Override
    public boolean onFragmentCreate() {
        // chat_id takes precedence over user_id, which takes precedence over enc_id; message_id is
        // optional and 0 means open at the newest message.
        Bundle args = arguments == null ? new Bundle() : arguments;
        long userId = args.getLong("user_id", 0), chatId = args.getLong("chat_id", 0);
        int encId = args.getInt("enc_id", 0);
        startMessageId = args.getInt("message_id", 0);
        if (chatId != 0) {
            // Group and channel dialogs use the negated chat id, for example chat 42 becomes
            // dialog -42; openProfile and showRepostedBulletin negate it back.
            dialogId = -chatId;
            currentChat = getMessagesController().getChat(chatId);
            // Returning false here aborts creation before any observer is registered, so there is
            // nothing to undo.
            if (currentChat == null) return false;
        } else if (userId != 0) {
            dialogId = userId;
            currentUser = getMessagesController().getUser(userId);
            if (currentUser == null) return false;
        } else if (encId != 0) {
            dialogId = DialogObject.makeEncryptedDialogId(encId);
            TLRPC.EncryptedChat chat = getMessagesController().getEncryptedChat(encId);
            if (chat == null) return false;
            // The secret chat's partner is looked up, but creation goes on even if the user is not
            // cached, leaving currentUser null.
            currentUser = getMessagesController().getUser(chat.user_id);
        } else {
            return false;
        }
        NotificationCenter center = NotificationCenter.getInstance(currentAccount);
        center.addObserver(this, NotificationCenter.messagesDidLoad);
        center.addObserver(this, NotificationCenter.didReceiveNewMessages);
        center.addObserver(this, NotificationCenter.messageReceivedByServer);
        center.addObserver(this, NotificationCenter.updateInterfaces);
        center.addObserver(this, NotificationCenter.fileLoaded);
        center.addObserver(this, NotificationCenter.didUpdateReactions);
        // onFragmentDestroy removes this same set of ids; an id added here but not removed there
        // would keep calling a destroyed screen.
        for (int id : PLAYER_EVENTS) center.addObserver(this, id);
        // Called with true here and with false in onFragmentDestroy, bracketing the time this
        // dialog is open.
        getMessagesController().setLastVisibleDialogId(dialogId, false, true);
        // The first page is requested before createView runs; mergeObjects and rebuild accept a
        // null list view and adapter, and createView calls rebuild again.
        loadMessages(true);
        // Starts loading the emoji sets the message menu offers reactions from.
        TgRuStickerCatalog.getStarterReactions(currentAccount);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        NotificationCenter center = NotificationCenter.getInstance(currentAccount);
        center.removeObserver(this, NotificationCenter.messagesDidLoad);
        center.removeObserver(this, NotificationCenter.didReceiveNewMessages);
        center.removeObserver(this, NotificationCenter.messageReceivedByServer);
        center.removeObserver(this, NotificationCenter.updateInterfaces);
        center.removeObserver(this, NotificationCenter.fileLoaded);
        center.removeObserver(this, NotificationCenter.didUpdateReactions);
        for (int id : PLAYER_EVENTS) center.removeObserver(this, id);
        getMessagesController().setLastVisibleDialogId(dialogId, false, false);
        // Cancels the pending advertiser-channel load under its current request number.
        if (ClientAdvertiserChannel.isDialog(dialogId)) ClientAdvertiserChannel.cancel(currentAccount, dialogId, loadRequestId);
        // Cancels every getHistory request bound to classGuid, so no late reply merges into a
        // destroyed screen.
        getConnectionsManager().cancelRequestsForGuid(classGuid);
        if (chatActivityEnterView != null) chatActivityEnterView.onDestroy();
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        Theme.createChatResources(context, false);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the action bar's back button.
                if (id == -1) finishFragment();
            }
        });
        avatarContainer = new ChatAvatarContainer(context, this, false, getResourceProvider());
        avatarContainer.setOnClickListener(v -> openProfile());
        // Leaves 56dp for the back button on the left and 40dp on the right.
        actionBar.addView(avatarContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f, Gravity.TOP | Gravity.LEFT, 56, 0, 40, 0));
        actionBar.setChatAvatarContainer(avatarContainer);
        updateTitle();

        contentView = new SizeNotifierFrameLayout(context);
        contentView.setBackgroundImage(Theme.getCachedWallpaperNonBlocking(), Theme.isWallpaperMotion());
        fragmentView = contentView;
        chatListView = new GroupChatListView(context);
        chatListView.useMediaAlbums();
        // The list's 4dp top and bottom padding stays scrollable rather than clipping rows at the
        // edges.
        chatListView.setClipToPadding(false);
        chatListView.setPadding(0, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4));
        adapter = new GroupChatMessagesAdapter(currentAccount, source, new ChatMessageCellDelegate(this));
        chatListView.setAdapter(adapter);
        chatListView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView view, int dx, int dy) {
                // Scrolling upward into the top edge asks for the next older page; loadMessages
                // ignores the call while a load is running or after the end is reached.
                if (dy < 0 && !view.canScrollVertically(-1)) loadMessages(false);
            }
        });
        // Writing is off in advertiser-channel dialogs and in chats where sending is not allowed;
        // in a user chat outside those dialogs it is on.
        boolean canWrite = !ClientAdvertiserChannel.isDialog(dialogId) && (currentChat == null || ChatObject.canSendMessages(currentChat));
        // The 51dp bottom margin leaves room for the composer; when writing is off the list fills
        // the screen.
        contentView.addView(chatListView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 0, 0, canWrite ? 51 : 0));
        chatActivityEnterView = new ChatActivityEnterView(getParentActivity(), contentView, this, currentChat != null);
        chatActivityEnterView.setDialogId(dialogId, currentAccount);
        chatActivityEnterView.setDelegate(new ChatActivityEnterView.ChatActivityEnterViewDelegate() {
            @Override
            public void onMessageSend(CharSequence message, boolean notify, int scheduleDate, int ttl, long effectId) {
                // The reply is cleared and scrollOnLoad is set, so the newest page refetched by
                // loadNewest shows the sent message and jumps to the bottom.
                setReply(null);
                scrollOnLoad = true;
                loadNewest();
            }

            @Override
            public void didPressAttachButton() {
                openAttachAlert();
            }
        });
        chatActivityEnterView.setVisibility(canWrite ? View.VISIBLE : View.GONE);
        contentView.addView(chatActivityEnterView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        // The message being answered shows above the composer; a tap cancels the reply.
        replyBar = new TextView(context);
        replyBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        replyBar.setSingleLine(true);
        replyBar.setEllipsize(TextUtils.TruncateAt.END);
        replyBar.setTextColor(Theme.getColor(Theme.key_chat_inReplyNameText));
        replyBar.setBackgroundColor(Theme.getColor(Theme.key_chat_messagePanelBackground));
        replyBar.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(16), AndroidUtilities.dp(10));
        replyBar.setVisibility(View.GONE);
        replyBar.setOnClickListener(v -> setReply(null));
        // The 51dp margin places the reply bar just above the composer.
        contentView.addView(replyBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 0, 0, 0, 51));
        // Swipe-to-reply is installed only when the composer is shown; every entry may be swiped.
        if (canWrite) chatListView.setSwipeReply(entry -> true, entry -> setReply(((GroupChatSource.Entry) entry).object));
        createUndoView();
        // Fills rows from messages that may have arrived before the view existed.
        rebuild();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chatActivityEnterView != null) chatActivityEnterView.onResume();
        AndroidUtilities.requestAdjustResize(getParentActivity(), classGuid);
        // Refreshes only after history exists; otherwise the first load started in
        // onFragmentCreate is still on its way.
        if (!messages.isEmpty()) loadNewest();
        markRead();
    }

    /** Tells the server the chat was read up to its newest loaded message, while it is shown. */
    private void markRead() {
        // Nothing is reported while paused, before any message is loaded, or in advertiser-channel
        // dialogs.
        if (isPaused() || messages.isEmpty() || ClientAdvertiserChannel.isDialog(dialogId)) return;
        int max = messages.get(messages.size() - 1).getId();
        // readMaxId keeps reports from repeating: with newest id 120 already reported nothing is
        // sent; when 121 arrives one request goes out.
        if (max <= readMaxId) return;
        readMaxId = max;
        getMessagesController().markDialogAsRead(dialogId, max, 0, 0, false, 0, 0, true, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (chatActivityEnterView != null) chatActivityEnterView.onPause();
        if (undoView != null) undoView.hide(false);
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        if (chatActivityEnterView != null && chatActivityEnterView.isPopupShowing()) {
            if (invoked) chatActivityEnterView.hidePopup(true);
            return false;
        }
        return super.onBackPressed(invoked);
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (chatActivityEnterView != null) chatActivityEnterView.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        if (attachAlert != null) attachAlert.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
    }

    /** A picked document is sent; a camera picture or video (codes 1 and 14) goes back to the attach sheet. */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results that arrive when no attach sheet has been opened, are
        // ignored.
        if (resultCode != Activity.RESULT_OK || attachAlert == null) return;
        if (requestCode != PICK_DOCUMENT) {
            attachAlert.onActivityResultFragment(requestCode, data, null);
        } else if (data != null && data.getData() != null) {
            // Only file: URIs give a path; any other scheme is sent by URI with a null path.
            // Picked documents go as files with an empty caption.
            sendAttachment("file".equals(data.getData().getScheme()) ? data.getData().getPath() : null, data.getData(), true, "");
            attachAlert.dismiss(true);
        }
    }

    /**
     * The attach sheet, as in the Max and nearby chats: gallery and camera pictures go as photos,
     * videos, files and music as files, each through SendMessagesHelper.
     */
    private void openAttachAlert() {
        if (getParentActivity() == null) return;
        attachAlert = new ChatAttachAlert(getParentActivity(), this, false, false);
        attachAlert.setDialogId(dialogId);
        attachAlert.setAllowEnterCaption(true);
        // setExternalMediaOnly(true) is set before init below.
        attachAlert.setExternalMediaOnly(true);
        attachAlert.setDocumentsDelegate(new ChatAttachAlertDocumentLayout.DocumentSelectActivityDelegate() {
            @Override
            public void didSelectFiles(ArrayList<String> files, String caption, ArrayList<MessageObject> fmessages, ArrayList<String> originalPaths, boolean notify, int scheduleDate, int videoTimestamp, long effectId, boolean invertMedia, long stars) {
                for (String path : files) sendAttachment(path, null, true, caption);
                attachAlert.dismiss(true);
            }

            @Override
            public void didSelectPhotos(ArrayList<SendMessagesHelper.SendingMediaInfo> photos, boolean notify, int scheduleDate, int videoTimestamp, long effectId) {
                for (SendMessagesHelper.SendingMediaInfo photo : photos) sendAttachment(photo.path, photo.uri, photo.isVideo, photo.caption);
                attachAlert.dismiss(true);
            }

            @Override
            public void startDocumentSelectActivity() {
                // Any openable MIME type is allowed; the choice comes back to
                // onActivityResultFragment under PICK_DOCUMENT.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_DOCUMENT);
            }
        });
        attachAlert.setDelegate(new ChatAttachAlert.ChatAttachViewDelegate() {
            @Override
            public void didPressedButton(int button, boolean arg, boolean notify, int scheduleDate, int videoTimestamp, long effectId, boolean invertMedia, boolean forceDocument, long stars) {
                // Only button 7 is sent from here; any other button goes back to the sheet's own
                // handling.
                if (button != 7) {
                    attachAlert.dismissWithButtonClick(button);
                    return;
                }
                // The caption typed in the sheet goes with the first picture.
                String caption = attachAlert.getCommentView().getText().toString();
                HashMap<Object, Object> selected = attachAlert.getPhotoLayout().getSelectedPhotos();
                for (Object key : attachAlert.getPhotoLayout().getSelectedPhotosOrder()) {
                    // Keys that do not map to a PhotoEntry are skipped; sending follows the order
                    // of selection.
                    if (!(selected.get(key) instanceof MediaController.PhotoEntry)) continue;
                    MediaController.PhotoEntry photo = (MediaController.PhotoEntry) selected.get(key);
                    // Videos go as files from their path; pictures go as photos from imagePath
                    // when it is set, else from path.
                    sendAttachment(photo.isVideo || photo.imagePath == null ? photo.path : photo.imagePath, null, photo.isVideo, caption);
                    caption = "";
                }
                attachAlert.dismiss(true);
            }

            @Override
            public void sendAudio(ArrayList<MessageObject> audios, CharSequence caption, boolean notify, int scheduleDate, int videoTimestamp, long effectId, boolean invertMedia, long stars) {
                // Each audio is sent as a file from its attachPath, and the same caption goes with
                // each one.
                for (MessageObject audio : audios) sendAttachment(audio.messageOwner.attachPath, null, true, caption == null ? "" : caption.toString());
                attachAlert.dismiss(true);
            }

            @Override
            public void onCameraOpened() {
            }
        });
        attachAlert.init();
        // Gallery photos are loaded after init, before the sheet is shown.
        attachAlert.getPhotoLayout().loadGalleryPhotos();
        showDialog(attachAlert);
    }

    /** Sends a photo, or a file when document, from path or else uri, to this chat. */
    private void sendAttachment(String path, Uri uri, boolean document, String caption) {
        // The document flag alone decides between sending as a photo and sending as a file; path
        // is used when given, else uri.
        SendMessagesHelper.prepareSendingPhoto(AccountInstance.getInstance(currentAccount), path, null, uri, dialogId, null, null, null, null, null, null, null, 0, null, null, true, 0, 0, 0, document, caption, null, 0, 0, 0, null);
    }

    private void updateTitle() {
        if (avatarContainer == null) return;
        AvatarDrawable avatar = new AvatarDrawable();
        if (currentUser != null) {
            // The user's own chat gets the saved-messages title and avatar type; other users get
            // their name.
            avatarContainer.setTitle(UserObject.isUserSelf(currentUser) ? LocaleController.getString(R.string.SavedMessages) : UserObject.getUserName(currentUser));
            if (UserObject.isUserSelf(currentUser)) avatar.setAvatarType(AvatarDrawable.AVATAR_TYPE_SAVED);
            avatarContainer.getAvatarImageView().getImageReceiver().setForUserOrChat(currentUser, avatar);
            // The subtitle shows last-seen time only when the status expiry is positive and the
            // chat is not the user's own; otherwise it is blank.
            avatarContainer.setSubtitle(currentUser.status != null && currentUser.status.expires > 0 && !UserObject.isUserSelf(currentUser)
                    ? LocaleController.formatDateOnline(currentUser.status.expires, null) : "");
        } else if (currentChat != null) {
            avatarContainer.setTitle(currentChat.title);
            avatar.setInfo(currentChat.id, currentChat.title, null);
            avatarContainer.getAvatarImageView().setImageDrawable(avatar);
            avatarContainer.setSubtitle("");
        }
    }

    private void openProfile() {
        Bundle args = new Bundle();
        // A chat with a user opens that user; otherwise the chat id is recovered by negating
        // dialogId.
        if (currentUser != null) args.putLong("user_id", currentUser.id);
        else args.putLong("chat_id", -dialogId);
        ProfileActivity profile = new ProfileActivity(args);
        profile.setCurrentAccount(currentAccount);
        presentFragment(profile);
    }

    // ─── History ─────────────────────────────────────────────────────────

    /** Loads the first page (around the opening message when there is one) or the next older page. */
    private void loadMessages(boolean first) {
        // One load at a time; older pages stop once endReached is set, while the first load is not
        // held back by it.
        if (loading || !first && endReached) return;
        loading = true;
        // The first load starts at startMessageId (0 asks for the newest); older pages start at
        // messages.get(0), the oldest loaded id, since the list is ascending.
        int offsetId = first ? startMessageId : messages.isEmpty() ? 0 : messages.get(0).getId();
        boolean around = first && startMessageId != 0;
        ClientAdvertiserChannel channel = ClientAdvertiserChannel.isDialog(dialogId) ? ClientAdvertiserChannel.get(currentAccount, dialogId) : null;
        if (ClientAdvertiserChannel.isDialog(dialogId)) {
            if (channel == null) {
                loading = false;
                endReached = true;
                return;
            }
            loadRequestId++;
            // The reply arrives as messagesDidLoad tagged with this loadRequestId and classGuid;
            // loading stays true until then.
            channel.load(PAGE, offsetId, around ? 3 : 0, 0, loadRequestId, classGuid);
            return;
        }
        TLRPC.TL_messages_getHistory request = new TLRPC.TL_messages_getHistory();
        request.peer = getMessagesController().getInputPeer(dialogId);
        request.offset_id = offsetId;
        request.limit = PAGE;
        // When opening at a message, the window shifts by half a page (-25 with limit 50), so the
        // page spans both sides of startMessageId.
        request.add_offset = around ? -PAGE / 2 : 0;
        requestToken = getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loading = false;
            // loading is cleared even on error, so a later scroll can try again; a response that
            // is not a messages list changes nothing else.
            if (!(response instanceof TLRPC.messages_Messages)) return;
            TLRPC.messages_Messages result = (TLRPC.messages_Messages) response;
            // Senders and chats are stored before the messages are wrapped, so the new message
            // objects can resolve them.
            getMessagesController().putUsers(result.users, false);
            getMessagesController().putChats(result.chats, false);
            // A page shorter than PAGE means no older messages remain; pages fetched around a
            // message are not judged, since they reach both ways.
            if (!around && result.messages.size() < PAGE) endReached = true;
            merge(result.messages);
        }));
        // Binding to classGuid lets onFragmentDestroy cancel the request.
        getConnectionsManager().bindRequestToGuid(requestToken, classGuid);
    }

    /** Fetches the newest page again, so sent and received messages show up. */
    private void loadNewest() {
        // Advertiser-channel dialogs are not refetched here. With no offset the request returns
        // the newest PAGE messages, and loading and endReached are left alone.
        if (ClientAdvertiserChannel.isDialog(dialogId)) return;
        TLRPC.TL_messages_getHistory request = new TLRPC.TL_messages_getHistory();
        request.peer = getMessagesController().getInputPeer(dialogId);
        request.limit = PAGE;
        int token = getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof TLRPC.messages_Messages)) return;
            TLRPC.messages_Messages result = (TLRPC.messages_Messages) response;
            getMessagesController().putUsers(result.users, false);
            getMessagesController().putChats(result.chats, false);
            merge(result.messages);
        }));
        getConnectionsManager().bindRequestToGuid(token, classGuid);
    }

    private void merge(ArrayList<TLRPC.Message> loaded) {
        ArrayList<MessageObject> objects = new ArrayList<>();
        // Each server message is wrapped for this account before the shared merge step.
        for (TLRPC.Message message : loaded) objects.add(new MessageObject(currentAccount, message, true, true));
        mergeObjects(objects);
    }

    private void mergeObjects(ArrayList<MessageObject> loaded) {
        // Measured before rows change, so auto-scroll follows new messages only when the list was
        // already at its bottom; a missing list counts as at the bottom.
        boolean atBottom = chatListView == null || !chatListView.canScrollVertically(1);
        for (MessageObject object : loaded) {
            // Messages of other dialogs are skipped, except in advertiser-channel dialogs, where
            // every loaded message is taken.
            if (object.getDialogId() != dialogId && !ClientAdvertiserChannel.isDialog(dialogId)) continue;
            MessageObject old = messagesById.put(object.getId(), object);
            // A repeated id replaces the older object in both the map and the list rather than
            // adding a second row.
            if (old != null) messages.remove(old);
            messages.add(object);
            // Photos start downloading as they arrive; fileLoaded later rebuilds the rows to show
            // them.
            if (object.isPhoto()) loadMedia(object);
        }
        // Ascending ids put the oldest first and the newest last, which loadMessages and markRead
        // depend on.
        messages.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
        for (MessageObject object : messages) {
            // Replies are linked only to messages already loaded; an unresolved link stays null
            // and is tried again on each later merge.
            if (object.replyMessageObject == null && object.messageOwner.reply_to != null) {
                object.replyMessageObject = messagesById.get(object.messageOwner.reply_to.reply_to_msg_id);
            }
        }
        rebuild();
        markRead();
        if (chatListView == null || rows.isEmpty()) return;
        // Opening at a message jumps to it once, with a highlight. Otherwise a pending jump, or a
        // list that was at its bottom, moves to the last row.
        if (scrollOnLoad && startMessageId != 0) {
            scrollOnLoad = false;
            scrollToMessage(startMessageId, true);
        } else if (scrollOnLoad || atBottom) {
            scrollOnLoad = false;
            chatListView.scrollToPosition(rows.size() - 1);
        }
    }

    /** Rows: a date header before each day's first message, then the messages; albums by group id. */
    private void rebuild() {
        // rows and albums are rebuilt from scratch on each call, so entries for removed messages
        // disappear.
        rows.clear();
        groupedMessagesMap.clear();
        Calendar calendar = Calendar.getInstance();
        String day = "";
        for (MessageObject object : messages) {
            calendar.setTimeInMillis(object.messageOwner.date * 1000L);
            // The day key is year:day-of-year in local time; messages at 23:59 and 00:01 get
            // different keys, and the second opens a new date header.
            String next = calendar.get(Calendar.YEAR) + ":" + calendar.get(Calendar.DAY_OF_YEAR);
            if (!next.equals(day)) {
                day = next;
                GroupChatSource.Entry date = new GroupChatSource.Entry();
                date.key = "date:" + next;
                date.date = object.messageOwner.date;
                rows.add(date);
            }
            GroupChatSource.Entry entry = new GroupChatSource.Entry();
            entry.key = "m" + object.getId();
            entry.object = object;
            // The version changes when the edit date, send state, reaction count or local presence
            // of the media file changes, telling the adapter to redraw that row; messages without
            // media end in an empty part.
            entry.version = object.messageOwner.edit_date + ":" + object.messageOwner.send_state + ":" + (object.messageOwner.reactions == null ? 0 : object.messageOwner.reactions.results.size())
                    + ":" + (object.isPhoto() || object.getDocument() != null ? localFile(object) != null : "");
            rows.add(entry);
            long groupId = object.getGroupId();
            if (groupId != 0) {
                MessageObject.GroupedMessages group = groupedMessagesMap.get(groupId);
                if (group == null) {
                    group = new MessageObject.GroupedMessages();
                    group.groupId = groupId;
                    groupedMessagesMap.put(groupId, group);
                }
                group.messages.add(object);
            }
        }
        // Album layout is calculated only after all of its members have been added.
        for (int i = 0; i < groupedMessagesMap.size(); i++) groupedMessagesMap.valueAt(i).calculate();
        // The adapter is still null when a page merges before createView.
        if (adapter != null) adapter.refresh();
    }

    private void scrollToMessage(int id, boolean highlight) {
        // A linear search; an id that is not loaded leaves the list where it is.
        for (int i = 0; i < rows.size(); i++) {
            MessageObject object = rows.get(i).object;
            if (object == null || object.getId() != id) continue;
            chatListView.scrollToPosition(i);
            if (highlight) {
                int position = i;
                // Posted so the highlight runs after the scroll has laid out the target; a holder
                // that is not bound yet gets no highlight.
                chatListView.post(() -> {
                    androidx.recyclerview.widget.RecyclerView.ViewHolder holder = chatListView.findViewHolderForAdapterPosition(position);
                    if (holder != null && holder.itemView instanceof ChatMessageCell) ((ChatMessageCell) holder.itemView).setHighlightedAnimated();
                });
            }
            return;
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.messagesDidLoad) {
            // Only pages for this dialog that carry this screen's classGuid in args[11] are taken.
            if (args.length < 12 || !(args[0] instanceof Long) || (Long) args[0] != dialogId || !(args[11] instanceof Integer) || (Integer) args[11] != classGuid) return;
            // A reply carrying an older loadRequestId is dropped, so a superseded load cannot
            // clear loading or merge stale pages.
            if (args[10] instanceof Integer && (Integer) args[10] != loadRequestId) return;
            loading = false;
            // args[9] set to true marks the oldest end of the history.
            if (args[9] instanceof Boolean && (Boolean) args[9]) endReached = true;
            ArrayList<MessageObject> loaded = new ArrayList<>();
            if (args[2] instanceof ArrayList) for (Object item : (ArrayList<?>) args[2]) if (item instanceof MessageObject) loaded.add((MessageObject) item);
            mergeObjects(loaded);
        } else if (id == NotificationCenter.didReceiveNewMessages) {
            if (args.length < 2 || !(args[0] instanceof Long) || (Long) args[0] != dialogId || !(args[1] instanceof ArrayList)) return;
            ArrayList<MessageObject> received = new ArrayList<>();
            for (Object item : (ArrayList<?>) args[1]) if (item instanceof MessageObject) received.add((MessageObject) item);
            mergeObjects(received);
        } else if (id == NotificationCenter.messageReceivedByServer) {
            if (args.length < 3 || !(args[2] instanceof TLRPC.Message)) return;
            TLRPC.Message message = (TLRPC.Message) args[2];
            if (MessageObject.getDialogId(message) != dialogId) return;
            if (args[0] instanceof Integer) {
                // The message under its previous id in args[0] is dropped, so the server's copy
                // does not show twice.
                MessageObject old = messagesById.remove((Integer) args[0]);
                if (old != null) messages.remove(old);
            }
            ArrayList<MessageObject> sent = new ArrayList<>();
            sent.add(new MessageObject(currentAccount, message, true, true));
            mergeObjects(sent);
        } else if (id == NotificationCenter.fileLoaded) {
            // A tapped voice or music message waiting for its file starts playing once the file is
            // local; each fileLoaded then rebuilds rows so version strings notice new files.
            if (playOnLoad != null && localFile(playOnLoad) != null) {
                MediaController.getInstance().playMessage(playOnLoad);
                playOnLoad = null;
            }
            rebuild();
        } else if (id == NotificationCenter.messagePlayingDidStart || id == NotificationCenter.messagePlayingPlayStateChanged
                || id == NotificationCenter.messagePlayingProgressDidChanged || id == NotificationCenter.messagePlayingDidReset) {
            // Each visible cell is redrawn so play state and progress update.
            for (int i = 0; chatListView != null && i < chatListView.getChildCount(); i++) chatListView.getChildAt(i).invalidate();
        } else if (id == NotificationCenter.didUpdateReactions) {
            // The reaction update replaces the message's reactions in place, then rebuild changes
            // that row's version.
            MessageObject object = (Long) args[0] == dialogId ? messagesById.get((Integer) args[1]) : null;
            if (object == null) return;
            object.messageOwner.reactions = (TLRPC.MessageReactions) args[2];
            rebuild();
        } else if (id == NotificationCenter.updateInterfaces) {
            if (currentUser != null) {
                // The cached user or chat is refreshed, and the old one is kept if the controller
                // no longer has it.
                TLRPC.User user = getMessagesController().getUser(currentUser.id);
                if (user != null) currentUser = user;
            } else if (currentChat != null) {
                TLRPC.Chat chat = getMessagesController().getChat(currentChat.id);
                if (chat != null) currentChat = chat;
            }
            updateTitle();
        }
    }

    // ─── Taps on messages ────────────────────────────────────────────────

    private ArrayList<MessageObject> mediaMessages() {
        ArrayList<MessageObject> media = new ArrayList<>();
        // Photos, videos and GIFs in history order form the list the viewer swipes through.
        for (MessageObject object : messages) if (object.isPhoto() || object.isVideo() || object.isGif()) media.add(object);
        return media;
    }

    private File localFile(MessageObject object) {
        // The sender's attachPath is tried first, then the download cache path; each must be an
        // existing file.
        if (!TextUtils.isEmpty(object.messageOwner.attachPath) && new File(object.messageOwner.attachPath).isFile()) return new File(object.messageOwner.attachPath);
        File file = FileLoader.getInstance(currentAccount).getPathToMessage(object.messageOwner);
        return file != null && file.isFile() ? file : null;
    }

    /** Downloads the message's photo or file unless it is here already; fileLoaded then draws its row again. */
    private void loadMedia(MessageObject object) {
        TLRPC.MessageMedia media = MessageObject.getMedia(object.messageOwner);
        // Nothing is fetched without media, in advertiser-channel dialogs, or when the file is
        // already local.
        if (media == null || ClientAdvertiserChannel.isDialog(dialogId) || localFile(object) != null) return;
        if (media.document != null) {
            FileLoader.getInstance(currentAccount).loadFile(media.document, object, 1, 0);
        } else if (media.photo != null) {
            // Picks the stored size closest to the screen's photo size.
            TLRPC.PhotoSize size = FileLoader.getClosestPhotoSizeWithSize(media.photo.sizes, AndroidUtilities.getPhotoSize());
            if (size != null) FileLoader.getInstance(currentAccount).loadFile(ImageLocation.getForPhoto(size, media.photo), object, null, 1, 0);
        }
    }

    private static ChatMessageCell findCell(View root, MessageObject message) {
        // Searches the view tree depth-first for the cell showing this exact object, compared by
        // identity.
        if (root instanceof ChatMessageCell && ((ChatMessageCell) root).getMessageObject() == message) return (ChatMessageCell) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            ChatMessageCell cell = findCell(((ViewGroup) root).getChildAt(i), message);
            if (cell != null) return cell;
        }
        return null;
    }

    private void openMedia(MessageObject object) {
        // Advertiser-channel media that is not local is fetched through the channel, and rows are
        // rebuilt when it arrives.
        if (ClientAdvertiserChannel.isDialog(dialogId) && localFile(object) == null && (object.isPhoto() || object.isVideo() || object.getDocument() != null)) {
            ClientAdvertiserChannel.download(object, this::rebuild);
            return;
        }
        // A video that is neither here nor streamed is downloaded first; fileLoaded then draws its row again.
        if (object.isVideo() && localFile(object) == null && !StreamingMedia.isTransport(object)) {
            loadMedia(object);
            return;
        }
        if (object.isVoice() || object.isMusic() || object.isRoundVideo()) {
            MediaController controller = MediaController.getInstance();
            // A tap pauses a message that is playing; otherwise it tries to play. When that fails
            // without a local file, the message is kept in playOnLoad and fetched, and fileLoaded
            // then plays it.
            if (controller.isPlayingMessage(object) && !controller.isMessagePaused()) controller.pauseMessage(object);
            else if (!controller.playMessage(object) && localFile(object) == null) loadMedia(playOnLoad = object);
            return;
        }
        if (object.isPhoto() || object.isVideo() || object.isGif()) {
            ArrayList<MessageObject> media = mediaMessages();
            PhotoViewer viewer = PhotoViewer.getInstance();
            viewer.setParentActivity(this);
            // The start index is clamped to 0 in case the message is not in the media list.
            viewer.openPhoto(media, Math.max(0, media.indexOf(object)), dialogId, 0, 0, new PhotoViewer.EmptyPhotoViewerProvider() {
                @Override
                public PhotoViewer.PlaceProviderObject getPlaceForPhoto(MessageObject item, TLRPC.FileLocation location, int index, boolean needPreview, boolean closing) {
                    ChatMessageCell cell = findCell(chatListView, item);
                    // An item with no cell on screen gets no place.
                    if (cell == null) return null;
                    int[] point = new int[2];
                    cell.getLocationInWindow(point);
                    PhotoViewer.PlaceProviderObject place = new PhotoViewer.PlaceProviderObject();
                    place.viewX = point[0];
                    place.viewY = point[1];
                    place.parentView = chatListView;
                    place.imageReceiver = cell.getPhotoImage();
                    place.radius = place.imageReceiver.getRoundRadius(true);
                    if (needPreview) place.thumb = place.imageReceiver.getBitmapSafe();
                    return place;
                }
            });
            return;
        }
        TLRPC.MessageMedia media = MessageObject.getMedia(object.messageOwner);
        // Contact cards open the shared user's profile.
        if (media instanceof TLRPC.TL_messageMediaContact && media.user_id != 0) {
            Bundle args = new Bundle();
            args.putLong("user_id", media.user_id);
            presentFragment(new ProfileActivity(args));
            return;
        }
        File file = localFile(object);
        // A missing file is downloaded; a local document opens in an outside viewer by its name
        // and MIME type.
        if (file == null) {
            loadMedia(object);
        } else if (object.getDocument() != null) {
            AndroidUtilities.openForView(file, FileLoader.getDocumentFileName(object.getDocument()), object.getDocument().mime_type, getParentActivity(), getResourceProvider(), false);
        }
    }

    private void showMenu(MessageObject object, View anchor) {
        if (getParentActivity() == null) return;
        ItemOptions options = ItemOptions.makeOptions(this, anchor == null ? fragmentView : anchor).setMinWidth(200);
        ArrayList<TLRPC.Document> starters = TgRuStickerCatalog.getStarterReactions(currentAccount);
        // The reaction row appears only for messages with a positive id, and only once the starter
        // set requested in onFragmentCreate has loaded.
        if (object.getId() > 0 && !starters.isEmpty()) {
            ReactionsContainerLayout reactions = new ReactionsContainerLayout(0, this, getParentActivity(), currentAccount, getResourceProvider());
            reactions.setCustomReactions(object, starters);
            reactions.setDelegate((view, reaction, longPress, addToRecent) -> {
                react(object, reaction.documentId);
                options.dismiss();
            });
            options.addView(reactions, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));
        }
        // Text messages copy their text; other messages copy their caption.
        CharSequence text = object.type == MessageObject.TYPE_TEXT ? object.messageText : object.caption;
        if (!TextUtils.isEmpty(text)) {
            options.add(R.drawable.msg_copy, LocaleController.getString(R.string.Copy), () -> AndroidUtilities.addToClipboard(text));
        }
        // Offered for any readable text: without Premium, private text opens the speech settings.
        if (SpeechTimeline.eligible(object) && SpeechController.readable(object)) {
            options.add(R.drawable.msg_voice_headphones, LocaleController.getString(R.string.SpeechReadAloud), () -> SpeechController.read(this, object, false));
        }
        if (MessageTranslation.eligible(object)) {
            // After a translation is toggled or its language changed, every row is redrawn.
            Runnable shown = () -> adapter.notifyDataSetChanged();
            options.add(R.drawable.msg_message, MessageTranslation.label(object), () -> MessageTranslation.toggle(this, object, shown));
            options.add(R.drawable.msg_settings, LocaleController.getString(R.string.DirectTranslationLanguage), () -> MessageTranslation.choose(this, object, shown));
        }
        // Reply is offered only when the composer is shown and the message has a positive id.
        if (chatActivityEnterView.getVisibility() == View.VISIBLE && object.getId() > 0) {
            options.add(R.drawable.menu_reply, LocaleController.getString(R.string.Reply), () -> setReply(object));
        }
        if (object.canForwardMessage()) options.add(R.drawable.msg_forward, LocaleController.getString(R.string.Forward), () -> forward(object));
        if (canShare(object)) options.add(R.drawable.msg_share, LocaleController.getString(R.string.ShareFile), () -> share(object));
        options.show();
    }

    /** Sends the reaction with this custom emoji; picking the one already chosen takes it back. */
    private void react(MessageObject object, long documentId) {
        TLRPC.TL_messages_sendReaction req = new TLRPC.TL_messages_sendReaction();
        req.peer = getMessagesController().getInputPeer(dialogId);
        req.msg_id = object.getId();
        boolean chosen = false;
        if (object.messageOwner.reactions != null) {
            // The reaction counts as chosen when any result with this document id is marked
            // chosen.
            for (TLRPC.ReactionCount count : object.messageOwner.reactions.results) chosen |= count.chosen && count.reaction.document_id == documentId;
        }
        if (!chosen) {
            TLRPC.TL_reactionCustomEmoji reaction = new TLRPC.TL_reactionCustomEmoji();
            reaction.document_id = documentId;
            req.reaction.add(reaction);
        }
        getConnectionsManager().sendRequest(req, (response, error) -> {
            // Updates from the server are applied so that the reaction change can reach the chat.
            if (response instanceof TLRPC.Updates) getMessagesController().processUpdates((TLRPC.Updates) response, false);
        });
    }

    private boolean canShare(MessageObject object) {
        if (object.messageOwner.action != null || object.isSponsored() || !object.canForwardMessage()) return false;
        // Sharing is allowed for messages of broadcast channels and for any photo or video, but
        // never for service, sponsored or unforwardable messages.
        return ChatObject.isChannel(currentChat) && !currentChat.megagroup || object.isPhoto() || object.isVideo();
    }

    /**
     * Forward: a chat of this account gets the message (or its album) by messages.forwardMessages;
     * one of another account, Max or nearby gets a copy once its files are here; the picker then closes.
     */
    private void forward(MessageObject object) {
        // The whole album is collected before the picker opens, so every path below sends the same
        // messages.
        ArrayList<MessageObject> objects = albumOf(object);
        ForwardingMessages.pick(this, (picker, target, monoForumPeer) -> ForwardingMessages.confirm(picker, target, () -> {
            // A plain chat of this account is forwarded server-side by message ids, after any
            // paid-message confirmation.
            if (target.max == null && target.peer == null && target.account == currentAccount) {
                ArrayList<Integer> ids = new ArrayList<>();
                for (MessageObject item : objects) ids.add(item.getId());
                AlertsCreator.ensurePaidMessageConfirmation(target.account, target.id, objects.size(), stars -> {
                    ShareAlert.forward(currentAccount, dialogId, ids, target.id);
                    ForwardingMessages.closePicker(picker);
                });
                return;
            }
            // Other targets first get prepared copies; the picker closes once sending has been
            // handed off.
            ForwardingMessages.prepare(picker, target, objects, ready -> {
                ForwardingMessages.Prepared prepared = (ForwardingMessages.Prepared) ready;
                Runnable done = () -> ForwardingMessages.closePicker(picker);
                if (target.max != null || target.peer != null) {
                    ForwardingMessages.sendOther(picker, prepared, monoForumPeer, done);
                    return;
                }
                AlertsCreator.ensurePaidMessageConfirmation(target.account, target.id, objects.size(), stars -> {
                    prepared.sendTelegram(picker, objects, false, true, 0, stars, ForwardingMessages.topicMessage(target, monoForumPeer), 0, null);
                    done.run();
                });
            });
        }));
    }

    /** Makes the composer's next text answer the message (null: no reply) and shows it above the composer. */
    private void setReply(MessageObject object) {
        // The composer reads this field when sending, and onMessageSend clears it through
        // setReply(null).
        chatActivityEnterView.replyingMessageObject = object;
        replyBar.setVisibility(object == null ? View.GONE : View.VISIBLE);
        if (object == null) return;
        CharSequence text = object.type == MessageObject.TYPE_TEXT ? object.messageText : object.caption;
        // A message with no text or caption shows an ellipsis instead.
        replyBar.setText(LocaleController.formatString(R.string.ReplyTo, TextUtils.isEmpty(text) ? "\u2026" : text.toString()));
    }

    /** The messages of the message's album, or the message alone. */
    private ArrayList<MessageObject> albumOf(MessageObject object) {
        ArrayList<MessageObject> objects = new ArrayList<>();
        // A message whose album is missing from the map is returned alone.
        MessageObject.GroupedMessages group = object.getGroupId() != 0 ? groupedMessagesMap.get(object.getGroupId()) : null;
        if (group != null) objects.addAll(group.messages);
        else objects.add(object);
        return objects;
    }

    /** The share sheet for the message, or its whole album; media can also be reposted as a story. */
    private void share(MessageObject object) {
        if (getParentActivity() == null) return;
        ArrayList<MessageObject> objects = albumOf(object);
        // Only photos and videos offer the story repost.
        boolean story = object.isPhoto() || object.isVideo();
        showDialog(new MessageShareAlert(new ChatMessageCellDelegate(this), getParentActivity(), this, objects,
                null, null, false, null, null, false, false, false, null, getResourceProvider(), story, object));
    }

    /** What the list's cells ask of the chat. */
    static class ChatMessageCellDelegate implements GroupChatMessagesAdapter.Actions {
        /**
         * Each action goes back to this activity.
         */
        final ChatActivity activity;

        ChatMessageCellDelegate(ChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void open(GroupChatSource.Entry entry) {
            activity.openMedia(entry.object);
        }

        @Override
        public void menu(GroupChatSource.Entry entry) {
            activity.showMenu(entry.object, null);
        }

        @Override
        public void menu(GroupChatSource.Entry entry, View anchor) {
            activity.showMenu(entry.object, anchor);
        }

        @Override
        public void select(GroupChatSource.Entry entry, View anchor) {
            activity.showMenu(entry.object, anchor);
        }

        /** Sending reactions is not offered by this client's server requests; existing ones only show. */
        @Override
        public void reaction(GroupChatSource.Entry entry, String reaction) {
        }

        @Override
        public void profile(GroupChatSource.Entry entry) {
            TLRPC.Peer from = entry.object.messageOwner.from_id;
            // Messages without a user sender open nothing.
            if (from == null || from.user_id == 0) return;
            Bundle args = new Bundle();
            args.putLong("user_id", from.user_id);
            ProfileActivity profile = new ProfileActivity(args);
            profile.setCurrentAccount(activity.currentAccount);
            activity.presentFragment(profile);
        }

        /** Votes need a server request this client does not send; the poll shows its results. */
        @Override
        public void vote(GroupChatSource.Entry entry, int option) {
        }

        @Override
        public void reply(GroupChatSource.Entry entry, int messageId) {
            // Tapping a quoted reply scrolls to and highlights the original when it is loaded.
            activity.scrollToMessage(messageId, true);
        }

        @Override
        public boolean canShare(GroupChatSource.Entry entry) {
            return activity.canShare(entry.object);
        }

        @Override
        public void share(GroupChatSource.Entry entry, View cell) {
            activity.share(entry.object);
        }
    }

    /**
     * Share sheet opened from a chat message cell. It adds reposting the message, or its whole album,
     * as a story, and shows feedback in the chat after sending.
     */
    static class MessageShareAlert extends ShareAlert {
        /**
         * The delegate gives the sheet its chat activity; messageObject is the message whose album
         * onShareStory reposts.
         */
        final ChatActivity.ChatMessageCellDelegate delegate;
        final boolean includeStory;
        final MessageObject messageObject;

        MessageShareAlert(ChatActivity.ChatMessageCellDelegate delegate, Context context, ChatActivity activity, ArrayList<MessageObject> objects, String exportedMessageLink, String shareMessage, boolean openChannel, String copyLink, String quote, boolean feedbackButton, boolean searchLink, boolean copyLinkOption, Integer restrictedText, Theme.ResourcesProvider resourcesProvider, boolean includeStory, MessageObject messageObject) {
            super(context, activity, objects, exportedMessageLink, shareMessage, openChannel, copyLink, quote, feedbackButton, searchLink, copyLinkOption, restrictedText, resourcesProvider);
            this.delegate = delegate;
            this.includeStory = includeStory;
            this.messageObject = messageObject;
            // Copied into the inherited field after super() has run, so the base sheet carries the
            // same story flag as this subclass.
            this.includeStoryFromMessage = includeStory;
        }

        @Override
        public void dismissInternal() {
            // Adjust-resize is restored for the chat before the base dismissal runs. The chat is
            // relaid out only when its input bar is visible.
            AndroidUtilities.requestAdjustResize(this.delegate.activity.getParentActivity(), this.delegate.activity.getClassGuid());
            super.dismissInternal();
            if (this.delegate.activity.chatActivityEnterView.getVisibility() == View.VISIBLE) {
                this.delegate.activity.getFragmentView().requestLayout();
            }
        }

        @Override
        protected void onShareStory(View view) {
            StoryRecorder.SourceView fromShareCell;
            MessageObject.GroupedMessages groupedMessages;
            if (view instanceof ShareDialogCell) {
                fromShareCell = StoryRecorder.SourceView.fromShareCell((ShareDialogCell) view);
            } else {
                fromShareCell = null;
            }
            ArrayList<MessageObject> messages = new ArrayList<>();
            // A non-zero group id marks an album, and all of its messages are reposted together. If
            // the group is not found in the map, only this message is reposted.
            if (this.messageObject.getGroupId() != 0) {
                groupedMessages = ChatActivity.groupedMessagesMap(this.delegate.activity).get(this.messageObject.getGroupId());
            } else {
                groupedMessages = null;
            }
            if (groupedMessages != null) {
                messages.addAll(groupedMessages.messages);
            } else {
                messages.add(this.messageObject);
            }
            // The close listener is set before openRepost, so closing always runs onPrepareClose.
            StoryRecorder instance = StoryRecorder.getInstance(this.delegate.activity.getParentActivity(), this.currentAccount);
            instance.setOnPrepareCloseListener((dialogId, runnable, reposted, peerId) ->
                    onPrepareClose(instance, view, dialogId, runnable, reposted, peerId));
            instance.openRepost(fromShareCell, StoryEntry.repostMessage(messages));
        }

        private void onPrepareClose(final StoryRecorder storyRecorder, final View view, Long dialogId, final Runnable runnable, Boolean reposted, final Long peerId) {
            // After a repost, the bulletin is posted to the UI thread, the sheet is dismissed, and the
            // recorder gets no source view to close towards. Otherwise it closes back onto the share
            // cell, but only while that cell is still attached.
            if (reposted.booleanValue()) {
                AndroidUtilities.runOnUIThread(new Runnable() {
                    public final void run() {
                        MessageShareAlert.this.showRepostedBulletin(peerId);
                    }
                });
                dismiss();
                storyRecorder.replaceSourceView(null);
            } else {
                StoryRecorder.SourceView sourceView = null;
                if ((view instanceof ShareDialogCell) && view.isAttachedToWindow()) {
                    sourceView = StoryRecorder.SourceView.fromShareCell((ShareDialogCell) view);
                }
                storyRecorder.replaceSourceView(sourceView);
            }
            // Runs in both branches, after the source view is replaced, so the recorder can finish
            // closing.
            AndroidUtilities.runOnUIThread(runnable);
        }

        private void showRepostedBulletin(Long peerId) {
            String title;
            TLRPC.Chat chat;
            // A negative peer id is looked up as a chat by its negated value, for example -42 becomes
            // getChat(42). Positive ids and unknown chats give an empty title, which selects the plain
            // profile text.
            if (peerId.longValue() < 0 && (chat = this.delegate.activity.getMessagesController().getChat(Long.valueOf(-peerId.longValue()))) != null) {
                title = chat.title;
            } else {
                title = "";
            }
            BulletinFactory.of(this.delegate.activity).createSimpleBulletin(R.raw.contact_check, AndroidUtilities.replaceTags(TextUtils.isEmpty(title) ? LocaleController.getString(R.string.RepostedToProfile) : LocaleController.formatString(R.string.RepostedToChannelProfile, title))).show();
        }

        @Override
        protected void onSend(LongSparseArray<TLRPC.Dialog> dids, int count, TLRPC.TL_forumTopic topic, boolean showToast) {
            this.delegate.activity.createUndoView();
            if (ChatActivity.undoView(this.delegate.activity) != null && showToast) {
                // With exactly one target that is the own user id, the tagged forward bulletin is
                // tried first, and the generic action is shown only if it returns false. With several
                // targets, the action gets id 0 and the target count. When showToast is false, nothing is
                // shown.
                if (dids.size() == 1) {
                    if (dids.valueAt(0).id != this.delegate.activity.getUserConfig().getClientUserId() || !BulletinFactory.of(this.delegate.activity).showForwardedBulletinWithTag(dids.valueAt(0).id, count)) {
                        ChatActivity.undoView(this.delegate.activity).showWithAction(dids.valueAt(0).id, UndoView.ACTION_FWD_MESSAGES, Integer.valueOf(count), topic, null, null);
                        return;
                    }
                    return;
                }
                // With several targets, the action gets id 0 and the number of targets as its
                // extra argument.
                ChatActivity.undoView(this.delegate.activity).showWithAction(0, UndoView.ACTION_FWD_MESSAGES, Integer.valueOf(count), Integer.valueOf(dids.size()), null, null);
            }
        }
    }
}
