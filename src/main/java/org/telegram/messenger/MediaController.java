/*
 * Keeps one MediaPlayer, the message it plays and a playlist, moving them through playMessage,
 * pauseMessage, seekToProgress and cleanupPlayer, with a self-rescheduling UI-thread tick that
 * refreshes the message's progress fields every 100 ms. A bound TextureView supplies the Surface
 * for video and round messages, attached and released as its texture listener reports.
 * SpeechPlayback is consulted on play, pause, completion and cleanup so a read-aloud session can
 * take over. Voice recording uses a MediaRecorder with its own tick that collects loudness values,
 * packed into a waveform on stop. Video conversion copies samples from an extractor to a muxer on
 * its own queue, with a concurrent set carrying cancellation between threads.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Media work of the app. Video conversion writes the edited range of the source into the
 * message's attachPath without re-encoding, dropping the audio when muted, and reports the result
 * with NotificationCenter.fileNewChunkAvailable (object, path, 0, final size) or
 * filePreparingFailed (object, path).
 * <p>
 * Playback plays one message at a time with MediaPlayer from its local file and posts on the
 * message's account messagePlayingDidStart (message), messagePlayingPlayStateChanged (id),
 * messagePlayingProgressDidChanged (id, progress) and messagePlayingDidReset (id, stopped). When a
 * message of the playlist ends, the next one of the list plays. saveFile copies a file to the
 * gallery (type 0 image, 1 video) or to Downloads (type 2).
 */
public class MediaController {
    /**
     * Published through double-checked locking in getInstance; volatile makes the fully
     * constructed object visible to other threads.
     */
    private static volatile MediaController instance;
    /**
     * Period in milliseconds of both progressTick and recordTick.
     */
    private static final int PROGRESS_INTERVAL = 100;
    /**
     * Every conversion is posted to this one queue.
     */
    private final DispatchQueue convertQueue = new DispatchQueue("videoConvertQueue");
    /**
     * Messages whose conversion was cancelled; concurrent because cancelVideoConvert adds from the
     * caller's thread while remux polls it on the conversion queue. scheduleVideoConvert and the
     * finished task each remove the entry.
     */
    private final Set<MessageObject> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * player, playing and paused change together: playMessage sets all three and cleanupPlayer
     * clears all three.
     */
    private MediaPlayer player;
    private MessageObject playing;
    private boolean paused;
    private final ArrayList<MessageObject> playlist = new ArrayList<>();
    /**
     * Weak so a finished activity can be collected; setBaseActivity clears it only when the same
     * activity asks.
     */
    private WeakReference<Activity> baseActivity;
    private TextureView textureView;
    private AspectRatioFrameLayout aspectLayout;
    private FrameLayout textureContainer;
    private Surface surface;
    /**
     * Remembered so each newly started message reapplies the last visibility to the container.
     */
    private boolean videoVisible = true;
    /**
     * One stable Runnable instance, so cancelRunOnUIThread removes exactly the callback posted
     * earlier.
     */
    private final Runnable progressTick = this::progressTick;

    /** A gallery item picked for sending: the original file, an edited image and video edits. */
    public static class PhotoEntry implements Cloneable {
        public int bucketId, imageId, orientation, width, height, duration;
        public long dateTaken, size;
        public String path, imagePath, thumbPath;
        public boolean isVideo;
        public CharSequence caption;
        public VideoEditedInfo editedInfo;

        public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation, boolean isVideo, int width, int height, long size) {
            this.bucketId = bucketId;
            this.imageId = imageId;
            this.dateTaken = dateTaken;
            this.path = path;
            this.orientation = orientation;
            this.isVideo = isVideo;
            this.width = width;
            this.height = height;
            this.size = size;
        }

        @Override
        public PhotoEntry clone() {
            try {
                return (PhotoEntry) super.clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen, since the class implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }

    public static MediaController getInstance() {
        MediaController local = instance;
        if (local == null) {
            synchronized (MediaController.class) {
                local = instance;
                if (local == null) instance = local = new MediaController();
            }
        }
        return local;
    }

    public static MediaController getInstanceIfCreated() {
        return instance;
    }

    /**
     * Clearing with an activity other than the stored one leaves the reference alone, so a late
     * release from an old activity does not drop a newer one.
     */
    public void setBaseActivity(Activity activity, boolean set) {
        if (set) baseActivity = new WeakReference<>(activity);
        else if (baseActivity != null && baseActivity.get() == activity) baseActivity = null;
    }

    /** Binds (set) or releases the view that shows the video of a playing round or video message. */
    public void setTextureView(TextureView view, AspectRatioFrameLayout aspect, FrameLayout container, boolean set) {
        // Releasing with a null view or the bound view detaches the player's surface before
        // freeing it; releasing any other view does nothing.
        if (!set) {
            if (view == null || view == textureView) {
                if (player != null) player.setSurface(null);
                releaseSurface();
                textureView = null;
                aspectLayout = null;
                textureContainer = null;
            }
            return;
        }
        if (view == null) return;
        textureView = view;
        aspectLayout = aspect;
        textureContainer = container;
        // A texture that already exists fires no available callback, so it is attached at once.
        if (view.isAvailable()) attachSurface(view.getSurfaceTexture());
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                attachSurface(texture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // A listener of a view that has since been replaced ignores the event and leaves
                // the current surface alone; returning true lets the TextureView release the
                // texture itself.
                if (textureView != view) return true;
                if (player != null) player.setSurface(null);
                releaseSurface();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    public void setCurrentVideoVisible(boolean visible) {
        videoVisible = visible;
        if (textureContainer != null) textureContainer.setVisibility(visible ? FrameLayout.VISIBLE : FrameLayout.INVISIBLE);
    }

    private void attachSurface(SurfaceTexture texture) {
        // Any previous Surface is freed first; the player gets the new one only while the current
        // message is a video or round video.
        releaseSurface();
        surface = new Surface(texture);
        if (player != null && playing != null && (playing.isRoundVideo() || playing.isVideo())) player.setSurface(surface);
    }

    private void releaseSurface() {
        if (surface != null) surface.release();
        surface = null;
    }

    /** The list whose next message plays after a voice or round message ends; null clears it. */
    public void setVoiceMessagesPlaylist(ArrayList<MessageObject> list, boolean unread) {
        // Copies the list, so later changes to the caller's list do not reach the playlist.
        playlist.clear();
        if (list != null) playlist.addAll(list);
    }

    /** Sets the playlist and plays current from it; the last two arguments are unused. */
    public boolean setPlaylist(ArrayList<MessageObject> list, MessageObject current, long playlistId, boolean loadMusic, Object params) {
        setVoiceMessagesPlaylist(list, false);
        return playMessage(current);
    }

    /**
     * The nearby voice message of that account and conversation that is playing or queued, so a
     * rebuilt chat keeps the object the player holds; null when there is none.
     */
    public static MessageObject findExistingNearbyVoice(int account, String key, String sender, String peer, String party, String group) {
        MediaController controller = getInstance();
        // The playing message is checked first, then the playlist in order; key and sender are
        // compared with equals on the argument, while peer, party and group use Objects.equals so
        // a null argument matches an absent param.
        ArrayList<MessageObject> candidates = new ArrayList<>(controller.playlist);
        if (controller.playing != null) candidates.add(0, controller.playing);
        for (MessageObject object : candidates) {
            java.util.HashMap<String, String> params = object.messageOwner == null ? null : object.messageOwner.params;
            if (object.currentAccount == account && object.isVoice() && params != null && key.equals(params.get("nearby_key"))
                    && sender.equals(params.get("nearby_sender")) && java.util.Objects.equals(peer, params.get("nearby_peer"))
                    && java.util.Objects.equals(party, params.get("nearby_party")) && java.util.Objects.equals(group, params.get("nearby_group"))) {
                return object;
            }
        }
        return null;
    }

    public MessageObject getPlayingMessageObject() {
        return playing;
    }

    public boolean isPlayingMessage(MessageObject message) {
        // Same object, or same account, id and dialog id, so a reloaded copy of the message still
        // matches.
        return message != null && playing != null && (message == playing || message.currentAccount == playing.currentAccount
                && message.getId() == playing.getId() && message.getDialogId() == playing.getDialogId());
    }

    public boolean isMessagePaused() {
        return paused;
    }

    /** Plays the message from its local file, or resumes it when it is the paused one. */
    public boolean playMessage(MessageObject message) {
        if (message == null || message.messageOwner == null) return false;
        // A read-aloud session may take the request (play on its waiting placeholder) or end.
        if (SpeechPlayback.beforePlay(message)) return true;
        // Same message already loaded: resume if paused, otherwise leave it playing; either way no
        // new player is made.
        if (isPlayingMessage(message) && player != null) {
            if (paused) {
                player.start();
                paused = false;
                SpeechPlayback.paused(message, false);
                // Restarts the tick that pauseMessage cancelled.
                AndroidUtilities.runOnUIThread(progressTick, PROGRESS_INTERVAL);
                postState(message);
            }
            return true;
        }
        // localFile prefers attachPath; a message with no file on disk is refused before the
        // current playback is touched.
        File file = localFile(message);
        if (file == null) return false;
        // The old player is released and messagePlayingDidReset posted before the new one is
        // prepared, with the playlist kept; if preparing then fails, nothing plays.
        cleanupPlayer(true, false);
        MediaPlayer created = new MediaPlayer();
        try {
            created.setDataSource(file.getAbsolutePath());
            // Only video and round messages get the surface.
            if (surface != null && (message.isRoundVideo() || message.isVideo())) created.setSurface(surface);
            // Compared by identity, so a completion from a player that was already replaced is
            // ignored.
            created.setOnCompletionListener(mp -> {
                if (mp == player) completed();
            });
            created.setOnVideoSizeChangedListener((mp, width, height) -> {
                // Zero sizes are skipped so the ratio never divides by zero; 1280 by 720 gives
                // about 1.78.
                if (aspectLayout != null && width > 0 && height > 0) aspectLayout.setAspectRatio(width / (float) height);
            });
            // prepare() blocks until the file is ready; any failure releases the half-made player
            // and returns false with player still null.
            created.prepare();
            created.start();
        } catch (Exception e) {
            FileLog.e(e);
            created.release();
            return false;
        }
        player = created;
        playing = message;
        paused = false;
        message.audioProgress = 0;
        message.audioProgressSec = 0;
        // getDuration is in milliseconds: 65,400 ms gives 65 seconds, and a negative value for an
        // unknown length is clamped to 0.
        message.audioPlayerDuration = Math.max(0, created.getDuration() / 1000);
        setCurrentVideoVisible(videoVisible);
        NotificationCenter.getInstance(message.currentAccount).postNotificationName(NotificationCenter.messagePlayingDidStart, message);
        AndroidUtilities.runOnUIThread(progressTick, PROGRESS_INTERVAL);
        return true;
    }

    /** Moves the playing message to the given fraction of its length. */
    public boolean seekToProgress(MessageObject message, float progress) {
        if (player == null || !isPlayingMessage(message)) return false;
        try {
            // progress is a fraction: 0.25 of a 60,000 ms track seeks to 15,000 ms and sets
            // audioProgressSec to 15.
            player.seekTo((int) (player.getDuration() * progress));
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
        playing.audioProgress = progress;
        playing.audioProgressSec = (int) (player.getDuration() * progress / 1000);
        return true;
    }

    public boolean pauseMessage(MessageObject message) {
        // SpeechPlayback gets the first chance; when it reports handling the pause, the player is
        // left alone.
        if (SpeechPlayback.pauseWaiting(message)) return true;
        if (player == null || paused || !isPlayingMessage(message)) return false;
        try {
            player.pause();
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        }
        paused = true;
        AndroidUtilities.cancelRunOnUIThread(progressTick);
        SpeechPlayback.paused(playing, true);
        postState(playing);
        return true;
    }

    /** Stops playback; notify posts messagePlayingDidReset, stopped also drops the playlist. */
    public void cleanupPlayer(boolean notify, boolean stopped) {
        // The tick is cancelled before release so it cannot query a released player.
        AndroidUtilities.cancelRunOnUIThread(progressTick);
        MessageObject was = playing;
        if (player != null) {
            // stop() throws in some player states; the exception is ignored because release
            // follows anyway.
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
        playing = null;
        paused = false;
        // Only a full stop clears the playlist; playMessage passes false so the list survives
        // switching tracks.
        if (stopped) playlist.clear();
        if (was != null) {
            // was holds the message captured before playing was cleared, so SpeechPlayback, the
            // progress reset and the notification all get the message that stopped.
            SpeechPlayback.cleanup(was, stopped, false);
            was.audioProgress = 0;
            was.audioProgressSec = 0;
            if (notify) NotificationCenter.getInstance(was.currentAccount).postNotificationName(NotificationCenter.messagePlayingDidReset, was.getId(), stopped);
        }
    }

    private void completed() {
        MessageObject done = playing;
        if (done != null && SpeechPlayback.owns(done)) {
            // A read-aloud track: the session plays its next one.
            cleanupPlayer(true, false);
            // cleanupPlayer above already called SpeechPlayback.cleanup for this message with a
            // false last argument; this call passes true.
            SpeechPlayback.cleanup(done, false, true);
            return;
        }
        int index = -1;
        // Finds the finished message by identity or by account, id and dialog id, the same rule as
        // isPlayingMessage.
        for (int i = 0; done != null && i < playlist.size(); i++) {
            MessageObject item = playlist.get(i);
            if (item == done || item.currentAccount == done.currentAccount && item.getId() == done.getId() && item.getDialogId() == done.getDialogId()) {
                index = i;
                break;
            }
        }
        // The item after the match; the last item or a message not in the list gives none. When
        // the next item cannot play, because it has no local file or prepare fails, playback stops
        // and the playlist is cleared instead of trying further items.
        MessageObject next = index >= 0 && index + 1 < playlist.size() ? playlist.get(index + 1) : null;
        if (next != null && playMessage(next)) return;
        cleanupPlayer(true, true);
    }

    private void progressTick() {
        // The tick stops rescheduling itself once playback ends or pauses; pause and resume cancel
        // and restart it.
        if (player == null || paused || playing == null) return;
        try {
            int duration = player.getDuration(), position = player.getCurrentPosition();
            // Fraction capped at 1: position 30,000 of 120,000 ms gives 0.25 and 30 seconds; an
            // unknown duration gives 0.
            playing.audioProgress = duration > 0 ? Math.min(1f, position / (float) duration) : 0;
            playing.audioProgressSec = position / 1000;
            playing.audioPlayerDuration = Math.max(0, duration / 1000);
        } catch (Exception e) {
            FileLog.e(e);
            // An exception ends the tick chain without reposting.
            return;
        }
        NotificationCenter.getInstance(playing.currentAccount).postNotificationName(NotificationCenter.messagePlayingProgressDidChanged, playing.getId(), playing.audioProgress);
        AndroidUtilities.runOnUIThread(progressTick, PROGRESS_INTERVAL);
    }

    private void postState(MessageObject message) {
        NotificationCenter.getInstance(message.currentAccount).postNotificationName(NotificationCenter.messagePlayingPlayStateChanged, message.getId());
    }

    /** Copies path in the background into the gallery (type 0 image, 1 video) or Downloads (2) under name. */
    public static void saveFile(String path, Activity activity, int type, String name, String mime) {
        // A null path is ignored; name falls back to the source file name, and any type other than
        // 0 or 1 goes to Downloads.
        if (path == null) return;
        Context context = activity != null ? activity.getApplicationContext() : ApplicationLoader.applicationContext;
        File source = new File(path);
        String fileName = name != null && !name.isEmpty() ? name : source.getName();
        String directory = type == 0 ? Environment.DIRECTORY_PICTURES : type == 1 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS;
        // All file work runs on the global queue, so the call returns before the copy ends; errors
        // are only logged, with no callback.
        Utilities.globalQueue.postRunnable(() -> {
            try (InputStream in = new FileInputStream(source)) {
                // From API 29 the copy goes through MediaStore with a RELATIVE_PATH; earlier
                // versions write into the public directory and then ask the media scanner to index
                // the file.
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    Uri collection = type == 0 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : type == 1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    Uri uri = resolver.insert(collection, values);
                    // A null Uri from insert ends this save with a logged error.
                    if (uri == null) throw new IllegalStateException("insert failed");
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("no directory");
                    // An existing file with the same name is overwritten.
                    File target = new File(dir, fileName);
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(in, out);
                    }
                    MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, new String[]{mime}, null);
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[64 * 1024];
        // Reads until end of stream, which read signals with -1.
        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
    }

    private static File localFile(MessageObject message) {
        // attachPath is used only when it names an existing regular file; otherwise the FileLoader
        // path is tried, and null means neither exists.
        String attach = message.messageOwner.attachPath;
        if (attach != null && !attach.isEmpty()) {
            File file = new File(attach);
            if (file.isFile()) return file;
        }
        File file = FileLoader.getInstance(message.currentAccount).getPathToMessage(message.messageOwner);
        return file != null && file.isFile() ? file : null;
    }

    private android.media.MediaRecorder recorder;
    private File recordingFile;
    /**
     * Account and guid of the current recording, which recordTick and stopRecording use to address
     * their notifications.
     */
    private int recordingGuid, recordingAccount;
    private long recordingStart;
    /**
     * One scaled loudness value per 100 ms tick, cleared for each new recording.
     */
    private final ArrayList<Integer> recordingWave = new ArrayList<>();
    private final Runnable recordTick = this::recordTick;

    /**
     * Starts recording a voice message from the microphone (Ogg Opus from API 29, AAC before).
     * Posts recordStarted (guid, true) on the account, or recordStartError (guid).
     */
    public void startRecording(int account, long dialogId, int guid) {
        // A recording still running is stopped with send 0, which deletes its file and posts
        // recordStopped with the old guid, because the new guid is set only afterwards.
        if (recorder != null) stopRecording(0, false, 0, false, 0);
        recordingAccount = account;
        recordingGuid = guid;
        // The file extension follows the format, and stopRecording derives the MIME type from it.
        boolean opus = Build.VERSION.SDK_INT >= 29;
        File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "voice");
        dir.mkdirs();
        File file = new File(dir, "voice_" + dialogId + "_" + System.currentTimeMillis() + (opus ? ".ogg" : ".m4a"));
        android.media.MediaRecorder created = Build.VERSION.SDK_INT >= 31 ? new android.media.MediaRecorder(ApplicationLoader.applicationContext) : new android.media.MediaRecorder();
        try {
            // The setter order follows MediaRecorder's state machine: source, output format,
            // encoder and its parameters, output file, prepare, start; another order throws.
            created.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            created.setOutputFormat(opus ? android.media.MediaRecorder.OutputFormat.OGG : android.media.MediaRecorder.OutputFormat.MPEG_4);
            created.setAudioEncoder(opus ? android.media.MediaRecorder.AudioEncoder.OPUS : android.media.MediaRecorder.AudioEncoder.AAC);
            created.setAudioChannels(1);
            created.setAudioSamplingRate(48000);
            created.setAudioEncodingBitRate(32000);
            created.setOutputFile(file.getAbsolutePath());
            created.prepare();
            created.start();
        } catch (Exception e) {
            FileLog.e(e);
            created.release();
            // On failure the partly created file is deleted and the recorder released, leaving
            // recorder null so no recording counts as active.
            file.delete();
            NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.recordStartError, guid);
            return;
        }
        recorder = created;
        recordingFile = file;
        // elapsedRealtime is monotonic, so wall-clock changes during recording do not skew the
        // duration.
        recordingStart = android.os.SystemClock.elapsedRealtime();
        recordingWave.clear();
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.recordStarted, guid, true);
        AndroidUtilities.runOnUIThread(recordTick, PROGRESS_INTERVAL);
    }

    /** Samples the loudness for the waveform and posts recordProgressChanged (guid, ms, amplitude). */
    private void recordTick() {
        if (recorder == null) return;
        int amplitude;
        try {
            amplitude = recorder.getMaxAmplitude();
        } catch (Exception e) {
            amplitude = 0;
        }
        // Amplitude is scaled so 12000 maps to 255 and anything louder is capped: 6000 gives 127,
        // 20000 gives 255.
        recordingWave.add(Math.min(255, amplitude * 255 / 12000));
        long elapsed = android.os.SystemClock.elapsedRealtime() - recordingStart;
        NotificationCenter.getInstance(recordingAccount).postNotificationName(NotificationCenter.recordProgressChanged, recordingGuid, elapsed, (double) amplitude);
        AndroidUtilities.runOnUIThread(recordTick, PROGRESS_INTERVAL);
    }

    /**
     * Ends the voice recording and posts recordStopped (guid, send). send 0 discards the file, as
     * does a recording under a second; 1 (send now) and 2 (keep as a preview) post audioDidSent
     * (guid, document, path, send == 1, notify, scheduleDate, once).
     */
    public void stopRecording(int send, boolean notify, int scheduleDate, boolean once, long effectId) {
        if (recorder == null) return;
        AndroidUtilities.cancelRunOnUIThread(recordTick);
        // Duration runs from the start time to now, taken before the recorder stops.
        long duration = android.os.SystemClock.elapsedRealtime() - recordingStart;
        boolean ok = true;
        try {
            // MediaRecorder.stop throws RuntimeException when no valid data was recorded, such as
            // a stop right after start; that recording is then discarded.
            recorder.stop();
        } catch (RuntimeException e) {
            ok = false;
        }
        recorder.release();
        recorder = null;
        File file = recordingFile;
        recordingFile = null;
        NotificationCenter center = NotificationCenter.getInstance(recordingAccount);
        center.postNotificationName(NotificationCenter.recordStopped, recordingGuid, send);
        // Discard cases: send 0, a failed stop, or under 1000 ms; recordStopped has already been
        // posted for all of them.
        if (send == 0 || !ok || duration < 1000) {
            file.delete();
            return;
        }
        org.telegram.tgnet.TLRPC.TL_document document = new org.telegram.tgnet.TLRPC.TL_document();
        document.id = -System.currentTimeMillis();
        document.date = (int) (System.currentTimeMillis() / 1000);
        // The MIME type comes from the extension chosen in startRecording.
        document.mime_type = file.getName().endsWith(".ogg") ? "audio/ogg" : "audio/mp4";
        document.file_reference = new byte[0];
        document.size = file.length();
        org.telegram.tgnet.TLRPC.TL_documentAttributeAudio attribute = new org.telegram.tgnet.TLRPC.TL_documentAttributeAudio();
        attribute.voice = true;
        // Duration in seconds with fractions: 2,350 ms gives 2.35.
        attribute.duration = duration / 1000.0;
        attribute.waveform = packWave(recordingWave);
        attribute.flags |= 4;
        document.attributes.add(attribute);
        center.postNotificationName(NotificationCenter.audioDidSent, recordingGuid, document, file.getAbsolutePath(), send == 1, notify, scheduleDate, once);
    }

    /** 100 loudness values scaled to 0..31 against the peak, packed as 5-bit groups (63 bytes). */
    private static byte[] packWave(ArrayList<Integer> samples) {
        // No samples, as when stopped before the first tick, gives an empty waveform.
        if (samples.isEmpty()) return new byte[0];
        // Fewer than 100 samples give fewer values and bytes, so 40 samples give 25 bytes. Longer
        // recordings take evenly spaced samples: with 250 samples, index i reads sample 250*i/100,
        // so i = 3 reads sample 7.
        int count = Math.min(100, samples.size());
        // peak starts at 1 so a silent recording divides by 1, not 0; it is taken over all
        // samples, not only the picked ones.
        int peak = 1;
        for (int sample : samples) peak = Math.max(peak, sample);
        byte[] packed = new byte[(count * 5 + 7) / 8];
        for (int i = 0; i < count; i++) {
            // Each value is scaled to 0..31: a sample of 120 with peak 240 gives 15.
            int value = samples.get(samples.size() * i / count) * 31 / peak;
            int bit = i * 5;
            // Value i starts at bit 5*i, lowest bits first; when its offset within the byte is
            // above 3 its 5 bits cross into the next byte, so i = 1 starts at bit 5, puts its low
            // 3 bits in byte 0 and its high 2 bits in byte 1.
            packed[bit / 8] |= (byte) (value << (bit % 8));
            if (bit % 8 > 3) packed[bit / 8 + 1] |= (byte) (value >> (8 - bit % 8));
        }
        return packed;
    }

    public boolean scheduleVideoConvert(MessageObject object, VideoEditedInfo info, boolean isEmpty, boolean withoutRemux, boolean forceReencode) {
        // Refused without a source path or an output attachPath.
        if (object == null || info == null || info.originalPath == null || object.messageOwner.attachPath == null) return false;
        // Clears a cancel left over from an earlier run so this run starts uncancelled.
        cancelled.remove(object);
        return convertQueue.postRunnable(() -> {
            // attachPath is read when the task runs, and that same path is reported in both
            // outcomes.
            String path = object.messageOwner.attachPath;
            boolean ok = remux(object, info, path);
            // remove both reads and clears the flag, so a cancel that arrived during remux turns
            // the run into a failure.
            if (cancelled.remove(object)) ok = false;
            boolean done = ok;
            // The result is posted on the UI thread; fileNewChunkAvailable carries the final size
            // as read from disk.
            AndroidUtilities.runOnUIThread(() -> {
                NotificationCenter center = NotificationCenter.getInstance(object.currentAccount);
                if (done) center.postNotificationName(NotificationCenter.fileNewChunkAvailable, object, path, 0L, new File(path).length());
                else center.postNotificationName(NotificationCenter.filePreparingFailed, object, path);
            });
        });
    }

    public void cancelVideoConvert(MessageObject object) {
        // Only flags the message; remux checks the set before each sample and the finished task
        // then reports failure.
        if (object != null) cancelled.add(object);
    }

    private boolean remux(MessageObject object, VideoEditedInfo info, String output) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(info.originalPath);
            // The muxer creates or overwrites the output file.
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int buffer = 1 << 20;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                tracks[i] = -1;
                // Only audio and video tracks are kept, and audio only when not muted; skipped
                // tracks map to -1, so their samples are read but never written.
                if (mime == null || info.muted && mime.startsWith("audio/") || !mime.startsWith("audio/") && !mime.startsWith("video/")) continue;
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
                // The buffer grows to the largest KEY_MAX_INPUT_SIZE among the kept tracks, at
                // least 1 MiB.
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) buffer = Math.max(buffer, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
            muxer.start();
            // Seeks to the sync sample at or before startTime, so output may begin slightly before
            // the edit start; startTime and endTime are compared with the extractor's sample times
            // in microseconds.
            if (info.startTime > 0) extractor.seekTo(info.startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer data = ByteBuffer.allocate(buffer);
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            long first = -1;
            while (!cancelled.contains(object)) {
                sample.size = extractor.readSampleData(data, 0);
                // Stops at end of stream or at the first sample past endTime; endTime 0 or less
                // means to the end.
                if (sample.size < 0 || info.endTime > 0 && extractor.getSampleTime() > info.endTime) break;
                int track = tracks[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    // Times are shifted so the first written sample, from any kept track, is at 0:
                    // with first at 2,000,000 µs, a sample at 2,040,000 is written at 40,000.
                    if (first < 0) first = extractor.getSampleTime();
                    sample.presentationTimeUs = extractor.getSampleTime() - first;
                    sample.offset = 0;
                    // Only the sync flag is carried over, as the muxer's key-frame flag.
                    sample.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(track, data, sample);
                }
                extractor.advance();
            }
            muxer.stop();
            // A run that wrote no sample counts as failed, such as a start past the end of the
            // video.
            return first >= 0;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        } finally {
            // Both are released on every path; an exception from muxer.release is swallowed so it
            // cannot replace the result.
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
