/*
 * Works out a padded slice height for one encoder setup: the software H.264 encoder on API 21 with
 * surface input, when the frame has fewer than 176×144 pixels. apply reads the dimensions, MIME
 * type and colour format from a MediaFormat and passes them to paddedSliceHeight. When that
 * returns a height, apply writes the stride and slice height back into the format. Any other setup
 * returns 0 and leaves the format unchanged.
 */
package org.telegram.messenger.video;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

final class SurfaceEncoderInputLayout {
    private static final int ALIGNMENT = 16;
    private static final long INITIAL_INPUT_PIXELS = 176L * 144L;
    private static final long MAX_INPUT_PIXELS = 1431655764L;

    // Pads the slice height so the encoder's input covers at least INITIAL_INPUT_PIXELS; 0 means no padding needed.
    static int paddedSliceHeight(int abiSdk, String encoderName, String mimeType, int colorFormat, int width, int height) {
        if (abiSdk != Build.VERSION_CODES.LOLLIPOP || !"OMX.google.h264.encoder".equals(encoderName) ||
            !"video/avc".equals(mimeType) || colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
            return 0;
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid encoder dimensions");
        }
        // The product is computed in long, so it cannot wrap before the comparison.
        if ((long) width * (long) height > MAX_INPUT_PIXELS) {
            throw new IllegalArgumentException("Encoder input allocation overflow");
        }
        long pixels = (long) width * height, w = width;
        if (pixels >= INITIAL_INPUT_PIXELS) {
            return 0;
        }
        // The smallest row count that reaches the minimum pixel count for this width, rounded up
        // to a multiple of 16. For width 100 and height 50, ceil(25344/100) = 254, which rounds up
        // to 256; 100×256 = 25600.
        long expectedHeight = ((INITIAL_INPUT_PIXELS - 1 + w) / w + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT;
        long paddedHeight = Math.max(height, expectedHeight);
        // Rounding up can push the padded area past the limit even when the unpadded frame was
        // within it.
        if (paddedHeight > Integer.MAX_VALUE || w * paddedHeight > MAX_INPUT_PIXELS) {
            throw new IllegalArgumentException("Encoder padded allocation overflow");
        }
        return (int) paddedHeight;
    }

    static boolean apply(MediaFormat format, int abiSdk, String encoderName) {
        // Width, height, MIME type and colour format must all be set on the format before this
        // call.
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int sliceHeight = paddedSliceHeight(abiSdk, encoderName, format.getString(MediaFormat.KEY_MIME),
            format.getInteger(MediaFormat.KEY_COLOR_FORMAT), width, format.getInteger(MediaFormat.KEY_HEIGHT));
        if (sliceHeight == 0) {
            return false;
        }
        // Padding only adds rows, so the stride stays equal to the frame width.
        format.setInteger(MediaFormat.KEY_STRIDE, width);
        format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, sliceHeight);
        // True tells the caller that the format was changed.
        return true;
    }
}
