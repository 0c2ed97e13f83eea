/*
 * Keeps one composer's state in a handful of fields (recordingState and recordingLocked for
 * recording, previewDocument for a voice preview, popupShowing for the panel, plus the permission
 * and external-mode flags), and every change to them ends in updateButtons, which decides whether
 * the send or the record button occupies the shared bottom-right slot. Recording notifications
 * reach didReceivedNotification only after setDialogId has registered the observers for an
 * account. The host screen must also forward onPause, onResume, onDestroy and the permission
 * result. Both the emoji panel and the record circle are created on first use and added to the
 * SizeNotifierFrameLayout given to the constructor, not to the composer itself.
 */
package org.telegram.ui.Components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The message composer under a chat: an emoji button with its panel (emoji, and where allowed the
 * installed stickers and the GIF bot's GIFs, sent when picked), the text field, the attach button
 * and a button that sends text or, with an empty field, records a voice or round video message.
 * <p>
 * Recording: hold the record button to record, release to send, slide left to cancel or up to lock
 * (then tap to send); a short tap switches between voice and video when both are allowed. Voice is
 * recorded by MediaController; video through the delegate (needStartRecordVideo: 0 start, 1 send,
 * 2 cancel). A finished voice recording comes back as audioDidSent and is either sent at once or,
 * in external voice mode, kept as a preview to play, delete or send. Text goes out through
 * processSendingText, voice through SendMessagesHelper.
 */
public class ChatActivityEnterView extends FrameLayout implements NotificationCenter.NotificationCenterDelegate {

    /** What the screen around the composer is told and asked. */
    public interface ChatActivityEnterViewDelegate {
        /**
         * Every method has a default, so a screen overrides only what it needs; the composer also
         * checks for a null delegate before each call.
         */
        default void onMessageSend(CharSequence message, boolean notify, int scheduleDate, int ttl, long effectId) {
        }

        default void needSendTyping() {
        }

        /**
         * bigChange is true when the edit changes the length by more than one character: pasting
         * five characters into an empty spot gives before 0, count 5, so true, while typing one
         * character gives false.
         */
        default void onTextChanged(CharSequence text, boolean bigChange, boolean fromDraft) {
        }

        default void onTextSelectionChanged(int start, int end) {
        }

        default void onTextSpansChanged(CharSequence text) {
        }

        default void onAttachButtonHidden() {
        }

        default void onAttachButtonShow() {
        }

        default void onWindowSizeChanged(int size) {
        }

        default void onStickersTab(boolean opened) {
        }

        default void onStickersExpandedChange() {
        }

        default void onMessageEditEnd(boolean loading) {
        }

        default void didPressAttachButton() {
        }

        /**
         * The composer always passes notify true and 0 for every argument after state; the state
         * codes are the ones in the class description.
         */
        default void needStartRecordVideo(int state, boolean notify, int scheduleDate, int ttl, int videoChatId, long effectId, long stars) {
        }

        /**
         * State 0 when the recording has just been paused and 1 when it has resumed; seekProgress
         * is the recorded time as a fraction of one minute, capped at 1.
         */
        default void needChangeVideoPreviewState(int state, float seekProgress) {
        }

        /**
         * 1 just before MediaController starts a voice recording, 0 after that recording is
         * stopped or cancelled.
         */
        default void needStartRecordAudio(int state) {
        }

        /**
         * Asked for when neither voice nor video is on and the user presses the record button.
         */
        default void needShowMediaBanHint() {
        }

        default void onSwitchRecordMode(boolean video) {
        }

        default void onPreAudioVideoRecord() {
        }

        default void onUpdateSlowModeButton(View button, boolean show, CharSequence time) {
        }

        default void onSendLongClick() {
        }

        default void onAudioVideoInterfaceUpdated() {
        }

        default void toggleVideoRecordingPause() {
        }

        default boolean isVideoRecordingPaused() {
            return false;
        }

        /**
         * Returning false makes a completed hold end silently, with no recording and no hint.
         */
        default boolean canStartAudioVideoRecord() {
            return true;
        }

        /**
         * A value of 0 or less leaves the panel height uncapped; a positive value caps the panel
         * at half of it.
         */
        default int getContentViewHeight() {
            return 0;
        }

        default boolean hasScheduledMessages() {
            return false;
        }
    }

    /**
     * Request codes for the permission dialogs; onRequestPermissionsResultFragment reacts only to
     * these two.
     */
    private static final int REQUEST_AUDIO = 3;
    private static final int REQUEST_VIDEO = 150;
    /**
     * The recording notifications this composer observes; setDialogId registers them with the
     * account's NotificationCenter, and onDestroy or an account change removes them.
     */
    private static final int[] EVENTS = {NotificationCenter.recordStarted, NotificationCenter.recordStopped,
            NotificationCenter.recordStartError, NotificationCenter.recordProgressChanged, NotificationCenter.audioDidSent};
    /**
     * Static, so it is shared by every composer in the process: the last keyboard height above 50
     * dp, reused as the panel height so the panel takes the keyboard's place at the same size.
     */
    private static int savedPanelHeight;

    /** The guid carried by recording notifications meant for this composer. */
    public int recordingGuid;
    /** While set, nothing is sent, recorded or attached. */
    public boolean preventInput;

    private final Activity parentActivity;
    private final SizeNotifierFrameLayout sizeNotifierLayout;
    private final BaseFragment parentFragment;
    private BaseFragment emojiParentFragment;
    private ChatActivityEnterViewDelegate delegate;
    private long dialogId;
    /**
     * The account whose NotificationCenter, senders and controllers are used; setDialogId replaces
     * it.
     */
    private int currentAccount = UserConfig.selectedAccount;
    /**
     * Whether the EVENTS observers are registered, so they are added and removed exactly once.
     */
    private boolean observing;

    private final EditTextBoldCursor messageEditText;
    private final TextView emojiButton;
    private final ImageView attachButton;
    private final ImageView sendButton;
    private final ImageView recordButton;
    /**
     * The emoji button, text field and attach button; made INVISIBLE while the record or preview
     * panel covers the same area.
     */
    private final LinearLayout textRow;
    private final LinearLayout recordPanel;
    private final TextView recordTimeText;
    private final TextView recordCancelText;
    private final ImageView recordPauseButton;
    private final LinearLayout previewPanel;
    private final ImageView previewPlayButton;
    private final TextView previewTimeText;
    /** The panel under the composer: a tab row (emoji, stickers, GIFs) over the grid of the tab. */
    private LinearLayout panel;
    private LinearLayout panelTabs;
    private GridView emojiView;
    /** 0 emoji, 1 stickers, 2 GIFs. */
    private int panelTab;
    private boolean stickersAllowed, gifsAllowed;
    /** The stickers of the installed sets, each with its set, and the GIF bot's inline results. */
    private final ArrayList<TLRPC.Document> stickers = new ArrayList<>();
    private final ArrayList<TLRPC.TL_messages_stickerSet> stickerSets = new ArrayList<>();
    private final ArrayList<TLRPC.BotInlineResult> gifs = new ArrayList<>();
    private RecordCircle recordCircle;

    /**
     * The external flags widen what voiceOn and videoOn allow; externalInputEnabled false blocks
     * sending, recording and the panel; forceShowSendButton keeps the send button in place of the
     * record button.
     */
    private boolean externalVoiceMode, externalVideoEnabled, externalInputEnabled = true, forceShowSendButton;
    /**
     * audioAllowed and videoAllowed come from updateRecordButton and are always set together;
     * popupAllowed from setAllowStickersAndGifs.
     */
    private boolean audioAllowed, videoAllowed, popupAllowed = true;
    /**
     * videoMode is what the next hold records; ignoreTyping silences typing signals during
     * setFieldText; keyboardWasVisible carries the keyboard state from onPause to onResume.
     */
    private boolean videoMode, popupShowing, ignoreTyping, keyboardWasVisible;
    /** 0 idle, 1 voice, 2 video. */
    private int recordingState;
    /**
     * recordingLocked is set by sliding up; lockedTap marks a touch that began while already
     * locked, so its release sends; holdHandled tells ACTION_UP whether startRecording ran for
     * this touch.
     */
    private boolean recordingLocked, lockedTap, videoPaused, holdHandled;
    /**
     * Times from SystemClock.elapsedRealtime in milliseconds; pausedTotal sums every finished
     * video pause so recordedMillis can subtract it.
     */
    private long recordStartTime, pausedAt, pausedTotal;
    /**
     * Raw screen position of the press; slide distances for cancel and lock are measured from it.
     */
    private float touchX, touchY;
    /**
     * Root view height last reported, so onWindowSizeChanged fires only when it actually changes.
     */
    private int lastWindowHeight;

    /**
     * Set while a finished voice recording waits to be played, deleted or sent; while set,
     * updateButtons shows the send button and send() sends this instead of the text.
     */
    private TLRPC.TL_document previewDocument;
    private String previewPath;
    private MediaPlayer previewPlayer;

    /**
     * Posted 200 ms after the press; a release before it fires counts as a tap, not a hold.
     */
    private final Runnable startRecordRunnable = this::startRecording;
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once recording has ended, even if the cancel in
            // showRecordingInterface missed it.
            if (recordingState == 0) return;
            recordTimeText.setText(formatTime(recordedMillis()));
            // Redraws every 100 ms, so the shown time lags by at most a tenth of a second.
            AndroidUtilities.runOnUIThread(this, 100);
        }
    };
    private final SizeNotifierFrameLayout.SizeNotifierFrameLayoutDelegate sizeListener = (keyboardHeight, widthGreater) -> {
        // Heights of 50 dp or less are ignored so a closed or tiny keyboard does not shrink the
        // saved panel height.
        if (keyboardHeight > AndroidUtilities.dp(50)) savedPanelHeight = keyboardHeight;
        int height = getRootView().getHeight();
        if (height != lastWindowHeight) {
            lastWindowHeight = height;
            if (delegate != null) delegate.onWindowSizeChanged(height);
        }
    };

    public ChatActivityEnterView(Activity context, SizeNotifierFrameLayout parent, BaseFragment fragment, boolean isChat) {
        super(context);
        parentActivity = context;
        sizeNotifierLayout = parent;
        parentFragment = fragment;
        setBackgroundColor(Theme.getColor(Theme.key_chat_messagePanelBackground));
        setClickable(true);
        int iconColor = Theme.getColor(Theme.key_chat_replyPanelIcons);
        int accent = Theme.getColor(Theme.key_featuredStickers_addButton);

        textRow = new LinearLayout(context);
        textRow.setOrientation(LinearLayout.HORIZONTAL);
        textRow.setGravity(Gravity.BOTTOM);
        // The 48 dp right margin keeps the row clear of the send and record buttons, which share
        // that bottom-right corner.
        addView(textRow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 0, 0, 48, 0));

        emojiButton = new TextView(context);
        emojiButton.setText("\uD83D\uDE42");
        emojiButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        emojiButton.setGravity(Gravity.CENTER);
        emojiButton.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), 1));
        emojiButton.setOnClickListener(v -> {
            // The same conditions that disable the button also make a click on it do nothing, in
            // case a click arrives anyway.
            if (!popupAllowed || !externalInputEnabled || preventInput) return;
            if (popupShowing) {
                hidePopup(false);
                // Closing the panel reopens the keyboard, so one area swaps between panel and
                // keyboard.
                AndroidUtilities.showKeyboard(getEditField());
            } else {
                showPopup();
            }
        });
        textRow.addView(emojiButton, LayoutHelper.createLinear(48, 48));

        messageEditText = new EditTextBoldCursor(context) {
            @Override
            protected void onSelectionChanged(int selStart, int selEnd) {
                super.onSelectionChanged(selStart, selEnd);
                if (delegate != null) delegate.onTextSelectionChanged(selStart, selEnd);
            }
        };
        messageEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        messageEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageEditText.setMaxLines(6);
        messageEditText.setBackground(null);
        messageEditText.setPadding(0, AndroidUtilities.dp(11), 0, AndroidUtilities.dp(12));
        messageEditText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        messageEditText.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        messageEditText.setHint(LocaleController.getString(R.string.TypeMessage));
        messageEditText.setCursorColor(accent);
        messageEditText.setCursorWidth(1.5f);
        // A press into the field while the panel is open swaps the panel for the keyboard;
        // returning false lets the field still handle the touch and place the cursor.
        messageEditText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && popupShowing) {
                hidePopup(false);
                AndroidUtilities.showKeyboard(messageEditText);
            }
            return false;
        });
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (delegate != null) {
                    delegate.onTextChanged(s, Math.abs(before - count) > 1, false);
                    // Only insertions count as typing, and not while setFieldText is replacing the
                    // text.
                    if (count > 0 && !ignoreTyping) delegate.needSendTyping();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-evaluates the buttons, so an empty field brings back the record
                // button and any text brings back send.
                updateButtons();
            }
        });
        textRow.addView(messageEditText, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        attachButton = new ImageView(context);
        attachButton.setImageResource(R.drawable.msg_media);
        attachButton.setColorFilter(iconColor);
        attachButton.setScaleType(ImageView.ScaleType.CENTER);
        attachButton.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), 1));
        attachButton.setOnClickListener(v -> {
            if (!preventInput && delegate != null) delegate.didPressAttachButton();
        });
        textRow.addView(attachButton, LayoutHelper.createLinear(48, 48));

        recordPanel = new LinearLayout(context);
        recordPanel.setOrientation(LinearLayout.HORIZONTAL);
        recordPanel.setGravity(Gravity.CENTER_VERTICAL);
        // Starts hidden; showRecordingInterface shows it over the text row while recording.
        recordPanel.setVisibility(GONE);
        recordPanel.setBackgroundColor(Theme.getColor(Theme.key_chat_messagePanelBackground));
        View dot = new View(context);
        dot.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.key_text_RedRegular)));
        recordPanel.addView(dot, LayoutHelper.createLinear(10, 10, 16, 0, 8, 0));
        recordTimeText = new TextView(context);
        recordTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        recordTimeText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        recordPanel.addView(recordTimeText, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        recordCancelText = new TextView(context);
        recordCancelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        recordCancelText.setGravity(Gravity.CENTER);
        recordCancelText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        recordCancelText.setOnClickListener(v -> {
            // Only acts once locked; while the finger still holds, this text is just the
            // slide-to-cancel hint.
            if (recordingLocked) cancelRecordingAudioVideo();
        });
        recordPanel.addView(recordCancelText, LayoutHelper.createLinear(0, 48, 1f));
        recordPauseButton = new ImageView(context);
        recordPauseButton.setScaleType(ImageView.ScaleType.CENTER);
        recordPauseButton.setVisibility(GONE);
        recordPauseButton.setOnClickListener(v -> toggleVideoPause());
        recordPanel.addView(recordPauseButton, LayoutHelper.createLinear(48, 48));
        // Same 48 dp margin and height as the text row, so it covers the row without covering the
        // button slot.
        addView(recordPanel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM, 0, 0, 48, 0));

        previewPanel = new LinearLayout(context);
        previewPanel.setOrientation(LinearLayout.HORIZONTAL);
        previewPanel.setGravity(Gravity.CENTER_VERTICAL);
        previewPanel.setVisibility(GONE);
        previewPanel.setBackgroundColor(Theme.getColor(Theme.key_chat_messagePanelBackground));
        ImageView deleteButton = new ImageView(context);
        deleteButton.setImageResource(R.drawable.msg_delete);
        deleteButton.setColorFilter(iconColor);
        deleteButton.setScaleType(ImageView.ScaleType.CENTER);
        deleteButton.setOnClickListener(v -> clearPreview(true));
        previewPanel.addView(deleteButton, LayoutHelper.createLinear(48, 48));
        previewPlayButton = new ImageView(context);
        previewPlayButton.setScaleType(ImageView.ScaleType.CENTER);
        // The play icon is a path drawable built by shape, tinted with the accent color.
        previewPlayButton.setImageDrawable(shape(PLAY, accent));
        previewPlayButton.setOnClickListener(v -> togglePreviewPlayback());
        previewPanel.addView(previewPlayButton, LayoutHelper.createLinear(48, 48));
        previewTimeText = new TextView(context);
        previewTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        previewTimeText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        previewPanel.addView(previewTimeText, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        addView(previewPanel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM, 0, 0, 48, 0));

        sendButton = new ImageView(context);
        sendButton.setImageDrawable(shape(SEND, accent));
        sendButton.setScaleType(ImageView.ScaleType.CENTER);
        sendButton.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), 1));
        sendButton.setOnClickListener(v -> send());
        // Returning true consumes the long click so the short click does not also send.
        sendButton.setOnLongClickListener(v -> {
            if (delegate == null || preventInput) return false;
            delegate.onSendLongClick();
            return true;
        });
        // sendButton and recordButton sit in the same spot; updateButtons makes exactly one of
        // them visible.
        addView(sendButton, LayoutHelper.createFrame(48, 48, Gravity.BOTTOM | Gravity.RIGHT));

        recordButton = new ImageView(context);
        recordButton.setScaleType(ImageView.ScaleType.CENTER);
        recordButton.setColorFilter(iconColor);
        recordButton.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), 1));
        recordButton.setOnTouchListener(this::onRecordTouch);
        addView(recordButton, LayoutHelper.createFrame(48, 48, Gravity.BOTTOM | Gravity.RIGHT));

        // Registered here and removed in onDestroy; it records keyboard height and window size
        // changes.
        parent.addDelegate(sizeListener);
        // Sets the initial button state before any setter runs: with nothing allowed yet, the send
        // button shows.
        updateButtons();
    }

    // Shapes on a 24 by 24 grid: a paper plane, a play triangle and two pause bars.
    private static final float[][] SEND = {{3, 20, 21, 12, 3, 4, 3, 10, 15, 12, 3, 14}};
    private static final float[][] PLAY = {{8, 5, 19, 12, 8, 19}};
    private static final float[][] PAUSE = {{6, 5, 10, 5, 10, 19, 6, 19}, {14, 5, 18, 5, 18, 19, 14, 19}};

    /**
     * Each polygon is a flat list of x,y pairs on a 24 by 24 grid; every polygon becomes its own
     * closed subpath.
     */
    private static Drawable shape(float[][] polygons, int color) {
        Path path = new Path();
        for (float[] points : polygons) {
            path.moveTo(points[0], points[1]);
            // Starts at the third number because the first pair was consumed by moveTo; PLAY's
            // three pairs give one moveTo and two lineTos.
            for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
            path.close();
        }
        // PathShape scales the 24 by 24 coordinate space to the drawable's bounds, which default
        // to 24 dp square.
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, 24, 24));
        drawable.getPaint().setColor(color);
        drawable.setIntrinsicWidth(AndroidUtilities.dp(24));
        drawable.setIntrinsicHeight(AndroidUtilities.dp(24));
        return drawable;
    }

    /**
     * Minutes are not padded and never roll into hours: 75000 ms gives 75 s, shown as "1:15", and
     * 3725000 ms gives "62:05".
     */
    private static String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The overridable text send: true when the text went out, which clears the field. */
    /** The message that the next text answers, or null. */
    public MessageObject replyingMessageObject;

    /**
     * Trims the text and sends nothing when only whitespace remains, so send() keeps the field as
     * it is.
     */
    public boolean processSendingText(CharSequence text, boolean notify, int scheduleDate, int ttl, long effectId) {
        String message = text.toString().trim();
        if (message.isEmpty()) return false;
        // The message goes to the current dialogId as a reply to replyingMessageObject when that
        // is set.
        SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(message, dialogId, null, replyingMessageObject, null, true, null, null, null, notify, scheduleDate, ttl, null, false));
        return true;
    }

    /**
     * Must be called before recording: until then no recording notifications are observed.
     */
    public void setDialogId(long dialogId, int account) {
        this.dialogId = dialogId;
        // Only an account change drops the old account's observers; a new dialog on the same
        // account keeps them.
        if (observing && account != currentAccount) {
            for (int event : EVENTS) NotificationCenter.getInstance(currentAccount).removeObserver(this, event);
            observing = false;
        }
        currentAccount = account;
        if (!observing) {
            for (int event : EVENTS) NotificationCenter.getInstance(currentAccount).addObserver(this, event);
            observing = true;
        }
    }

    public void setDelegate(ChatActivityEnterViewDelegate delegate) {
        this.delegate = delegate;
    }

    /** The fragment the emoji panel and permission requests belong to. */
    public void setEmojiParentFragment(BaseFragment fragment) {
        emojiParentFragment = fragment;
    }

    /** Voice recording for a transport outside the messenger: always allowed, kept as a preview to confirm. */
    public void setExternalVoiceMode(boolean external) {
        externalVoiceMode = external;
        updateButtons();
    }

    /** Round video recording for a transport outside the messenger, whatever the chat allows. */
    public void setExternalVideoEnabled(boolean enabled) {
        externalVideoEnabled = enabled;
        updateButtons();
    }

    /** Turns off everything but typing: sending, recording and the emoji panel. */
    public void setExternalInputEnabled(boolean enabled) {
        externalInputEnabled = enabled;
        // Disabled controls stay visible at half opacity.
        float alpha = enabled ? 1f : .5f;
        sendButton.setEnabled(enabled);
        sendButton.setAlpha(alpha);
        recordButton.setEnabled(enabled);
        recordButton.setAlpha(alpha);
        emojiButton.setEnabled(enabled);
        emojiButton.setAlpha(alpha);
        // An open panel is closed because its button can no longer toggle it.
        if (!enabled && popupShowing) hidePopup(false);
    }

    public void setForceShowSendButton(boolean value, boolean animated) {
        forceShowSendButton = value;
        updateButtons();
    }

    /**
     * Whether the emoji button opens the panel, and which tabs besides emoji it shows; with all
     * false it only runs a listener set on it.
     */
    public void setAllowStickersAndGifs(boolean stickers, boolean gifs, boolean emoji) {
        // Any single true keeps the panel available; the emoji tab itself is always present in it.
        popupAllowed = stickers || gifs || emoji;
        stickersAllowed = stickers;
        gifsAllowed = gifs;
        if (!popupAllowed && popupShowing) hidePopup(false);
    }

    /** Allows voice and video recording unless the chat restricts sending or the user is blocked. */
    public void updateRecordButton(TLRPC.Chat chat, TLRPC.UserFull userFull) {
        // A null chat or user counts as unrestricted: for example, a private chat with an
        // unblocked user allows both.
        boolean allowed = (chat == null || !chat.send_restricted) && (userFull == null || !userFull.blocked);
        audioAllowed = allowed;
        videoAllowed = allowed;
        updateButtons();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        messageEditText.setEnabled(enabled);
        attachButton.setEnabled(enabled);
        attachButton.setAlpha(enabled ? 1f : .5f);
        // Disabling the composer cancels a running recording.
        if (!enabled && recordingState != 0) cancelRecordingAudioVideo();
    }

    public EditTextBoldCursor getEditField() {
        return messageEditText;
    }

    public View getEmojiButton() {
        return emojiButton;
    }

    public ImageView getAttachButton() {
        return attachButton;
    }

    public View getSendButton() {
        return sendButton;
    }

    public void setFieldText(CharSequence text) {
        // The flag keeps the TextWatcher from sending a typing signal for text set by code; the
        // cursor goes to the end.
        ignoreTyping = true;
        messageEditText.setText(text);
        messageEditText.setSelection(messageEditText.length());
        ignoreTyping = false;
        if (delegate != null) delegate.onTextSpansChanged(messageEditText.getText());
    }

    /**
     * External voice mode turns voice on even where the chat forbids it.
     */
    private boolean voiceOn() {
        return externalVoiceMode || audioAllowed;
    }

    private boolean videoOn() {
        return externalVideoEnabled || videoAllowed;
    }

    private void updateButtons() {
        boolean recordAvailable = voiceOn() || videoOn();
        // With only one kind of recording available the mode is forced to it: video only gives
        // videoMode true, voice only gives false.
        if (recordAvailable && !videoOn()) videoMode = false;
        else if (recordAvailable && !voiceOn()) videoMode = true;
        boolean hasText = messageEditText.length() > 0;
        // The send button wins while not recording if forced, the field has text, a preview waits,
        // or nothing can be recorded; otherwise the record button shows, including throughout a
        // recording.
        boolean showSend = recordingState == 0 && (forceShowSendButton || hasText || previewDocument != null || !recordAvailable);
        sendButton.setVisibility(showSend ? VISIBLE : GONE);
        recordButton.setVisibility(showSend ? GONE : VISIBLE);
        int iconColor = Theme.getColor(Theme.key_chat_replyPanelIcons);
        // A locked recording turns the record button into a send button, because the next tap on
        // it sends.
        if (recordingLocked) {
            recordButton.clearColorFilter();
            recordButton.setImageDrawable(shape(SEND, Theme.getColor(Theme.key_featuredStickers_addButton)));
        } else {
            recordButton.setColorFilter(iconColor);
            recordButton.setImageResource(videoMode ? R.drawable.calls_video : R.drawable.calls_unmute);
        }
    }

    private void send() {
        if (!externalInputEnabled || preventInput) return;
        if (previewDocument != null) {
            // Copied first because clearPreview nulls both fields.
            TLRPC.TL_document document = previewDocument;
            String path = previewPath;
            // false keeps the file on disk, since the message still needs it.
            clearPreview(false);
            sendVoice(document, path, true, 0);
            return;
        }
        CharSequence text = messageEditText.getText();
        // Nothing is cleared or reported when the text was not sent.
        if (TextUtils.isEmpty(text) || !processSendingText(text, true, 0, 0, 0)) return;
        // Copied to a String before the field is cleared, because the Editable is emptied in
        // place.
        CharSequence sent = text.toString();
        setFieldText("");
        if (delegate != null) delegate.onMessageSend(sent, true, 0, 0, 0);
    }

    /**
     * Sends the recorded file as a voice message to the current dialog, then reports a send with
     * no text.
     */
    private void sendVoice(TLRPC.TL_document document, String path, boolean notify, int scheduleDate) {
        SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(document, null, path, dialogId, null, null, null, null, null, null, notify, scheduleDate, 0, 0, null, null, false));
        if (delegate != null) delegate.onMessageSend(null, notify, scheduleDate, 0, 0);
    }

    // --- Emoji, sticker and GIF panel ---

    private void showPopup() {
        // The panel and its tab row are built on first use and kept for later openings.
        if (panel == null) {
            panel = new LinearLayout(getContext());
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackgroundColor(Theme.getColor(Theme.key_chat_messagePanelBackground));
            panelTabs = new LinearLayout(getContext());
            int[] labels = {R.string.Emoji, R.string.Stickers, R.string.Gifs};
            for (int i = 0; i < labels.length; i++) {
                int tab = i;
                TextView label = new TextView(getContext());
                label.setText(LocaleController.getString(labels[i]));
                label.setGravity(Gravity.CENTER);
                label.setTextColor(Theme.getColor(Theme.key_chat_replyPanelIcons));
                label.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), 2));
                label.setOnClickListener(v -> selectTab(tab));
                panelTabs.addView(label, LayoutHelper.createLinear(0, 40, 1f));
            }
            panel.addView(panelTabs, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40));
            emojiView = new GridView(getContext());
            emojiView.setAdapter(new PanelAdapter());
            emojiView.setOnItemClickListener((parent, view, position, id) -> pick(position));
            panel.addView(emojiView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        }
        // Tab children 1 and 2 are stickers and GIFs; with neither allowed the whole tab row hides
        // and only emoji remain.
        panelTabs.setVisibility(stickersAllowed || gifsAllowed ? VISIBLE : GONE);
        panelTabs.getChildAt(1).setVisibility(stickersAllowed ? VISIBLE : GONE);
        panelTabs.getChildAt(2).setVisibility(gifsAllowed ? VISIBLE : GONE);
        // Every opening starts on the emoji tab.
        selectTab(0);
        // Uses the last keyboard height, else 260 dp, capped at half the content: a saved 900 px
        // with content 1600 px gives 800 px.
        int height = savedPanelHeight > 0 ? savedPanelHeight : AndroidUtilities.dp(260);
        int content = delegate != null ? delegate.getContentViewHeight() : 0;
        if (content > 0) height = Math.min(height, content / 2);
        // Added to the size-notifier layout the first time; later openings only resize it.
        if (panel.getParent() == null) {
            sizeNotifierLayout.addView(panel, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, height));
        } else {
            panel.getLayoutParams().height = height;
        }
        panel.setVisibility(VISIBLE);
        popupShowing = true;
        // Hiding the keyboard lets the panel take its place; requestLayout makes the layout
        // account for the new height.
        AndroidUtilities.hideKeyboard(messageEditText);
        sizeNotifierLayout.requestLayout();
    }

    /** Shows a tab of the panel: stickers come from the installed sets, GIFs from the GIF bot each time. */
    private void selectTab(int tab) {
        // Whether the previous tab was a sticker or GIF tab; onStickersTab fires only when
        // crossing between emoji and those, so 0 to 1 calls it with true and 1 to 2 does not call
        // it.
        boolean stickerTabs = panelTab != 0;
        panelTab = tab;
        for (int i = 0; i < panelTabs.getChildCount(); i++) panelTabs.getChildAt(i).setAlpha(i == tab ? 1f : .5f);
        // Columns per tab: 8 emoji, 5 stickers, 3 GIFs.
        emojiView.setNumColumns(tab == 0 ? 8 : tab == 1 ? 5 : 3);
        ((PanelAdapter) emojiView.getAdapter()).notifyDataSetChanged();
        // Stickers and GIFs are fetched again on every switch to their tab; the grid shows the
        // previous results until the new ones arrive.
        if (tab == 1) loadStickers();
        else if (tab == 2) loadGifs();
        if (delegate != null && stickerTabs != (tab != 0)) delegate.onStickersTab(tab != 0);
    }

    private void loadStickers() {
        // Captured so a callback arriving after an account change is dropped instead of filling
        // this account's grid.
        int account = currentAccount;
        MediaDataController.getInstance(account).loadStickers(MediaDataController.TYPE_IMAGE, true, false, false, sets -> {
            if (account != currentAccount) return;
            stickers.clear();
            stickerSets.clear();
            // Flattens the sets so that index i in stickers and stickerSets gives a sticker and
            // its set; pick reads both at the same position.
            for (TLRPC.TL_messages_stickerSet set : sets) {
                for (TLRPC.Document document : set.documents) {
                    stickers.add(document);
                    stickerSets.add(set);
                }
            }
            // The grid refreshes only if the stickers tab is still shown; otherwise the data waits
            // for the next switch.
            if (panelTab == 1) ((PanelAdapter) emojiView.getAdapter()).notifyDataSetChanged();
        });
    }

    /** Finds the GIF bot the app config names, then asks it for its GIFs. */
    private void loadGifs() {
        int account = currentAccount;
        // With no name configured, the GIF tab stays with whatever it held before.
        String name = MessagesController.getInstance(account).getAppConfig().optString("gif_search_username");
        if (name.isEmpty()) return;
        TLRPC.TL_contacts_search search = new TLRPC.TL_contacts_search();
        search.q = name;
        search.limit = 10;
        ConnectionsManager.getInstance(account).sendRequest(search, (found, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(found instanceof TLRPC.TL_contacts_found) || account != currentAccount) return;
            TLRPC.User bot = null;
            // Only an exact, case-insensitive username match counts; with several matches the last
            // one wins.
            for (TLRPC.User user : ((TLRPC.TL_contacts_found) found).users) if (name.equalsIgnoreCase(user.username)) bot = user;
            if (bot == null) return;
            // Stored so that getInputUser can resolve the bot by id in the request below.
            MessagesController.getInstance(account).putUser(bot, false);
            TLRPC.TL_messages_getInlineBotResults request = new TLRPC.TL_messages_getInlineBotResults();
            request.bot = MessagesController.getInstance(account).getInputUser(bot.id);
            request.peer = MessagesController.getInstance(account).getInputPeer(dialogId);
            // An empty query and offset ask the bot for its default results, in the current
            // dialog.
            request.query = "";
            request.offset = "";
            ConnectionsManager.getInstance(account).sendRequest(request, (response, failure) -> AndroidUtilities.runOnUIThread(() -> {
                // A failed request or an account change leaves the old GIF list in place.
                if (!(response instanceof TLRPC.messages_BotResults) || account != currentAccount) return;
                gifs.clear();
                gifs.addAll(((TLRPC.messages_BotResults) response).results);
                if (panelTab == 2) ((PanelAdapter) emojiView.getAdapter()).notifyDataSetChanged();
            }));
        }));
    }

    /** An emoji goes into the field (the last item deletes); a sticker or GIF is sent at once. */
    private void pick(int position) {
        // Stickers and GIFs are sent immediately to the current dialog instead of going into the
        // field.
        if (panelTab == 1) {
            SendMessagesHelper.getInstance(currentAccount).sendSticker(stickers.get(position), dialogId, stickerSets.get(position), true);
            return;
        }
        if (panelTab == 2) {
            SendMessagesHelper.getInstance(currentAccount).sendInlineResult(gifs.get(position), dialogId, true);
            return;
        }
        // The extra position after the last emoji is the delete key, which removes the character
        // before the cursor.
        if (position == EMOJI.length) {
            int start = messageEditText.getSelectionStart();
            if (start > 0) {
                // Steps back one code point, so an emoji made of a surrogate pair is removed
                // whole.
                int before = Character.offsetByCodePoints(messageEditText.getText(), start, -1);
                messageEditText.getText().delete(before, start);
            }
            return;
        }
        String emoji = new String(Character.toChars(EMOJI[position]));
        // A field with no selection can report -1; clamping keeps the insert at a valid offset,
        // and min/max handle a backward selection.
        int start = Math.max(0, messageEditText.getSelectionStart());
        int end = Math.max(0, messageEditText.getSelectionEnd());
        // The emoji replaces any selected text.
        messageEditText.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
    }

    public void hidePopup(boolean byBackButton) {
        // Does nothing when already closed, so it is safe to call from several paths; only the
        // flag and visibility change, the panel stays attached.
        if (!popupShowing) return;
        popupShowing = false;
        if (panel != null) panel.setVisibility(GONE);
        sizeNotifierLayout.requestLayout();
    }

    public boolean isPopupShowing() {
        return popupShowing;
    }

    /**
     * Lets the host recognise the panel among the size-notifier layout's children.
     */
    public boolean isPopupView(View view) {
        return view != null && view == panel;
    }

    /** The space the panel takes below the composer, 0 when it is closed. */
    public int getEmojiPadding() {
        // Read from the layout params, which showPopup set to the computed height.
        return popupShowing && panel != null ? panel.getLayoutParams().height : 0;
    }

    private static final int[] EMOJI = buildEmoji();

    private static int[] buildEmoji() {
        int[] extra = {0x2764, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F44B, 0x1F4AA, 0x1F525, 0x2728, 0x1F389, 0x1F4AF, 0x1F914, 0x1F923, 0x1F970, 0x1F97A, 0x1F440, 0x2705};
        // 0x50 gives 80 consecutive code points starting at 0x1F600, followed by the 16 extra
        // values.
        int[] result = new int[0x50 + extra.length];
        for (int i = 0; i < 0x50; i++) result[i] = 0x1F600 + i;
        System.arraycopy(extra, 0, result, 0x50, extra.length);
        return result;
    }

    /** The items of the panel's tab: emoji and a delete key, sticker emoji, or GIF titles. */
    private final class PanelAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The emoji tab has one item more than EMOJI, the delete key.
            return panelTab == 1 ? stickers.size() : panelTab == 2 ? gifs.size() : EMOJI.length + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused only when they are TextViews, which every row here is.
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            // GIF titles use smaller text than emoji; emoji rows are shorter (44 dp) than sticker
            // and GIF rows (64 dp).
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, panelTab == 2 ? 16 : 26);
            view.setMinHeight(AndroidUtilities.dp(panelTab == 0 ? 44 : 64));
            view.setTextColor(Theme.getColor(Theme.key_chat_replyPanelIcons));
            if (panelTab == 1) {
                view.setText(stickerLabel(stickers.get(position)));
            } else if (panelTab == 2) {
                TLRPC.BotInlineResult gif = gifs.get(position);
                view.setText(TextUtils.isEmpty(gif.title) ? "GIF" : gif.title);
            } else {
                // The last emoji-tab cell shows the delete symbol matching pick's delete position.
                view.setText(position == EMOJI.length ? "\u232B" : new String(Character.toChars(EMOJI[position])));
            }
            return view;
        }
    }

    /** The emoji a sticker stands for, else a plain placeholder. */
    private static String stickerLabel(TLRPC.Document document) {
        // Returns the first non-empty alt text from a sticker attribute; a document without one
        // gets the placeholder.
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeSticker && !TextUtils.isEmpty(attribute.alt)) return attribute.alt;
        }
        return "\u25A1";
    }

    // --- Recording ---

    private boolean onRecordTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While recording, a new press only records whether it began locked; its release
                // decides.
                if (recordingState != 0) {
                    lockedTap = recordingLocked;
                    return true;
                }
                // Returning false here means the rest of this gesture is not delivered to the
                // button.
                if (!isEnabled() || preventInput || !externalInputEnabled) return false;
                holdHandled = false;
                touchX = event.getRawX();
                touchY = event.getRawY();
                // The hold starts only if the finger stays down for 200 ms.
                AndroidUtilities.runOnUIThread(startRecordRunnable, 200);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only an unlocked recording reacts to sliding: 100 dp left cancels, 60 dp up
                // locks; otherwise the cancel text follows half the leftward drag, so dx of -60 px
                // moves it -30 px.
                if (recordingState != 0 && !recordingLocked) {
                    float dx = event.getRawX() - touchX;
                    float dy = event.getRawY() - touchY;
                    if (dx < -AndroidUtilities.dp(100)) {
                        cancelRecordingAudioVideo();
                    } else if (dy < -AndroidUtilities.dp(60)) {
                        lockRecording();
                    } else {
                        recordCancelText.setTranslationX(Math.min(0, dx) / 2);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Still idle on release means the 200 ms hold never completed, so the pending
                // start is dropped.
                if (recordingState == 0) {
                    AndroidUtilities.cancelRunOnUIThread(startRecordRunnable);
                    // A short tap (the hold never started) switches the recording mode when both
                    // are possible.
                    if (!holdHandled && voiceOn() && videoOn()) {
                        videoMode = !videoMode;
                        updateButtons();
                        if (delegate != null) delegate.onSwitchRecordMode(videoMode);
                    } else if (!holdHandled && !voiceOn() && !videoOn() && delegate != null) {
                        delegate.needShowMediaBanHint();
                    }
                } else if (!recordingLocked || lockedTap) {
                    stopRecordingAndSend();
                }
                lockedTap = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                AndroidUtilities.cancelRunOnUIThread(startRecordRunnable);
                // A cancelled gesture drops an unlocked recording; a locked one keeps running.
                if (recordingState != 0 && !recordingLocked) cancelRecordingAudioVideo();
                return true;
        }
        return false;
    }

    private void startRecording() {
        // Set even when the start fails below, so the release is not taken for a mode-switch tap.
        holdHandled = true;
        if (!voiceOn() && !videoOn()) {
            if (delegate != null) delegate.needShowMediaBanHint();
            return;
        }
        if (delegate != null && !delegate.canStartAudioVideoRecord()) return;
        // Video only when chosen and available, or when voice is off: voice off with video on
        // gives video whatever videoMode says.
        boolean video = videoMode && videoOn() || !voiceOn();
        String[] permissions = video ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO} : new String[]{Manifest.permission.RECORD_AUDIO};
        // If any needed permission is missing, all of them are requested and the hold ends without
        // recording.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                // Prefers the host fragment's activity, then the emoji fragment's, then the
                // constructor's activity.
                BaseFragment fragment = parentFragment != null ? parentFragment : emojiParentFragment;
                Activity activity = fragment != null && fragment.getParentActivity() != null ? fragment.getParentActivity() : parentActivity;
                ActivityCompat.requestPermissions(activity, permissions, video ? REQUEST_VIDEO : REQUEST_AUDIO);
                return;
            }
        }
        if (delegate != null) delegate.onPreAudioVideoRecord();
        // State is set before the interface shows, since showRecordingInterface picks the circle
        // icon from it and the timer stops when it is 0.
        recordingState = video ? 2 : 1;
        recordingLocked = false;
        videoPaused = false;
        pausedTotal = 0;
        recordStartTime = SystemClock.elapsedRealtime();
        // Shown first: a start error arrives synchronously and has to find the interface up.
        showRecordingInterface(true);
        // Video is started by the delegate; voice by MediaController, tagged with recordingGuid so
        // the notifications come back to this composer.
        if (video) {
            if (delegate != null) delegate.needStartRecordVideo(0, true, 0, 0, 0, 0, 0);
        } else {
            if (delegate != null) delegate.needStartRecordAudio(1);
            MediaController.getInstance().startRecording(currentAccount, dialogId, recordingGuid);
        }
    }

    /**
     * Locked recordings keep going without a finger; the cancel text becomes a tap target and the
     * record button shows the send shape.
     */
    private void lockRecording() {
        recordingLocked = true;
        recordCancelText.setTranslationX(0);
        recordCancelText.setText(LocaleController.getString(R.string.Cancel));
        if (recordingState == 2) {
            recordPauseButton.setVisibility(VISIBLE);
            recordPauseButton.setImageDrawable(shape(PAUSE, Theme.getColor(Theme.key_chat_replyPanelIcons)));
        }
        updateButtons();
        if (delegate != null) delegate.onAudioVideoInterfaceUpdated();
    }

    private void toggleVideoPause() {
        // Only a video recording with a delegate can pause; the delegate is asked afterwards
        // whether it is really paused.
        if (recordingState != 2 || delegate == null) return;
        delegate.toggleVideoRecordingPause();
        boolean paused = delegate.isVideoRecordingPaused();
        if (paused != videoPaused) {
            // A pause records its start; a resume adds its length to pausedTotal, so repeated
            // pauses accumulate.
            if (paused) pausedAt = SystemClock.elapsedRealtime();
            else pausedTotal += SystemClock.elapsedRealtime() - pausedAt;
            videoPaused = paused;
        }
        recordPauseButton.setImageDrawable(shape(paused ? PLAY : PAUSE, Theme.getColor(Theme.key_chat_replyPanelIcons)));
        // The preview shows the recorded part while paused (0) and the live camera again after (1).
        delegate.needChangeVideoPreviewState(paused ? 0 : 1, Math.min(1f, recordedMillis() / 60000f));
    }

    /**
     * Pauses are excluded: start at 0, pause at 10 s, resume at 15 s, and at 20 s this gives
     * 15000; while paused the clock stops at pausedAt.
     */
    private long recordedMillis() {
        long end = videoPaused ? pausedAt : SystemClock.elapsedRealtime();
        return Math.max(0, end - recordStartTime - pausedTotal);
    }

    private void stopRecordingAndSend() {
        // Captured because showRecordingInterface(false) resets recordingState to 0.
        int state = recordingState;
        showRecordingInterface(false);
        if (state == 1) {
            // The first argument differs in external voice mode; the finished file comes back as
            // audioDidSent.
            MediaController.getInstance().stopRecording(externalVoiceMode ? 2 : 1, true, 0, false, 0);
            if (delegate != null) delegate.needStartRecordAudio(0);
        } else if (state == 2 && delegate != null) {
            delegate.needStartRecordVideo(1, true, 0, 0, 0, 0, 0);
        }
    }

    /** Stops a running voice or video recording and throws it away. */
    public void cancelRecordingAudioVideo() {
        // Captured before the interface reset zeroes it; an idle composer returns at once.
        int state = recordingState;
        if (state == 0) return;
        showRecordingInterface(false);
        if (state == 1) {
            MediaController.getInstance().stopRecording(0, false, 0, false, 0);
            if (delegate != null) delegate.needStartRecordAudio(0);
        } else if (delegate != null) {
            delegate.needStartRecordVideo(2, true, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Hiding also resets all recording state and the timer; both directions restore the cancel
     * text and hide the pause button.
     */
    private void showRecordingInterface(boolean show) {
        if (!show) {
            recordingState = 0;
            recordingLocked = false;
            lockedTap = false;
            AndroidUtilities.cancelRunOnUIThread(timerRunnable);
        }
        recordPanel.setVisibility(show ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the row's height, so the composer does not shrink under
        // the record panel.
        textRow.setVisibility(show ? INVISIBLE : VISIBLE);
        recordPauseButton.setVisibility(GONE);
        recordCancelText.setTranslationX(0);
        recordCancelText.setText("\u2039 " + LocaleController.getString(R.string.Cancel));
        if (show) {
            recordTimeText.setText(formatTime(0));
            AndroidUtilities.runOnUIThread(timerRunnable, 100);
            if (recordCircle == null) {
                recordCircle = new RecordCircle(getContext());
                // A 124 dp circle with -38 dp margins centres 24 dp from the layout's right and
                // bottom edges, the centre of a 48 dp button in that corner.
                sizeNotifierLayout.addView(recordCircle, LayoutHelper.createFrame(124, 124, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, -38, -38));
            }
            recordCircle.amplitude = 0;
            Drawable icon = getContext().getDrawable(recordingState == 2 ? R.drawable.calls_video : R.drawable.calls_unmute);
            // mutate gives this copy its own state, so tinting it white does not change other uses
            // of the same drawable.
            recordCircle.icon = icon == null ? null : icon.mutate();
            recordCircle.setVisibility(VISIBLE);
            // Keeps the circle above the panel and the composer in the size-notifier layout.
            recordCircle.bringToFront();
        } else if (recordCircle != null) {
            recordCircle.setVisibility(GONE);
        }
        updateButtons();
        if (delegate != null) {
            // The attach button is hidden while recording and shown again after.
            if (show) delegate.onAttachButtonHidden();
            else delegate.onAttachButtonShow();
            delegate.onAudioVideoInterfaceUpdated();
        }
    }

    public boolean isRecordCircle(View view) {
        return view != null && view == recordCircle;
    }

    /**
     * Only the circle counts here.
     */
    public boolean isRecordCircleOrControlsView(View view) {
        return isRecordCircle(view);
    }

    /** The big circle under the finger while recording; it swells with the loudness. */
    private static final class RecordCircle extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        double amplitude;
        Drawable icon;

        RecordCircle(Context context) {
            super(context);
            paint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The halo grows with amplitude up to 18 dp, reached at 12000: an amplitude of 6000
            // adds 9 dp to the 42 dp radius.
            float extra = (float) Math.min(1, amplitude / 12000) * AndroidUtilities.dp(18);
            paint.setAlpha(60);
            canvas.drawCircle(cx, cy, AndroidUtilities.dp(42) + extra, paint);
            paint.setAlpha(255);
            canvas.drawCircle(cx, cy, AndroidUtilities.dp(40), paint);
            if (icon != null) {
                int half = AndroidUtilities.dp(12);
                icon.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
                // The icon is drawn white in a 24 dp box at the centre.
                icon.setTint(0xffffffff);
                icon.draw(canvas);
            }
        }
    }

    // --- Voice preview ---

    private void showPreview(TLRPC.TL_document document, String path) {
        // Replaces any earlier preview without deleting that preview's file.
        clearPreview(false);
        previewDocument = document;
        previewPath = path;
        double duration = 0;
        // Duration in seconds from the last audio attribute; none leaves 0.
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeAudio) duration = attribute.duration;
        }
        // Seconds become milliseconds for formatTime: 7.4 s gives 7400 ms, shown as "0:07".
        previewTimeText.setText(formatTime((long) (duration * 1000)));
        previewPanel.setVisibility(VISIBLE);
        textRow.setVisibility(INVISIBLE);
        updateButtons();
        if (delegate != null) delegate.onAudioVideoInterfaceUpdated();
    }

    /** Leaves the preview; delete also removes the recorded file. */
    private void clearPreview(boolean delete) {
        releasePreviewPlayer();
        // Only the delete button passes true; send() keeps the file for the message.
        if (delete && previewPath != null) new File(previewPath).delete();
        boolean had = previewDocument != null;
        previewDocument = null;
        previewPath = null;
        previewPanel.setVisibility(GONE);
        // The text row returns only when no recording covers it.
        if (recordingState == 0) textRow.setVisibility(VISIBLE);
        updateButtons();
        // The host is told only if a preview was actually removed.
        if (had && delegate != null) delegate.onAudioVideoInterfaceUpdated();
    }

    private void togglePreviewPlayback() {
        if (previewPath == null) return;
        int accent = Theme.getColor(Theme.key_featuredStickers_addButton);
        try {
            // The player is made and prepared on first play; prepare blocks while the file is
            // read.
            if (previewPlayer == null) {
                previewPlayer = new MediaPlayer();
                previewPlayer.setDataSource(previewPath);
                // Finishing releases the player, so the next tap starts from the beginning with a
                // new one.
                previewPlayer.setOnCompletionListener(mp -> {
                    releasePreviewPlayer();
                    previewPlayButton.setImageDrawable(shape(PLAY, accent));
                });
                previewPlayer.prepare();
            }
            if (previewPlayer.isPlaying()) {
                previewPlayer.pause();
                previewPlayButton.setImageDrawable(shape(PLAY, accent));
            } else {
                previewPlayer.start();
                previewPlayButton.setImageDrawable(shape(PAUSE, accent));
            }
        } catch (Exception e) {
            // A file that cannot be played is logged and its player dropped, leaving the button as
            // it was.
            FileLog.e(e);
            releasePreviewPlayer();
        }
    }

    private void releasePreviewPlayer() {
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    // --- Lifecycle ---

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Events whose first argument is not this composer's recordingGuid belong to another
        // composer and are ignored.
        if (args.length == 0 || !(args[0] instanceof Integer) || (Integer) args[0] != recordingGuid) return;
        // A start error or stop coming from the recorder tears down the interface if it is still
        // up.
        if (id == NotificationCenter.recordStartError || id == NotificationCenter.recordStopped) {
            if (recordingState != 0) showRecordingInterface(false);
        } else if (id == NotificationCenter.recordProgressChanged) {
            // The third argument carries the loudness that sizes the circle's halo.
            if (recordCircle != null && args.length > 2 && args[2] instanceof Double) {
                recordCircle.amplitude = (Double) args[2];
                recordCircle.invalidate();
            }
        } else if (id == NotificationCenter.audioDidSent) {
            // Needs the recorded document at index 1 and its file path at index 2.
            if (args.length < 3 || !(args[1] instanceof TLRPC.TL_document) || !(args[2] instanceof String)) return;
            TLRPC.TL_document document = (TLRPC.TL_document) args[1];
            String path = (String) args[2];
            // A true fourth argument sends at once: notify stays on unless the fifth is false, and
            // the schedule date comes from the sixth, else 0. Anything else keeps it as a preview.
            if (args.length > 3 && Boolean.TRUE.equals(args[3])) {
                boolean notify = args.length <= 4 || !Boolean.FALSE.equals(args[4]);
                int scheduleDate = args.length > 5 && args[5] instanceof Integer ? (Integer) args[5] : 0;
                // Sent after every observer has seen the notification.
                AndroidUtilities.runOnUIThread(() -> sendVoice(document, path, notify, scheduleDate));
            } else {
                showPreview(document, path);
            }
        }
    }

    public void onResume() {
        // Reopens the keyboard only if it was open at pause, the panel is closed and the field
        // still has focus.
        if (keyboardWasVisible && !popupShowing && messageEditText.hasFocus()) AndroidUtilities.showKeyboard(messageEditText);
        keyboardWasVisible = false;
    }

    public void onPause() {
        // A keyboard taller than 20 dp counts as open.
        keyboardWasVisible = sizeNotifierLayout.keyboardHeight > AndroidUtilities.dp(20);
        // Pauses a playing preview so it does not keep playing in the background.
        if (previewPlayer != null && previewPlayer.isPlaying()) togglePreviewPlayback();
        AndroidUtilities.hideKeyboard(messageEditText);
    }

    public void onDestroy() {
        // Cancels a pending hold start, drops any recording, releases the player and unregisters
        // from NotificationCenter and the size layout.
        AndroidUtilities.cancelRunOnUIThread(startRecordRunnable);
        if (recordingState != 0) cancelRecordingAudioVideo();
        releasePreviewPlayer();
        if (observing) {
            for (int event : EVENTS) NotificationCenter.getInstance(currentAccount).removeObserver(this, event);
            observing = false;
        }
        sizeNotifierLayout.removeDelegate(sizeListener);
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // A denial shows a short toast; when everything is granted nothing starts, and a new hold
        // begins the recording.
        if (requestCode != REQUEST_AUDIO && requestCode != REQUEST_VIDEO) return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), LocaleController.getString(R.string.TgNearbyFeaturePermission), Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
