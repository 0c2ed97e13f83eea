package org.telegram.messenger;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Media work of the app. Video conversion writes the edited range of the source into the
 * message's attachPath without re-encoding, dropping the audio when muted, and reports the result
 * with NotificationCenter.fileNewChunkAvailable (object, path, 0, final size) or
 * filePreparingFailed (object, path).
 */
public class MediaController {
    private static final MediaController instance = new MediaController();
    private final DispatchQueue convertQueue = new DispatchQueue("videoConvertQueue");
    private final Set<MessageObject> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static MediaController getInstance() {
        return instance;
    }

    public boolean scheduleVideoConvert(MessageObject object, VideoEditedInfo info, boolean isEmpty, boolean withoutRemux, boolean forceReencode) {
        if (object == null || info == null || info.originalPath == null || object.messageOwner.attachPath == null) return false;
        cancelled.remove(object);
        return convertQueue.postRunnable(() -> {
            String path = object.messageOwner.attachPath;
            boolean ok = remux(object, info, path);
            if (cancelled.remove(object)) ok = false;
            boolean done = ok;
            AndroidUtilities.runOnUIThread(() -> {
                NotificationCenter center = NotificationCenter.getInstance(object.currentAccount);
                if (done) center.postNotificationName(NotificationCenter.fileNewChunkAvailable, object, path, 0L, new File(path).length());
                else center.postNotificationName(NotificationCenter.filePreparingFailed, object, path);
            });
        });
    }

    public void cancelVideoConvert(MessageObject object) {
        if (object != null) cancelled.add(object);
    }

    private boolean remux(MessageObject object, VideoEditedInfo info, String output) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(info.originalPath);
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int buffer = 1 << 20;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                tracks[i] = -1;
                if (mime == null || info.muted && mime.startsWith("audio/") || !mime.startsWith("audio/") && !mime.startsWith("video/")) continue;
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) buffer = Math.max(buffer, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
            muxer.start();
            if (info.startTime > 0) extractor.seekTo(info.startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer data = ByteBuffer.allocate(buffer);
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            long first = -1;
            while (!cancelled.contains(object)) {
                sample.size = extractor.readSampleData(data, 0);
                if (sample.size < 0 || info.endTime > 0 && extractor.getSampleTime() > info.endTime) break;
                int track = tracks[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    if (first < 0) first = extractor.getSampleTime();
                    sample.presentationTimeUs = extractor.getSampleTime() - first;
                    sample.offset = 0;
                    sample.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(track, data, sample);
                }
                extractor.advance();
            }
            muxer.stop();
            return first >= 0;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        } finally {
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
