package org.telegram.ui.Components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import java.io.File;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SpeechPlayback;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.messenger.max.MaxChatSource;
import org.telegram.messenger.max.MaxVoice;
import org.telegram.messenger.max.MaxVoiceTransport;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;

/**
 * Chat screen layout that places a history view, a reply bar and a composer, and overlays
 * round-video playback on its message cell.
 */
public final class MaxChatLayout extends SizeNotifierFrameLayout implements ChatActivityEnterView.ChatActivityEnterViewDelegate, NotificationCenter.NotificationCenterDelegate {
    /**
     * Callbacks to the owner: the composer and camera hand over text, media and errors here
     * instead of sending them.
     */
    public interface Host {
        boolean canRecord();

        boolean sendText(String text);

        void stickers();

        void attach();

        void video(File file, VideoEditedInfo edit);

        void voice(File file, int duration, byte[] waveform);

        void changed();

        void error(String message);
    }

    public final ChatActivityEnterView composer;
    private final BaseFragment fragment;
    private final Host host;
    private final int account;
    private final long mediaTarget;
    private InstantCameraView camera;
    private File previewFile;
    private boolean recording;
    private long recordingBegan;
    private View history;
    private View reply;
    private MessageObject roundMessage;
    private ChatMessageCell roundCell;
    private FrameLayout roundContainer;
    private AspectRatioFrameLayout roundAspect;
    private TextureView roundTexture;
    private final Rect roundClip = new Rect();
    private final Path roundPath = new Path();
    private boolean roundInView;
    private final ViewTreeObserver.OnPreDrawListener roundPreDraw;

    public MaxChatLayout(Context context, BaseFragment fragment, int account, Host host) {
        super(context);
        this.fragment = fragment;
        this.host = host;
        this.account = account;
        // The registered id serves as the dialog id for the composer and camera. A delivered voice
        // file passes to the host, so previewFile is cleared and destroy will not delete it.
        mediaTarget = MaxVoiceTransport.register((file, duration, waveform) -> {
            previewFile = null;
            host.voice(file, duration, waveform);
        });
        Theme.createChatResources(context, false);
        setBackgroundImage(Theme.getCachedWallpaperNonBlocking(), Theme.isWallpaperMotion());
        composer = new ChatActivityEnterView(fragment.getParentActivity(), this, null, true) {
            @Override
            public boolean processSendingText(CharSequence text, boolean notify, int scheduleDate, int quiet, long replyTo) {
                return host.sendText(text.toString());
            }
        };
        composer.recordingGuid = fragment.getClassGuid();
        composer.setDialogId(mediaTarget, account);
        composer.setDelegate(this);
        composer.setExternalVoiceMode(true);
        composer.setExternalVideoEnabled(true);
        composer.setAllowStickersAndGifs(false, false, false);
        // Input is limited to 4000 characters.
        composer.getEditField().setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        composer.getEmojiButton().setOnClickListener(v -> host.stickers());
        addView(composer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        // Scrolling moves cells without a layout pass here, so the round player is re-placed
        // before every frame to stay over its cell.
        roundPreDraw = () -> {
            positionRoundPlayer();
            return true;
        };
        int[] events = new int[]{
                NotificationCenter.recordStarted,
                NotificationCenter.recordStopped,
                NotificationCenter.recordStartError,
                NotificationCenter.recordProgressChanged,
                NotificationCenter.audioDidSent,
        };
        for (int event : events)
            NotificationCenter.getInstance(account).addObserver(this, event);
    }

    public void setContent(View history, View reply) {
        this.history = history;
        this.reply = reply;
        // Both are inserted below the composer, so the composer and its popups draw on top; reply,
        // added second, sits above history.
        addView(history, indexOfChild(composer), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addView(reply, indexOfChild(composer), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        int keyboard = measureKeyboardHeight();
        // A keyboard taller than 20dp already shrinks the window, so no extra space is kept;
        // otherwise the emoji panel's padding is reserved. onLayout repeats this test, and the two
        // must agree.
        if (keyboard > AndroidUtilities.dp(20))
            keyboard = 0;
        else
            keyboard = composer.getEmojiPadding();
        int base = height - keyboard;
        composer.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(base, MeasureSpec.AT_MOST));
        int replyHeight = 0;
        if (reply != null && reply.getVisibility() != GONE) {
            reply.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(base, MeasureSpec.AT_MOST));
            replyHeight = reply.getMeasuredHeight();
        }
        if (history != null)
            history.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(0, base - composer.getMeasuredHeight() - replyHeight), MeasureSpec.EXACTLY));
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view == composer || view == history || view == reply || view.getVisibility() == GONE)
                continue;
            // Popup views use their layout height as an exact size and are laid out under the
            // body, in the space left by the padding.
            if (composer.isPopupView(view))
                view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(view.getLayoutParams().height, MeasureSpec.EXACTLY));
            else if (view == camera)
                view.measure(widthMeasureSpec, heightMeasureSpec);
            else
                measureChildWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int keyboard = measureKeyboardHeight();
        int body = height - (keyboard > AndroidUtilities.dp(20) ? 0 : composer.getEmojiPadding());
        // The composer is pinned to the bottom of the usable body, reply directly above it,
        // history from the top.
        composer.layout(0, body - composer.getMeasuredHeight(), width, body);
        if (history != null)
            history.layout(0, 0, width, history.getMeasuredHeight());
        if (reply != null && reply.getVisibility() != GONE)
            reply.layout(0, composer.getTop() - reply.getMeasuredHeight(), width, composer.getTop());
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view == composer || view == history || view == reply || view.getVisibility() == GONE)
                continue;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (view == camera)
                view.layout(0, 0, width, height);
            else if (composer.isPopupView(view))
                view.layout(0, body, width, body + view.getMeasuredHeight());
            else {
                int childLeft = params.leftMargin;
                int childTop = params.topMargin;
                if (composer.isRecordCircleOrControlsView(view)) {
                    // Record circle and controls are pinned to the bottom-right of the body,
                    // whatever their gravity.
                    childLeft = width - view.getMeasuredWidth() - params.rightMargin;
                    childTop = body - view.getMeasuredHeight() - params.bottomMargin;
                } else if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
                    childTop = body - view.getMeasuredHeight() - params.bottomMargin;
                view.layout(childLeft, childTop, childLeft + view.getMeasuredWidth(), childTop + view.getMeasuredHeight());
            }
        }
        // Reported after every layout so height listeners follow keyboard and panel changes.
        notifyHeightChanged();
    }

    public void resumed() {
        MessagesController.getInstance(account).setLastVisibleDialogId(-8400000000000L, false, true);
        composer.onResume();
    }

    public void restoreVoice(File file, int duration, byte[] waveform) {
        previewFile = file;
        TLRPC.Document document = new TLRPC.TL_document();
        // A negative id built from the class guid keeps the local document apart for this screen.
        document.id = -fragment.getClassGuid();
        document.mime_type = "audio/ogg";
        document.file_reference = new byte[0];
        document.size = file.length();
        TLRPC.TL_documentAttributeAudio attribute = new TLRPC.TL_documentAttributeAudio();
        attribute.voice = true;
        // Duration comes in milliseconds and the attribute takes seconds, e.g. 2500 becomes 2.5.
        attribute.duration = duration / 1000.0;
        attribute.waveform = MaxVoice.packWave(waveform);
        attribute.flags |= 4;
        document.attributes.add(attribute);
        // Replays the notification the composer receives after recording, with this screen's guid
        // first, so it shows the restored file as a preview.
        composer.didReceivedNotification(NotificationCenter.audioDidSent, account, fragment.getClassGuid(), document, file.getAbsolutePath());
    }

    public void playRound(MessageObject message) {
        MediaController controller = MediaController.getInstance();
        // A tap on the playing round pauses it; a tap while it is paused or stopped sets it up and
        // plays again.
        if (controller.isPlayingMessage(message) && !controller.isMessagePaused()) {
            controller.pauseMessage(message);
            return;
        }
        prepareRoundSurface(message);
        controller.setBaseActivity(fragment.getParentActivity(), true);
        controller.setTextureView(roundTexture, roundAspect, roundContainer, false);
        ArrayList<MessageObject> list = new ArrayList<>();
        list.add(message);
        controller.setVoiceMessagesPlaylist(list, false);
        // The surface is bound only once playback has actually started.
        if (controller.playMessage(message))
            adoptRound(message);
    }

    private void prepareRoundSurface(MessageObject message) {
        if (roundContainer == null) {
            roundContainer = new FrameLayout(getContext());
            roundContainer.setClipToOutline(true);
            roundContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            roundAspect = new AspectRatioFrameLayout(getContext());
            // Keeps the video square inside the oval outline.
            roundAspect.setAspectRatio(1);
            roundTexture = new TextureView(getContext());
            roundAspect.addView(roundTexture, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            roundContainer.addView(roundAspect, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            // The 240 by 240 size is temporary; positionRoundPlayer sets the cell image's size.
            addView(roundContainer, indexOfChild(composer), LayoutHelper.createFrame(240, 240));
            // Touches on the video are forwarded to the cell. The copy is shifted by the cell
            // padding and image offset into the cell's coordinates and recycled after use,
            // leaving the original event untouched.
            roundContainer.setOnTouchListener((v, event) -> {
                if (roundCell == null)
                    return false;
                MotionEvent relative = MotionEvent.obtain(event);
                ImageReceiver media = roundCell.getPhotoImage();
                relative.offsetLocation(media.getImageX(), roundCell.getPaddingTop() + media.getImageY());
                boolean handled = roundCell.onTouchEvent(relative);
                relative.recycle();
                return handled;
            });
        }
        roundMessage = message;
    }

    public void adoptRound(MessageObject message) {
        prepareRoundSurface(message);
        MediaController controller = MediaController.getInstance();
        controller.setBaseActivity(fragment.getParentActivity(), true);
        controller.setTextureView(roundTexture, roundAspect, roundContainer, true);
        controller.setCurrentVideoVisible(true);
        positionRoundPlayer();
    }

    public void positionRoundPlayer() {
        if (roundContainer == null || !(history instanceof RecyclerListView))
            return;
        MediaController controller = MediaController.getInstance();
        MessageObject playing = controller.getPlayingMessageObject();
        roundInView = false;
        roundCell = null;
        // Only the message handed to prepareRoundSurface is tracked, and only while MaxChatSource
        // owns the playing object; anything else leaves the container hidden.
        if (playing != null && SpeechPlayback.same(playing, roundMessage) && MaxChatSource.owns(playing)) {
            RecyclerListView list = (RecyclerListView) history;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (!(list.getChildAt(i) instanceof ChatMessageCell))
                    continue;
                ChatMessageCell cell = (ChatMessageCell) list.getChildAt(i);
                if (cell.getMessageObject() == null || !SpeechPlayback.same(cell.getMessageObject(), roundMessage))
                    continue;
                ImageReceiver media = cell.getPhotoImage();
                int width = (int) media.getImageWidth();
                int height = (int) media.getImageHeight();
                float left = list.getX() + cell.getX() + media.getImageX();
                float top = list.getY() + cell.getY() + cell.getPaddingTop() + media.getImageY();
                // Shown only when the image has a size and overlaps the list vertically; a cell
                // scrolled fully out hides the container.
                roundInView = width > 0 && height > 0 && top + height > list.getTop() && top < list.getBottom();
                if (roundInView) {
                    roundCell = cell;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) roundContainer.getLayoutParams();
                    if (params.width != width || params.height != height) {
                        params.width = width;
                        params.height = height;
                        roundContainer.setLayoutParams(params);
                    }
                    // setLayoutParams only requests a later layout, so the container is measured
                    // and laid out here at once; otherwise the translation set below would apply
                    // this frame to the old size.
                    if (roundContainer.getWidth() != width || roundContainer.getHeight() != height) {
                        roundContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                        roundContainer.layout(0, 0, width, height);
                    }
                    roundContainer.setTranslationX(left);
                    roundContainer.setTranslationY(top);
                    // Clips the part of the oval outside the list. Example: list spans 0..1000,
                    // top is -50 and height 200, so the clip keeps rows 50..200 of the container.
                    roundClip.set(0, Math.max(0, (int) (list.getTop() - top)), width, Math.min(height, (int) (list.getBottom() - top)));
                    roundContainer.setClipBounds(roundClip);
                }
                // Stops at the first matching cell, visible or not, so a duplicate cell further
                // down is never used.
                break;
            }
        }
        roundContainer.setVisibility(roundInView ? VISIBLE : GONE);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Placed before children draw so the container is drawn at the cell's position for this
        // frame.
        positionRoundPlayer();
        super.dispatchDraw(canvas);
        // Placed again after drawing so the overlay below uses the cell position left by the
        // list's own draw.
        positionRoundPlayer();
        if (!roundInView || roundCell == null)
            return;
        canvas.save();
        canvas.clipRect(history.getLeft(), history.getTop(), history.getRight(), history.getBottom());
        roundPath.reset();
        roundPath.addOval(roundContainer.getX(), roundContainer.getY(), roundContainer.getX() + roundContainer.getWidth(), roundContainer.getY() + roundContainer.getHeight(), Path.Direction.CW);
        canvas.clipPath(roundPath);
        // Translates into the cell's coordinates using the same offsets as positionRoundPlayer, so
        // the progress ring and time land on the video, clipped to the history and the oval.
        canvas.translate(history.getX() + roundCell.getX(), history.getY() + roundCell.getY() + roundCell.getPaddingTop());
        roundCell.drawRoundProgress(canvas);
        roundCell.drawTime(canvas, 1f, true);
        canvas.restore();
    }

    public void paused() {
        MessagesController.getInstance(account).setLastVisibleDialogId(-8400000000000L, false, false);
        MediaController controller = MediaController.getInstance();
        MessageObject playing = controller.getPlayingMessageObject();
        // Playback owned by SpeechPlayback keeps going with only its video hidden; other playback
        // of this message is paused.
        if (playing != null && SpeechPlayback.same(playing, roundMessage)) {
            if (SpeechPlayback.owns(playing))
                controller.setCurrentVideoVisible(false);
            else
                controller.pauseMessage(playing);
        }
        if (camera != null && camera.getVisibility() == VISIBLE)
            camera.cancel(false);
        if (recording)
            composer.cancelRecordingAudioVideo();
        composer.onPause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(roundPreDraw);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(roundPreDraw);
        super.onDetachedFromWindow();
    }

    public void destroy() {
        if (camera != null) {
            camera.cancel(false);
            camera.destroy(true);
        }
        if (roundTexture != null) {
            MediaController controller = MediaController.getInstance();
            MessageObject playing = controller.getPlayingMessageObject();
            // Only playback not owned by SpeechPlayback is torn down here.
            if (playing != null && SpeechPlayback.same(playing, roundMessage) && !SpeechPlayback.owns(playing))
                controller.cleanupPlayer(true, true);
            controller.setTextureView(roundTexture, roundAspect, roundContainer, false);
        }
        if (recording)
            composer.cancelRecordingAudioVideo();
        composer.onDestroy();
        // Clears any voice draft stored under this screen's media id.
        MediaDataController.getInstance(account).pushDraftVoiceMessage(mediaTarget, 0, null);
        if (previewFile != null)
            previewFile.delete();
        // Observers below must match the list added in the constructor, or notifications keep
        // reaching a destroyed layout.
        MaxVoiceTransport.unregister(mediaTarget);
        int[] events = new int[]{
                NotificationCenter.recordStarted,
                NotificationCenter.recordStopped,
                NotificationCenter.recordStartError,
                NotificationCenter.recordProgressChanged,
                NotificationCenter.audioDidSent,
        };
        for (int event : events)
            NotificationCenter.getInstance(account).removeObserver(this, event);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Notifications are shared per account; only those whose first argument is this screen's
        // guid are handled.
        if (args.length == 0 || !(args[0] instanceof Integer) || (Integer) args[0] != fragment.getClassGuid())
            return;
        if (id == NotificationCenter.recordStarted) {
            recording = true;
            recordingBegan = SystemClock.elapsedRealtime();
        } else if (id == NotificationCenter.recordProgressChanged) {
            // Recording is stopped after ten minutes
            if (recording && SystemClock.elapsedRealtime() - recordingBegan >= 600000L)
                MediaController.getInstance().stopRecording(2, true, 0, false, 0);
        } else if (id == NotificationCenter.audioDidSent) {
            // The recorded file is kept as the preview, so destroy deletes it unless it was handed
            // to the host first.
            previewFile = args.length > 2 && args[2] instanceof String ? new File((String) args[2]) : null;
        } else
            recording = false;
    }

    @Override
    public boolean canStartAudioVideoRecord() {
        return host.canRecord();
    }

    @Override
    public void needStartRecordVideo(int state, boolean notify, int scheduleDate, int ttl, int round, long dialog, long topic) {
        // State 0 opens the camera if the host allows recording; 1, 3 and 4 send, 2 and 5 cancel.
        // Nothing happens before the camera exists.
        if (state == 0) {
            if (!host.canRecord())
                return;
            createCamera();
            camera.showCamera(false);
        } else if (camera != null) {
            if (state == 1 || state == 3 || state == 4)
                camera.send(state, notify, scheduleDate, ttl, 0, 0, 0);
            else if (state == 2 || state == 5)
                camera.cancel(state == 2);
        }
    }

    private void createCamera() {
        // Created once and reused; later calls return at once.
        if (camera != null)
            return;
        camera = new InstantCameraView(getContext(), new InstantCameraView.Delegate() {
            @Override
            public int getClassGuid() {
                return fragment.getClassGuid();
            }

            @Override
            public void sendMedia(MediaController.PhotoEntry entry, VideoEditedInfo edit, boolean notify, int scheduleDate, int ttl, boolean captions, long effect) {
                // The recorded video passes to the host, so no preview file is left to delete.
                previewFile = null;
                host.video(new File(entry.path), edit);
                camera.hideCamera(true);
                camera.setVisibility(INVISIBLE);
            }

            @Override
            public boolean isLocalTransport() {
                return true;
            }

            @Override
            public long getDialogId() {
                return mediaTarget;
            }

            @Override
            public View getFragmentView() {
                return MaxChatLayout.this;
            }

            @Override
            public Activity getParentActivity() {
                return fragment.getParentActivity();
            }
        }, fragment.getResourceProvider() != null ? fragment.getResourceProvider() : Theme::getColor, true);
        addView(camera, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    @Override
    protected boolean isStatusBarVisible() {
        return false;
    }

    @Override
    protected boolean useRootView() {
        return false;
    }

    @Override
    protected boolean isActionBarVisible() {
        return false;
    }

    @Override
    public void needSendTyping() {
    }

    @Override
    public void onTextChanged(CharSequence text, boolean bigChange, boolean fromDraft) {
        host.changed();
    }

    @Override
    public void needStartRecordAudio(int state) {
    }

    @Override
    public void onTextSelectionChanged(int start, int end) {
    }

    @Override
    public void onTextSpansChanged(CharSequence text) {
    }

    /**
     * Re-layout recomputes keyboard and emoji padding for the new height.
     */
    @Override
    public void onWindowSizeChanged(int height) {
        requestLayout();
    }

    @Override
    public void onStickersExpandedChange() {
    }

    @Override
    public void didPressAttachButton() {
        host.attach();
    }

    @Override
    public void needShowMediaBanHint() {
        host.error("unsupported");
    }

    @Override
    public void onMessageSend(CharSequence text, boolean notify, int scheduleDate, int ttl, long effect) {
    }

    @Override
    public void onPreAudioVideoRecord() {
    }

    @Override
    public void onAttachButtonShow() {
    }

    @Override
    public void onAttachButtonHidden() {
    }

    @Override
    public void onUpdateSlowModeButton(View button, boolean visible, CharSequence time) {
    }

    @Override
    public void onSendLongClick() {
    }

    @Override
    public void onMessageEditEnd(boolean loading) {
    }

    @Override
    public void onStickersTab(boolean opened) {
    }

    @Override
    public void onAudioVideoInterfaceUpdated() {
        // Record controls change size and position, so the layout is redone.
        requestLayout();
    }

    @Override
    public void onSwitchRecordMode(boolean video) {
    }

    @Override
    public void toggleVideoRecordingPause() {
        if (camera != null)
            camera.togglePause();
    }

    @Override
    public boolean isVideoRecordingPaused() {
        return camera != null && camera.isPaused();
    }

    @Override
    public void needChangeVideoPreviewState(int state, float seek) {
        if (camera != null)
            camera.changeVideoPreviewState(state, seek);
    }

    @Override
    public int getContentViewHeight() {
        return getHeight();
    }

    @Override
    public boolean hasScheduledMessages() {
        return false;
    }
}
