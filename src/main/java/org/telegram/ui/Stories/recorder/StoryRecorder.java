package org.telegram.ui.Stories.recorder;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Cells.ShareDialogCell;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Stand-in for the story editor: this program has no story backend, so the screen only previews
 * what would be reposted (the cover of the messages and their caption), growing out of the view it
 * was opened from, and closes back onto its source view. Nothing is posted.
 */
public class StoryRecorder {

    private static StoryRecorder instance;

    private final Activity activity;
    private final int currentAccount;
    private Dialog window;
    private FrameLayout previewView;
    private SourceView sourceView;
    private Utilities.Callback4<Long, Runnable, Boolean, Long> onPrepareCloseListener;
    private boolean closing;

    private StoryRecorder(Activity activity, int account) {
        this.activity = activity;
        this.currentAccount = account;
    }

    /** The recorder of the activity for the account, made when there is none open. */
    public static StoryRecorder getInstance(Activity activity, int account) {
        if (instance == null || instance.activity != activity || instance.currentAccount != account) {
            if (instance != null) instance.finish();
            instance = new StoryRecorder(activity, account);
        }
        return instance;
    }

    /** Where the screen opens from and closes to: a view's bounds on screen. */
    public static class SourceView {
        public final Rect screenRect = new Rect();
        public View view;

        /** The avatar of a share sheet cell, or null when the cell is not on screen. */
        public static SourceView fromShareCell(ShareDialogCell cell) {
            View avatar = cell == null ? null : cell.getAvatarView();
            if (avatar == null || !avatar.isAttachedToWindow()) return null;
            SourceView source = new SourceView();
            int[] location = new int[2];
            avatar.getLocationOnScreen(location);
            source.view = avatar;
            source.screenRect.set(location[0], location[1], location[0] + avatar.getWidth(), location[1] + avatar.getHeight());
            return source;
        }
    }

    /**
     * Called when the screen is about to close with (story dialog id, a runnable that finishes
     * closing, whether it was reposted, peer posted to). The listener must run the runnable.
     */
    public void setOnPrepareCloseListener(Utilities.Callback4<Long, Runnable, Boolean, Long> listener) {
        onPrepareCloseListener = listener;
    }

    /** The view the screen closes onto; null closes by fading out. */
    public void replaceSourceView(SourceView sourceView) {
        this.sourceView = sourceView;
    }

    /** Opens the screen with the repost of entry's messages, growing out of source. */
    public void openRepost(SourceView source, StoryEntry entry) {
        if (window != null || activity == null || activity.isFinishing()) return;
        sourceView = source;
        closing = false;
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xff000000);
        previewView = new FrameLayout(activity);
        BackupImageView cover = new BackupImageView(activity);
        cover.setRoundRadius(AndroidUtilities.dp(12));
        previewView.addView(cover, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView caption = new TextView(activity);
        caption.setTextColor(0xffffffff);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        caption.setMaxLines(4);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        caption.setShadowLayer(AndroidUtilities.dp(2), 0, 0, 0x80000000);
        previewView.addView(caption, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 16, 0, 16, 16));
        root.addView(previewView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 8, 48, 8, 24));
        ImageView close = new ImageView(activity);
        close.setImageResource(R.drawable.ic_close_white);
        close.setScaleType(ImageView.ScaleType.CENTER);
        close.setOnClickListener(v -> close());
        root.addView(close, LayoutHelper.createFrame(48, 48, Gravity.TOP | Gravity.RIGHT));
        bind(entry, cover, caption);

        window = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                close();
            }
        };
        window.setContentView(root);
        window.show();
        previewView.post(() -> {
            if (!fromSource()) previewView.setAlpha(0);
            previewView.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).alpha(1).setDuration(250).start();
        });
    }

    private void bind(StoryEntry entry, BackupImageView cover, TextView caption) {
        CharSequence text = null;
        for (MessageObject object : entry.messages) {
            if (TextUtils.isEmpty(text) && object.messageOwner != null && !TextUtils.isEmpty(object.messageOwner.message)) text = object.messageOwner.message;
        }
        caption.setText(text);
        if (entry.messages.isEmpty()) return;
        MessageObject first = entry.messages.get(0);
        File file = FileLoader.getInstance(currentAccount).getPathToMessage(first.messageOwner);
        if (!file.isFile() && !TextUtils.isEmpty(first.messageOwner.attachPath)) file = new File(first.messageOwner.attachPath);
        if (!file.isFile()) return;
        if (first.isVideo()) {
            Bitmap frame = SendMessagesHelper.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            if (frame != null) cover.setImageBitmap(frame);
        } else {
            cover.setImage(file.getAbsolutePath(), null, null);
        }
    }

    /** Puts the preview over the source view; false when there is none to start from. */
    private boolean fromSource() {
        if (sourceView == null || previewView.getWidth() == 0 || previewView.getHeight() == 0) return false;
        int[] location = new int[2];
        previewView.getLocationOnScreen(location);
        Rect rect = sourceView.screenRect;
        previewView.setPivotX(0);
        previewView.setPivotY(0);
        previewView.setScaleX(rect.width() / (float) previewView.getWidth());
        previewView.setScaleY(rect.height() / (float) previewView.getHeight());
        previewView.setTranslationX(rect.left - location[0]);
        previewView.setTranslationY(rect.top - location[1]);
        return true;
    }

    /** Asks the listener to prepare, then shrinks onto the source view it leaves and goes away. */
    private void close() {
        if (closing || window == null) return;
        closing = true;
        Runnable finishClose = () -> {
            if (window == null) return;
            int[] location = new int[2];
            previewView.getLocationOnScreen(location);
            Rect rect = sourceView == null ? null : sourceView.screenRect;
            previewView.setPivotX(0);
            previewView.setPivotY(0);
            if (rect != null && previewView.getWidth() > 0 && previewView.getHeight() > 0) {
                previewView.animate().scaleX(rect.width() / (float) previewView.getWidth()).scaleY(rect.height() / (float) previewView.getHeight())
                        .translationX(rect.left - location[0]).translationY(rect.top - location[1]).setDuration(250).withEndAction(this::finish).start();
            } else {
                previewView.animate().alpha(0).setDuration(200).withEndAction(this::finish).start();
            }
        };
        if (onPrepareCloseListener != null) onPrepareCloseListener.run(0L, finishClose, false, 0L);
        else finishClose.run();
    }

    private void finish() {
        if (window != null) {
            window.dismiss();
            window = null;
        }
        if (instance == this) instance = null;
    }
}
