/*
 * Shows one conversation of an account held by MaxAccounts as a scrolling message list with a
 * composer, and turns taps, menus, selections and attachments into MaxAccounts requests. Data
 * moves one way: MaxAccounts calls the watched changed runnable, refresh pulls the message list
 * and chat record, and render hands them, with the selection and search query, to MaxChatSource
 * before the adapter redraws. Async callbacks check isFinished, and often visible, before touching
 * views, because they can arrive after the screen has closed. Call order matters: createView
 * builds the views, onResume sets visible, starts watching and triggers the newest history load
 * and subscription, and onPause saves the draft and stops them, keeping the watch only while a
 * document pick or upload is still pending.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.SpeechAuthor;
import org.telegram.messenger.SpeechController;
import org.telegram.messenger.SpeechPlayback;
import org.telegram.messenger.SpeechTimeline;
import org.telegram.messenger.StreamingMedia;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.messenger.browser.Browser;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxActions;
import org.telegram.messenger.max.MaxBotButtons;
import org.telegram.messenger.max.MaxChatSource;
import org.telegram.messenger.max.MaxConnection;
import org.telegram.messenger.max.MaxMedia;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.max.MaxPhotos;
import org.telegram.messenger.max.MaxVideo;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.ChatAttachAlert;
import org.telegram.ui.Components.ChatAttachAlertDocumentLayout;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.GroupChatListView;
import org.telegram.ui.Components.GroupChatMessagesAdapter;
import org.telegram.ui.Components.GroupChatSource;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.MaxChatLayout;
import org.telegram.ui.Components.MessageInlineActions;
import org.telegram.ui.Components.URLSpanBotCommand;
import org.telegram.ui.Components.ReactionsContainerLayout;

public final class MaxChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Player and speech notifications this screen reacts to. observePlayer adds or removes the
     * whole set at once, so registration in onResume and removal in onPause and onFragmentDestroy
     * stay symmetric.
     */
    private static final int[] PLAYER_EVENTS = {
            NotificationCenter.speechPlaybackDidStart,
            NotificationCenter.messagePlayingProgressDidChanged,
            NotificationCenter.messagePlayingDidStart,
            NotificationCenter.messagePlayingPlayStateChanged,
            NotificationCenter.messagePlayingDidReset
    };
    final String account;
    /**
     * Chat id within the account. The value 0 is handled apart in refresh, menu, profile and
     * chatMenu, for example it gets the saved-messages avatar type and opens the account screen.
     */
    final long chat;
    /**
     * Row model shared with the adapter. render rewrites it from messages, selection and query,
     * and other methods look rows up in it by position or by message id.
     */
    final MaxChatSource source;
    private MaxChatLayout nativeChat;
    GroupChatListView list;
    private GroupChatMessagesAdapter adapter;
    private LinearLayoutManager manager;
    private EditTextBoldCursor composer;
    private ImageView attachButton;
    private View sendButton;
    private TextView contextBar;
    private ChatAttachAlert attachAlert;
    private TextView count;
    /**
     * Latest list delivered by MaxAccounts.messages, in the order it was returned. selected,
     * markVisibleRead, speechSource and render all read it, and the empty default lets them run
     * before the first load.
     */
    private List messages = Collections.EMPTY_LIST;
    private boolean loading;
    private boolean initialSearch;
    private String initialMessage;
    private long initialTime;
    /**
     * Smallest time among non-local messages, recomputed on every messages callback and passed to
     * load when the user scrolls near the top; it stays 0 when there is no such message.
     */
    private long earliest;
    private ItemOptions messageOptions;
    private MaxModels.Message editing;
    private MaxModels.Message replying;
    private boolean uploading;
    private boolean pickingDocument;
    private ChatAvatarContainer header;
    /**
     * Last title:avatar key drawn in the header, so refresh rebuilds the avatar only when the
     * title or avatar changes.
     */
    private String headerAvatar = "";
    private boolean draftLoaded;
    private boolean visible;
    /**
     * Guards the one newest-history load and subscription start per visible online period.
     * onResume resets it, and so does every change of the account state to online.
     */
    private boolean newestRequested;
    /**
     * Id of the message last reported as read, so repeated scrolls at the bottom don't resend the
     * same read mark; cleared when the account comes back online so the mark is sent again.
     */
    private String readId = "";
    private String lastState = "";
    private String query = "";
    private MessageObject speechScrollTarget;
    /**
     * Ids with a download in flight: plain message ids for sticker previews, and audio:- or
     * video:-prefixed keys for media opened by a tap, so the same message can't start the same
     * download twice.
     */
    private final Set previewsLoading = new HashSet();
    /**
     * Selected message ids in the order they were tapped. A non-empty set is selection mode, which
     * changes what taps, the back button and markVisibleRead do.
     */
    final LinkedHashSet selection = new LinkedHashSet();
    /**
     * message id:button key pairs whose bot action has not answered yet; botButton drops repeat
     * taps while a pair is present.
     */
    private final Set botPending = new HashSet();
    /**
     * One shared instance handed to both watch and unwatch, so each unwatch removes exactly the
     * listener that watch added.
     */
    private final Runnable changed = this::refresh;
    /**
     * Posted for 300,000 ms (five minutes) when the document picker opens. If no picker result has
     * arrived by then, it drops the picking flag and stops watching unless the screen is visible
     * or an upload is running.
     */
    private final Runnable pickerExpiry = () -> {
        pickingDocument = false;
        if (!visible && !uploading) MaxAccounts.get().unwatch(changed);
    };
    private final Runnable searchRequest;

    /**
     * Sets a flag that onResume reads once to open the search field. It returns this so it can be
     * chained before the fragment is shown.
     */
    public MaxChatActivity searchOnOpen() {
        initialSearch = true;
        return this;
    }

    /**
     * Stores a row key that render scrolls to the first time it appears, and a time from which the
     * first history load starts, at timestamp + 1.
     */
    public MaxChatActivity messageOnOpen(String text, long timestamp) {
        initialMessage = text;
        initialTime = timestamp;
        return this;
    }

    public MaxChatActivity(String account, long chat) {
        this.account = account;
        this.chat = chat;
        // currentAccount comes from BaseFragment, so the source is tied to the app account slot
        // and not to the account key string.
        source = new MaxChatSource(currentAccount);
        // Debounced search. onTextChanged posts this 450 ms after the last keystroke and cancels
        // it on each new one. When it runs, it asks MaxAccounts only if the screen is still
        // visible and the query is non-empty, and its callback only reports errors, and only while
        // visible.
        searchRequest = () -> {
            if (visible && !query.isEmpty()) {
                MaxAccounts.get().search(account, chat, query, (result, error) -> {
                    if (error != null) {
                        if (visible) MaxUi.error(this, error);
                    }
                });
            }
        };
    }

    @Override
    public View createView(Context context) {
        // Loads the shared chat theme resources that the message cells and composer below draw
        // with.
        Theme.createChatResources(context, false);
        actionBar.setTitle(null);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button. With a selection it only clears the selection instead of
                // closing the screen. 2 is the overflow item added below, and 10, 11 and 12 match
                // the selection-mode copy, forward and delete items.
                if (id == -1) {
                    if (!selection.isEmpty()) clearSelection();
                    else finishFragment();
                } else if (id == 1) profile();
                else if (id == 2) chatMenu();
                else if (id == 10) copy();
                else if (id == 11) forward();
                else if (id == 12) delete();
            }
        });
        header = new ChatAvatarContainer(context, this, false, getResourceProvider());
        header.getTitleTextView().setPadding(0, 0, 0, 0);
        header.getSubtitleTextView().setVisibility(android.view.View.GONE);
        header.setOnClickListener(view -> profile());
        header.avatarImageView.setOnClickListener(view -> profile());
        // Fills the action bar, leaving 56dp on the left and 96dp on the right free for the back
        // button and menu items.
        actionBar.addView(header, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 56, 0, 96, 0));
        actionBar.setChatAvatarContainer(header);
        ActionBarMenu menu = actionBar.createMenu();
        // Search field item. Expanding hides the header. Collapsing shows it again, clears the
        // query, cancels any pending server search and re-renders the unfiltered list.
        ActionBarMenuItem item = menu.addItem(3, R.drawable.msg_search).setIsSearchField(true);
        item.setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
            @Override
            public void onSearchCollapse() {
                header.setVisibility(android.view.View.VISIBLE);
                query = "";
                AndroidUtilities.cancelRunOnUIThread(searchRequest);
                render();
            }

            @Override
            public void onSearchExpand() {
                header.setVisibility(android.view.View.GONE);
            }

            @Override
            public void onTextChanged(EditText text) {
                // Each edit resets the 450 ms debounce. render runs at once, so MaxChatSource
                // receives the new query right away instead of waiting for the server request.
                query = text.getText().toString().trim();
                AndroidUtilities.cancelRunOnUIThread(searchRequest);
                if (!query.isEmpty()) {
                    AndroidUtilities.runOnUIThread(searchRequest, 450);
                }
                render();
            }
        });
        item.setSearchFieldHint(LocaleController.getString(R.string.Search));
        menu.addItem(2, R.drawable.ic_ab_other);
        ActionBarMenu selectionMenu = actionBar.createActionMode();
        count = MaxUi.text(context, "", 18);
        count.setPadding(AndroidUtilities.dp(72), 0, 0, 0);
        count.setGravity(Gravity.CENTER_VERTICAL);
        count.setTextColor(Theme.getColor(Theme.key_actionBarActionModeDefaultIcon));
        // The count label takes all free width (weight 1) ahead of the action icons; select writes
        // the selection size into it.
        selectionMenu.addView(count, new LinearLayout.LayoutParams(0, LayoutHelper.MATCH_PARENT, 1));
        selectionMenu.addItem(10, R.drawable.msg_copy);
        selectionMenu.addItem(11, R.drawable.msg_forward);
        selectionMenu.addItem(12, R.drawable.msg_delete);
        nativeChat = new MaxChatLayout(context, this, currentAccount, new MaxChatLayout.Host() {
            @Override
            public boolean sendText(String text) {
                // Refused while an upload runs. The text argument is not used, because send reads
                // and trims the composer itself, with no attachments.
                if (uploading) return false;
                send(null);
                return true;
            }

            @Override
            public void attach() {
                pick();
            }

            @Override
            public void changed() {
                updateSendButton();
            }

            @Override
            public void error(String message) {
                MaxUi.error(MaxChatActivity.this, message);
            }

            @Override
            public void stickers() {
                pickStickers();
            }

            @Override
            public boolean canRecord() {
                // Recording is offered only when no upload is running, no message is being edited
                // and no call is active.
                return !uploading && editing == null && VoIPService.getSharedInstance() == null;
            }

            @Override
            public void voice(File file, int duration, byte[] waveform) {
                sendVoice(file, duration, waveform);
            }

            @Override
            public void video(File file, VideoEditedInfo edit) {
                // The recorded file is deleted only after its message is sent; sendVideo
                // separately deletes the prepared file it creates.
                sendVideo(Uri.fromFile(file), edit, true, "", () -> file.delete());
            }
        });
        list = new GroupChatListView(context);
        manager = new LinearLayoutManager(context);
        // Stacking from the end keeps a short history pinned to the bottom of the list.
        manager.setStackFromEnd(true);
        list.setLayoutManager(manager);
        list.setClipToPadding(false);
        list.setPadding(0, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4));
        adapter = new GroupChatMessagesAdapter(currentAccount, source, new GroupChatMessagesAdapter.Actions() {
            // Only MaxChatSource rows carry a message. Every action below gets null for other
            // entries and then does nothing.
            private MaxModels.Message message(GroupChatSource.Entry entry) {
                return entry instanceof MaxChatSource.Row
                        ? ((MaxChatSource.Row) entry).message
                        : null;
            }

            @Override
            public boolean supportsInlineLanguageActions() {
                // True only for a non-zero chat whose record is known and has type CHAT or
                // CHANNEL; a missing account or chat record gives false.
                MaxModels.Account current = MaxAccounts.get().account(account);
                MaxModels.Chat currentChat = current == null ? null : current.chat(chat);
                return chat != 0 && currentChat != null
                        && ("CHAT".equals(currentChat.type) || "CHANNEL".equals(currentChat.type));
            }

            @Override
            public void speech(GroupChatSource.Entry entry) {
                // Reads the message aloud. The own-message flag compares the sender with the
                // account's self id and is false when the account is missing.
                MaxModels.Message item = message(entry);
                MaxModels.Account current = MaxAccounts.get().account(account);
                if (item != null) {
                    SpeechController.read(
                            MaxChatActivity.this,
                            entry.object,
                            current != null && item.sender == current.self,
                            "max.ru",
                            item.sender
                    );
                }
            }

            @Override
            public void open(GroupChatSource.Entry entry) {
                // In selection mode a tap toggles the message. Otherwise a message with
                // attachments opens them, and a plain one shows the context menu anchored on the
                // list.
                MaxModels.Message item = message(entry);
                if (item == null) return;
                if (!selection.isEmpty()) MaxChatActivity.this.select(item);
                else if (item.hasAttachments()) attachments(item);
                else MaxChatActivity.this.menu(item, list);
            }

            @Override
            public void menu(GroupChatSource.Entry entry) {
                menu(entry, list);
            }

            @Override
            public void menu(GroupChatSource.Entry entry, View anchor) {
                MaxModels.Message item = message(entry);
                if (item != null) MaxChatActivity.this.menu(item, anchor);
            }

            @Override
            public void select(GroupChatSource.Entry entry, View anchor) {
                MaxModels.Message item = message(entry);
                if (item != null) MaxChatActivity.this.select(item);
            }

            @Override
            public void profile(GroupChatSource.Entry entry) {
                MaxModels.Account current = MaxAccounts.get().account(account);
                MaxModels.Message item = message(entry);
                // Opens a contact screen only when both the account and the message are known and
                // LinkedContacts gives a route for the sender.
                LinkedContacts.Route route = current == null || item == null
                        ? null
                        : LinkedContacts.maxRoute(current, item.sender);
                if (route != null) presentFragment(new MaxContactActivity(route));
            }

            @Override
            public void reaction(GroupChatSource.Entry entry, String reaction) {
                MaxModels.Message item = message(entry);
                if (item != null) react(item, reaction);
            }

            @Override
            public void botButton(GroupChatSource.Entry entry, TL_keyboard.KeyboardButtonProto button) {
                MaxModels.Message item = message(entry);
                if (item != null) MaxChatActivity.this.botButton(item, button);
            }

            @Override
            public boolean url(GroupChatSource.Entry entry, CharacterStyle span, boolean cached) {
                // Returns true when this span was handled here. Non-cached taps on URLs with the
                // fixed prefix tested here read the message aloud instead of opening the link.
                // Bot-command spans are sent to the chat when not cached and copied to the
                // clipboard when cached. Any other span returns false and is left to the caller.
                if (!cached && span instanceof URLSpan && ((URLSpan) span).getURL().startsWith("https://tg.example/v/")) {
                    MaxModels.Message item = message(entry);
                    if (item != null) {
                        MaxModels.Account current = MaxAccounts.get().account(account);
                        SpeechController.read(
                                MaxChatActivity.this,
                                ((MaxChatSource.Row) entry).object,
                                current != null && item.sender == current.self,
                                "max.ru",
                                item.sender
                        );
                    }
                    return true;
                } else if (span instanceof URLSpanBotCommand) {
                    String command = ((URLSpanBotCommand) span).getURL();
                    if (!cached) {
                        MaxAccounts.get().send(account, chat, command, null, (result, error) -> {
                            if (error != null) MaxUi.error(MaxChatActivity.this, error);
                        });
                    } else AndroidUtilities.addToClipboard(command);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void reply(GroupChatSource.Entry entry, int replyId) {
                // Jumps only when the replied-to message is already in the source; otherwise the
                // tap does nothing.
                MaxModels.Message target = source.find(replyId);
                if (target != null) scroll(target.id);
            }

            @Override
            public void vote(GroupChatSource.Entry entry, int option) {
            }
        });
        list.setAdapter(adapter);
        // Item animations are off; render resubmits the whole list on every change and then moves
        // the scroll position itself.
        list.setItemAnimator(null);
        list.setOnItemClickListener((view, position) -> {
            // Positions at or past the source size are ignored; selection mode toggles the
            // message, otherwise the menu opens anchored on the tapped view.
            if (position < source.size()) {
                MaxModels.Message message = source.entry(position).message;
                if (message != null) {
                    if (!selection.isEmpty()) select(message);
                    else menu(message, view);
                }
            }
        });
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Every scroll re-checks the read mark and moves the floating round-video player.
                // Scrolling upward (dy < 0) while one of the first four rows is visible asks for
                // history older than earliest; load drops the call while a request is still in
                // flight.
                markVisibleRead();
                nativeChat.positionRoundPlayer();
                if (dy < 0 && manager.findFirstVisibleItemPosition() < 4)
                    load(earliest);
            }
        });
        // Shows the reply or edit target above the composer; a tap anywhere on it cancels through
        // resetContext.
        contextBar = MaxUi.text(context, "", 14);
        contextBar.setTextColor(Theme.getColor(Theme.key_chat_inReplyNameText));
        contextBar.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(16), AndroidUtilities.dp(10));
        contextBar.setBackgroundColor(Theme.getColor(Theme.key_chat_messagePanelBackground));
        contextBar.setVisibility(android.view.View.GONE);
        contextBar.setOnClickListener(view -> resetContext());
        nativeChat.setContent(list, contextBar);
        // Shortcuts into the composer. sendButton is read again in updateSendButton after the
        // forced-show state changes.
        composer = nativeChat.composer.getEditField();
        attachButton = nativeChat.composer.getAttachButton();
        sendButton = nativeChat.composer.getSendButton();
        fragmentView = nativeChat;
        // The first refresh fills the header and loads the draft before onResume; its message
        // callback returns early until the screen is visible.
        refresh();
        return nativeChat;
    }

    /**
     * Builds a speech timeline over the messages currently loaded, starting from seed.
     */
    public SpeechTimeline.Source speechSource(MessageObject seed) {
        return new SpeechTimeline.Max(currentAccount, account, chat, messages, seed);
    }

    /**
     * Forces the send button to show while a message is being edited, then reads the send button
     * from the composer again.
     */
    private void updateSendButton() {
        if (nativeChat != null && composer != null) {
            nativeChat.composer.setForceShowSendButton(editing != null, false);
            sendButton = nativeChat.composer.getSendButton();
        }
    }

    /**
     * Blocked during an upload or an edit. The picked sticker goes out as the only attachment,
     * with the composer text as caption and the current reply target. The composer and context are
     * cleared only on success and only if the screen is still alive. Any exception while building
     * the request shows an unsupported error.
     */
    private void pickStickers() {
        if (uploading || editing != null) return;
        MaxStickerPicker.show(this, account, sticker -> {
            try {
                JSONArray attachments = new JSONArray()
                        .put(MaxActions.sticker(sticker));
                MaxAccounts.get().send(account, chat, composer.getText().toString(),
                        attachments, replying == null ? null : MaxActions.reply(replying.id),
                        (result, error) -> {
                            if (isFinished) return;
                            if (error != null) {
                                MaxUi.error(this, error);
                            } else {
                                composer.setText("");
                                resetContext();
                            }
                        });
            } catch (Exception ignored) {
                MaxUi.error(this, "unsupported");
            }
        });
    }

    /**
     * Two async steps: upload the recording for a descriptor, then send a message carrying it. The
     * reply target is read before the upload, so changing it meanwhile doesn't move the voice
     * message. A failed upload puts the recording back into the composer through restoreVoice and
     * keeps the file. After the send, the file goes to SpeechController.offerReference with a
     * delete action on success, and is deleted on failure.
     */
    private void sendVoice(File file, int duration, byte[] waveform) {
        // A recording that finishes after the screen has closed is deleted and not sent.
        if (isFinished) {
            file.delete();
            return;
        }
        busy(true);
        JSONObject reply = replying == null ? null : MaxActions.reply(replying.id);
        MaxAccounts.get().voice(account, file, duration, waveform,
                (descriptor, error) -> {
                    if (error != null) {
                        busy(false);
                        if (!isFinished) {
                            nativeChat.restoreVoice(file, duration, waveform);
                            MaxUi.error(MaxChatActivity.this, error);
                        }
                        return;
                    }
                    MaxAccounts.get().send(account, chat, "",
                            new JSONArray().put(descriptor), reply, (result, sendError) -> {
                                if (sendError == null) {
                                    // Passes the account's self id as the speaker, or 0 when the
                                    // account is no longer known.
                                    SpeechController.offerReference(
                                            file,
                                            () -> file.delete(),
                                            "max.ru",
                                            MaxAccounts.get().account(account) == null
                                                    ? 0L
                                                    : MaxAccounts.get().account(account).self
                                    );
                                } else file.delete();
                                // busy is cleared before the isFinished check, so uploading never
                                // stays set after the send answers, even on a closed screen.
                                busy(false);
                                if (isFinished) return;
                                if (sendError != null) {
                                    MaxUi.error(this, sendError);
                                } else {
                                    resetContext();
                                    refresh();
                                }
                            });
                });
    }

    /**
     * Three chained async steps: MaxVideo.prepare makes a local file and descriptor,
     * MaxAccounts.video uploads it, and send posts a message with the remote descriptor and the
     * reply target as it is at send time. The prepared file is deleted when the screen closed
     * before upload, when the upload fails and after the send. success runs only after a
     * successful send on a live screen; uploadItems relies on this, so a failure at any step ends
     * its chain with busy cleared.
     */
    private void sendVideo(Uri source, VideoEditedInfo edit, boolean record, String caption, Runnable success) {
        busy(true);
        MaxVideo.prepare(
                currentAccount,
                source,
                edit,
                record,
                (file, descriptor, error) -> {
                    if (error != null) {
                        busy(false);
                        if (!isFinished) MaxUi.error(this, error);
                        return;
                    }
                    if (isFinished) {
                        file.delete();
                        return;
                    }
                    MaxAccounts.get().video(
                            account,
                            file,
                            descriptor,
                            (remote, uploadError) -> {
                                if (uploadError != null) {
                                    file.delete();
                                    busy(false);
                                    if (!isFinished) MaxUi.error(this, uploadError);
                                    return;
                                }
                                MaxAccounts.get().send(
                                        account,
                                        chat,
                                        caption,
                                        new JSONArray().put(remote),
                                        replying == null ? null : MaxActions.reply(replying.id),
                                        (result, sendError) -> {
                                            file.delete();
                                            busy(false);
                                            if (isFinished) return;
                                            if (sendError != null) MaxUi.error(this, sendError);
                                            else {
                                                resetContext();
                                                refresh();
                                                if (success != null) success.run();
                                            }
                                        }
                                );
                            }
                    );
                }
        );
    }

    /**
     * Sets uploading and, while the composer exists, disables typing, external input and the
     * attach button; attach also stays off while editing. Ending a busy period on a hidden screen
     * that isn't waiting for a document pick performs the unwatch that onPause skipped.
     */
    private void busy(boolean busy) {
        uploading = busy;
        if (!isFinished && composer != null) {
            composer.setEnabled(!busy);
            nativeChat.composer.setExternalInputEnabled(!busy);
            attachButton.setEnabled(!busy && editing == null);
            if (!busy && !visible && !pickingDocument) MaxAccounts.get().unwatch(changed);
        }
    }

    /**
     * Trimmed composer text with no attachments is a no-op. While editing, the text replaces the
     * edited message and attachments are not sent; otherwise a new message goes out with the reply
     * target. On success the composer, reply or edit context and the stored draft are cleared, and
     * refresh pulls the new list.
     */
    private void send(JSONArray attachments) {
        String text = composer.getText().toString().trim();
        if (text.isEmpty() && attachments == null) return;
        busy(true);
        MaxConnection.Callback callback = (result, error) -> {
            if (isFinished || getParentActivity() == null) return;
            busy(false);
            if (error != null) MaxUi.error(this, error);
            else {
                composer.setText("");
                resetContext();
                MaxAccounts.get().draft(account, chat, "");
                refresh();
            }
        };
        if (editing != null) MaxAccounts.get().edit(account, chat, editing, text, callback);
        else MaxAccounts.get().send(account, chat, text, attachments,
                replying == null ? null : MaxActions.reply(replying.id), callback);
    }

    /**
     * One history request at a time, and only while the account state is online. before is a time
     * bound: refresh passes 0 when no start time was given, scrolling passes earliest. The result
     * itself is not read; a successful answer on a visible screen calls refresh, which fetches the
     * updated list.
     */
    private void load(long before) {
        MaxModels.Account current = MaxAccounts.get().account(account);
        if (!loading && current != null && "online".equals(current.state)) {
            loading = true;
            MaxAccounts.get().history(account, chat, before,
                    (result, error) -> {
                        loading = false;
                        if (visible && !isFinished && error == null) refresh();
                    });
        }
    }

    /**
     * Redraws the header from the current account and chat record, loads the draft once, starts
     * the newest load and subscription on the first visible online pass, then asks MaxAccounts for
     * the messages. The message callback stores the list, registers cached and sticker media,
     * recomputes earliest and calls render. A missing account counts as offline, and a missing
     * chat uses a fixed fallback title.
     */
    private void refresh() {
        if (list == null || isFinished) return;
        MaxModels.Account current = MaxAccounts.get().account(account);
        MaxModels.Chat item = current == null ? null : current.chat(chat);
        actionBar.setTitle(null);
        String state = current == null ? "offline" : current.state;
        actionBar.setSubtitle(null);
        header.setTitle(item == null ? "MAX" : item.title);
        header.setSubtitle("");
        String avatar = item == null ? "" : item.avatar;
        // For a chat titled Team with avatar a1 the key is Team:a1; a new title or avatar gives a
        // new key and a full avatar rebuild.
        String avatarKey = (item == null ? "MAX" : item.title) + ":" + avatar;
        // A null tag means no avatar has been drawn on this view yet, so the first pass always
        // draws even if the key matches.
        if (!avatarKey.equals(headerAvatar) || header.avatarImageView.getTag() == null) {
            headerAvatar = avatarKey;
            header.avatarImageView.setTag(avatar);
            AvatarDrawable drawable = new AvatarDrawable();
            drawable.setInfo(chat, item == null ? "MAX" : item.title, null);
            if (chat == 0) drawable.setAvatarType(AvatarDrawable.AVATAR_TYPE_SAVED);
            header.avatarImageView.setImageDrawable(drawable);
            // A remote avatar is loaded over the placeholder drawable only when one is set and the
            // chat is not chat 0.
            if (!avatar.isEmpty() && chat != 0) {
                MaxMedia.avatar(account, header.avatarImageView, avatar);
            }
        }
        // The draft is applied only once, on the first refresh that has a chat record, so later
        // refreshes never overwrite what the user has typed.
        if (!draftLoaded && item != null && composer != null) {
            draftLoaded = true;
            composer.setText(item.raw.optString("draft"));
        }
        if (!state.equals(lastState)) {
            // Coming back online clears the read mark and the newest-load guard, so both are sent
            // again on this connection.
            if ("online".equals(state)) {
                readId = "";
                newestRequested = false;
            }
            lastState = state;
        }
        // Runs once per visible online period: fetch reaction settings, load the newest page or
        // the page from the requested start time, then drop that start time so later loads ignore
        // it.
        if (visible && "online".equals(state) && !newestRequested) {
            newestRequested = true;
            MaxAccounts.get().reactionSettings(account, chat);
            load(initialTime == 0 ? 0 : initialTime + 1);
            initialTime = 0;
            // Cancelling first means only one 30-second subscription loop is ever pending, even if
            // refresh reaches this point again.
            AndroidUtilities.cancelRunOnUIThread(subscription);
            subscription.run();
        }
        MaxAccounts.get().messages(account, chat, result -> {
            if (!visible || isFinished) return;
            messages = result;
            loadLocalPhotos(result);
            loadStickerPreviews(result);
            earliest = 0;
            // Local messages are skipped. For times 500, 300 (local) and 400, earliest ends at
            // 400.
            for (MaxModels.Message candidate : result) {
                if (!candidate.local()
                        && (earliest == 0 || candidate.time < earliest)) {
                    earliest = candidate.time;
                }
            }
            render();
        });
    }

    /**
     * Registers files already in the media cache with the source, so rows can show video, audio or
     * photo content without a new download. Attachments of other types are skipped and the loop
     * moves on.
     */
    private void loadLocalPhotos(List items) {
        for (Object value : items) {
            MaxModels.Message item = (MaxModels.Message) value;
            for (int i = 0; i < item.attachments.length(); i++) {
                JSONObject attachment = item.attachments.optJSONObject(i);
                File cached = attachment != null && "VIDEO".equals(attachment.optString("_type"))
                        ? MaxMedia.cachedVideo(account, attachment)
                        : attachment != null && "AUDIO".equals(attachment.optString("_type"))
                        ? MaxMedia.cachedAudio(account, attachment)
                        : attachment != null && "PHOTO".equals(attachment.optString("_type"))
                        ? MaxMedia.cachedPhoto(account, attachment)
                        : null;
                if (cached != null) {
                    source.media(item.id, cached);
                    break;
                }
                // Only the first media attachment is looked up in the cache.
                if (attachment != null && ("VIDEO".equals(attachment.optString("_type"))
                        || "AUDIO".equals(attachment.optString("_type"))
                        || "PHOTO".equals(attachment.optString("_type")))) {
                    break;
                }
            }
        }
    }

    private void loadStickerPreviews(List items) {
        // Only the newest 60 messages are checked: with 100 messages the loop starts at index 40.
        // Messages that already have media or a download in flight are skipped.
        int start = Math.max(0, items.size() - 60);
        for (int index = start; index < items.size(); index++) {
            MaxModels.Message item = (MaxModels.Message) items.get(index);
            if (source.hasMedia(item.id) || previewsLoading.contains(item.id)) continue;
            for (int i = 0; i < item.attachments.length(); i++) {
                JSONObject attachment = item.attachments.optJSONObject(i);
                if (attachment != null && "STICKER".equals(attachment.optString("_type"))
                        && MaxMedia.allowed(attachment.optString("url"))) {
                    // The id is marked before the download starts and unmarked in its callback
                    // whatever the outcome, so a failed preview can be tried again on a later
                    // refresh. Only the first allowed sticker of a message is fetched.
                    previewsLoading.add(item.id);
                    MaxMedia.download(account, attachment.optString("url"), "sticker.webp",
                            (file, error) -> {
                                previewsLoading.remove(item.id);
                                if (!isFinished && error == null) {
                                    source.media(item.id, file);
                                    render();
                                }
                            });
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the source and keeps the user's place. Before submitting it records whether the
     * list was at the bottom, the key of the last row, and the key and pixel offset of the first
     * visible row. After the adapter refresh it either follows new rows at the bottom or puts the
     * old top row back at the same offset, then handles the one-time initial scroll, pending
     * speech reveal and read marking.
     */
    private void render() {
        if (list == null || isFinished) return;
        int oldCount = source.size();
        // canScrollVertically(1) is false when nothing lies below the viewport; an empty list also
        // counts as at the bottom.
        boolean wasAtBottom = oldCount == 0 || !list.canScrollVertically(1);
        String oldBottomKey = oldCount == 0 ? null : source.entry(oldCount - 1).key;
        int top = manager.findFirstVisibleItemPosition();
        String topKey = top >= 0 && top < oldCount ? source.entry(top).key : null;
        View topView = top >= 0 ? manager.findViewByPosition(top) : null;
        // Offset of the top visible row from the list's top padding, used to put that row back at
        // the same pixel position.
        int offset = topView == null ? 0 : topView.getTop() - list.getPaddingTop();
        MaxModels.Account current = MaxAccounts.get().account(account);
        source.submit(
                current,
                current == null ? null : current.chat(chat),
                messages,
                selection,
                query
        );
        adapter.refresh();
        // New content at the bottom is detected by a changed last-row key, not by a changed count,
        // so rows prepended above don't count.
        boolean appended = source.size() > 0
                && !Objects.equals(oldBottomKey, source.entry(source.size() - 1).key);
        // Follows new rows only when the user was already at the bottom and no search is active.
        // Example: the bottom key changes from m10 to m11 while at the bottom, so the list scrolls
        // to the new last row.
        if (wasAtBottom && appended && query.isEmpty()) {
            manager.scrollToPosition(source.size() - 1);
        } else if (topKey != null) {
            for (int i = 0; i < source.size(); i++) {
                if (topKey.equals(source.entry(i).key)) {
                    // When the old top row has moved, for example from index 2 to 22 after 20
                    // older rows were prepended, it is scrolled back to index 22 with the saved
                    // offset so the view doesn't jump.
                    if (i != top || appended) {
                        manager.scrollToPositionWithOffset(i, offset);
                    }
                    break;
                }
            }
        }
        // The key from messageOnOpen is kept until a render contains it, then scrolled 40dp below
        // the top and cleared so it fires only once.
        if (initialMessage != null) {
            for (int i = 0; i < source.size(); i++) {
                if (initialMessage.equals(source.entry(i).key)) {
                    manager.scrollToPositionWithOffset(i, AndroidUtilities.dp(40));
                    initialMessage = null;
                    break;
                }
            }
        }
        // Reveal runs after the rows are updated, and the read check is posted so it sees the new
        // layout.
        revealSpeechPlayback();
        list.post(this::markVisibleRead);
    }

    /**
     * Marks the newest non-local message read, but only while visible, not searching, not
     * selecting, with messages loaded and the last row in view. Local messages are skipped, and
     * readId keeps the same id from being sent twice.
     */
    private void markVisibleRead() {
        if (!visible || !query.isEmpty() || !selection.isEmpty() || messages.isEmpty()
                || manager.findLastVisibleItemPosition() < source.size() - 1) return;
        for (int i = messages.size() - 1; i >= 0; i--) {
            MaxModels.Message item = (MaxModels.Message) messages.get(i);
            if (item.local()) continue;
            if (!readId.equals(item.id)) {
                readId = item.id;
                MaxAccounts.get().read(account, chat, item.id, item.time);
            }
            break;
        }
    }

    /**
     * Prefers the text the row shows, as computed by SpeechAuthor from the row's message object,
     * and falls back to the raw message text when the message has no row.
     */
    private String editableText(MaxModels.Message target) {
        for (MaxChatSource.Row row : source.rows) {
            if (row.message != null && row.message.id.equals(target.id)) {
                return SpeechAuthor.visible(row.object, row.object.messageOwner.message).toString();
            }
        }
        return target.text;
    }

    /**
     * Builds the context menu for one message. Any open menu is dismissed first so at most one is
     * tracked in messageOptions, which onPause dismisses. Entries appear only where allowed: read
     * aloud, reactions, reply, copy, forward, edit, select (always) and delete.
     */
    final void menu(MaxModels.Message message, View anchor) {
        if (getParentActivity() == null) {
            return;
        }
        MaxModels.Account current = MaxAccounts.get().account(account);
        if (messageOptions != null) {
            messageOptions.dismiss();
        }
        ItemOptions options = ItemOptions.makeOptions(this, anchor)
                .setMinWidth(200);
        messageOptions = options;
        MaxModels.Chat item = current == null ? null : current.chat(chat);
        // Read aloud is offered for chat 0 and for chats whose type is neither CHAT nor CHANNEL,
        // and only when the message's row is sent and eligible for inline actions.
        if (chat == 0 || item != null
                && !"CHAT".equals(item.type) && !"CHANNEL".equals(item.type)) {
            for (MaxChatSource.Row candidate : source.rows) {
                if (candidate.message != null
                        && candidate.message.id.equals(message.id)
                        && candidate.object.isSent()
                        && MessageInlineActions.eligible(candidate.object)) {
                    options.add(
                            R.drawable.msg_voice_headphones,
                            LocaleController.getString(R.string.SpeechReadAloud),
                            () -> SpeechController.read(
                                    MaxChatActivity.this,
                                    candidate.object,
                                    current != null && message.sender == current.self,
                                    "max.ru",
                                    message.sender
                            )
                    );
                    break;
                }
            }
        }
        // Reaction strip only for non-local messages, a known account and a chat whose reactions
        // MaxActions allows.
        if (!message.local()
                && current != null
                && MaxActions.reactionAllowed(current.chat(chat), "")) {
            ReactionsContainerLayout reactions = new ReactionsContainerLayout(
                    0,
                    MaxChatActivity.this,
                    getParentActivity(),
                    currentAccount,
                    getResourceProvider()
            );
            // Width in dp is the smaller of 368 and the screen width minus 32: a 360dp screen
            // gives 328, a 600dp screen gives 368.
            int width = Math.min(
                    432 - 64,
                    (int) (AndroidUtilities.displaySize.x / AndroidUtilities.density) - 32
            );
            options.addView(
                    reactions,
                    LayoutHelper.createLinear(width, 56)
            );
            // Picking a reaction with an emoji sends it and closes the menu; reactions without an
            // emoji are ignored.
            reactions.setDelegate((root, reaction, fromLongPress, fromDoubleTap) -> {
                String value = reaction.emojicon;
                if (value != null) {
                    react(message, value);
                    options.dismiss();
                }
            });
            for (MaxChatSource.Row candidate : source.rows) {
                if (candidate.message != null && candidate.message.id.equals(message.id)) {
                    // Attaches the strip to the message's row and first reaction. Its more action
                    // swaps this menu for the full MaxReactionPicker and stores that picker in
                    // messageOptions so it is dismissed on pause.
                    reactions.setLocalMessage(
                            candidate.object,
                            MaxReactionPicker.first(current.chat(chat)),
                            () -> {
                                options.dismiss();
                                messageOptions = MaxReactionPicker.show(
                                        MaxChatActivity.this,
                                        anchor,
                                        current.chat(chat),
                                        emoji -> react(message, emoji)
                                );
                            }
                    );
                    break;
                }
            }
        }
        if (!message.local()) {
            // Starting a reply cancels any edit, shows the target summary in the context bar and
            // focuses the composer.
            options.add(R.drawable.menu_reply, LocaleController.getString(R.string.Reply), () -> {
                replying = message;
                editing = null;
                contextBar.setText(LocaleController.getString(R.string.Reply) + " · " + MaxChatSource.summary(message) + "  ×");
                contextBar.setVisibility(android.view.View.VISIBLE);
                composer.requestFocus();
                AndroidUtilities.showKeyboard(composer);
            });
        }
        if (!message.text.isEmpty()) {
            options.add(R.drawable.msg_copy, LocaleController.getString(R.string.Copy),
                    () -> AndroidUtilities.addToClipboard(editableText(message)));
        }
        if (MaxActions.forwardable(message)) {
            options.add(R.drawable.msg_forward, LocaleController.getString(R.string.Forward), () -> {
                selection.clear();
                // Forward from the menu replaces the whole selection with this single message and
                // reuses the selection-mode forward path.
                selection.add(message.id);
                forward();
            });
        }
        // Editing cancels any reply, fills the composer with the shown text with the cursor at the
        // end, and disables attach until resetContext.
        if (current != null && MaxActions.editable(message, current.self)) {
            options.add(R.drawable.msg_edit, LocaleController.getString(R.string.Edit), () -> {
                editing = message;
                replying = null;
                composer.setText(editableText(message));
                composer.setSelection(composer.length());
                contextBar.setText(LocaleController.getString(R.string.Edit) + "  ×");
                contextBar.setVisibility(android.view.View.VISIBLE);
                attachButton.setEnabled(false);
                composer.requestFocus();
                AndroidUtilities.showKeyboard(composer);
            });
        }
        options.add(R.drawable.msg_select, LocaleController.getString(R.string.Select), () -> select(message));
        // Delete is hidden while the message is still sending and when deletePermission returns 0
        // or less for the current time.
        if (!"sending".equals(message.state)
                && MaxActions.deletePermission(current,
                current == null ? null : current.chat(chat),
                message,
                System.currentTimeMillis()) > 0) {
            options.add(R.drawable.msg_delete, LocaleController.getString(R.string.Delete), true, () -> {
                selection.clear();
                selection.add(message.id);
                delete();
            });
        }
        options.show();
    }

    /**
     * Runs an inline bot button. LINK and CLIPBOARD act locally and return. Other types send one
     * request per message and button, guarded by botPending until the callback answers. OPEN_APP
     * opens a web app screen with the returned url, MESSAGE sends the button text as a message,
     * CALLBACK and CHAT go to MaxAccounts.botButton, and any other type shows an unsupported
     * error.
     */
    final void botButton(MaxModels.Message message, TL_keyboard.KeyboardButtonProto raw) {
        MaxBotButtons.Button button = MaxBotButtons.find(message, raw);
        if (button == null || isFinished) {
            return;
        }
        Log.i("MaxBotAction", "Button type: " + button.type);
        if ("LINK".equals(button.type)) {
            String url = button.raw.optString("url");
            // Only http or https links (case-insensitive) are opened; any other url shows an
            // unsupported error.
            if (url.matches("(?i)https?://.+")) {
                Browser.openUrl(getContext(), url);
            } else {
                MaxUi.error(this, "unsupported");
            }
            return;
        }
        if ("CLIPBOARD".equals(button.type)) {
            AndroidUtilities.addToClipboard(button.raw.optString("payload"));
            return;
        }
        String key = message.id + ":" + button.key;
        // add returns false when this message and button pair is still pending, so repeat taps are
        // dropped.
        if (!botPending.add(key)) {
            return;
        }
        MaxConnection.Callback callback = (result, error) -> {
            botPending.remove(key);
            if (isFinished) {
                return;
            }
            if (error != null) {
                MaxUi.error(this, error);
            } else {
                refresh();
            }
        };
        if ("OPEN_APP".equals(button.type)) {
            JSONObject request;
            try {
                // A request that webAppRequest rejects releases the pending key before the error,
                // so the button can be tapped again.
                request = MaxBotButtons.webAppRequest(button, chat, message.sender);
            } catch (IllegalArgumentException ignored) {
                botPending.remove(key);
                MaxUi.error(this, "unsupported");
                return;
            }
            MaxAccounts.get().webApp(
                    account,
                    request,
                    (result, error) -> {
                        botPending.remove(key);
                        if (isFinished) {
                            return;
                        }
                        if (error != null) {
                            MaxUi.error(this, error);
                        } else {
                            presentFragment(new MaxWebAppActivity(
                                    account,
                                    result.optString("url"),
                                    button.text
                            ));
                        }
                    }
            );
        } else if ("MESSAGE".equals(button.type)) {
            MaxAccounts.get().send(
                    account,
                    chat,
                    button.text,
                    null,
                    callback
            );
        } else if ("CALLBACK".equals(button.type)
                || "CHAT".equals(button.type)) {
            MaxAccounts.get().botButton(account, chat, button, callback);
        } else {
            botPending.remove(key);
            MaxUi.error(this, "unsupported");
        }
    }

    /**
     * Clears both reply and edit targets, restores the normal send button and hides the context
     * bar. Attach is re-enabled unless an upload is still running.
     */
    private void resetContext() {
        editing = null;
        replying = null;
        updateSendButton();
        contextBar.setVisibility(android.view.View.GONE);
        attachButton.setEnabled(!uploading);
    }

    /**
     * Toggles the id: remove returns false when it was absent, so it is added. While anything
     * remains selected, the count and the forward and delete actions are updated and action mode
     * is shown; an empty set hides it. render then runs so cells reflect the selection.
     */
    final void select(MaxModels.Message message) {
        if (!selection.remove(message.id)) {
            selection.add(message.id);
        }
        if (!selection.isEmpty()) {
            count.setText(Integer.toString(selection.size()));
            MaxModels.Account current = MaxAccounts.get().account(account);
            boolean all = true;
            boolean forward = true;
            // Forward shows only if every selected message is forwardable, delete only if every
            // one has a positive delete permission; one failing message hides the action for the
            // whole selection.
            for (MaxModels.Message candidate : (List<MaxModels.Message>) selected()) {
                boolean allowed = MaxActions.deletePermission(
                        current,
                        current == null ? null : current.chat(chat),
                        candidate,
                        System.currentTimeMillis()
                ) > 0;
                all &= allowed;
                forward &= MaxActions.forwardable(candidate);
            }
            actionBar.createActionMode().getItem(11).setVisibility(forward ? android.view.View.VISIBLE : android.view.View.GONE);
            actionBar.createActionMode().getItem(12).setVisibility(all ? android.view.View.VISIBLE : android.view.View.GONE);
            actionBar.showActionMode();
        } else {
            actionBar.hideActionMode();
        }
        render();
    }

    /**
     * Returns the selected messages in the order of messages, not tap order. Selected ids no
     * longer in the list are dropped.
     */
    private List selected() {
        List result = new ArrayList();
        for (Object value : messages) {
            MaxModels.Message item = (MaxModels.Message) value;
            if (selection.contains(item.id)) {
                result.add(item);
            }
        }
        return result;
    }

    private void clearSelection() {
        selection.clear();
        actionBar.hideActionMode();
        render();
    }

    /**
     * Joins the non-empty texts of the selection with newlines and ends selection mode. Texts a,
     * empty and b copy as a, newline, b.
     */
    private void copy() {
        StringBuilder text = new StringBuilder();
        for (MaxModels.Message item : (List<MaxModels.Message>) selected()) {
            if (!item.text.isEmpty()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(item.text);
            }
        }
        AndroidUtilities.addToClipboard(text);
        clearSelection();
    }

    /**
     * Sending the emoji that is already selected sends an empty reaction instead, so tapping it
     * again clears it. Only errors are handled in the callback.
     */
    final void react(MaxModels.Message message, String emoji) {
        MaxAccounts.get().reaction(
                account,
                chat,
                message,
                emoji.equals(MaxActions.selectedReaction(message)) ? "" : emoji,
                (result, error) -> {
                    if (error != null) {
                        MaxUi.error(this, error);
                    }
                }
        );
    }

    /**
     * Deletes the selection. Any message with permission 0 cancels the whole action with an
     * unsupported error. The all flag passed to NearbyMessageMenu.delete is true only when every
     * permission is 2.
     */
    private void delete() {
        List items = selected();
        if (items.isEmpty()) {
            return;
        }
        MaxModels.Account current = MaxAccounts.get().account(account);
        MaxModels.Chat chatRecord = current == null ? null : current.chat(chat);
        boolean all = true;
        for (Object value : items) {
            MaxModels.Message item = (MaxModels.Message) value;
            int permission = MaxActions.deletePermission(
                    current,
                    chatRecord,
                    item,
                    System.currentTimeMillis()
            );
            if (permission == 0) {
                MaxUi.error(this, "unsupported");
                return;
            }
            all &= permission == 2;
        }
        NearbyMessageMenu.delete(this, all, items.size(), everyone -> {
            // Local messages never go to the server. If only local ones are selected they are
            // discarded right away; otherwise the remote ones are deleted first and the local ones
            // are discarded only after that succeeds.
            List remote = new ArrayList();
            for (Object value : items) {
                MaxModels.Message item = (MaxModels.Message) value;
                if (!item.local()) {
                    remote.add(item);
                }
            }
            if (remote.isEmpty()) {
                for (Object value : items) {
                    MaxAccounts.get().discard(account, ((MaxModels.Message) value).id);
                }
                clearSelection();
                return;
            }
            MaxAccounts.get().delete(account, chat, remote, everyone,
                    (result, error) -> {
                        if (error != null) {
                            MaxUi.error(this, error);
                            return;
                        }
                        for (Object value : items) {
                            MaxModels.Message item = (MaxModels.Message) value;
                            if (item.local()) {
                                MaxAccounts.get().discard(account, item.id);
                            }
                        }
                        clearSelection();
                        // A partial flag in a successful result is still reported to the user
                        // after the selection is cleared.
                        if (result.optBoolean("partial")) {
                            MaxUi.error(this, "partial");
                        }
                    });
        });
    }

    /**
     * All selected messages must be forwardable, or nothing is sent and an unsupported error is
     * shown. The selection is cleared only through the callback given to MaxForward.
     */
    private void forward() {
        List messages = selected();
        if (messages.isEmpty()) {
            return;
        }
        for (Object value : messages) {
            MaxModels.Message item = (MaxModels.Message) value;
            if (!MaxActions.forwardable(item)) {
                MaxUi.error(this, "unsupported");
                return;
            }
        }
        MaxForward.show(this, account, chat, messages, this::clearSelection);
    }

    /**
     * Scrolls to the first row whose key equals the id, 40dp below the top; an id without a row
     * does nothing.
     */
    final void scroll(String id) {
        for (int i = 0; i < source.size(); i++) {
            if (source.entry(i).key.equals(id)) {
                manager.scrollToPositionWithOffset(i, AndroidUtilities.dp(40));
                break;
            }
        }
    }

    /**
     * Chat 0 opens the account screen, a chat record with a positive peer opens that contact, and
     * anything else, including an unknown chat, opens the group screen.
     */
    private void profile() {
        MaxModels.Account current = MaxAccounts.get().account(account);
        MaxModels.Chat item = current == null ? null : current.chat(chat);
        if (chat == 0) {
            presentFragment(new MaxAccountActivity(account));
        } else if (item != null && item.peer > 0) {
            presentFragment(new MaxContactActivity(LinkedContacts.maxRoute(current, item.peer)));
        } else {
            presentFragment(new MaxGroupActivity(account, chat));
        }
    }

    /**
     * Needs a known chat record. Mark-as-unread closes this screen on success. The mute entry is
     * offered for non-zero chats and sends the opposite of the current muted value.
     */
    private void chatMenu() {
        MaxModels.Account current = MaxAccounts.get().account(account);
        MaxModels.Chat item = current == null ? null : current.chat(chat);
        if (item == null) {
            return;
        }
        ItemOptions options = ItemOptions.makeOptions(this, actionBar).setMinWidth(220);
        options.add(R.drawable.msg_markunread, LocaleController.getString(R.string.MarkAsUnread), () -> MaxAccounts.get().unread(account, chat, (result, error) -> {
            if (error != null) {
                MaxUi.error(MaxChatActivity.this, error);
            } else {
                finishFragment();
            }
        }));
        if (chat != 0) {
            options.add(R.drawable.msg_mute,
                    LocaleController.getString(item.muted ? R.string.UnmuteNotifications : R.string.MuteNotifications),
                    () -> MaxAccounts.get().mute(account, chat, !item.muted, (result, error) -> {
                        if (error != null) MaxUi.error(MaxChatActivity.this, error);
                    }));
        }
        options.show();
    }

    /**
     * While visible, renews the chat subscription and reposts itself every 30,000 ms. It stops
     * once visible is false or when onPause or onFragmentDestroy cancels it; the results of the
     * request are ignored.
     */
    private final Runnable subscription = new Runnable() {
        @Override
        public void run() {
            if (!visible) return;
            MaxAccounts.get().subscribe(account, chat, true, (result, error) -> {});
            AndroidUtilities.runOnUIThread(this, 30000);
        }
    };

    /**
     * Opens the attach sheet, unless an upload or edit is running or there is no activity. Each
     * delegate path turns the picked files, photos or audios into UploadItems, dismisses the sheet
     * and starts uploadItems at index 0.
     */
    private void pick() {
        if (uploading || editing != null || getParentActivity() == null) return;
        attachAlert = new ChatAttachAlert(
                getParentActivity(),
                this,
                false,
                false
        );
        attachAlert.setDialogId(-8400000000000L);
        attachAlert.setAllowEnterCaption(true);
        attachAlert.setExternalMediaOnly(true);
        attachAlert.setDocumentsDelegate(new ChatAttachAlertDocumentLayout.DocumentSelectActivityDelegate() {
            @Override
            public void didSelectFiles(
                    ArrayList files,
                    String caption,
                    ArrayList originalPaths,
                    ArrayList documents,
                    boolean notify,
                    int scheduleDate,
                    int editingMessageReqId,
                    long groupedContactId,
                    boolean inlineSearch,
                    long suggestedBotId
            ) {
                // Picked files become non-photo items that all share the single caption given.
                List items = new ArrayList();
                if (files != null) {
                    for (Object value : files) {
                        String path = (String) value;
                        items.add(new UploadItem(Uri.fromFile(new File(path)), false, caption));
                    }
                }
                attachAlert.dismiss(true);
                uploadItems(items, 0);
            }

            @Override
            public void didSelectPhotos(
                    ArrayList photos,
                    boolean notify,
                    int scheduleDate,
                    int editingMessageReqId,
                    long groupedContactId
            ) {
                List items = new ArrayList();
                for (Object value : photos) {
                    SendMessagesHelper.SendingMediaInfo photo =
                            (SendMessagesHelper.SendingMediaInfo) value;
                    // A content uri is preferred over the file path. Entries that are not videos
                    // are marked as photos; videos carry their edit info for sendVideo.
                    items.add(new UploadItem(
                            photo.uri == null ? Uri.fromFile(new File(photo.path)) : photo.uri,
                            !photo.isVideo,
                            photo.isVideo,
                            photo.videoEditedInfo,
                            photo.caption
                    ));
                }
                attachAlert.dismiss(true);
                uploadItems(items, 0);
            }

            @Override
            public void startDocumentSelectActivity() {
                selectDocument();
            }
        });
        attachAlert.setDelegate(new ChatAttachAlert.ChatAttachViewDelegate() {
            @Override
            public void didPressedButton(
                    int button,
                    boolean arg,
                    boolean notify,
                    int scheduleDate,
                    int editingMessageReqId,
                    long groupedContactId,
                    boolean options,
                    boolean compress,
                    long namesuggest
            ) {
                // Buttons 7 and 8 send the selected gallery entries in selection order, skipping
                // map values that are not PhotoEntry.
                if (button == 7 || button == 8) {
                    List items = new ArrayList();
                    HashMap selected = attachAlert.getPhotoLayout().getSelectedPhotos();
                    ArrayList order = new ArrayList(attachAlert.getPhotoLayout().getSelectedPhotosOrder());
                    for (Object value : order) {
                        Object item = selected.get(value);
                        if (!(item instanceof MediaController.PhotoEntry)) {
                            continue;
                        }
                        MediaController.PhotoEntry photo = (MediaController.PhotoEntry) item;
                        // With compression, or for videos, or without an edited image, the
                        // original path is used, else the edited image path. The photo flag is set
                        // only for uncompressed images and the video flag only for uncompressed
                        // videos, so with compress on a video goes through the generic upload
                        // instead of sendVideo.
                        String path = compress || photo.isVideo || photo.imagePath == null
                                ? photo.path
                                : photo.imagePath;
                        if (path != null) {
                            items.add(new UploadItem(
                                    Uri.fromFile(new File(path)),
                                    !compress && !photo.isVideo,
                                    !compress && photo.isVideo,
                                    photo.editedInfo,
                                    photo.caption == null ? "" : photo.caption.toString()
                            ));
                        }
                    }
                    attachAlert.dismiss(true);
                    uploadItems(items, 0);
                } else if (button == 4) {
                    // Button 4 switches to the system document picker; other buttons are handed
                    // back to the sheet.
                    selectDocument();
                } else {
                    attachAlert.dismissWithButtonClick(button);
                }
            }

            @Override
            public void sendAudio(
                    ArrayList audios,
                    CharSequence caption,
                    boolean notify,
                    int scheduleDate,
                    int editingMessageReqId,
                    long groupedContactId,
                    boolean options,
                    long namesuggest
            ) {
                // Audio files use their attach path, go as non-photo items and share one caption.
                List items = new ArrayList();
                for (Object value : audios) {
                    MessageObject audio = (MessageObject) value;
                    items.add(new UploadItem(
                            Uri.fromFile(new File(audio.messageOwner.attachPath)),
                            false,
                            caption == null ? "" : caption.toString()
                    ));
                }
                attachAlert.dismiss(true);
                uploadItems(items, 0);
            }

            @Override
            public void onCameraOpened() {
                AndroidUtilities.hideKeyboard(composer);
            }
        });
        attachAlert.getPhotoLayout().setIncludeVideosInGallery(true);
        attachAlert.init();
        attachAlert.getPhotoLayout().loadGalleryPhotos();
        showDialog(attachAlert);
    }

    /**
     * Marks a pending pick and arms the five-minute expiry before leaving for the system picker,
     * so onPause keeps watching for changes. If no activity can open the request, the flag is
     * cleared and an unsupported error is shown; the posted expiry stays harmless since it only
     * clears the same flag.
     */
    private void selectDocument() {
        pickingDocument = true;
        AndroidUtilities.runOnUIThread(pickerExpiry, 300_000);
        try {
            startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*")
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    8873
            );
        } catch (Exception ignored) {
            pickingDocument = false;
            MaxUi.error(this, "unsupported");
        }
    }

    /**
     * Uploads items one at a time by recursion: each success calls uploadItems with index + 1, and
     * reaching the end clears busy. Videos go through sendVideo, all else through
     * MaxAccounts.upload then send. Any error clears busy and stops the chain, leaving the later
     * items unsent. A closed screen stops the chain without sending more.
     */
    private void uploadItems(List items, int index) {
        if (isFinished) return;
        if (index >= items.size()) {
            busy(false);
            return;
        }
        busy(true);
        UploadItem item = (UploadItem) items.get(index);
        if (item.video) {
            sendVideo(
                    item.uri,
                    item.edit,
                    false,
                    item.caption.isEmpty() && index == 0
                            ? composer.getText().toString()
                            : item.caption,
                    () -> {
                        if (index == 0) {
                            composer.setText("");
                        }
                        uploadItems(items, index + 1);
                    }
            );
            return;
        }
        MaxAccounts.get().upload(account, item.uri, item.photo, (descriptor, error) -> {
            if (isFinished) return;
            if (error != null) {
                busy(false);
                MaxUi.error(this, error);
                return;
            }
            String text = item.caption.isEmpty() && index == 0 ? composer.getText().toString() : item.caption;
            MaxAccounts.get().send(account, chat, text, new JSONArray().put(descriptor),
                    replying == null ? null : MaxActions.reply(replying.id), (result, error2) -> {
                        if (isFinished) {
                            return;
                        }
                        if (error2 != null) {
                            busy(false);
                            MaxUi.error(this, error2);
                            return;
                        }
                        // The composer and context are cleared only after the first item is sent,
                        // since only that item used them.
                        if (index == 0) {
                            composer.setText("");
                            resetContext();
                        }
                        uploadItems(items, index + 1);
                    });
        });
    }

    /**
     * 8873 matches the request code used in selectDocument. A result cancels the pick expiry, and
     * an accepted result collects every uri from ClipData when several were chosen, or the single
     * data uri otherwise. Results are ignored while an upload runs or after the screen closed; a
     * cancelled pick on a hidden screen performs the unwatch that onPause skipped. Codes 1 and 14
     * are forwarded to the attach sheet.
     */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8873) {
            pickingDocument = false;
            AndroidUtilities.cancelRunOnUIThread(pickerExpiry);
            if (resultCode == Activity.RESULT_OK && data != null && !isFinished && !uploading) {
                List items = new ArrayList();
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        items.add(new UploadItem(data.getClipData().getItemAt(i).getUri(), false, ""));
                    }
                } else if (data.getData() != null) {
                    items.add(new UploadItem(data.getData(), false, ""));
                }
                if (attachAlert != null) attachAlert.dismiss(true);
                uploadItems(items, 0);
            } else if (!visible) {
                MaxAccounts.get().unwatch(changed);
            }
        } else if (resultCode == Activity.RESULT_OK && attachAlert != null
                && (requestCode == 1 || requestCode == 14)) {
            attachAlert.onActivityResultFragment(requestCode, data, null);
        }
    }

    /**
     * Forwards permission results to the composer and the attach sheet, then re-checks storage.
     * For codes 17 and 18 the camera is checked with whether the first result was granted (0).
     */
    @Override
    public void onRequestPermissionsResultFragment(
            int requestCode,
            String[] permissions,
            int[] results
    ) {
        super.onRequestPermissionsResultFragment(requestCode, permissions, results);
        if (nativeChat != null) {
            nativeChat.composer.onRequestPermissionsResultFragment(
                    requestCode,
                    permissions,
                    results
            );
        }
        if (attachAlert != null) {
            attachAlert.onRequestPermissionsResultFragment(requestCode, permissions, results);
            attachAlert.getPhotoLayout().checkStorage();
            if (requestCode == 17 || requestCode == 18) {
                attachAlert.getPhotoLayout().checkCamera(results.length > 0 && results[0] == 0);
            }
        }
    }

    /**
     * Opens a message's attachments, skipping control and keyboard entries. A single one opens
     * directly; several show a chooser listing each name, or a localized photo or document label
     * when the name is missing. Nothing happens when none remain.
     */
    final void attachments(MaxModels.Message message) {
        List values = new ArrayList();
        List names = new ArrayList();
        for (int i = 0; i < message.attachments.length(); i++) {
            JSONObject attachment = message.attachments.optJSONObject(i);
            if (attachment == null || "CONTROL".equals(attachment.optString("_type"))
                    || "REPLY_KEYBOARD".equals(attachment.optString("_type"))
                    || "INLINE_KEYBOARD".equals(attachment.optString("_type"))) continue;
            values.add(attachment);
            names.add(attachment.optString("name", LocaleController.getString(
                    "PHOTO".equals(attachment.optString("_type")) ? R.string.AttachPhoto : R.string.AttachDocument)));
        }
        if (values.isEmpty()) return;
        if (values.size() == 1) {
            open(message, (JSONObject) values.get(0));
            return;
        }
        showDialog(new AlertDialog.Builder(getParentActivity())
                .setTitle(LocaleController.getString(R.string.MaxAttachments))
                .setItems((CharSequence[]) names.toArray(new CharSequence[0]),
                        (dialog, which) -> open(message, (JSONObject) values.get(which)))
                .create());
    }

    /**
     * A video that already has a row plays from that row: a round video plays in the floating
     * player, others open in the media viewer. Every other case, and videos without a row, goes
     * through openDownloaded.
     */
    private void open(MaxModels.Message message, JSONObject attachment) {
        if ("VIDEO".equals(attachment.optString("_type"))) {
            for (MaxChatSource.Row row : source.rows) {
                if (row.message != null && row.message.id.equals(message.id)) {
                    if (row.object.isRoundVideo()) {
                        nativeChat.playRound(StreamingMedia.viewerMessage(row.object));
                    } else {
                        MaxMediaViewer.open(this, row.object);
                    }
                    return;
                }
            }
        }
        openDownloaded(message, attachment);
    }

    /**
     * Downloads and shows one attachment by type. Photos and media files are registered with the
     * source and rendered before opening, so the row and the viewer use the same file. FILE goes
     * through a file descriptor and a download and is opened by an external viewer through the
     * FileProvider. AUDIO and VIDEO are guarded by prefixed previewsLoading keys. Other types show
     * an unsupported error.
     */
    private void openDownloaded(MaxModels.Message message, JSONObject attachment) {
        if ("PHOTO".equals(attachment.optString("_type"))) {
            MaxPhotos.open(account, chat, message, attachment, (file, error) -> {
                if (isFinished || !visible || getParentActivity() == null) return;
                if (error != null) {
                    MaxUi.error(this, error);
                    return;
                }
                source.media(message.id, file);
                render();
                for (MaxChatSource.Row row : source.rows) {
                    if (row.message != null && row.message.id.equals(message.id)) {
                        MaxMediaViewer.open(this, row.object);
                        break;
                    }
                }
            });
        } else if ("FILE".equals(attachment.optString("_type"))) {
            MaxAccounts.get().file(account, chat, message.id, attachment.optLong("fileId"),
                    (descriptor, error) -> {
                        if (error != null) {
                            MaxUi.error(this, error);
                            return;
                        }
                        MaxMedia.download(account, descriptor.optString("url"),
                                attachment.optString("name"),
                                (file, downloadError) -> {
                                    if (isFinished) return;
                                    if (downloadError != null) {
                                        MaxUi.error(this, downloadError);
                                        return;
                                    }
                                    try {
                                        // Any failure building the content uri or starting the
                                        // viewer is reported as a download error.
                                        Uri uri = FileProvider.getUriForFile(getContext(),
                                                ApplicationLoader.getApplicationId() + ".provider", file);
                                        getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW)
                                                .setDataAndType(uri, "*/*")
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                                    } catch (Exception ignored) {
                                        MaxUi.error(this, "download");
                                    }
                                });
                    });
        } else if ("AUDIO".equals(attachment.optString("_type"))) {
            // A second tap while the audio is still downloading is ignored. Once ready, the row's
            // audio pauses if it is playing and unpaused, and starts otherwise.
            if (previewsLoading.add("audio:" + message.id)) {
                MaxMedia.audio(account, chat, message.id, attachment, (file, error) -> {
                    previewsLoading.remove("audio:" + message.id);
                    if (isFinished || !visible) return;
                    if (error != null) {
                        MaxUi.error(this, error);
                        return;
                    }
                    source.media(message.id, file);
                    render();
                    for (MaxChatSource.Row row : source.rows) {
                        if (row.message != null && row.message.id.equals(message.id)) {
                            MediaController controller = MediaController.getInstance();
                            if (controller.isPlayingMessage(row.object)
                                    && !controller.isMessagePaused()) {
                                controller.pauseMessage(row.object);
                            } else {
                                controller.playMessage(row.object);
                            }
                            break;
                        }
                    }
                });
            }
        } else if ("VIDEO".equals(attachment.optString("_type"))) {
            if (previewsLoading.add("video:" + message.id)) {
                MaxMedia.video(account, chat, message.id, attachment, (file, error) -> {
                    previewsLoading.remove("video:" + message.id);
                    if (isFinished || !visible) return;
                    if (error != null) {
                        MaxUi.error(this, error);
                        return;
                    }
                    source.media(message.id, file);
                    render();
                    for (MaxChatSource.Row row : source.rows) {
                        if (row.message != null && row.message.id.equals(message.id)) {
                            if (row.object.isRoundVideo()) {
                                nativeChat.playRound(row.object);
                            } else {
                                MaxMediaViewer.open(this, row.object);
                            }
                            break;
                        }
                    }
                });
            }
        } else {
            MaxUi.error(this, "unsupported");
        }
    }

    /**
     * One entry of a multi-item upload. video sends it through sendVideo with its edit info; photo
     * is passed to MaxAccounts.upload; a null caption becomes empty, so caption.isEmpty checks in
     * uploadItems never see null.
     */
    private static final class UploadItem {
        final Uri uri;
        final boolean photo;
        final boolean video;
        final VideoEditedInfo edit;
        final String caption;

        UploadItem(Uri uri, boolean photo, String caption) {
            this(uri, photo, false, null, caption);
        }

        UploadItem(
                Uri uri,
                boolean photo,
                boolean video,
                VideoEditedInfo edit,
                String caption
        ) {
            this.uri = uri;
            this.photo = photo;
            this.video = video;
            this.edit = edit;
            this.caption = caption == null ? "" : caption;
        }
    }

    /**
     * Follows speech playback that started on a message of this chat while visible. If the message
     * is already in the source it is revealed now. Otherwise the history before the message's time
     * is loaded, its date in seconds times 1000 plus 1000 ms (date 1,000 gives 1,001,000), and
     * refresh then calls render, which retries the reveal. The refresh happens only if that target
     * is still current.
     */
    private void followSpeechPlayback(MessageObject seed) {
        if (!visible || list == null || !MaxChatSource.belongs(seed, account, chat)
                || !SpeechPlayback.isCurrentSource(seed)) return;
        speechScrollTarget = seed;
        if (revealSpeechPlayback()) return;
        MaxAccounts.get().history(
                account,
                chat,
                seed.messageOwner.date * 1000L + 1000L,
                (result, error) -> {
                    if (visible
                            && error == null
                            && SpeechPlayback.same(speechScrollTarget, seed)
                            && SpeechPlayback.isCurrentSource(seed)) {
                        refresh();
                    }
                }
        );
    }

    /**
     * Returns true when the pending target was found and revealed. The target is dropped once
     * revealed, and also when there is none, the screen is hidden or playback moved to another
     * source.
     */
    private boolean revealSpeechPlayback() {
        MessageObject message = speechScrollTarget;
        if (message == null || !visible || !SpeechPlayback.isCurrentSource(message)) {
            speechScrollTarget = null;
            return false;
        }
        for (int index = 0; index < source.size(); index++) {
            if (SpeechPlayback.same(source.entry(index).object, message)) {
                speechScrollTarget = null;
                NearbyPinnedMessages.reveal(list, index, message);
                return true;
            }
        }
        return false;
    }

    private void observePlayer(boolean add) {
        for (int event : PLAYER_EVENTS) {
            NotificationCenter center = NotificationCenter.getInstance(currentAccount);
            if (add) center.addObserver(this, event);
            else center.removeObserver(this, event);
        }
    }

    /**
     * Ignores notifications before createView and while hidden. Speech start is routed to
     * followSpeechPlayback. A round video of this chat started by speech playback is adopted by
     * the floating player. Then each visible cell of this source copies the progress of the
     * playing message, or is reset to zero when playback resets, and every event except plain
     * progress also refreshes its button state.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (list == null || !visible) return;
        if (id == NotificationCenter.speechPlaybackDidStart) {
            followSpeechPlayback((MessageObject) args[0]);
            return;
        }
        MessageObject current =
                MediaController.getInstance().getPlayingMessageObject();
        if (nativeChat != null
                && id == NotificationCenter.messagePlayingDidStart
                && current != null
                && current.isRoundVideo()
                && SpeechPlayback.owns(current)
                && MaxChatSource.belongs(current, this.account, chat)) {
            nativeChat.adoptRound(current);
        }
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            if (!(child instanceof ChatMessageCell)) continue;
            ChatMessageCell cell = (ChatMessageCell) child;
            MessageObject message = cell.getMessageObject();
            if (!MaxChatSource.owns(message)) continue;
            boolean playing =
                    MediaController.getInstance().isPlayingMessage(message);
            // The progress is not copied while the user drags that cell's seek bar, so the drag
            // isn't overwritten.
            if (playing && current != null && !cell.isDraggingdAnyMusicSeekBar()) {
                message.audioProgress = current.audioProgress;
                message.audioProgressSec = current.audioProgressSec;
                message.audioPlayerDuration = current.audioPlayerDuration;
                cell.updatePlayingMessageProgress();
            } else if (id == NotificationCenter.messagePlayingDidReset) {
                message.audioProgress = 0;
                message.audioProgressSec = 0;
                cell.updatePlayingMessageProgress();
            }
            if (id != NotificationCenter.messagePlayingProgressDidChanged)
                cell.updateButtonState(false, true, false);
        }
    }

    /**
     * Opens search once if requested, marks the screen visible, registers the player events,
     * clears the newest-load guard and watches for changes, so the following refresh loads the
     * newest page and restarts the subscription. A showing attach sheet re-checks storage and
     * camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (nativeChat != null) nativeChat.resumed();
        if (initialSearch) {
            initialSearch = false;
            actionBar.openSearchField("", false);
        }
        visible = true;
        observePlayer(true);
        newestRequested = false;
        MaxAccounts.get().watch(changed);
        if (attachAlert != null && attachAlert.isShowing()) {
            attachAlert.getPhotoLayout().checkStorage();
            attachAlert.getPhotoLayout().checkCamera(true);
        }
        MaxAccounts.get().reactionSettings(account, chat);
        refresh();
    }

    /**
     * Stops what only makes sense while visible: the speech target, open menus, player events,
     * subscription and pending search. The draft is saved unless a message is being edited, so
     * edit text never becomes a draft. The watch is kept while a document pick or upload is still
     * pending, and busy or the pick result ends it later.
     */
    @Override
    public void onPause() {
        speechScrollTarget = null;
        if (nativeChat != null) {
            nativeChat.paused();
        }
        if (messageOptions != null) {
            messageOptions.dismiss();
            messageOptions = null;
        }
        visible = false;
        observePlayer(false);
        AndroidUtilities.cancelRunOnUIThread(subscription);
        AndroidUtilities.cancelRunOnUIThread(searchRequest);
        if (composer != null && editing == null) {
            MaxAccounts.get().draft(account, chat, composer.getText().toString());
        }
        MaxAccounts.get().subscribe(account, chat, false, (result, error) -> {
        });
        if (!pickingDocument && !uploading) {
            MaxAccounts.get().unwatch(changed);
        }
        super.onPause();
    }

    /**
     * Removes every pending runnable and the watch, whatever pick or upload is still outstanding,
     * so nothing calls into this screen after it is destroyed.
     */
    @Override
    public void onFragmentDestroy() {
        observePlayer(false);
        if (nativeChat != null) nativeChat.destroy();
        AndroidUtilities.cancelRunOnUIThread(pickerExpiry);
        AndroidUtilities.cancelRunOnUIThread(subscription);
        AndroidUtilities.cancelRunOnUIThread(searchRequest);
        MaxAccounts.get().unwatch(changed);
        super.onFragmentDestroy();
    }
}
