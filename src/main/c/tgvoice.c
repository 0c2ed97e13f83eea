/*
 * tgvoice: the libopus JNI behind org.telegram.messenger.nearby.voice.OpusCodec.
 *
 * 16 kHz mono, 320-sample (20 ms) frames. decode() reports how a frame was made: 0 normal,
 * 1 in-band FEC from the following packet, 2 DRED from a packet 2-12 frames ahead, 3 concealment.
 * DRED is compiled in only when the libopus headers declare it (1.5 and later); without it, a
 * frame that only DRED could restore is concealed.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#ifdef OPUS_SET_DRED_DURATION_REQUEST
#define TGVOICE_DRED 1
#endif

#define RATE 16000
#define FRAME 320
#define MAX_PACKET 1500
#define MAX_LOOKAHEAD 12

typedef struct {
    OpusDecoder *decoder;
#ifdef TGVOICE_DRED
    OpusDREDDecoder *dred_decoder;
    OpusDRED *dred;
#endif
} voice_decoder;

static void throw_named(JNIEnv *env, const char *type, const char *message) {
    jclass cls = (*env)->FindClass(env, type);
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

static void throw_state(JNIEnv *env, const char *message) {
    throw_named(env, "java/lang/IllegalStateException", message);
}

static int clamp(int value, int low, int high) {
    return value < low ? low : value > high ? high : value;
}

JNIEXPORT jstring JNICALL
Java_org_telegram_messenger_nearby_voice_OpusCodec_version(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, opus_get_version_string());
}

JNIEXPORT jlong JNICALL
Java_org_telegram_messenger_nearby_voice_OpusCodec_createEncoder(JNIEnv *env, jclass cls) {
    int error = OPUS_OK;
    OpusEncoder *encoder = opus_encoder_create(RATE, 1, OPUS_APPLICATION_VOIP, &error);
    if (encoder == NULL || error != OPUS_OK) {
        if (encoder != NULL) opus_encoder_destroy(encoder);
        throw_state(env, opus_strerror(error));
        return 0;
    }
    opus_encoder_ctl(encoder, OPUS_SET_SIGNAL(OPUS_SIGNAL_VOICE));
    return (jlong) (intptr_t) encoder;
}

JNIEXPORT void JNICALL
Java_org_telegram_messenger_nearby_voice_OpusCodec_configure(JNIEnv *env, jclass cls, jlong handle,
        jint bitrate, jint loss_percent, jint dred_frames) {
    OpusEncoder *encoder = (OpusEncoder *) (intptr_t) handle;
    if (encoder == NULL) {
        throw_state(env, "encoder closed");
        return;
    }
    int loss = clamp(loss_percent, 0, 100);
    int result = opus_encoder_ctl(encoder, OPUS_SET_BITRATE(bitrate));
    if (result == OPUS_OK) result = opus_encoder_ctl(encoder, OPUS_SET_PACKET_LOSS_PERC(loss));
    if (result == OPUS_OK) result = opus_encoder_ctl(encoder, OPUS_SET_INBAND_FEC(loss > 0));
#ifdef TGVOICE_DRED
    /* DRED duration is counted in 10 ms units, two per 20 ms frame. */
    if (result == OPUS_OK) {
        opus_encoder_ctl(encoder, OPUS_SET_DRED_DURATION(clamp(dred_frames, 0, 50) * 2));
    }
#endif
    if (result != OPUS_OK) throw_state(env, opus_strerror(result));
}

JNIEXPORT jbyteArray JNICALL
Java_org_telegram_messenger_nearby_voice_OpusCodec_encode(JNIEnv *env, jclass cls, jlong handle,
        jshortArray pcm) {
    OpusEncoder *encoder = (OpusEncoder *) (intptr_t) handle;
    if (encoder == NULL) {
        throw_state(env, "encoder closed");
        return NULL;
    }
    if (pcm == NULL || (*env)->GetArrayLength(env, pcm) < FRAME) {
        throw_named(env, "java/lang/IllegalArgumentException", "pcm needs 320 samples");
        return NULL;
    }
    opus_int16 input[FRAME];
    unsigned char packet[MAX_PACKET];
    (*env)->GetShortArrayRegion(env, pcm, 0, FRAME, input);
    opus_int32 length = opus_encode(encoder, input, FRAME, packet, MAX_PACKET);
    if (length < 0) {
        throw_state(env, opus_strerror(length));
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, length);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) packet);
    return result;
}

JNIEXPORT void JNICALL
Java_org_telegram_messenger_nearby_voice_OpusCodec_destroyEncoder(JNIEnv *env, jclass cls,
        jlong handle) {
    if (handle != 0) opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
}

static void free_decoder(voice_decoder *voice) {
    if (voice->decoder != NULL) opus_decoder_destroy(voice->decoder);
#ifdef TGVOICE_DRED
    if (voice->dred_decoder != NULL) opus_dred_decoder_destroy(voice->dred_decoder);
    if (voice->dred != NULL) opus_dred_free(voice->dred);
#endif
    free(voice);
}

JNIEXPORT jlong JNICALL
Java_org_telegram_messenger_nearby_voice_OpusCodec_createDecoder(JNIEnv *env, jclass cls,
        jint complexity) {
    voice_decoder *voice = calloc(1, sizeof(voice_decoder));
    if (voice == NULL) {
        throw_state(env, "out of memory");
        return 0;
    }
    int error = OPUS_OK;
    voice->decoder = opus_decoder_create(RATE, 1, &error);
    if (voice->decoder == NULL || error != OPUS_OK) {
        free_decoder(voice);
        throw_state(env, opus_strerror(error));
        return 0;
    }
    /* Decoder complexity (deep PLC, DRED) exists from libopus 1.5; older ones refuse it. */
    opus_decoder_ctl(voice->decoder, OPUS_SET_COMPLEXITY(clamp(complexity, 0, 10)));
#ifdef TGVOICE_DRED
    /* A libopus built without DRED refuses these; decoding then falls back to concealment. */
    voice->dred_decoder = opus_dred_decoder_create(&error);
    voice->dred = voice->dred_decoder == NULL ? NULL : opus_dred_alloc(&error);
#endif
    return (jlong) (intptr_t) voice;
}

/* Concealment for one frame; returns 3 or throws. */
static jint conceal(JNIEnv *env, voice_decoder *voice, opus_int16 *out) {
    int samples = opus_decode(voice->decoder, NULL, 0, out, FRAME, 0);
    if (samples != FRAME) {
        throw_state(env, samples < 0 ? opus_strerror(samples) : "concealment size");
        return -1;
    }
    return 3;
}

JNIEXPORT jint JNICALL
Java_org_telegram_messenger_nearby_voice_OpusCodec_decode(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray packet, jint look_ahead, jshortArray pcm) {
    voice_decoder *voice = (voice_decoder *) (intptr_t) handle;
    if (voice == NULL) {
        throw_state(env, "decoder closed");
        return -1;
    }
    if (pcm == NULL || (*env)->GetArrayLength(env, pcm) < FRAME
            || look_ahead < 0 || look_ahead > MAX_LOOKAHEAD) {
        throw_named(env, "java/lang/IllegalArgumentException", "pcm needs 320 samples, lookAhead 0-12");
        return -1;
    }
    opus_int16 out[FRAME];
    jint mode;
    if (packet == NULL) {
        mode = conceal(env, voice, out);
    } else {
        jsize length = (*env)->GetArrayLength(env, packet);
        if (length <= 0 || length > MAX_PACKET) {
            throw_state(env, "invalid packet size");
            return -1;
        }
        unsigned char data[MAX_PACKET];
        (*env)->GetByteArrayRegion(env, packet, 0, length, (jbyte *) data);
        if (look_ahead == 0 || look_ahead == 1) {
            /* CELT-only packets (TOC config 16-31) carry no in-band FEC. */
            if (look_ahead == 1 && (data[0] >> 3) >= 16) {
                mode = conceal(env, voice, out);
            } else {
                int samples = opus_decode(voice->decoder, data, length, out, FRAME, look_ahead);
                if (samples != FRAME) {
                    throw_state(env, samples < 0 ? opus_strerror(samples) : "packet is not one 20 ms frame");
                    return -1;
                }
                mode = look_ahead;
            }
        } else {
            mode = -1;
#ifdef TGVOICE_DRED
            if (voice->dred_decoder != NULL && voice->dred != NULL) {
                int offset = look_ahead * FRAME, end = 0;
                int available = opus_dred_parse(voice->dred_decoder, voice->dred, data, length,
                        offset, RATE, &end, 0);
                if (available >= offset
                        && opus_decoder_dred_decode(voice->decoder, voice->dred, offset, out, FRAME) == FRAME) {
                    mode = 2;
                }
            }
#endif
            if (mode < 0) mode = conceal(env, voice, out);
        }
    }
    if (mode >= 0) (*env)->SetShortArrayRegion(env, pcm, 0, FRAME, out);
    return mode;
}

JNIEXPORT void JNICALL
Java_org_telegram_messenger_nearby_voice_OpusCodec_destroyDecoder(JNIEnv *env, jclass cls,
        jlong handle) {
    if (handle != 0) free_decoder((voice_decoder *) (intptr_t) handle);
}
