package org.telegram.ui.Components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.SpeechPlayback;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.messenger.nearby.MeshContent;
import org.telegram.messenger.nearby.NearbyAttachments;
import org.telegram.messenger.nearby.NearbyEmojiBundle;
import org.telegram.messenger.nearby.NearbyNativeMedia;
import org.telegram.messenger.nearby.NearbyRichText;
import org.telegram.messenger.nearby.NearbyService;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.chat.ChatActivityBottomViewsVisibilityController;
import org.telegram.ui.Components.chat.layouts.ChatActivityActionsButtonsLayout;

// Макет локального чата: лента сообщений, поле ввода, запись голосовых
// и кружков, вложения и режим выделения.
public final class NearbyChatLayout extends SizeNotifierFrameLayout implements ChatActivityEnterView.ChatActivityEnterViewDelegate, NotificationCenter.NotificationCenterDelegate {

    // Действия, которые выполняет окно, в котором размещён чат.
    public interface Host {

        // Медиа отправляются только в расширенном режиме, иначе показываем ошибку.
        default boolean canAttachMedia() {
            // When rich mode is off, this reports the fixed key "economy" through error() before
            // returning false, so callers that get false can simply stop without reporting
            // anything themselves.
            if (NearbySettings.rich()) {
                return true;
            }
            error("economy");
            return false;
        }

        // Транслируется ли геопозиция без ограничения области.
        default boolean sharingLocation() {
            // Returns true only when a current location exists, its "scope" field is absent or
            // empty, and broadcasting is active; a null location short-circuits to false.
            JSONObject location = NearbySession.get().location.current();
            return location != null && location.optString("scope").isEmpty() && NearbySession.get().location.isBroadcasting();
        }

        /**
         * Target id passed to every NearbyNativeMedia and emoji-bundle send here, and used as the
         * dialog id of the composer, the round camera and the attachment sheet.
         */
        long mediaTarget();

        /**
         * Receives short keys such as "economy", "text", "media", "poll", "contact" or "file
         * picker", or "attachment: " followed by an exception message.
         */
        void error(String message);

        /**
         * Called with "text" when the composer asks for a typing status; the default does nothing.
         */
        default void typing(String action) {
        }

        /**
         * Checked by the composer before recording starts and again in needStartRecordVideo before
         * the round camera opens.
         */
        boolean canRecord();

        /**
         * Used only for notified text whose composed JSON has no "entities"; its result becomes
         * the composer's send result.
         */
        boolean sendText(String text);

        /**
         * Receives composed text with entities, silent text carrying the "silent" flag, and
         * attachments such as polls and contacts after validation and the size check.
         */
        boolean sendContent(JSONObject content);

        /**
         * Invoked only when speech playback starts while the fragment is not paused, the list is
         * attached, and the message is the current speech source.
         */
        void speechStarted(MessageObject message);

        /**
         * Receives only the location media chosen in the attachment sheet; the live, notify,
         * schedule and effect values are dropped by the lambda that calls it.
         */
        void sendLocation(TLRPC.MessageMedia media);

    }

    // События плеера, по которым обновляется прогресс в ленте.
    private static final int[] PLAYER_EVENTS = {
            NotificationCenter.speechPlaybackDidStart,
            NotificationCenter.messagePlayingDidStart,
            NotificationCenter.messagePlayingPlayStateChanged,
            NotificationCenter.messagePlayingDidReset,
            NotificationCenter.messagePlayingProgressDidChanged
    };

    // Снимает удержание разрешений, если ответ так и не пришёл.
    private final Runnable permissionTimeout = () -> NearbySession.get().release(this.permissionLease);

    /**
     * Supplies the parent activity, the class guid used to match recording events, the paused
     * state, and dialog display for the attachment sheet.
     */
    private final BaseFragment fragment;
    private final Host host;

    /**
     * The composer's index is used as the insertion point for the list, reply, headers and round
     * player, so all of them draw beneath it.
     */
    public final ChatActivityEnterView composer;

    /**
     * Animates two slots: slot 1 is the composer and slot 2 the selection action bar; each
     * animation step calls updateSelectionTransition, which applies alpha, offsets and a relayout.
     */
    private final ChatActivityBottomViewsVisibilityController bottomVisibility = new ChatActivityBottomViewsVisibilityController(this::updateSelectionTransition);
    /**
     * Account index used for NotificationCenter, MessagesController, matching playing messages to
     * this chat, and native media sends.
     */
    private final int account;
    /**
     * Message list; code that walks its cells requires a RecyclerListView, and setSwipeReply
     * requires a GroupChatListView.
     */
    private View history;
    /**
     * Fixed 48dp bar laid out below the call header, visible only while pinned messages exist and
     * selection mode is off.
     */
    private View pinnedHeader;
    private View callHeader;
    /**
     * Last value passed to showPinnedHeader, kept so that leaving selection can show the bar
     * again.
     */
    private boolean hasPinnedMessages;
    /**
     * Reply bar placed directly above the composer; it fades and slides together with the composer
     * during selection.
     */
    private View reply;

    /**
     * Most recent attachment sheet; it is replaced on each attach press and dismissed in destroy.
     */
    private ChatAttachAlert attachments;

    /**
     * True while a custom-emoji bundle send is in flight, so further sends are refused until the
     * callback clears it.
     */
    boolean sendingEmoji;

    /**
     * Source of messages for building voice playlists and for deciding whether a playing message
     * belongs to this chat.
     */
    private GroupChatSource playbackSource;

    /**
     * Selection mode flag; while set it blocks input and swipe reply and hides both the pinned bar
     * and the round player.
     */
    private boolean selecting;
    /**
     * Reply visibility saved on entering selection and restored when the reply was made INVISIBLE
     * by the fade.
     */
    private int replyVisibilityBeforeSelection;
    /**
     * Token for NearbySession while a permission request may be pending; retained by
     * retainPermission and released on permission results, recording events, the timeout, the
     * sheet closing and destroy.
     */
    private final Object permissionLease = new Object();
    /**
     * Token passed to NearbySession.recording when a recording starts and released when it stops,
     * fails or the layout is destroyed.
     */
    private final Object recordingLease = new Object();
    /**
     * Held from an attach press until the attachment sheet is dismissed, or released at once if
     * the dialog is not shown.
     */
    private final Object galleryLease = new Object();
    /**
     * Held from launching the system file picker until activityResult runs, or released
     * immediately if the launch throws.
     */
    private final Object pickerLease = new Object();
    /**
     * Set by recordStarted and cleared by stop or error events; destroy stops a MediaController
     * recording only while it is true.
     */
    private boolean recording;
    // Панель действий режима выделения.
    private ChatActivityActionsButtonsLayout selectionActions;

    /**
     * Round-video camera, created lazily on the first start request and reused afterwards;
     * onMeasure and onLayout give it the whole screen.
     */
    private InstantCameraView camera;

    /**
     * Oval-clipped floating host for the round video, created once by ensureRoundPlayer and moved
     * over the playing cell's image.
     */
    private FrameLayout roundContainer;
    /**
     * Square aspect frame between the container and the texture.
     */
    private AspectRatioFrameLayout roundAspect;
    /**
     * Surface handed to MediaController.setTextureView for round-video output.
     */
    private TextureView roundTexture;
    /**
     * Cell currently under the floating player, used to forward touches and to draw its progress
     * and time; null whenever the player is hidden.
     */
    private ChatMessageCell roundCell;

    // Сообщение, кружок которого сейчас играет.
    private int roundMessageId;
    // Виден ли играющий кружок в ленте.
    private boolean roundInView;
    /**
     * Reused oval path that clips the progress overlay in dispatchDraw, avoiding an allocation per
     * frame.
     */
    private final Path roundPath = new Path();
    /**
     * Reused rectangle that clips the floating player to the list's vertical bounds.
     */
    private final Rect roundClip = new Rect();

    // Последнее проигрываемое сообщение из этого чата.
    private MessageObject lastLocalPlaying;

    /**
     * Repositions the round player before each frame and returns true so the frame is still drawn.
     */
    private final ViewTreeObserver.OnPreDrawListener roundPreDraw = () -> {
        positionRoundPlayer();
        return true;
    };

    /**
     * The composer is added first so later views can be inserted at its index; all observers
     * registered here, global and per-account, are removed again in destroy.
     */
    public NearbyChatLayout(Context context, BaseFragment fragment, int account, Host host) {
        super(context);
        // Chat drawables and paints are created before the composer or any cell uses them.
        Theme.createChatResources(context, false);
        this.fragment = fragment;
        this.account = account;
        this.host = host;

        // Обои рисует сам корневой контейнер.
        Theme.loadWallpaper(true);
        // history is still null at this point, so only the root background and invalidate take
        // effect.
        refreshWallpaper();
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.didSetNewWallpapper);
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.didSetNewTheme);

        // processSendingText is overridden so text is composed to JSON and routed either to the
        // host or to the emoji bundle sender instead of the normal send path.
        composer = new ChatActivityEnterView(fragment.getParentActivity(), this, null, true) {
            @Override
            public boolean processSendingText(CharSequence text, boolean notify, int scheduleDate, int ttl, long effectId) {
                try {
                    // The composed JSON carries the text under "text" and, when formatting exists,
                    // under "entities"; both keys are read below.
                    JSONObject content = NearbyRichText.compose(account, text);
                    if (NearbyEmojiBundle.hasCustom(content)) {
                        // A second send while one is pending, or rich mode being off, returns
                        // false and leaves the field as it is.
                        if (sendingEmoji || !host.canAttachMedia()) {
                            return false;
                        }
                        sendingEmoji = true;
                        if (!notify) {
                            content.put("silent", true);
                        }
                        // Поле очищается, только если его текст не менялся с начала отправки.
                        String sentText = content.toString();
                        // The callback holds only a weak reference, so a layout that has been
                        // collected turns the callback into a no-op.
                        WeakReference<NearbyChatLayout> reference = new WeakReference<>(NearbyChatLayout.this);
                        NearbyEmojiBundle.send(account, content, host.mediaTarget(), sent -> {
                            NearbyChatLayout layout = reference.get();
                            if (layout == null) {
                                return;
                            }
                            layout.sendingEmoji = false;
                            // On failure only the in-flight flag is cleared, so the text stays in
                            // the field for another try.
                            if (!sent) {
                                return;
                            }
                            try {
                                // The field is recomposed the same way, including the silent flag,
                                // so the two JSON strings are comparable; typing one more
                                // character after sending changes "text" and the field is kept.
                                JSONObject current = NearbyRichText.compose(account, layout.composer.getEditField().getText());
                                if (!notify) {
                                    current.put("silent", true);
                                }
                                if (sentText.equals(current.toString())) {
                                    layout.composer.setFieldText("");
                                }
                            } catch (Exception e) {
                                FileLog.e(e);
                            }
                        });
                        // The bundle path reports false even when the send started; clearing the
                        // field is left to the callback above.
                        return false;
                    }
                    if (notify) {
                        // For example, plain "hi" reaches sendText("hi"), while text with bold
                        // formatting has "entities" and goes to sendContent as full JSON.
                        return !content.has("entities") ? host.sendText(content.optString("text")) : host.sendContent(content);
                    }
                    // Silent sends take the JSON path even for plain text, so the "silent" flag
                    // can travel with the message.
                    content.put("silent", true);
                    return host.sendContent(content);
                } catch (Exception e) {
                    // Any compose or JSON failure is reported as "text" and the send is refused.
                    host.error("text");
                    return false;
                }
            }
        };
        composer.setEmojiParentFragment(fragment);
        // Recording events are later matched against this same class guid in
        // didReceivedNotification.
        composer.recordingGuid = fragment.getClassGuid();
        composer.setDialogId(host.mediaTarget(), account);
        composer.setDelegate(this);
        composer.setAllowStickersAndGifs(true, true, true);
        composer.updateRecordButton(null, null);
        // Field input is capped at 900 characters by a standard length filter.
        composer.getEditField().setFilters(new InputFilter[]{new InputFilter.LengthFilter(900)});
        addView(composer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        // Slot 1 is made visible without animation, so the composer appears at full alpha from the
        // first frame.
        bottomVisibility.setViewVisible(1, true, false);

        // Player and recording events are observed on this account's NotificationCenter, while
        // wallpaper and theme use the global one.
        for (int event : PLAYER_EVENTS) {
            NotificationCenter.getInstance(account).addObserver(this, event);
        }
        for (int event : new int[]{NotificationCenter.recordStarted, NotificationCenter.recordStopped, NotificationCenter.recordStartError}) {
            NotificationCenter.getInstance(account).addObserver(this, event);
        }
    }

    // Источник сообщений для плейлиста и поиска проигрываемого.
    public void setPlaybackSource(GroupChatSource source) {
        // With no source, playlists contain only the tapped message and containsPlayback returns
        // false for every message.
        playbackSource = source;
    }

    // Свайп для ответа недоступен в режиме выделения и при запрете ввода.
    public void setSwipeReply(Consumer<GroupChatSource.Entry> onSwipe) {
        // history must already have been set by setContent as a GroupChatListView, otherwise this
        // throws.
        if (!(history instanceof GroupChatListView)) {
            throw new IllegalStateException("Set history before swipe reply");
        }
        ((GroupChatListView) history).setSwipeReply(entry -> !selecting && !composer.preventInput, onSwipe);
    }

    // Плейлист: само сообщение плюс следующие за ним голосовые и кружки
    // из того же диалога.
    public static ArrayList voicePlaylist(GroupChatSource source, MessageObject tapped) {
        // The tapped message is always first, even when it is not found in the source.
        ArrayList playlist = new ArrayList<MessageObject>();
        playlist.add(tapped);
        if (source == null) {
            return playlist;
        }
        // Example: with A(voice), B(text), C(voice, downloaded), D(round, media missing), tapping
        // A yields [A, C], because B is neither voice nor round and D lacks media; messages before
        // the tapped one never enter.
        boolean passed = false;
        for (int i = 0; i < source.size(); i++) {
            MessageObject message = source.entry(i).object;
            if (message == null) {
                continue;
            }
            if (!passed) {
                // passed flips once the tapped message is found by id and account; that item is
                // not added again, because only the else branch of later iterations adds messages.
                passed = message.getId() == tapped.getId() && message.currentAccount == tapped.currentAccount;
            } else if ((message.isVoice() || message.isRoundVideo()) && message.mediaExists && message.currentAccount == tapped.currentAccount && message.getDialogId() == tapped.getDialogId()) {
                playlist.add(message);
            }
        }
        return playlist;
    }

    // Обновляет плейлист, если играет голосовое или кружок из этого чата.
    public void historyChanged() {
        // getInstanceIfCreated avoids creating the controller just for this check, and nothing can
        // be playing without it.
        MediaController controller = MediaController.getInstanceIfCreated();
        if (controller == null) {
            return;
        }
        MessageObject current = controller.getPlayingMessageObject();
        // Only a playing voice or round message that belongs to this chat's source gets its
        // playlist rebuilt.
        if (current == null || !(current.isVoice() || current.isRoundVideo()) || !containsPlayback(current)) {
            return;
        }
        // Rebuilding from the source picks up messages that arrived after the playlist was first
        // made.
        controller.setVoiceMessagesPlaylist(voicePlaylist(playbackSource, current), false);
    }

    // Есть ли сообщение среди сообщений этого чата.
    private boolean containsPlayback(MessageObject message) {
        // Matching uses account, id and dialog id, so the same id in another dialog does not
        // count.
        if (playbackSource == null || message.currentAccount != account) {
            return false;
        }
        for (int i = 0; i < playbackSource.size(); i++) {
            MessageObject entry = playbackSource.entry(i).object;
            if (entry != null && entry.getId() == message.getId() && entry.getDialogId() == message.getDialogId()) {
                return true;
            }
        }
        return false;
    }

    // Повторное нажатие на играющее сообщение ставит его на паузу.
    public boolean playVoice(MessageObject message) {
        // getInstance creates the controller when needed, unlike the if-created lookups used for
        // the passive checks.
        MediaController controller = MediaController.getInstance();
        controller.setBaseActivity(fragment.getParentActivity(), true);
        // A tap on the message that is playing and not paused pauses it, and the pause result is
        // returned.
        if (controller.isPlayingMessage(message) && !controller.isMessagePaused()) {
            return controller.pauseMessage(message);
        }
        // mode is true when playback started; a failed start clears the playlist by passing null.
        boolean mode = controller.playMessage(message);
        controller.setVoiceMessagesPlaylist(mode ? voicePlaylist(playbackSource, message) : null, false);
        return mode;
    }

    /**
     * Applies a player event to the list cells currently on screen; cells outside the visible
     * children are not touched here.
     */
    private void refreshPlayback(int id, Object[] args) {
        if (!(history instanceof RecyclerListView)) {
            return;
        }
        // Speech events carry their message in args[0] and skip the cell loop entirely.
        if (id == NotificationCenter.speechPlaybackDidStart) {
            MessageObject message = (MessageObject) args[0];
            if (!fragment.isPaused() && history.isAttachedToWindow() && SpeechPlayback.isCurrentSource(message)) {
                host.speechStarted(message);
            }
            return;
        }
        MediaController controller = MediaController.getInstanceIfCreated();
        if (controller == null) {
            return;
        }
        MessageObject playing = controller.getPlayingMessageObject();
        // lastLocalPlaying remembers a start in this chat, so a later reset event can clear
        // progress on the matching cell.
        if (id == NotificationCenter.messagePlayingDidStart && playing != null && containsPlayback(playing)) {
            lastLocalPlaying = playing;
        }
        // Events whose first argument is not an Integer use 0 as the id compared in the reset
        // branch.
        int messageId = args.length > 0 && args[0] instanceof Integer ? (Integer) args[0] : 0;
        RecyclerListView list = (RecyclerListView) history;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!(list.getChildAt(i) instanceof ChatMessageCell)) {
                continue;
            }
            ChatMessageCell cell = (ChatMessageCell) list.getChildAt(i);
            MessageObject message = cell.getMessageObject();
            if (message == null || !(message.isVoice() || message.isMusic() || message.isRoundVideo())) {
                continue;
            }
            // The playing cell copies progress from the controller's object unless the user is
            // dragging its seek bar, so a drag is not overwritten.
            if (playing != null && controller.isPlayingMessage(message) && !cell.isDraggingdAnyMusicSeekBar()) {
                message.audioProgress = playing.audioProgress;
                message.audioProgressSec = playing.audioProgressSec;
                message.audioPlayerDuration = playing.audioPlayerDuration;
                cell.updatePlayingMessageProgress();
            } else if (id == NotificationCenter.messagePlayingDidReset && lastLocalPlaying != null && message.getId() == messageId && message.getId() == lastLocalPlaying.getId()) {
                // A reset clears progress only on the cell whose id equals both the event's id and
                // the last local playing id.
                message.resetPlayingProgress();
                cell.updatePlayingMessageProgress();
            }
            // Progress ticks update only the playing cell; every other event also refreshes
            // progress and button state on all visible voice, music and round cells.
            if (id != NotificationCenter.messagePlayingProgressDidChanged) {
                if (!cell.isDraggingdAnyMusicSeekBar()) {
                    cell.updatePlayingMessageProgress();
                }
                cell.updateButtonState(false, true, false);
            }
        }
        // Any round start that belongs to this chat attaches the texture and shows the video, not
        // only starts made through playRound.
        if (id == NotificationCenter.messagePlayingDidStart && !fragment.isPaused() && playing != null && playing.isRoundVideo() && containsPlayback(playing)) {
            ensureRoundPlayer();
            roundMessageId = playing.getId();
            controller.setTextureView(roundTexture, roundAspect, roundContainer, true);
            controller.setCurrentVideoVisible(true);
        }
        // lastLocalPlaying is cleared when nothing plays or the playing dialog is not local.
        if (playing == null || !NearbyNativeMedia.isLocal(playing.getDialogId())) {
            lastLocalPlaying = null;
        }
        // Runs after the cell updates so the player follows the cell in its current state.
        positionRoundPlayer();
        invalidate();
    }

    /**
     * Both views are inserted at the composer's index, so the composer and later overlays draw
     * above them; call this once, before setSwipeReply.
     */
    public void setContent(View history, View reply) {
        this.history = history;
        this.reply = reply;
        addView(history, indexOfChild(composer), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addView(reply, indexOfChild(composer), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private int callHeaderHeight() {
        // INVISIBLE counts as zero here too, because only a VISIBLE header returns its measured
        // height.
        return callHeader != null && callHeader.getVisibility() == View.VISIBLE ? callHeader.getMeasuredHeight() : 0;
    }

    /**
     * Replaces the previous call header instead of stacking a second one.
     */
    public void setCallHeader(View header) {
        if (callHeader != null) {
            removeView(callHeader);
        }
        callHeader = header;
        addView(header, indexOfChild(composer), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * The header starts hidden; showPinnedHeader decides its visibility from then on.
     */
    public void setPinnedHeader(View header) {
        pinnedHeader = header;
        header.setVisibility(GONE);
        addView(header, indexOfChild(composer), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.TOP));
    }

    // Закреплённые скрываются в режиме выделения.
    public void showPinnedHeader(boolean has) {
        hasPinnedMessages = has;
        if (pinnedHeader == null) {
            return;
        }
        // requestLayout runs only on an actual change, since the list height depends on this bar.
        int visibility = has && !selecting ? VISIBLE : GONE;
        if (pinnedHeader.getVisibility() != visibility) {
            pinnedHeader.setVisibility(visibility);
            requestLayout();
        }
    }

    /**
     * Added without an index, so it draws above the composer; its 8dp side and bottom margins are
     * applied in onLayout.
     */
    public void setSelectionActions(ChatActivityActionsButtonsLayout actions) {
        selectionActions = actions;
        actions.setVisibility(GONE);
        addView(actions, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.BOTTOM, 8, 0, 8, 8));
    }

    public void showSelectionActions(boolean show) {
        // Repeated calls with the same state return early, so the saved reply visibility is not
        // overwritten.
        if (selecting == show) {
            return;
        }
        selecting = show;
        if (show) {
            // Entering selection closes the emoji popup and the keyboard before input is blocked.
            composer.hidePopup(false);
            AndroidUtilities.hideKeyboard(composer.getEditField());
        }
        composer.preventInput = show;
        composer.getEditField().setAllowDrawCursor(!show);
        if (reply != null) {
            // Запоминаем видимость ответа, чтобы вернуть её после выделения.
            if (show && reply.getVisibility() != INVISIBLE) {
                // A reply that is already INVISIBLE is not saved, since that value comes from the
                // selection fade.
                replyVisibilityBeforeSelection = reply.getVisibility();
            } else if (reply.getVisibility() == INVISIBLE) {
                // On leaving, the reply hidden by updateSelectionTransition gets its saved value
                // back, such as VISIBLE or GONE.
                reply.setVisibility(replyVisibilityBeforeSelection);
            }
        }
        // Slot 2 animates only once the view has been laid out; before that it jumps straight to
        // its end state.
        bottomVisibility.setViewVisible(2, show, isLaidOut());
        // Reapplies the pinned bar state now that the selecting flag has changed.
        showPinnedHeader(hasPinnedMessages);
    }

    /**
     * Called on each animation step: the composer and reply fade with slot 1 and slide down by up
     * to 54dp as slot 2 rises, so at progress 0.5 they move 27dp.
     */
    private void updateSelectionTransition() {
        float composerHide = bottomVisibility.getVisibility(1);
        float selectionVisible = bottomVisibility.getVisibility(2);
        float selectionTranslation = AndroidUtilities.dp(54) * selectionVisible;
        composer.setAlpha(composerHide);
        composer.setTranslationY(selectionTranslation);
        // At alpha 0 the composer becomes INVISIBLE, not GONE; onMeasure measures it either way.
        composer.setVisibility(composerHide > 0 ? VISIBLE : INVISIBLE);
        if (reply != null) {
            reply.setAlpha(composerHide);
            reply.setTranslationY(selectionTranslation);
            // The reply is set INVISIBLE only once fully faded during selection;
            // showSelectionActions uses that value to decide whether to restore it.
            if (selecting && composerHide == 0 && reply.getVisibility() == VISIBLE) {
                reply.setVisibility(INVISIBLE);
            }
        }
        if (selectionActions != null) {
            selectionActions.setAlpha(selectionVisible);
            selectionActions.setTotalVisibilityFactor(selectionVisible);
            // GONE at zero, so onMeasure and onLayout skip the bar.
            selectionActions.setVisibility(selectionVisible > 0 ? VISIBLE : GONE);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int keyboard = measureKeyboardHeight();
        // With the keyboard at 20dp or less, the emoji padding is taken off the bottom: height
        // 2000 with padding 600 gives usable 1400, while an open keyboard leaves usable at 2000.
        int usable = height - (keyboard <= AndroidUtilities.dp(20) ? composer.getEmojiPadding() : 0);
        composer.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(usable, MeasureSpec.AT_MOST));
        int replyHeight;
        if (reply != null && reply.getVisibility() != GONE) {
            reply.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(usable, MeasureSpec.AT_MOST));
            replyHeight = reply.getMeasuredHeight();
        } else {
            replyHeight = 0;
        }
        if (callHeader != null && callHeader.getVisibility() != GONE) {
            callHeader.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(usable, MeasureSpec.AT_MOST));
        }
        int callHeight = callHeaderHeight();
        // pinnedHeight is the list's top offset: call header height plus 48dp when the pinned bar
        // is visible.
        int pinnedHeight = callHeight + (pinnedHeader != null && pinnedHeader.getVisibility() == VISIBLE ? AndroidUtilities.dp(48) : 0);
        // В режиме выделения снизу резервируется место под панель действий.
        int composerArea = Math.round(AndroidUtilities.lerp(composer.getMeasuredHeight() + replyHeight, AndroidUtilities.dp(64), bottomVisibility.getVisibility(2)));
        // Example: composer 150 plus reply 100 at selection progress 0.5 with dp(64) equal to 168
        // gives lerp(250, 168, 0.5) = 209, and the list gets usable minus 209 minus pinnedHeight,
        // clamped at zero.
        if (history != null) {
            history.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(0, usable - composerArea - pinnedHeight), MeasureSpec.EXACTLY));
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Views measured above are skipped, and GONE views take no space.
            if (child == history || child == reply || child == composer || child == callHeader || child.getVisibility() == GONE) {
                continue;
            }
            if (composer.isPopupView(child)) {
                // Высота всплывающей панели берётся из её LayoutParams.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY));
            } else if (child == camera) {
                // Камера кружков занимает весь экран.
                child.measure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Other overlays, such as the pinned header, selection bar and round container,
                // get standard frame measurement with their margins.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int keyboard = measureKeyboardHeight();
        int usable = height - (keyboard <= AndroidUtilities.dp(20) ? composer.getEmojiPadding() : 0);
        composer.layout(0, usable - composer.getMeasuredHeight(), width, usable);
        int callHeight = callHeaderHeight();
        if (callHeight > 0) {
            callHeader.layout(0, 0, width, callHeight);
        }
        int pinnedHeight = callHeight + (pinnedHeader != null && pinnedHeader.getVisibility() == VISIBLE ? AndroidUtilities.dp(48) : 0);
        if (history != null) {
            // The list's top equals the same header stack used in onMeasure, so its measured
            // height fits between the headers and the bottom area.
            history.layout(0, pinnedHeight, width, pinnedHeight + history.getMeasuredHeight());
        }
        if (reply != null && reply.getVisibility() != GONE) {
            // The reply is placed from the composer's top, so it moves with the composer when the
            // emoji padding changes.
            reply.layout(0, composer.getTop() - reply.getMeasuredHeight(), width, composer.getTop());
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == history || child == reply || child == composer || child == callHeader || child.getVisibility() == GONE) {
                continue;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            if (child == selectionActions) {
                // The selection bar is anchored to the full height, not the usable height, minus
                // its margins.
                child.layout(lp.leftMargin, height - lp.bottomMargin - child.getMeasuredHeight(), width - lp.rightMargin, height - lp.bottomMargin);
            } else if (child == pinnedHeader) {
                child.layout(0, callHeight, width, callHeight + child.getMeasuredHeight());
            } else if (child == camera) {
                child.layout(0, 0, width, height);
            } else if (composer.isPopupView(child)) {
                // Popup views are placed below the usable edge, filling the space reserved by the
                // emoji padding.
                child.layout(0, usable, width, usable + child.getMeasuredHeight());
            } else if (composer.isRecordCircle(child)) {
                // Anchored by its right and bottom margins above the usable edge: with width 1080,
                // child 200x200, right margin 10, usable 1400 and bottom margin 20, the box is
                // 870,1180 to 1070,1380.
                child.layout(width - child.getMeasuredWidth() - lp.rightMargin, usable - child.getMeasuredHeight() - lp.bottomMargin, width - child.getMeasuredWidth() - lp.rightMargin + child.getMeasuredWidth(), usable - child.getMeasuredHeight() - lp.bottomMargin + child.getMeasuredHeight());
            } else {
                // Remaining children, including the round container, sit at their top-left
                // margins; the round player's visible position comes from its translation.
                child.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + child.getMeasuredWidth(), lp.topMargin + child.getMeasuredHeight());
            }
        }
        // Called after each layout pass so height listeners of the base layout are notified.
        notifyHeightChanged();
    }

    public void resumed() {
        // The wallpaper is refreshed because it may have changed while the screen was paused.
        refreshWallpaper();
        composer.onResume();
        // Marks the same constant dialog id that paused and destroy unset, with the last flag true
        // here and false there.
        MessagesController.getInstance(account).setLastVisibleDialogId(-8000000000001L, false, true);
        // Replaying a start event with no arguments reattaches the round player and resyncs
        // visible cells after a pause.
        refreshPlayback(NotificationCenter.messagePlayingDidStart, new Object[0]);
        if (attachments != null && attachments.isShowing()) {
            // For an open sheet, storage and camera access are rechecked on resume.
            attachments.getPhotoLayout().checkStorage();
            attachments.getPhotoLayout().checkCamera(true);
        }
    }

    // Нажатие на играющий кружок ставит его на паузу, иначе запускает его
    // в плавающем плеере поверх ячейки.
    public void playRound(MessageObject message) {
        // Order: set the texture with false, start playback through playVoice, then set it with
        // true and show the video; if playback does not start, the last steps are skipped.
        MediaController controller = MediaController.getInstance();
        if (controller.isPlayingMessage(message) && !controller.isMessagePaused()) {
            controller.pauseMessage(message);
            return;
        }
        ensureRoundPlayer();
        roundMessageId = message.getId();
        // The message's own dialog is marked visible before playback starts.
        MessagesController.getInstance(account).setLastVisibleDialogId(message.getDialogId(), false, true);
        controller.setBaseActivity(fragment.getParentActivity(), true);
        controller.setTextureView(roundTexture, roundAspect, roundContainer, false);
        if (playVoice(message)) {
            controller.setTextureView(roundTexture, roundAspect, roundContainer, true);
            controller.setCurrentVideoVisible(true);
            positionRoundPlayer();
        }
    }

    private void ensureRoundPlayer() {
        // The player is built once; later calls return at this null check.
        if (roundContainer != null) {
            return;
        }
        roundContainer = new FrameLayout(getContext());
        roundContainer.setClipToOutline(true);
        roundContainer.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval outline plus setClipToOutline crops the square video to a circle.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        roundAspect = new AspectRatioFrameLayout(getContext());
        // Aspect ratio 1 keeps the video square inside the oval.
        roundAspect.setAspectRatio(1);
        roundTexture = new TextureView(getContext());
        roundAspect.addView(roundTexture, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        roundContainer.addView(roundAspect, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Inserted below the composer at 240dp square; positionRoundPlayer resizes it to the
        // cell's image.
        addView(roundContainer, indexOfChild(composer), LayoutHelper.createFrame(240, 240));
        roundContainer.setOnTouchListener((view, event) -> {
            // Касания передаём ячейке в её координатах.
            if (roundCell == null) {
                return false;
            }
            // A copy is offset and passed on, so the original event stays unchanged for the
            // container; the copy is recycled afterwards.
            MotionEvent copy = MotionEvent.obtain(event);
            ImageReceiver photo = roundCell.getPhotoImage();
            // The container's origin lies on the image's top-left, so adding the image offset and
            // padding gives cell coordinates: a touch at (10,10) over an image at (20,5) with
            // padding 4 becomes (30,19).
            copy.offsetLocation(photo.getImageX(), roundCell.getPaddingTop() + photo.getImageY());
            boolean result = roundCell.onTouchEvent(copy);
            copy.recycle();
            return result;
        });

    }

    // Накладывает плеер кружка на изображение в ячейке и обрезает его
    // по границам ленты.
    private void positionRoundPlayer() {
        // Runs on pre-draw and twice per dispatchDraw; it resets roundInView and roundCell first
        // and hides the container unless a matching visible cell is found.
        if (roundContainer == null || !(history instanceof RecyclerListView)) {
            return;
        }
        MessageObject playing = MediaController.getInstance().getPlayingMessageObject();
        roundInView = false;
        roundCell = null;
        // Shown only while resumed and not selecting, when the playing message is this account's,
        // has the id stored in roundMessageId, and is in a local dialog.
        if (!fragment.isPaused() && !selecting
                && playing != null
                && playing.currentAccount == account
                && playing.getId() == roundMessageId
                && NearbyNativeMedia.isLocal(playing.getDialogId())) {
            RecyclerListView list = (RecyclerListView) history;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (!(list.getChildAt(i) instanceof ChatMessageCell)) {
                    continue;
                }
                ChatMessageCell cell = (ChatMessageCell) list.getChildAt(i);
                if (cell.getMessageObject() == null || cell.getMessageObject().getId() != roundMessageId) {
                    continue;
                }
                ImageReceiver photo = cell.getPhotoImage();
                int width = (int) photo.getImageWidth();
                int height = (int) photo.getImageHeight();
                // Position in this layout's coordinates: list offset plus cell offset plus image
                // offset, and padding on the vertical axis.
                float x = list.getX() + cell.getX() + photo.getImageX();
                float y = list.getY() + cell.getY() + cell.getPaddingTop() + photo.getImageY();
                // Visible only when the image has a size and overlaps the list vertically; a cell
                // that has scrolled out hides the player.
                roundInView = width > 0 && height > 0 && y + height > list.getTop() && y < list.getBottom();
                if (!roundInView) {
                    break;
                }
                roundCell = cell;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) roundContainer.getLayoutParams();
                // LayoutParams change only when the size differs, so a steady frame triggers no
                // relayout.
                if (lp.width != width || lp.height != height) {
                    lp.width = width;
                    lp.height = height;
                    roundContainer.setLayoutParams(lp);
                }
                if (roundContainer.getWidth() != width || roundContainer.getHeight() != height) {
                    // The container is measured and laid out directly, so the new size applies in
                    // this frame.
                    roundContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    roundContainer.layout(0, 0, width, height);
                }
                roundContainer.setTranslationX(x);
                roundContainer.setTranslationY(y);
                // Example: list top 100, bottom 1000, y 60 and height 200 give a clip from 40 to
                // 200, hiding the 40 pixels above the list.
                roundClip.set(0, Math.max(0, (int) (list.getTop() - y)), width, Math.min(height, (int) (list.getBottom() - y)));
                roundContainer.setClipBounds(roundClip);
                break;
            }
        }
        // GONE keeps the container out of measurement and layout whenever no cell matched.
        roundContainer.setVisibility(roundInView ? VISIBLE : GONE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Positioning before and after the children draw keeps the player aligned with the cells
        // as drawn in this frame.
        positionRoundPlayer();
        super.dispatchDraw(canvas);
        positionRoundPlayer();
        if (!roundInView || roundCell == null) {
            return;
        }
        // Поверх видео рисуем прогресс и время ячейки, обрезая по кругу и ленте.
        canvas.save();
        // The list bounds clip first and the player oval second, so the overlay stays inside both.
        canvas.clipRect(history.getLeft(), history.getTop(), history.getRight(), history.getBottom());
        roundPath.reset();
        roundPath.addOval(roundContainer.getX(), roundContainer.getY(), roundContainer.getX() + roundContainer.getWidth(), roundContainer.getY() + roundContainer.getHeight(), Path.Direction.CW);
        canvas.clipPath(roundPath);
        // Translating to the cell's origin lets the cell draw progress and time in its own
        // coordinates.
        canvas.translate(history.getX() + roundCell.getX(), history.getY() + roundCell.getY() + roundCell.getPaddingTop());
        roundCell.drawRoundProgress(canvas);
        roundCell.drawTime(canvas, 1f, true);
        canvas.restore();
    }

    public void paused() {
        // The composer pauses and the constant dialog id is unset with the same flags as in
        // destroy.
        composer.onPause();
        MessagesController.getInstance(account).setLastVisibleDialogId(-8000000000001L, false, false);
    }

    /**
     * Returns false when it consumed the press: a visible camera is cancelled first, otherwise an
     * open popup is closed; only when neither applies may back proceed.
     */
    public boolean back() {
        if (camera != null && camera.getVisibility() == VISIBLE) {
            camera.cancel(false);
            return false;
        }
        if (composer.isPopupShowing()) {
            composer.hidePopup(true);
            return false;
        }
        return true;
    }

    private void refreshWallpaper() {
        // The color is set first, then the cached image from the non-blocking getter with the
        // motion flag.
        setBackgroundColor(Theme.getColor(Theme.key_chat_wallpaper));
        setBackgroundImage(Theme.getCachedWallpaperNonBlocking(), Theme.isWallpaperMotion());
        if (history != null) {
            // The list is invalidated as well so it redraws over the new background.
            history.invalidate();
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Кружок следует за своей ячейкой при прокрутке.
        getViewTreeObserver().addOnPreDrawListener(roundPreDraw);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before detaching, to match the add in onAttachedToWindow.
        getViewTreeObserver().removeOnPreDrawListener(roundPreDraw);
        super.onDetachedFromWindow();
    }

    public void destroy() {
        // Teardown runs in order: both slots, global observers, visible dialog, round texture,
        // camera, active recording, composer, sheet, permission timeout and all leases, service
        // state, then account observers.
        bottomVisibility.setViewVisible(2, false, false);
        bottomVisibility.setViewVisible(1, false, false);
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.didSetNewWallpapper);
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.didSetNewTheme);
        MessagesController.getInstance(account).setLastVisibleDialogId(-8000000000001L, false, false);
        if (roundTexture != null) {
            MediaController.getInstance().setTextureView(roundTexture, roundAspect, roundContainer, false);
        }
        if (camera != null) {
            camera.cancel(false);
            camera.destroy(true);
        }
        if (recording) {
            // Only an active recording is stopped, with zero and false arguments.
            MediaController.getInstance().stopRecording(0, false, 0, false, 0L);
        }
        composer.onDestroy();
        if (attachments != null) {
            attachments.dismiss();
        }
        // The timeout is cancelled before the leases are released, so it cannot fire after
        // destroy.
        AndroidUtilities.cancelRunOnUIThread(permissionTimeout);
        for (Object lease : new Object[]{permissionLease, recordingLease, galleryLease, pickerLease}) {
            NearbySession.get().release(lease);
        }
        // Applied after all leases are released, as after each recording event.
        NearbyService.apply(getContext());
        for (int event : PLAYER_EVENTS) {
            NotificationCenter.getInstance(account).removeObserver(this, event);
        }
        for (int event : new int[]{NotificationCenter.recordStarted, NotificationCenter.recordStopped, NotificationCenter.recordStartError}) {
            NotificationCenter.getInstance(account).removeObserver(this, event);
        }
    }

    public void permissionsReturned(int requestCode, String[] permissions, int[] grantResults) {
        // The permission lease is released at once, then the result goes to the composer and to
        // any sheet.
        NearbySession.get().release(permissionLease);
        composer.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        if (attachments != null) {
            attachments.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
            attachments.getPhotoLayout().checkStorage();
            // For request codes 17 and 18 the camera is rechecked with whether the first
            // permission was granted; an empty result counts as not granted.
            if (requestCode == 17 || requestCode == 18) {
                attachments.getPhotoLayout().checkCamera(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    // Удерживает разрешения на время запроса, но не дольше 30 секунд.
    private void retainPermission() {
        NearbySession.get().retain(permissionLease);
        // Cancelling before posting restarts the timer, so repeated requests extend one timeout
        // instead of stacking several.
        AndroidUtilities.cancelRunOnUIThread(permissionTimeout);
        AndroidUtilities.runOnUIThread(permissionTimeout, 30000);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Dispatch order: wallpaper and theme, then player events, and only then recording events.
        if (id == NotificationCenter.didSetNewWallpapper || id == NotificationCenter.didSetNewTheme) {
            refreshWallpaper();
            return;
        }
        for (int event : PLAYER_EVENTS) {
            if (id == event) {
                refreshPlayback(id, args);
                return;
            }
        }
        // Recording events must carry this fragment's class guid as an Integer in args[0]; all
        // others are dropped.
        if (args.length == 0 || !(args[0] instanceof Integer) || ((Integer) args[0]) != fragment.getClassGuid()) {
            return;
        }
        if (id == NotificationCenter.recordStarted) {
            recording = true;
            // The second argument is true only when args[1] exists and equals Boolean.FALSE; the
            // permission lease ends once recording has started.
            NearbySession.get().recording(recordingLease, args.length > 1 && Boolean.FALSE.equals(args[1]));
            NearbySession.get().release(permissionLease);
        } else {
            // Stop and start-error events both clear the flag and release the recording and
            // permission leases.
            recording = false;
            NearbySession.get().release(recordingLease);
            NearbySession.get().release(permissionLease);
        }
        // The service state is reapplied after each recording change.
        NearbyService.apply(getContext());

    }

    @Override
    public boolean canStartAudioVideoRecord() {
        // The host decides; this is checked before any recording begins.
        return host.canRecord();
    }

    @Override
    public void onPreAudioVideoRecord() {
        // The permission lease and its timeout are held while the recorder may ask for
        // permissions.
        retainPermission();
    }

    @Override
    public void needStartRecordAudio(int type) {
    }

    @Override
    public void needStartRecordVideo(int state, boolean notify, int scheduleDate, int ttl, int videoChatId, long effectId, long stars) {
        // State 0 opens the camera; states 1, 3 and 4 send; 2 and 5 cancel, with state 2 passing
        // true to cancel; any other state does nothing.
        if (state == 0) {
            // When the host refuses, the camera is not created or shown.
            if (host.canRecord()) {
                if (camera == null) {
                    camera = new InstantCameraView(getContext(), new InstantCameraView.Delegate() {
                        @Override
                        public View getFragmentView() {
                            return NearbyChatLayout.this;
                        }

                        @Override
                        public long getDialogId() {
                            return host.mediaTarget();
                        }

                        @Override
                        public Activity getParentActivity() {
                            return fragment.getParentActivity();
                        }

                        @Override
                        public int getClassGuid() {
                            return fragment.getClassGuid();
                        }

                        @Override
                        public boolean isLocalTransport() {
                            // Tells the camera this chat uses the local transport.
                            return true;
                        }

                        @Override
                        public void sendMedia(MediaController.PhotoEntry entry, VideoEditedInfo info, boolean notify, int scheduleDate, int videoTimestamp, boolean forceDocument, long effectId) {
                            // Camera output is sent as type "round" through sendEntry, then the
                            // camera is hidden and made INVISIBLE.
                            sendEntry(entry, info, "round");
                            if (camera != null) {
                                camera.hideCamera(true);
                                camera.setVisibility(View.INVISIBLE);
                            }
                        }

                    }, Theme::getColor, true);
                    // Added on top of all views; onMeasure and onLayout give it the full screen.
                    addView(camera, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
                }
                camera.showCamera(false);
            }
        } else if (camera != null) {
            if (state == 1 || state == 3 || state == 4) {
                camera.send(state, notify, scheduleDate, ttl, videoChatId, effectId, stars);
            } else if (state == 2 || state == 5) {
                camera.cancel(state == 2);
            }
        }
    }

    private void sendEntry(MediaController.PhotoEntry entry, VideoEditedInfo videoEditedInfo, String type) {
        try {
            // Images use imagePath when it is set; videos and entries without it use path.
            String path = entry.imagePath != null && !entry.isVideo ? entry.imagePath : entry.path;
            // The caption becomes the "text" field, empty when the caption is null.
            JSONObject content = new JSONObject().put("text", entry.caption == null ? "" : entry.caption.toString());
            NearbyNativeMedia.send(account, path, type, videoEditedInfo, content, host.mediaTarget());
        } catch (Exception e) {
            // Any failure, including JSON errors, is reported as "media".
            host.error("media");
        }
    }

    public void sendPhotos(ArrayList entries, String caption, boolean notify) {
        // An empty list returns before canAttachMedia, so no "economy" error appears for it.
        if (entries.isEmpty() || !host.canAttachMedia()) {
            return;
        }
        NearbyNativeMedia.sendAlbum(account, entries, caption, notify, host.mediaTarget());
    }

    // Проверяет вложение и его размер перед отправкой.
    private boolean sendContent(JSONObject content) {
        try {
            // validate throws on bad content, and the encoded UTF-8 form may be at most 3000
            // bytes: 3001 bytes throws "attachment size".
            MeshContent.validate(content);
            if (MeshContent.encode(content).getBytes(StandardCharsets.UTF_8).length > 3000) {
                throw new Exception("attachment size");
            }
            return host.sendContent(content);
        } catch (Exception e) {
            // The error carries the exception message, for example "attachment: attachment size".
            host.error("attachment: " + e.getMessage());
            return false;
        }
    }

    private void sendFile(String path, String type, String caption) {
        // When media are not allowed the file is dropped here, since canAttachMedia has already
        // reported the error.
        if (host.canAttachMedia()) {
            try {
                NearbyNativeMedia.send(account, path, type, null, new JSONObject().put("text", caption == null ? "" : caption), host.mediaTarget());
            } catch (Exception e) {
                host.error("media");
            }
        }
    }

    // Системный выбор файлов любого типа, можно несколько.
    private void selectDocument() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE, any MIME type and multiple selection.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The lease is retained before launching so that it covers the whole picker session.
        NearbySession.get().retain(pickerLease);
        try {
            // Request code 957 is the one activityResult accepts.
            fragment.startActivityForResult(intent, 957);
        } catch (Exception e) {
            NearbySession.get().release(pickerLease);
            host.error("file picker");
        }

    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return without touching the picker lease.
        if (requestCode != 957) {
            return;
        }
        try {
            if (resultCode == Activity.RESULT_OK && data != null && host.canAttachMedia()) {
                // Multiple selections arrive as ClipData and a single one as getData; each URI is
                // sent as "file" with empty JSON.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        NearbyNativeMedia.sendUri(data.getClipData().getItemAt(i).getUri(), "file", new JSONObject(), host.mediaTarget());
                    }
                } else if (data.getData() != null) {
                    NearbyNativeMedia.sendUri(data.getData(), "file", new JSONObject(), host.mediaTarget());
                }
            }
        } finally {
            // The finally block releases the lease on cancel, refusal and send exceptions too;
            // exceptions still propagate.
            NearbySession.get().release(pickerLease);
        }
    }

    @Override
    public void didPressAttachButton() {
        // The permission lease with its timeout and the gallery lease are both held while the
        // sheet is open.
        retainPermission();
        NearbySession.get().retain(galleryLease);
        // A new sheet is built on each press, replacing the reference to any earlier one.
        attachments = new ChatAttachAlert(fragment.getParentActivity(), fragment, false, false);
        attachments.setAllowEnterCaption(true);
        attachments.setDialogId(host.mediaTarget());
        attachments.setLocalChatDelegate(new ChatAttachAlert.LocalChatDelegate() {
            @Override
            public boolean sharingLocation() {
                return host.sharingLocation();
            }

            @Override
            public boolean sendPoll(TLRPC.MessageMedia poll) {
                try {
                    // The poll is converted to JSON and passed through sendContent's validation
                    // and size check; conversion errors report "poll".
                    return sendContent(NearbyAttachments.fromPoll(poll));
                } catch (Exception e) {
                    host.error("poll");
                    return false;
                }
            }

            @Override
            public void stopLocation() {
                // The service state is reapplied right after location sharing stops.
                NearbySession.get().location.stop();
                NearbyService.apply(getContext());
            }

            @Override
            public void sendContact(TLRPC.User user) {
                try {
                    // The send result is ignored; a failure to build the contact JSON reports
                    // "contact".
                    sendContent(NearbyAttachments.fromContact(user));
                } catch (Exception e) {
                    host.error("contact");
                }
            }

        });
        attachments.setLocationActivityDelegate((media, live, notify, scheduleDate, effectId) -> host.sendLocation(media));
        attachments.setDocumentsDelegate(new ChatAttachAlertDocumentLayout.DocumentSelectActivityDelegate() {
            @Override
            public void startDocumentSelectActivity() {
                selectDocument();
            }

            @Override
            public void didSelectFiles(ArrayList files, String caption, ArrayList fmessages, ArrayList paths, boolean notify, int scheduleDate, int videoTimestamp, long effectId, boolean invertMedia, long stars) {
                // Each path is sent as "file" with the shared caption; the sheet closes even when
                // files is null.
                if (files != null) {
                    for (String file : (ArrayList<String>) files) {
                        sendFile(file, "file", caption);
                    }
                }
                attachments.dismiss(true);
            }

            @Override
            public void didSelectPhotos(ArrayList photos, boolean notify, int scheduleDate, int videoTimestamp, long effectId) {
                // Фото из раздела файлов отправляются как файлы.
                for (SendMessagesHelper.SendingMediaInfo item : (ArrayList<SendMessagesHelper.SendingMediaInfo>) photos) {
                    sendFile(item.path, "file", item.caption);
                }
                attachments.dismiss(true);
            }
        });
        attachments.setDelegate(new ChatAttachAlert.ChatAttachViewDelegate() {
            @Override
            public void didPressedButton(int id, boolean apply, boolean notify, int scheduleDate, int videoTimestamp, long effectId, boolean invertMedia, boolean forceDocument, long estar) {
                // Buttons 8 and 7 send the selected gallery items as an album, 4 opens the system
                // picker, and other ids are handed back to the sheet.
                if (id == 8 || id == 7) {
                    if (!host.canAttachMedia()) {
                        return;
                    }
                    HashMap<Object, Object> photos = attachments.getPhotoLayout().getSelectedPhotos();
                    ArrayList<MediaController.PhotoEntry> albumPhotos = new ArrayList<>();
                    // Items follow a copy of the selection order list, and each entry is cloned
                    // before sending.
                    for (Object photoEntry : new ArrayList<>(attachments.getPhotoLayout().getSelectedPhotosOrder())) {
                        Object photo = photos.get(photoEntry);
                        if (photo instanceof MediaController.PhotoEntry) {
                            albumPhotos.add(((MediaController.PhotoEntry) photo).clone());
                        }
                    }
                    // Без общей подписи берём первую непустую подпись фото.
                    String caption = attachments.getCommentView().getText().toString();
                    if (caption.isEmpty()) {
                        for (MediaController.PhotoEntry entry : albumPhotos) {
                            if (entry.caption != null && entry.caption.length() > 0) {
                                caption = entry.caption.toString();
                                break;
                            }
                        }
                    }
                    sendPhotos(albumPhotos, caption, forceDocument);
                    attachments.dismiss(true);
                } else if (id == 4) {
                    selectDocument();
                } else {
                    attachments.dismissWithButtonClick(id);
                }
            }

            @Override
            public void sendAudio(ArrayList messages, CharSequence caption, boolean notify, int scheduleDate, int videoTimestamp, long effectId, boolean invertMedia, long statsDuration) {
                for (Object message : messages) {
                    MessageObject audio = (MessageObject) message;
                    // Each audio file is sent from its attach path as type "audio", with a null
                    // caption becoming empty text.
                    sendFile(audio.messageOwner.attachPath, "audio", caption == null ? "" : caption.toString());
                }
                attachments.dismiss(true);
            }

            @Override
            public void onCameraOpened() {
                // The keyboard is hidden when the sheet's camera opens.
                AndroidUtilities.hideKeyboard(composer.getEditField());
            }

        });

        attachments.getPhotoLayout().setIncludeVideosInGallery(true);
        attachments.init();
        attachments.getPhotoLayout().loadGalleryPhotos();
        attachments.setTypeButtonsHidden(false, false);
        // Both leases are released when the dialog is dismissed, or right away when showDialog
        // returns null.
        if (fragment.showDialog(attachments, dialog -> {
            NearbySession.get().release(galleryLease);
            NearbySession.get().release(permissionLease);
        }) == null) {
            NearbySession.get().release(galleryLease);
            NearbySession.get().release(permissionLease);
        }
    }

    @Override
    public void onMessageSend(CharSequence message, boolean notify, int scheduleDate, int ttl, long effectId) {
    }

    @Override
    public void onAttachButtonHidden() {
    }

    @Override
    public void onAttachButtonShow() {
    }

    @Override
    public void onWindowSizeChanged(int size) {
        // The usable height depends on the composer's panels, so window, sticker tab and expansion
        // changes all request a relayout.
        requestLayout();
    }

    @Override
    public void onStickersTab(boolean opened) {
        requestLayout();
    }

    @Override
    public void onStickersExpandedChange() {
        requestLayout();
    }

    @Override
    public void onTextSpansChanged(CharSequence text) {
    }

    @Override
    public void toggleVideoRecordingPause() {
        if (camera != null) {
            camera.togglePause();
        }
    }

    @Override
    public boolean isVideoRecordingPaused() {
        return camera != null && camera.isPaused();
    }

    @Override
    public void onSendLongClick() {
    }

    @Override
    public void needSendTyping() {
        // Typing status is always reported with the "text" action.
        host.typing("text");
    }

    @Override
    public void needShowMediaBanHint() {
        // The media-ban hint reuses the "economy" error key.
        host.error("economy");
    }

    @Override
    public void onTextSelectionChanged(int start, int end) {
    }

    @Override
    public void needChangeVideoPreviewState(int state, float seekProgress) {
        if (camera != null) {
            // Preview state changes are forwarded only once the camera exists.
            camera.changeVideoPreviewState(state, seekProgress);
        }
    }

    @Override
    public void onMessageEditEnd(boolean loading) {
    }

    @Override
    public void onAudioVideoInterfaceUpdated() {
        // Record UI changes can alter the composer's size, so layout is requested again.
        requestLayout();
    }

    @Override
    public void onSwitchRecordMode(boolean video) {
    }

    @Override
    public void onUpdateSlowModeButton(View button, boolean showDots, CharSequence time) {
    }

    @Override
    public boolean hasScheduledMessages() {
        return false;
    }

    @Override
    public void onTextChanged(CharSequence text, boolean j, boolean k) {
    }

    @Override
    public int getContentViewHeight() {
        // The composer sees the layout's full height as the content height.
        return getHeight();
    }

    @Override
    protected boolean isActionBarVisible() {
        // The base layout is told there is no action bar to account for.
        return false;
    }

    @Override
    protected boolean isStatusBarVisible() {
        // The base layout is told there is no status bar to account for.
        return false;
    }

    @Override
    protected boolean useRootView() {
        return false;
    }

}
