/*
 * Builds the JSON for MAX voice uploads and downloads, and maps received audio onto Telegram's
 * audio attribute. allocation, attachment and sources form the requests around an upload, source
 * picks a download URL, and attribute turns a descriptor's duration and waveform, given as a JSON
 * array or a Base64 string, into a voice TL_documentAttributeAudio whose waveform packWave packs.
 */
package org.telegram.messenger.max;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;

public abstract class MaxVoice {
    public static JSONObject allocation(boolean round) {
        // Every voice upload asks for one slot of type 2, whatever round is.
        return MaxConnection.json("count", 1, "type", 2, "uploaderType", 0);
    }

    public static JSONObject attachment(JSONObject token, int duration, byte[] wave) throws JSONException {
        // Duration is in milliseconds and must lie in 700..600000, that is 0.7 s to 10 minutes.
        if (duration < 700 || duration > 600000) throw new IllegalArgumentException("duration");
        JSONObject descriptor = token.getJSONArray("info").getJSONObject(0);
        // The id is read from the descriptor's videoId field and sent as audioId.
        long audioId = descriptor.getLong("videoId");
        String value = descriptor.getString("token");
        if (audioId <= 0 || value.isEmpty() || !MaxMedia.allowed(descriptor.getString("url"))) throw new JSONException("descriptor");
        JSONArray samples = new JSONArray();
        // At most 256 samples are sent, each as an unsigned 0..255 integer; a null wave gives an
        // empty array.
        if (wave != null) for (int i = 0; i < Math.min(256, wave.length); i++) samples.put(wave[i] & 0xff);
        return MaxConnection.json("_type", "AUDIO", "audioId", audioId, "duration", duration, "wave", samples, "token", value);
    }

    public static JSONObject sources(long chat, String message, JSONObject attachment) {
        long audioId = attachment.optLong("audioId");
        if (audioId <= 0) throw new IllegalArgumentException("audio_id");
        // The token is added below only when the attachment has a non-empty one.
        JSONObject request = MaxConnection.json("audioId", audioId, "chatId", chat, "messageId", MaxReadReceipt.remoteId(message));
        if (!attachment.optString("token").isEmpty()) {
            try { request.put("token", attachment.getString("token")); }
            catch (JSONException e) { throw new IllegalArgumentException(e); }
        }
        return request;
    }

    // Preferred format order; the first allowed URL wins.
    public static String source(JSONObject urls) {
        for (String key : new String[]{"m4a", "opus", "mp3"}) {
            String value = urls.optString(key);
            if (MaxMedia.allowed(value)) return value;
        }
        return "";
    }

    public static TLRPC.TL_documentAttributeAudio attribute(JSONObject descriptor) {
        TLRPC.TL_documentAttributeAudio attribute = new TLRPC.TL_documentAttributeAudio();
        attribute.voice = true;
        // Milliseconds round up to whole seconds with a minimum of 1: 1500 gives 2, and a missing
        // duration (NaN) casts to 0 and becomes 1.
        attribute.duration = Math.max(1, (int) Math.ceil(descriptor.optDouble("duration") / 1000));
        JSONArray wave = descriptor.optJSONArray("wave");
        byte[] samples;
        if (wave != null) {
            samples = new byte[Math.min(256, wave.length())];
            // Array entries are clamped to 0..255 and capped at 256; a wave that is not an array
            // is read as Base64, and bad Base64 gives no waveform.
            for (int i = 0; i < samples.length; i++) samples[i] = (byte) Math.max(0, Math.min(255, wave.optInt(i)));
        } else {
            try { samples = Base64.decode(descriptor.optString("wave"), Base64.DEFAULT); }
            catch (Exception ignored) { samples = new byte[0]; }
        }
        attribute.waveform = packWave(samples);
        // Flag bit 4 is set only when packing produced bytes.
        if (attribute.waveform.length > 0) attribute.flags |= 4;
        return attribute;
    }

    // Resamples to at most 100 values, scales them to 0..31 against the peak
    // and packs them as 5-bit groups.
    public static byte[] packWave(byte[] samples) {
        if (samples == null || samples.length == 0) return new byte[0];
        int count = Math.min(100, samples.length);
        // Starting at 1 avoids division by zero when every sample is zero.
        int peak = 1;
        for (byte sample : samples) peak = Math.max(peak, sample & 0xff);
        // Five bits per value, rounded up to whole bytes: 100 values take 63 bytes.
        byte[] packed = new byte[(count * 5 + 7) / 8];
        for (int i = 0; i < count; i++) {
            // Samples are picked by scaling the index; with 256 samples, value i comes from sample
            // 256*i/100, and a sample equal to the peak maps to 31.
            int value = (samples[samples.length * i / count] & 0xff) * 31 / peak;
            int offset = i * 5;
            packed[offset / 8] |= (byte) (value << (offset % 8));
            // A group starting past bit 3 of a byte spills its high bits into the next byte;
            // offset 5 puts 3 bits in byte 0 and 2 in byte 1.
            if (offset % 8 > 3) packed[offset / 8 + 1] |= (byte) (value >> (8 - offset % 8));
        }
        return packed;
    }
}
