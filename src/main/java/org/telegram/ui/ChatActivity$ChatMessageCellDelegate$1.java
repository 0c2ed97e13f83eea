package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ShareDialogCell;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ShareAlert;
import org.telegram.ui.Components.UndoView;
import org.telegram.ui.Stories.recorder.StoryEntry;
import org.telegram.ui.Stories.recorder.StoryRecorder;

/**
 * Share sheet opened from a chat message cell. It adds reposting the message, or its whole album,
 * as a story, and shows feedback in the chat after sending.
 */
class ChatActivity$ChatMessageCellDelegate$1 extends ShareAlert {
    final ChatActivity.ChatMessageCellDelegate delegate;
    final boolean includeStory;
    final MessageObject messageObject;

    ChatActivity$ChatMessageCellDelegate$1(ChatActivity.ChatMessageCellDelegate delegate, Context context, ChatActivity activity, ArrayList<MessageObject> objects, String exportedMessageLink, String shareMessage, boolean openChannel, String copyLink, String quote, boolean feedbackButton, boolean searchLink, boolean copyLinkOption, Integer restrictedText, Theme.ResourcesProvider resourcesProvider, boolean includeStory, MessageObject messageObject) {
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
                    ChatActivity$ChatMessageCellDelegate$1.this.showRepostedBulletin(peerId);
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
            ChatActivity.undoView(this.delegate.activity).showWithAction(0, UndoView.ACTION_FWD_MESSAGES, Integer.valueOf(count), Integer.valueOf(dids.size()), null, null);
        }
    }
}
