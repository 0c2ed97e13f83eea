/*
 * A bottom sheet for sending messages, text or a link to several chats at once. The constructor
 * builds three parts: a header with an optional Copy button, a four-column grid fed from the
 * dialogs list, and either a notice that sending is not allowed or a comment row whose Send button
 * appears only while a chat is picked. loadDialogs rebuilds the dialogs list from
 * MessagesController, first when the sheet is built and again on each dialogsNeedReload
 * notification that arrives while the sheet is started. Tapping a tile toggles its entry in
 * selectedDialogs. send() runs each picked chat through the paid-message confirmation, and sendTo
 * forwards the account's stored messages by id through forward() while handing everything else to
 * SendMessagesHelper. While includeStoryFromMessage is set, every grid position is one more than
 * its index in dialogs.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ShareDialogCell;
import org.telegram.ui.LaunchActivity;

/**
 * The share sheet: a grid of the account's dialogs (Saved Messages first) to pick one or more, a
 * comment and Send, which forwards the account's own messages (others are sent again) into every
 * picked dialog, or sends the shared text when there are none. Copy puts the link into the
 * clipboard when one is given. With {@link #includeStoryFromMessage} the first tile opens
 * {@link #onShareStory}.
 */
public class ShareAlert extends BottomSheet implements NotificationCenter.NotificationCenterDelegate {

    /** Whether the first tile offers posting the messages as a story; read when the grid binds. */
    public boolean includeStoryFromMessage;

    /**
     * Supplies the random_id for each forwarded message; it is static because forward() is static.
     */
    private static final SecureRandom random = new SecureRandom();
    private final ArrayList<MessageObject> sendingMessages;
    private final String shareText;
    private final String link;
    private final boolean searchLinks;
    /**
     * After loadDialogs, index 0 always holds the account's own chat and the remaining entries
     * follow the controller's order.
     */
    private final ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();
    /**
     * Keyed by dialog id, so a second tap on the same chat removes it again; send() walks the keys
     * in LongSparseArray's ascending order.
     */
    private final LongSparseArray<TLRPC.Dialog> selectedDialogs = new LongSparseArray<>();
    private final RecyclerListView gridView;
    /**
     * Both this and commentView are null when restrictedText is given; send() reads commentView,
     * but it can only run from the Send button, which exists only in the other branch.
     */
    private final View sendLayout;
    private final EditTextBoldCursor commentView;

    /**
     * @param messages       the messages to send on, or null to share {@code shareText}
     * @param exportedLink   the messages' public link; {@code copyLink} wins when both are given
     * @param quote          text the comment starts with
     * @param searchLinks    whether links in sent texts get previews
     * @param restrictedText string resource shown instead of the comment and Send when sending is not allowed
     * openChannel, feedbackButton and copyLinkOption change nothing in this sheet.
     */
    public ShareAlert(Context context, BaseFragment fragment, ArrayList<MessageObject> messages, String exportedLink, String shareText, boolean openChannel,
                      String copyLink, String quote, boolean feedbackButton, boolean searchLinks, boolean copyLinkOption, Integer restrictedText,
                      Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        // Without a fragment, the account chosen by the base sheet is kept.
        if (fragment != null) currentAccount = fragment.getCurrentAccount();
        sendingMessages = messages;
        this.shareText = shareText;
        this.link = copyLink != null ? copyLink : exportedLink;
        this.searchLinks = searchLinks;
        fixNavigationBar();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout header = new FrameLayout(context);
        TextView title = new TextView(context);
        title.setText(LocaleController.getString(R.string.TgNearbyShareAction));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        header.addView(title, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 20, 0, 0, 0));
        // Without a link there is no Copy button, and the header shows only the title.
        if (link != null) {
            TextView copy = button(context, R.string.Copy);
            copy.setOnClickListener(v -> {
                AndroidUtilities.addToClipboard(link);
                dismiss();
            });
            header.addView(copy, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 36, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 12, 0));
        }
        layout.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 52));

        gridView = new RecyclerListView(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // At most three and a half rows, so that the sheet never covers the whole screen.
                int max = AndroidUtilities.dp(350);
                // A bound from the parent wins when it is smaller; AT_MOST lets the grid shrink
                // below 350 dp when there are only a few chats.
                if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) max = Math.min(max, MeasureSpec.getSize(heightSpec));
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
            }
        };
        gridView.setLayoutManager(new GridLayoutManager(context, 4));
        gridView.setAdapter(new GridAdapter(context));
        // The position counts the story tile; onItemClick removes that offset.
        gridView.setOnItemClickListener((view, position) -> onItemClick((ShareDialogCell) view, position));
        layout.addView(gridView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        if (restrictedText != null) {
            TextView restricted = new TextView(context);
            restricted.setText(LocaleController.getString(restrictedText));
            restricted.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            restricted.setTextColor(Theme.getColor(Theme.key_dialogTextGray, resourcesProvider));
            restricted.setGravity(Gravity.CENTER);
            layout.addView(restricted, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 8, 20, 8));
            sendLayout = null;
            commentView = null;
        } else {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            commentView = new EditTextBoldCursor(context);
            commentView.setHint(LocaleController.getString(R.string.TypeMessage));
            commentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            commentView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
            commentView.setHintTextColor(Theme.getColor(Theme.key_dialogTextGray, resourcesProvider));
            commentView.setBackground(null);
            commentView.setMaxLines(4);
            if (!TextUtils.isEmpty(quote)) commentView.setText(quote);
            row.addView(commentView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, 20, 0, 8, 0));
            TextView send = button(context, R.string.Send);
            send.setOnClickListener(v -> send());
            row.addView(send, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36, 0, 0, 12, 0));
            sendLayout = row;
            // The row stays hidden until onItemClick records at least one chosen chat.
            sendLayout.setVisibility(View.GONE);
            layout.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0));
        }
        setCustomView(layout);
        // Fills the grid with the dialogs the controller already holds; onStart asks for more when
        // only the account's own chat was found.
        loadDialogs();
    }

    private TextView button(Context context, int text) {
        TextView button = new TextView(context);
        button.setText(LocaleController.getString(text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTypeface(AndroidUtilities.bold());
        button.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider));
        button.setGravity(Gravity.CENTER);
        button.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider),
                Theme.getColor(Theme.key_featuredStickers_addButtonPressed, resourcesProvider)));
        return button;
    }

    /** Saved Messages, then the dialogs the account may write to, in list order. */
    private void loadDialogs() {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        long selfId = UserConfig.getInstance(currentAccount).getClientUserId();
        dialogs.clear();
        // The account's own chat may not be among the loaded dialogs; in that case a new TL_dialog
        // carrying only the id is created, so the first tile still appears.
        TLRPC.Dialog self = controller.dialogs_dict.get(selfId);
        if (self == null) {
            self = new TLRPC.TL_dialog();
            self.id = selfId;
        }
        dialogs.add(self);
        for (TLRPC.Dialog dialog : controller.getAllDialogs()) {
            // Skips the account's own chat, which is already first, along with folders and
            // encrypted chats.
            if (dialog.id == selfId || dialog instanceof TLRPC.TL_dialogFolder || DialogObject.isEncryptedDialog(dialog.id)) continue;
            // A group or channel is kept only if the account can send messages there, and a user
            // only if the controller knows that user.
            if (DialogObject.isChatDialog(dialog.id) ? !ChatObject.canSendMessages(controller.getChat(-dialog.id)) : controller.getUser(dialog.id) == null) continue;
            dialogs.add(dialog);
        }
        if (gridView.getAdapter() != null) gridView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.dialogsNeedReload);
        // A list of size 1 holds only the account's own chat, so the controller is asked to load
        // dialogs; when dialogsNeedReload is posted, the observer registered above rebuilds the
        // list.
        if (dialogs.size() <= 1) MessagesController.getInstance(currentAccount).loadDialogs();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the observer here pairs with onStart, so a stopped sheet no longer rebuilds its
        // list.
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.dialogsNeedReload);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // The notification center can be shared across accounts, so only this sheet's account
        // triggers a reload.
        if (id == NotificationCenter.dialogsNeedReload && account == currentAccount) loadDialogs();
    }

    private void onItemClick(ShareDialogCell cell, int position) {
        if (includeStoryFromMessage && position == 0) {
            onShareStory(cell);
            return;
        }
        // Removes the story tile's offset; with the tile shown, position 1 is dialogs[0].
        TLRPC.Dialog dialog = dialogs.get(position - (includeStoryFromMessage ? 1 : 0));
        // True when the chat was not yet selected, meaning this tap selects it.
        boolean checked = selectedDialogs.get(dialog.id) == null;
        if (checked) selectedDialogs.put(dialog.id, dialog);
        else selectedDialogs.remove(dialog.id);
        cell.setChecked(checked, true);
        // The Send row is visible exactly while at least one chat is chosen.
        if (sendLayout != null) sendLayout.setVisibility(selectedDialogs.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the comment and the messages (or the shared text) to every chosen dialog, each after
     * the paid-message confirmation for it, then reports the sending and closes.
     */
    private void send() {
        if (selectedDialogs.size() == 0) return;
        // Trimmed, so a comment of only spaces counts as empty and is not sent.
        String comment = commentView.getText().toString().trim();
        // Messages per chat; shared text with no messages counts as one.
        int count = sendingMessages != null ? sendingMessages.size() : 1;
        // The comment counts as one more message: three messages plus a comment give 4, the number
        // the paid confirmation is asked about.
        int total = count + (comment.isEmpty() ? 0 : 1);
        for (int i = 0; i < selectedDialogs.size(); i++) {
            long dialogId = selectedDialogs.keyAt(i);
            // Each chat's sending waits for its own confirmation callback, which supplies the
            // stars to pay; dialogId is a fresh local in each iteration, so every callback targets
            // its own chat.
            AlertsCreator.ensurePaidMessageConfirmation(currentAccount, dialogId, total, stars -> sendTo(dialogId, comment, stars));
        }
        // onSend and dismiss run right away, without waiting for the confirmation callbacks;
        // onSend receives a shallow copy of the selection.
        onSend(selectedDialogs.clone(), count, null, true);
        dismiss();
    }

    private void sendTo(long dialogId, String comment, long stars) {
        ArrayList<SendMessagesHelper.SendMessageParams> list = new ArrayList<>();
        // The comment is the first entry, so it is handed to the helper before the other entries
        // in the list.
        if (!comment.isEmpty()) list.add(text(comment, null, null, dialogId));
        if (sendingMessages == null) {
            if (!TextUtils.isEmpty(shareText)) list.add(text(shareText, null, null, dialogId));
        } else {
            // Groups message ids by source chat, because one forwardMessages request carries a
            // single from_peer.
            LongSparseArray<ArrayList<Integer>> forwards = new LongSparseArray<>();
            for (MessageObject object : sendingMessages) {
                TLRPC.Message message = object.messageOwner;
                // Only messages from this sheet's account that have a positive id qualify; any
                // other message is rebuilt below from its contents.
                if (object.currentAccount == currentAccount && object.getId() > 0) {
                    // The account's own stored messages go on by reference, so the server copies their media.
                    ArrayList<Integer> ids = forwards.get(object.getDialogId());
                    if (ids == null) forwards.put(object.getDialogId(), ids = new ArrayList<>());
                    ids.add(object.getId());
                    continue;
                }
                TLRPC.MessageMedia media = message.media;
                // Messages with no media, empty media or only a web page are sent again as text,
                // keeping their entities and the page preview.
                if (media == null || media instanceof TLRPC.TL_messageMediaEmpty || media instanceof TLRPC.TL_messageMediaWebPage) {
                    list.add(text(message.message, message.entities, media == null ? null : media.webpage, dialogId));
                } else {
                    // Other media are sent again as new messages, with the original text and
                    // entities as the caption.
                    SendMessagesHelper.SendMessageParams params = SendMessagesHelper.SendMessageParams.of(media, dialogId, null, null, null, null, true, 0, 0);
                    params.message = message.message;
                    params.entities = message.entities;
                    list.add(params);
                }
            }
            // The forward requests go out here, before the list below is handed to
            // SendMessagesHelper.
            for (int i = 0; i < forwards.size(); i++) forward(currentAccount, forwards.keyAt(i), forwards.valueAt(i), dialogId);
        }
        SendMessagesHelper helper = SendMessagesHelper.getInstance(currentAccount);
        for (SendMessagesHelper.SendMessageParams params : list) {
            // Every rebuilt message carries the stars amount from this chat's confirmation.
            params.payStars = stars;
            helper.sendMessage(params);
        }
    }

    /** messages.forwardMessages of the ids from one dialog; the answer's new messages show as updates. */
    public static void forward(int currentAccount, long fromDialogId, ArrayList<Integer> ids, long dialogId) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        TLRPC.TL_messages_forwardMessages request = new TLRPC.TL_messages_forwardMessages();
        request.from_peer = controller.getInputPeer(fromDialogId);
        request.to_peer = controller.getInputPeer(dialogId);
        request.id = ids;
        // Adds one random id per forwarded message, so random_id lines up with id index by index.
        for (int i = 0; i < ids.size(); i++) request.random_id.add(random.nextLong());
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> {
            // A successful Updates answer is applied to the local state; an error is shown as an
            // alert on the UI thread, and any other answer is ignored.
            if (response instanceof TLRPC.Updates) controller.processUpdates((TLRPC.Updates) response, false);
            else if (error != null) AndroidUtilities.runOnUIThread(() -> AlertsCreator.showSimpleAlert(LaunchActivity.getSafeLastFragment(), error.text));
        });
    }

    private SendMessagesHelper.SendMessageParams text(String text, ArrayList<TLRPC.MessageEntity> entities, TLRPC.WebPage webPage, long dialogId) {
        // The searchLinks option passed here controls whether links in the text get previews.
        return SendMessagesHelper.SendMessageParams.of(text, dialogId, null, null, webPage, searchLinks, entities, null, null, true, 0, 0, null, false);
    }

    /** The story tile was tapped; the base sheet has no story screen. */
    protected void onShareStory(View cell) {
    }

    /**
     * After Send: the chosen dialogs, the number of messages sent to each, the forum topic (none
     * here), and whether the sender should show its own confirmation.
     */
    protected void onSend(LongSparseArray<TLRPC.Dialog> dids, int count, TLRPC.TL_forumTopic topic, boolean showToast) {
    }

    @Override
    public void dismiss() {
        // Routing through dismissInternal means a subclass override of it runs for every close:
        // Copy, Send or a plain dismiss.
        dismissInternal();
    }

    /** Hides the keyboard and closes the sheet; subclasses add what must happen on closing. */
    public void dismissInternal() {
        // commentView is null for a restricted sheet, so there is no keyboard to hide.
        if (commentView != null) AndroidUtilities.hideKeyboard(commentView);
        super.dismiss();
    }

    private class GridAdapter extends RecyclerListView.SelectionAdapter {

        private final Context context;

        GridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @Override
        public int getItemCount() {
            // One more than dialogs when the story tile is shown.
            return dialogs.size() + (includeStoryFromMessage ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return includeStoryFromMessage && position == 0 ? ShareDialogCell.TYPE_STORY : ShareDialogCell.TYPE_DIALOG;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ShareDialogCell cell = new ShareDialogCell(context, viewType, resourcesProvider);
            // Each tile is 100 dp tall; the grid's 350 dp limit therefore shows three and a half
            // rows.
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(100)));
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ShareDialogCell cell = (ShareDialogCell) holder.itemView;
            if (includeStoryFromMessage && position == 0) {
                // The story tile shows the account's own user and is never drawn as checked.
                cell.setDialog(currentAccount, UserConfig.getInstance(currentAccount).getClientUserId(), false);
                return;
            }
            TLRPC.Dialog dialog = dialogs.get(position - (includeStoryFromMessage ? 1 : 0));
            // The checked state is read from selectedDialogs on each bind, so a recycled cell
            // never keeps the state of the chat it showed before.
            cell.setDialog(currentAccount, dialog.id, selectedDialogs.get(dialog.id) != null);
        }
    }
}
