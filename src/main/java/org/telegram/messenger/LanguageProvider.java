/*
 * Routes one text to external translation or speech providers through a routing service and then
 * the provider it picks. A Chain posts the kind, languages and text length to the router, stores
 * the provider object of each "provider" decision, and recipe() turns that stored object into a
 * Recipe, which sends the real text and returns translated text or writes audio bytes to a file.
 * recipe() needs a preceding next() that chose a provider, or it throws IllegalStateException.
 * Every request goes through post, which calls the DirectLanguage.Control before sending and for
 * each chunk read, caps the answer size and maps HTTP status codes to DirectLanguage.Failure
 * reasons; failure(e) turns a caught exception into the reason code a later next() reports.
 */
package org.telegram.messenger;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Picks and calls the external translation and speech providers. A routing service answers each
 * {@link Chain#next} with a decision: {"action":"provider","provider":{"id","url","max_bytes",
 * "max_chars"}}, {"action":"qwen","token"} (speech only), or any other action when no route is
 * left. A provider takes a JSON POST ({"text","source","target"} or {"text","language"}) and
 * answers {"text"} or MP3 bytes. The routing service is at ENDPOINT unless the system property
 * tg.language.endpoint or the "mainconfig" preference language_endpoint_override names another.
 */
public class LanguageProvider {
    static final String ENDPOINT = "https://language.example/api/route";
    /**
     * Caps on response bodies: 1 MiB for routing decisions and translated text, 16 MiB for audio;
     * post fails with invalid_response once a body passes its cap.
     */
    private static final int MAX_JSON = 1024 * 1024, MAX_AUDIO = 16 * 1024 * 1024;

    /** The routes tried for one text, in order. */
    public static final class Chain {
        /**
         * token goes into the routing request only when non-null, since putOpt drops null values.
         */
        final String kind, text, source, target, token;
        /**
         * Provider object of the latest decision, or null when that decision was not "provider";
         * its id goes back to the router as previous_provider on the next call.
         */
        private JSONObject provider;

        public Chain(String kind, String text, String source, String target) {
            this(kind, text, source, target, null);
        }

        public Chain(String kind, String text, String source, String target, String token) {
            this.kind = kind;
            this.text = text;
            this.source = source;
            this.target = target;
            this.token = token;
        }

        /** Asks for the next route; previousFailure is the reason the last route failed, null at first. */
        public JSONObject next(String previousFailure, DirectLanguage.Control control) throws IOException, JSONException, InterruptedException {
            // Only the text length reaches the router, never the text itself; a null
            // previousFailure or no earlier provider leaves those keys out.
            JSONObject body = new JSONObject().put("kind", kind).put("source", source).put("target", target)
                    .put("length", text.length()).putOpt("token", token).putOpt("previous_failure", previousFailure)
                    .putOpt("previous_provider", provider == null ? null : provider.optString("id"));
            JSONObject decision = new JSONObject(new String(post(endpoint(), body, control, MAX_JSON), StandardCharsets.UTF_8));
            // Overwritten on every call: a non-provider action clears the stored provider, so
            // recipe() after it throws IllegalStateException.
            provider = "provider".equals(decision.optString("action")) ? decision.getJSONObject("provider") : null;
            return decision;
        }

        /** The provider the last decision chose. */
        public Recipe recipe() throws JSONException {
            if (provider == null) throw new IllegalStateException("no provider chosen");
            // A missing url throws JSONException; missing limits default to 4096 bytes and 1000
            // chars before Recipe applies its floors.
            return new Recipe(provider.getString("url"), provider.optInt("max_bytes", 4096), provider.optInt("max_chars", 1000));
        }
    }

    /** How to call one provider, and the largest chunk it takes. */
    public static final class Recipe {
        public final int maxBytes, maxChars;
        private final String url;

        Recipe(String url, int maxBytes, int maxChars) {
            this.url = url;
            // Floors on the router's limits: max_bytes 0 becomes 16 and max_chars -5 becomes 4, so
            // neither limit is ever below these.
            this.maxBytes = Math.max(16, maxBytes);
            this.maxChars = Math.max(4, maxChars);
        }

        public String text(String value, String from, String to, DirectLanguage.Control control) throws IOException, JSONException, InterruptedException {
            JSONObject body = new JSONObject().put("text", value).put("source", from).put("target", to);
            JSONObject answer = new JSONObject(new String(post(url, body, control, MAX_JSON), StandardCharsets.UTF_8));
            // A missing or empty text field becomes Failure invalid_response instead of an empty
            // translation.
            String text = answer.optString("text", "");
            if (text.isEmpty()) throw new DirectLanguage.Failure("invalid_response");
            return text;
        }

        public void audio(String value, String language, File out, DirectLanguage.Control control) throws IOException, JSONException, InterruptedException {
            byte[] audio = post(url, new JSONObject().put("text", value).put("language", language), control, MAX_AUDIO);
            // An empty 200 body counts as a failed route; the file is opened only after bytes
            // arrived, so a failed request leaves out untouched.
            if (audio.length == 0) throw new DirectLanguage.Failure("invalid_response");
            try (OutputStream output = new FileOutputStream(out)) {
                output.write(audio);
            }
        }
    }

    /** The reason code for a failed route. */
    public static String failure(Exception e) {
        // Failure keeps its own reason, socket and DNS errors give network, unparsable JSON gives
        // invalid_response, and anything else, such as other IOExceptions or the
        // IllegalStateException from recipe, gives provider_unavailable.
        if (e instanceof DirectLanguage.Failure) return ((DirectLanguage.Failure) e).reason;
        if (e instanceof SocketException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) return "network";
        if (e instanceof JSONException) return "invalid_response";
        return "provider_unavailable";
    }

    static String endpoint() {
        // Lookup order is system property, then preference, then ENDPOINT; an empty value at any
        // step counts as unset, and the preference is skipped while no application context exists.
        String value = System.getProperty("tg.language.endpoint", "");
        Context context = ApplicationLoader.applicationContext;
        if (value.isEmpty() && context != null) value = context.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getString("language_endpoint_override", "");
        return value.isEmpty() ? ENDPOINT : value;
    }

    /** POSTs JSON and returns the body; 429 is rate_limited, 5xx a retryable provider_error. */
    private static byte[] post(String url, JSONObject body, DirectLanguage.Control control, int limit) throws IOException, InterruptedException {
        // check() runs once before any connection is made and again for every chunk read below.
        control.check();
        HttpURLConnection connection = DirectLanguage.external(url);
        try {
            // Redirects are not followed, so a 3xx reply falls to the non-200 branch and yields
            // provider_unavailable.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The control receives the connection after setup and before any body bytes are
            // written.
            control.connection(connection);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends a Content-Length header instead of a chunked body.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int code = connection.getResponseCode();
            // 429 is tested first; any other code that is not 200 and below 500, including 3xx and
            // other 4xx, gives provider_unavailable.
            if (code == 429) throw new DirectLanguage.Failure("rate_limited");
            if (code >= 500) throw new DirectLanguage.Failure("provider_error", true);
            if (code != 200) throw new DirectLanguage.Failure("provider_unavailable");
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[16384];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    control.check();
                    // The cap is checked before writing, so the collected body never exceeds
                    // limit: with the 1,048,576-byte cap, 1,040,000 bytes read plus a 16,384-byte
                    // chunk makes 1,056,384 and fails.
                    if (result.size() + count > limit) throw new DirectLanguage.Failure("invalid_response");
                    result.write(buffer, 0, count);
                }
            }
            return result.toByteArray();
        } finally {
            // disconnect runs on every exit, including the failures thrown above.
            connection.disconnect();
        }
    }
}
