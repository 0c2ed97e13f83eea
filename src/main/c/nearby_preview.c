/*
 * nearby_preview: the renderer behind org.telegram.messenger.nearby.NearbyPreviewNative, on
 * Debian's libavformat, libavcodec and libswscale.
 *
 * render(handle, fd, sizeBytes, sink, metrics) decodes the first video frame of the file open at
 * fd, scales it so its long edge is at most 480 and stores it as an ARGB_8888 Bitmap in the sink's
 * sinkBitmap. metrics: [0] bytes used (within the handle's grant), [1] nonzero while rendering,
 * [2] bytes needed, [3]/[4] source size, [5] rotation, [6]/[7] bitmap size. Returns 0 done, 1 short
 * of memory (metrics[2] says how much), 2 cancelled, 3 not a video it can read.
 */
#include <jni.h>
#include <stdatomic.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/display.h>
#include <libswscale/swscale.h>

#define LONG_EDGE 480
#define IO_BUFFER 65536

typedef struct {
    int64_t grant;
    atomic_int cancelled;
    atomic_int running;
} preview;

typedef struct {
    preview *owner;
    int fd;
    int64_t size, position;
} source;

static int read_packet(void *opaque, uint8_t *buffer, int length) {
    source *in = opaque;
    if (in->position >= in->size) return AVERROR_EOF;
    if (length > in->size - in->position) length = (int) (in->size - in->position);
    ssize_t count = pread(in->fd, buffer, length, in->position);
    if (count <= 0) return count == 0 ? AVERROR_EOF : AVERROR(EIO);
    in->position += count;
    return (int) count;
}

static int64_t seek(void *opaque, int64_t offset, int whence) {
    source *in = opaque;
    if (whence == AVSEEK_SIZE) return in->size;
    whence &= ~AVSEEK_FORCE;
    int64_t target = whence == SEEK_SET ? offset : whence == SEEK_CUR ? in->position + offset :
            whence == SEEK_END ? in->size + offset : -1;
    if (target < 0 || target > in->size) return -1;
    in->position = target;
    return target;
}

static int interrupted(void *opaque) {
    return atomic_load(&((preview *) opaque)->cancelled);
}

static void report(JNIEnv *env, jlongArray metrics, const jlong *values) {
    (*env)->SetLongArrayRegion(env, metrics, 0, 8, values);
}

JNIEXPORT jlong JNICALL Java_org_telegram_messenger_nearby_NearbyPreviewNative_create(JNIEnv *env, jclass type, jlong capacity) {
    if (capacity < (jlong) sizeof(preview)) return 0;
    preview *handle = calloc(1, sizeof(preview));
    if (handle) handle->grant = capacity;
    return (jlong) (intptr_t) handle;
}

JNIEXPORT jboolean JNICALL Java_org_telegram_messenger_nearby_NearbyPreviewNative_destroy(JNIEnv *env, jclass type, jlong pointer) {
    preview *handle = (preview *) (intptr_t) pointer;
    if (!handle) return JNI_TRUE;
    if (atomic_load(&handle->running)) return JNI_FALSE;
    free(handle);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_org_telegram_messenger_nearby_NearbyPreviewNative_metadataBytes(JNIEnv *env, jclass type) {
    return (jint) sizeof(preview);
}

JNIEXPORT void JNICALL Java_org_telegram_messenger_nearby_NearbyPreviewNative_cancel(JNIEnv *env, jclass type, jlong pointer) {
    preview *handle = (preview *) (intptr_t) pointer;
    if (handle) atomic_store(&handle->cancelled, 1);
}

/* The bitmap the sink receives: Bitmap.createBitmap(w, h, ARGB_8888) filled by setPixels. */
static int deliver(JNIEnv *env, jobject sink, const uint32_t *pixels, int width, int height) {
    jclass bitmaps = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configs = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (!bitmaps || !configs) return -1;
    jobject argb = (*env)->GetStaticObjectField(env, configs,
            (*env)->GetStaticFieldID(env, configs, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmaps, (*env)->GetStaticMethodID(env, bitmaps,
            "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), width, height, argb);
    if ((*env)->ExceptionCheck(env) || !bitmap) return -1;
    jintArray row = (*env)->NewIntArray(env, width * height);
    if (!row) return -1;
    (*env)->SetIntArrayRegion(env, row, 0, width * height, (const jint *) pixels);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmaps, "setPixels", "([IIIIIII)V"),
            row, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) return -1;
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, sink), "sinkBitmap", "Landroid/graphics/Bitmap;");
    if (!field) return -1;
    (*env)->SetObjectField(env, sink, field, bitmap);
    return 0;
}

JNIEXPORT jint JNICALL Java_org_telegram_messenger_nearby_NearbyPreviewNative_render(JNIEnv *env, jclass type, jlong pointer,
        jint fd, jlong sizeBytes, jobject sink, jlongArray metrics) {
    preview *handle = (preview *) (intptr_t) pointer;
    if (!handle || fd < 0 || sizeBytes <= 0 || !sink || !metrics || (*env)->GetArrayLength(env, metrics) < 8) return 3;
    jlong values[8] = {0};
    values[1] = 1;
    report(env, metrics, values);
    atomic_store(&handle->running, 1);
    int result = 3, opened = 0;
    source in = {handle, fd, sizeBytes, 0};
    AVFormatContext *format = NULL;
    AVCodecContext *codec = NULL;
    AVPacket *packet = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    struct SwsContext *scaler = NULL;
    uint32_t *pixels = NULL;
    uint8_t *buffer = av_malloc(IO_BUFFER);
    AVIOContext *io = buffer ? avio_alloc_context(buffer, IO_BUFFER, 0, &in, read_packet, NULL, seek) : NULL;
    if (!io) av_free(buffer);
    format = avformat_alloc_context();
    if (!io || !format || !packet || !frame) goto done;
    format->pb = io;
    format->interrupt_callback.callback = interrupted;
    format->interrupt_callback.opaque = handle;
    if (avformat_open_input(&format, NULL, NULL, NULL) < 0) {
        format = NULL;
        goto done;
    }
    opened = 1;
    if (avformat_find_stream_info(format, NULL) < 0) goto done;
    const AVCodec *decoder = NULL;
    int index = av_find_best_stream(format, AVMEDIA_TYPE_VIDEO, -1, -1, &decoder, 0);
    if (index < 0 || !decoder) goto done;
    AVStream *stream = format->streams[index];
    int width = stream->codecpar->width, height = stream->codecpar->height;
    if (width <= 0 || height <= 0) goto done;
    int outWidth = width, outHeight = height;
    if (width >= height && width > LONG_EDGE) {
        outWidth = LONG_EDGE;
        outHeight = (int) ((int64_t) height * LONG_EDGE / width);
    } else if (height > width && height > LONG_EDGE) {
        outHeight = LONG_EDGE;
        outWidth = (int) ((int64_t) width * LONG_EDGE / height);
    }
    if (outWidth < 1) outWidth = 1;
    if (outHeight < 1) outHeight = 1;
    double angle = 0;
#if LIBAVFORMAT_VERSION_MAJOR >= 61
    const AVPacketSideData *side = av_packet_side_data_get(stream->codecpar->coded_side_data,
            stream->codecpar->nb_coded_side_data, AV_PKT_DATA_DISPLAYMATRIX);
    const uint8_t *matrix = side ? side->data : NULL;
#else
    const uint8_t *matrix = av_stream_get_side_data(stream, AV_PKT_DATA_DISPLAYMATRIX, NULL);
#endif
    if (matrix) angle = -av_display_rotation_get((const int32_t *) matrix);
    int rotation = (int) ((lround(angle / 90) * 90 % 360 + 360) % 360);
    /* The decoded frame (up to 4 bytes a pixel), the scaled pixels and the reading buffer. */
    int64_t needed = (int64_t) sizeof(preview) + IO_BUFFER + (int64_t) width * height * 4 + (int64_t) outWidth * outHeight * 4;
    values[2] = needed;
    values[3] = width;
    values[4] = height;
    values[5] = rotation;
    if (needed > handle->grant) {
        result = 1;
        goto done;
    }
    codec = avcodec_alloc_context3(decoder);
    if (!codec || avcodec_parameters_to_context(codec, stream->codecpar) < 0) goto done;
    codec->thread_count = 1;
    if (avcodec_open2(codec, decoder, NULL) < 0) goto done;
    int decoded = 0, ended = 0;
    while (!decoded && !atomic_load(&handle->cancelled)) {
        int status = avcodec_receive_frame(codec, frame);
        if (status == 0) {
            decoded = 1;
            break;
        }
        if (status != AVERROR(EAGAIN) || ended) break;
        status = av_read_frame(format, packet);
        if (status < 0) {
            ended = 1;
            avcodec_send_packet(codec, NULL);
            continue;
        }
        if (packet->stream_index == index) avcodec_send_packet(codec, packet);
        av_packet_unref(packet);
    }
    if (atomic_load(&handle->cancelled)) {
        result = 2;
        goto done;
    }
    if (!decoded) goto done;
    scaler = sws_getContext(frame->width, frame->height, frame->format, outWidth, outHeight, AV_PIX_FMT_BGRA,
            SWS_BILINEAR, NULL, NULL, NULL);
    pixels = malloc((size_t) outWidth * outHeight * 4);
    if (!scaler || !pixels) goto done;
    uint8_t *planes[4] = {(uint8_t *) pixels, NULL, NULL, NULL};
    int strides[4] = {outWidth * 4, 0, 0, 0};
    if (sws_scale(scaler, (const uint8_t *const *) frame->data, frame->linesize, 0, frame->height, planes, strides) != outHeight)
        goto done;
    /* BGRA bytes read as little-endian ints are Android's ARGB colors. */
    if (deliver(env, sink, pixels, outWidth, outHeight) != 0) goto done;
    values[0] = needed;
    values[6] = outWidth;
    values[7] = outHeight;
    result = 0;
done:
    free(pixels);
    sws_freeContext(scaler);
    avcodec_free_context(&codec);
    if (opened) avformat_close_input(&format);
    else avformat_free_context(format);
    if (io) {
        av_freep(&io->buffer);
        avio_context_free(&io);
    }
    av_frame_free(&frame);
    av_packet_free(&packet);
    if (result == 2 || atomic_load(&handle->cancelled)) result = result == 0 ? 0 : 2;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    atomic_store(&handle->running, 0);
    values[1] = 0;
    report(env, metrics, values);
    return result;
}
