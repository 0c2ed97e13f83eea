/*
 * Singleton full-screen viewer in its own Dialog. setParentActivity must come first, since
 * openPhoto takes the activity from that fragment. openPhoto copies the messages, builds fresh
 * views and shows one index. show hides the provider's on-screen image, shows its thumb, then
 * decodes the photo off the UI thread or plays the video on a TextureView. loadGeneration rises on
 * every show and close, so a late decode is dropped. releasePlayer and restorePlace undo the
 * current item before the next one, on closePhoto and on a back dismiss.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.StreamingMedia;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Full-screen viewer of the photos and videos of a list of messages. Swiping sideways moves between
 * them, a tap plays or pauses a video, back closes. Videos play from their local file, or stream
 * through {@link StreamingMedia} when their bytes come from a transport.
 */
public class PhotoViewer {

    /** Where the viewed media sits on screen, so the viewer can hide it and show it again. */
    public interface PhotoViewerProvider {
        /**
         * show calls this with a null file location, needPreview true and closing false; null
         * means no thumb and nothing to hide.
         */
        PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index, boolean needPreview, boolean closing);

        /**
         * Called from the dialog's dismiss listener, both on closePhoto and on back.
         */
        void willHidePhotoViewer();
    }

    /**
     * Returning null makes the viewer show no thumb and hide nothing.
     */
    public static class EmptyPhotoViewerProvider implements PhotoViewerProvider {
        @Override
        public PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index, boolean needPreview, boolean closing) {
            return null;
        }

        @Override
        public void willHidePhotoViewer() {
        }
    }

    /**
     * The viewer reads only imageReceiver (hidden while shown) and thumb (placeholder).
     */
    public static class PlaceProviderObject {
        public int viewX, viewY;
        public View parentView;
        public ImageReceiver imageReceiver;
        public int radius;
        public Bitmap thumb;
    }

    /**
     * Created lazily and never cleared here; hasInstance reports whether it was made.
     */
    private static PhotoViewer instance;

    /**
     * Source of the activity for openPhoto; null makes openPhoto return false.
     */
    private BaseFragment parentFragment;
    private Dialog dialog;
    private FrameLayout container;
    private ImageView imageView;
    private TextureView textureView;
    private TextView counter;
    /**
     * Copy of the list passed to openPhoto; swipes move within it.
     */
    private final ArrayList<MessageObject> items = new ArrayList<>();
    private int currentIndex;
    private PhotoViewerProvider provider;
    /**
     * The place whose image is hidden now; restorePlace makes it visible again.
     */
    private PlaceProviderObject hiddenPlace;
    /**
     * player, reader and surface belong to the current item and are freed together in
     * releasePlayer.
     */
    private MediaPlayer player;
    private StreamingMedia.Reader reader;
    /**
     * Rises on each show, close and photo load; a decode applies its bitmap only if the value is
     * unchanged.
     */
    private int loadGeneration;
    /**
     * Set by onPrepared; a tap toggles playback only after that.
     */
    private boolean prepared;
    private Surface surface;

    public static PhotoViewer getInstance() {
        if (instance == null) instance = new PhotoViewer();
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public boolean isVisible() {
        return dialog != null && dialog.isShowing();
    }

    public void setParentActivity(BaseFragment fragment) {
        parentFragment = fragment;
    }

    /** Opens the viewer on {@code messages[index]}; false when there is nothing to show or no activity. */
    public boolean openPhoto(ArrayList<MessageObject> messages, int index, long dialogId, long mergeDialogId, long topicId, PhotoViewerProvider provider) {
        Activity activity = parentFragment == null ? null : parentFragment.getParentActivity();
        // Fails without an activity or list, or when index is outside the list.
        if (activity == null || messages == null || index < 0 || index >= messages.size()) return false;
        // Closes any earlier viewing first, so only one dialog exists.
        closePhoto(false, false);
        items.clear();
        items.addAll(messages);
        // The provider must be set before createViews, which captures it for the dismiss listener.
        this.provider = provider;
        createViews(activity);
        dialog.show();
        show(index);
        return true;
    }

    public void closePhoto(boolean animated, boolean fromEditMode) {
        if (dialog != null) {
            Dialog shown = dialog;
            // dialog is cleared before dismiss, so the listener's dialog == d check fails and
            // cleanup runs once.
            dialog = null;
            releasePlayer();
            restorePlace();
            loadGeneration++;
            shown.dismiss();
        }
    }

    private void createViews(Activity activity) {
        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.BLACK);
        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        textureView = new TextureView(activity);
        textureView.setVisibility(View.GONE);
        container.addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        counter = new TextView(activity);
        counter.setTextColor(Color.WHITE);
        counter.setTextSize(16);
        counter.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        container.addView(counter, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        TextView close = new TextView(activity);
        close.setText("\u2715");
        close.setTextColor(Color.WHITE);
        close.setTextSize(20);
        close.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
        close.setOnClickListener(v -> closePhoto(true, false));
        container.addView(close, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        GestureDetector gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets GestureDetector report the taps and flings that
                // follow.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (player != null && prepared) {
                    if (player.isPlaying()) player.pause();
                    else player.start();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A vertical fling (or one without a start event) never changes item; it closes
                // only downward and over 100dp, e.g. a fast 150dp drag down.
                if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
                    if (e1 != null && velocityY > 0 && e2.getY() - e1.getY() > AndroidUtilities.dp(100)) closePhoto(true, false);
                    return true;
                }
                // A fling to the left (negative velocityX) goes to the next item; at either end
                // nothing happens.
                int next = currentIndex + (velocityX < 0 ? 1 : -1);
                if (next >= 0 && next < items.size()) show(next);
                return true;
            }
        });
        container.setOnTouchListener((v, event) -> gestures.onTouchEvent(event));
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(container);
        // Captured now, so the provider notified is the one of this opening even after a later
        // openPhoto replaces the field.
        PhotoViewerProvider owner = provider;
        dialog.setOnDismissListener(d -> {
            // Closed by back: this viewer is still the current one.
            if (dialog == d) {
                dialog = null;
                releasePlayer();
                restorePlace();
                loadGeneration++;
            }
            if (owner != null) owner.willHidePhotoViewer();
        });
    }

    private void show(int index) {
        currentIndex = index;
        MessageObject message = items.get(index);
        // Shows e.g. "2 / 5" for index 1 of 5 items; a single item shows no counter.
        counter.setText(items.size() > 1 ? (index + 1) + " / " + items.size() : "");
        // The previous item's player and hidden image are undone before the new item takes over.
        releasePlayer();
        restorePlace();
        PlaceProviderObject place = provider == null ? null : provider.getPlaceForPhoto(message, null, index, true, false);
        if (place != null && place.imageReceiver != null) {
            place.imageReceiver.setVisible(false, true);
            hiddenPlace = place;
        }
        // The thumb is the placeholder until the full image or video is ready; with no place the
        // old image is cleared.
        imageView.setImageBitmap(place != null ? place.thumb : null);
        imageView.setVisibility(View.VISIBLE);
        textureView.setVisibility(View.GONE);
        // Drops any decode still running for the previous item.
        loadGeneration++;
        // Gifs play as looping video; everything else loads as a photo.
        if (message.isVideo() || message.isRoundVideo() || message.isGif()) playVideo(message);
        else loadPhoto(message);
    }

    private void restorePlace() {
        if (hiddenPlace != null && hiddenPlace.imageReceiver != null) hiddenPlace.imageReceiver.setVisible(true, true);
        hiddenPlace = null;
    }

    /**
     * The attachPath comes first, then FileLoader's path for the message; null when neither is an
     * existing file.
     */
    private File localFile(MessageObject message) {
        String attach = message.messageOwner.attachPath;
        if (!TextUtils.isEmpty(attach) && new File(attach).isFile()) return new File(attach);
        File file = FileLoader.getInstance(message.currentAccount).getPathToMessage(message.messageOwner);
        return file != null && file.isFile() ? file : null;
    }

    private void loadPhoto(MessageObject message) {
        File file = localFile(message);
        // Without a file, a "nearby_preview" path from the message params is used.
        String preview = message.messageOwner.params == null ? null : message.messageOwner.params.get("nearby_preview");
        String path = file != null ? file.getAbsolutePath() : preview;
        // Nothing to load: the thumb stays.
        if (path == null) return;
        // This load's generation, checked again on the UI thread before the bitmap is set.
        int generation = ++loadGeneration;
        // Decode target is the longer display side.
        int side = Math.max(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y);
        Utilities.globalQueue.postRunnable(() -> {
            Bitmap bitmap = decode(path, side);
            AndroidUtilities.runOnUIThread(() -> {
                if (generation == loadGeneration && bitmap != null && imageView != null) imageView.setImageBitmap(bitmap);
            });
        });
    }

    private static Bitmap decode(String path, int side) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (side > 0 && Math.max(options.outWidth, options.outHeight) / (sample * 2) >= side) sample *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    private void playVideo(MessageObject message) {
        File file = localFile(message);
        // A transport reader is opened only when no local file exists.
        StreamingMedia.Reader stream = file == null ? StreamingMedia.reader(StreamingMedia.viewerMessage(message)) : null;
        if (file == null && stream == null) {
            // With neither source the item is shown as a still picture.
            loadPhoto(message);
            return;
        }
        MediaPlayer created = new MediaPlayer();
        try {
            if (file != null) created.setDataSource(file.getAbsolutePath());
            else created.setDataSource(new ReaderSource(stream));
        } catch (Exception e) {
            FileLog.e(e);
            created.release();
            closeReader(stream);
            return;
        }
        // Set before preparing, so the prepared check below recognises this player.
        player = created;
        reader = stream;
        created.setLooping(message.isGif());
        created.setOnPreparedListener(mp -> {
            // A player replaced before it finished preparing is ignored.
            if (mp != player) return;
            prepared = true;
            imageView.setVisibility(View.GONE);
            mp.start();
        });
        created.setOnVideoSizeChangedListener((mp, width, height) -> fitVideo(width, height));
        // On error the still image shows again; returning true marks the error handled.
        created.setOnErrorListener((mp, what, extra) -> {
            imageView.setVisibility(View.VISIBLE);
            return true;
        });
        textureView.setVisibility(View.VISIBLE);
        // Prepares now if the texture exists, otherwise when it appears, with whichever player is
        // current then.
        if (textureView.isAvailable()) {
            prepare(created, textureView.getSurfaceTexture());
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    if (player != null) prepare(player, texture);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning true lets the TextureView free its texture.
                    releasePlayer();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            });
        }
    }

    private void prepare(MediaPlayer mp, SurfaceTexture texture) {
        try {
            // Kept in a field, so releasePlayer can free it.
            surface = new Surface(texture);
            mp.setSurface(surface);
            // Asynchronous; the prepared listener starts playback.
            mp.prepareAsync();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void fitVideo(int width, int height) {
        if (width <= 0 || height <= 0 || container == null) return;
        // Fits inside the container keeping the ratio: 1920x1080 video in a 1080x1920 container
        // scales by min(0.5625, 1.78) = 0.5625 to 1080x607.
        float scale = Math.min(container.getWidth() / (float) width, container.getHeight() / (float) height);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
        params.width = (int) (width * scale);
        params.height = (int) (height * scale);
        params.gravity = Gravity.CENTER;
        textureView.setLayoutParams(params);
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer was = player;
            // Cleared before release, so a stale prepared callback fails its mp != player check.
            player = null;
            try {
                was.release();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        prepared = false;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // The reader is closed after the player that read from it.
        closeReader(reader);
        reader = null;
    }

    private static void closeReader(StreamingMedia.Reader stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            FileLog.e(e);
        }
    }

    /** Feeds the player from a transport reader, reopening it where the player seeks. */
    private static final class ReaderSource extends MediaDataSource {
        /**
         * position -1 means no range is open yet; size -1 means the length is unknown.
         */
        private final StreamingMedia.Reader reader;
        private long position = -1, size = -1;

        ReaderSource(StreamingMedia.Reader reader) {
            this.reader = reader;
        }

        @Override
        public synchronized int readAt(long at, byte[] buffer, int offset, int count) throws IOException {
            // Past a known end, -1 tells the player the stream ended.
            if (size >= 0 && at >= size) return -1;
            if (at != position) {
                // A read away from the current position reopens the reader there; a non-negative
                // returned length gives the size, e.g. opening at 1000 with 9000 left makes size
                // 10000.
                long length = reader.open(at, -1);
                if (size < 0 && length >= 0) size = at + length;
                position = at;
            }
            int read = reader.read(buffer, offset, count);
            // Advancing the position lets the next read continue without reopening.
            if (read > 0) position += read;
            return read;
        }

        @Override
        public synchronized long getSize() throws IOException {
            if (size < 0) {
                // Opens from 0 to learn the length; position 0 lets a first read at 0 continue.
                // Stays -1 when the reader cannot tell.
                long length = reader.open(0, -1);
                position = 0;
                if (length >= 0) size = length;
            }
            return size;
        }

        @Override
        public void close() {
        }
    }
}
