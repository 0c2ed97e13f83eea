/*
 * Records round video messages behind a circular camera preview with a progress ring. showCamera
 * marks a start as pending, and startRecording runs once the TextureView's surface exists. It
 * opens the legacy Camera, unlocks it to a MediaRecorder and writes an MP4 into the cache's video
 * folder. A recording ends through send, which keeps clips of at least one second, or through
 * cancel, which deletes the file. The recording and pendingStart flags gate every entry point, and
 * a 50 ms ticker redraws the ring while recording.
 */
package org.telegram.ui.Components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

import java.io.File;
import java.util.List;

/**
 * Records a round video message: a circular camera preview over the chat while the camera and
 * microphone record to an MP4 file (at most 60 seconds). Posts recordStarted (guid, false),
 * recordStartError (guid) and recordStopped (guid, sent) on the account, and hands the finished
 * file to the delegate, or sends it itself when the transport is not local.
 */
@SuppressWarnings("deprecation")
public class InstantCameraView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public interface Delegate {
        View getFragmentView();

        long getDialogId();

        Activity getParentActivity();

        int getClassGuid();

        /** True when the recording goes to the delegate's own transport through sendMedia. */
        default boolean isLocalTransport() {
            return false;
        }

        void sendMedia(MediaController.PhotoEntry entry, VideoEditedInfo videoEditedInfo, boolean notify, int scheduleDate, int ttl, boolean forceDocument, long effectId);
    }

    /**
     * Serves both as the recorder's length cap and as the full circle of the ring.
     */
    private static final long MAX_DURATION = 60_000;

    private final Delegate delegate;
    private final boolean frontFace;
    /**
     * Taken at construction, so notifications go to the account that was active when the view was
     * built.
     */
    private final int currentAccount = UserConfig.selectedAccount;
    private final FrameLayout circle;
    private final TextureView textureView;
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF progressRect = new RectF();
    private Camera camera;
    private MediaRecorder recorder;
    private File file;
    /**
     * pendingStart means a start waits for the surface, recording means the recorder runs, and
     * paused means the recorder is paused (API 24 and up).
     */
    private boolean pendingStart, recording, paused;
    /**
     * All times are elapsedRealtime milliseconds; pausedTotal sums the finished pauses so
     * recordedMillis can leave them out.
     */
    private long startTime, pausedAt, pausedTotal;
    private int videoWidth, videoHeight;
    /**
     * -1 makes the ring follow elapsed time; a value from 0 to 1 pins the ring to that point
     * instead.
     */
    private float previewSeek = -1;
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 50 ms and stops once recording is false.
            if (!recording) return;
            invalidate();
            AndroidUtilities.runOnUIThread(this, 50);
        }
    };

    public InstantCameraView(Context context, Delegate delegate, Theme.ResourcesProvider resourcesProvider, boolean frontFace) {
        super(context);
        this.delegate = delegate;
        this.frontFace = frontFace;
        setWillNotDraw(false);
        setBackgroundColor(0x66000000);
        setVisibility(INVISIBLE);
        circle = new FrameLayout(context);
        // The oval outline clips the square preview into a circle.
        circle.setClipToOutline(true);
        circle.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        circle.addView(textureView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        addView(circle, LayoutHelper.createFrame(260, 260, Gravity.CENTER));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(AndroidUtilities.dp(4));
        progressPaint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
    }

    /** Shows the preview and starts recording as soon as the camera surface exists. */
    public void showCamera(boolean animated) {
        // A call made while a start is pending or running is ignored.
        if (recording || pendingStart) return;
        setVisibility(VISIBLE);
        AndroidUtilities.hideKeyboard(delegate.getFragmentView());
        pendingStart = true;
        paused = false;
        previewSeek = -1;
        textureView.setAlpha(1f);
        if (animated) {
            circle.setScaleX(.5f);
            circle.setScaleY(.5f);
            circle.setAlpha(0f);
            circle.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(180).start();
        }
        // If the surface already exists, recording starts now; otherwise onSurfaceTextureAvailable
        // starts it.
        if (textureView.isAvailable()) startRecording(textureView.getSurfaceTexture());
    }

    private void startRecording(SurfaceTexture texture) {
        // Cleared first, so a later surface callback cannot start a second recorder.
        pendingStart = false;
        Activity activity = delegate.getParentActivity();
        try {
            int cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            int wanted = frontFace ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            // Falls back to camera 0 when no camera faces the wanted way.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == wanted) {
                    cameraId = i;
                    break;
                }
            }
            Camera.getCameraInfo(cameraId, info);
            camera = Camera.open(cameraId);
            int rotation = 0;
            if (activity != null) {
                switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_90: rotation = 90; break;
                    case Surface.ROTATION_180: rotation = 180; break;
                    case Surface.ROTATION_270: rotation = 270; break;
                }
            }
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // For example, a front sensor at 270 with the display at 90 gives (360 - 0) % 360 = 0,
            // and a back sensor at 90 with rotation 0 gives 90.
            int display = front ? (360 - (info.orientation + rotation) % 360) % 360 : (info.orientation - rotation + 360) % 360;
            camera.setDisplayOrientation(display);
            // Uses 480p when the camera offers it and the lowest profile otherwise; the preview
            // size is then matched to that profile.
            CamcorderProfile profile = CamcorderProfile.get(cameraId, CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P) ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size preview = closest(parameters.getSupportedPreviewSizes(), profile.videoFrameWidth, profile.videoFrameHeight);
            if (preview != null) parameters.setPreviewSize(preview.width, preview.height);
            List<String> focus = parameters.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            parameters.setRecordingHint(true);
            camera.setParameters(parameters);
            // The preview fills the circle: stretched back to its own aspect along the longer side.
            boolean sideways = display % 180 != 0;
            float width = preview == null ? 1 : sideways ? preview.height : preview.width;
            float height = preview == null ? 1 : sideways ? preview.width : preview.height;
            // For example, a 640x480 preview turned sideways is 480 wide and 640 high, so Y scales
            // by 640/480, about 1.33, and X stays 1.
            textureView.setScaleX(width > height ? width / height : 1f);
            textureView.setScaleY(height > width ? height / width : 1f);
            camera.setPreviewTexture(texture);
            camera.startPreview();
            // Unlocking hands the camera to MediaRecorder; releaseCamera locks it back before
            // releasing it.
            camera.unlock();
            File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "video");
            dir.mkdirs();
            file = new File(dir, "round_" + System.currentTimeMillis() + ".mp4");
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder needs its sources set before setProfile and its output file set before
            // prepare, which is the order used here.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(profile);
            // For example, a front sensor at 270 with the display at 90 gives 180, and a back
            // sensor at 90 with rotation 0 gives 90.
            int hint = front ? (info.orientation - rotation + 360) % 360 : (info.orientation + rotation) % 360;
            recorder.setOrientationHint(hint);
            recorder.setMaxDuration((int) MAX_DURATION);
            recorder.setOnInfoListener((mr, what, extra) -> {
                // Reaching the 60 s cap sends as if released, with notify on and no schedule, ttl
                // or effect.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) send(1, true, 0, 0, 0, 0, 0);
            });
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // When the hint turns the picture sideways the sides swap; for example, a 640x480
            // frame with hint 90 is reported as 480x640.
            videoWidth = hint % 180 != 0 ? profile.videoFrameHeight : profile.videoFrameWidth;
            videoHeight = hint % 180 != 0 ? profile.videoFrameWidth : profile.videoFrameHeight;
        } catch (Exception e) {
            // Any failure frees the camera and recorder, deletes the partial file and reports
            // recordStartError, leaving recording false.
            FileLog.e(e);
            releaseCamera();
            if (file != null) file.delete();
            file = null;
            setVisibility(INVISIBLE);
            notifyRecord(NotificationCenter.recordStartError);
            return;
        }
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        pausedTotal = 0;
        // Keeps the screen on during recording; stopRecorder clears the flag again.
        if (activity != null) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        notifyRecord(NotificationCenter.recordStarted, false);
        AndroidUtilities.runOnUIThread(ticker);
    }

    private static Camera.Size closest(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        long bestScore = Long.MAX_VALUE;
        if (sizes == null) return null;
        for (Camera.Size size : sizes) {
            // Adds the area difference to a cross-product aspect difference. For example, against
            // 640x480 a 640x480 size scores 0 and 720x480 scores 38400 + 38400 = 76800; on a tie
            // the earlier size wins.
            long score = Math.abs((long) size.width * size.height - (long) width * height) + Math.abs(size.width * height - size.height * width);
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        return best;
    }

    private void notifyRecord(int id, Object... extra) {
        // Prepends the class guid to the extra arguments.
        Object[] args = new Object[extra.length + 1];
        args[0] = delegate.getClassGuid();
        System.arraycopy(extra, 0, args, 1, extra.length);
        NotificationCenter.getInstance(currentAccount).postNotificationName(id, args);
    }

    private long recordedMillis() {
        // While paused, the clock stops at the moment of pausing. For example, started at 0,
        // paused from 5000 to 8000 and read at 10000, it gives 7000.
        long end = paused ? pausedAt : SystemClock.elapsedRealtime();
        return Math.max(0, end - startTime - pausedTotal);
    }

    /** Stops the recorder; true when the file holds a usable recording. */
    private boolean stopRecorder() {
        AndroidUtilities.cancelRunOnUIThread(ticker);
        // A recording that never started counts as unusable.
        boolean ok = recording;
        recording = false;
        pendingStart = false;
        if (recorder != null) {
            try {
                // stop throws when no valid data was captured, which marks the file unusable
                // instead of failing the call.
                recorder.stop();
            } catch (RuntimeException e) {
                ok = false;
            }
            recorder.release();
            recorder = null;
        }
        Activity activity = delegate.getParentActivity();
        if (activity != null) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return ok;
    }

    /** Ends the recording and sends it; any state of 1, 3 or 4 sends, a recording under a second is dropped. */
    public void send(int state, boolean notify, int scheduleDate, int ttl, int videoChatId, long effectId, long stars) {
        if (!recording) {
            // Released before the camera started: nothing was recorded.
            cancel(false);
            return;
        }
        // Measured before stopping; a clip of 999 ms is dropped and one of 1000 ms is kept.
        long duration = recordedMillis();
        boolean ok = stopRecorder();
        releaseCamera();
        File recorded = file;
        // Cleared here, so a later cancel cannot delete a file already handed on.
        file = null;
        boolean sent = ok && duration >= 1000 && recorded != null;
        notifyRecord(NotificationCenter.recordStopped, sent ? 1 : 0);
        if (!sent) {
            if (recorded != null) recorded.delete();
            hideCamera(false);
            return;
        }
        String path = recorded.getAbsolutePath();
        MediaController.PhotoEntry entry = new MediaController.PhotoEntry(0, 0, System.currentTimeMillis(), path, 0, true, videoWidth, videoHeight, recorded.length());
        entry.duration = (int) (duration / 1000);
        VideoEditedInfo info = new VideoEditedInfo();
        info.originalPath = path;
        // Local transports receive the entry and edit info through sendMedia, and nothing is built
        // for SendMessagesHelper.
        if (delegate.isLocalTransport()) {
            delegate.sendMedia(entry, info, notify, scheduleDate, ttl, false, effectId);
            return;
        }
        TLRPC.TL_document document = new TLRPC.TL_document();
        document.id = -System.currentTimeMillis();
        document.date = (int) (System.currentTimeMillis() / 1000);
        document.mime_type = "video/mp4";
        document.file_reference = new byte[0];
        document.size = recorded.length();
        TLRPC.TL_documentAttributeVideo attribute = new TLRPC.TL_documentAttributeVideo();
        attribute.round_message = true;
        attribute.supports_streaming = true;
        // The attribute keeps fractional seconds, while the entry's duration holds whole seconds.
        attribute.duration = duration / 1000.0;
        attribute.w = videoWidth;
        attribute.h = videoHeight;
        document.attributes.add(attribute);
        SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(document, info, path, delegate.getDialogId(), null, null, null, null, null, null, notify, scheduleDate, ttl, 0, null, null, false));
        // releaseCamera has already cleared the camera field, so this only hides the view.
        hideCamera(true);
    }

    /** Stops and deletes the recording, then hides the preview. */
    public void cancel(boolean byGesture) {
        // Only an active or pending recording posts recordStopped, with 0 for not sent.
        if (recording || pendingStart) {
            stopRecorder();
            notifyRecord(NotificationCenter.recordStopped, 0);
        }
        if (file != null) file.delete();
        file = null;
        hideCamera(false);
    }

    /** Hides the preview and frees the camera, on a background thread when async. */
    public void hideCamera(boolean async) {
        pendingStart = false;
        setVisibility(INVISIBLE);
        // The field is cleared first, so the release can run off the UI thread on its own
        // reference.
        Camera released = camera;
        camera = null;
        if (released != null) {
            // stopPreview failures are ignored, so release still runs.
            Runnable release = () -> {
                try {
                    released.stopPreview();
                } catch (Exception ignored) {
                }
                released.release();
            };
            if (async) Utilities.globalQueue.postRunnable(release);
            else release.run();
        }
    }

    public void destroy(boolean async) {
        // A live recording goes through cancel, so its file is deleted and recordStopped is
        // posted.
        if (recording) cancel(false);
        else hideCamera(async);
        // Detaching the listener stops later surface callbacks from starting or cancelling
        // anything.
        textureView.setSurfaceTextureListener(null);
    }

    private void releaseCamera() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                // lock takes the camera back from MediaRecorder before the preview stops; failures
                // are ignored so release always runs.
                camera.lock();
                camera.stopPreview();
            } catch (Exception ignored) {
            }
            camera.release();
            camera = null;
        }
    }

    /** Pauses or resumes the recording (API 24 and up). */
    public void togglePause() {
        // MediaRecorder pause and resume exist from API 24; below that, the call does nothing.
        if (!recording || recorder == null || Build.VERSION.SDK_INT < 24) return;
        try {
            if (paused) {
                recorder.resume();
                // Adds the paused span, so recordedMillis and the ring skip it.
                pausedTotal += SystemClock.elapsedRealtime() - pausedAt;
                paused = false;
                AndroidUtilities.runOnUIThread(ticker);
            } else {
                recorder.pause();
                pausedAt = SystemClock.elapsedRealtime();
                paused = true;
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        invalidate();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * While paused the preview dims (state 0) and the ring shows the given point of the recording;
     * state 1 shows the live camera again.
     */
    public void changeVideoPreviewState(int state, float seek) {
        // Clamps the seek into 0 to 1; for example, 1.2 shows a full ring.
        previewSeek = state == 0 ? Math.max(0, Math.min(1, seek)) : -1;
        textureView.setAlpha(state == 0 ? .5f : 1f);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!recording) return;
        // Fraction of the 60 s cap; for example, 15 s draws a quarter ring clockwise from the top.
        float progress = previewSeek >= 0 ? previewSeek : Math.min(1f, recordedMillis() / (float) MAX_DURATION);
        // A negative inset grows the rect, so the ring sits 6dp outside the circle.
        float inset = -AndroidUtilities.dp(6);
        progressRect.set(circle.getLeft(), circle.getTop(), circle.getRight(), circle.getBottom());
        progressRect.inset(inset, inset);
        canvas.drawArc(progressRect, -90, 360 * progress, false, progressPaint);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Starts only when showCamera is waiting for this surface.
        if (pendingStart) startRecording(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Losing the surface cancels a live recording; returning true lets the TextureView release
        // the surface.
        if (recording) cancel(false);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
