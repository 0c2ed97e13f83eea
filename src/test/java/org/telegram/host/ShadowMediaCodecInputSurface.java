package org.telegram.host;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: Robolectric's MediaCodec shadow has no input surface. This one gives an encoder a
 * real Surface from {@code createInputSurface}: an image reader's, valid until released under
 * either graphics mode (one on a SurfaceTexture is never valid under NATIVE, as the start command
 * runs). Each camera frame drawn on it ({@link #frame}) goes through the codec the test added as
 * queued input does, so the encoder's callback gets the codec config first, then a key frame
 * every I-frame interval or after a sync-frame request, and delta frames between.
 */
@Implements(MediaCodec.class)
public class ShadowMediaCodecInputSurface extends ShadowMediaCodec {
    private static final Map<Surface, ShadowMediaCodecInputSurface> inputs = Collections.synchronizedMap(new WeakHashMap<>());
    @RealObject private MediaCodec codec;
    private int frames;
    private boolean keyRequested;
    private ImageReader reader;

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = codec.getInputFormat();
        reader = ImageReader.newInstance(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), PixelFormat.RGBA_8888, 2);
        Surface surface = reader.getSurface();
        inputs.put(surface, this);
        return surface;
    }

    /** The platform takes a callback until start; Robolectric's shadow picks its mode at configure only. */
    @Implementation
    @Override
    protected void native_setCallback(MediaCodec.Callback callback) {
        super.native_setCallback(callback);
        ReflectionHelpers.setField(this, "isAsync", callback != null);
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) keyRequested = true;
    }

    /** A camera frame drawn on this surface; nothing when it is no encoder's input. */
    public static void frame(Surface surface) {
        ShadowMediaCodecInputSurface encoder = inputs.get(surface);
        if (encoder != null && surface.isValid()) encoder.frame();
    }

    private void frame() {
        // In callback mode one input buffer circulates; while the codec still holds it, the
        // frame is dropped as a busy encoder drops it.
        List<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
        if (free.isEmpty()) return;
        int index = free.get(0);
        MediaFormat format = codec.getInputFormat();
        int interval = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE, 24) * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1));
        int flags = 0;
        if (frames == 0) flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
        else if (keyRequested || (frames - 1) % interval == 0) flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
        if (flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) keyRequested = false;
        ByteBuffer input = getBuffer(true, index);
        input.clear();
        input.putInt(frames++).put(new byte[Math.min(input.remaining(), 252)]);
        native_queueInputBuffer(index, 0, input.position(), SystemClock.elapsedRealtime() * 1000, flags);
    }
}
