// Stand-in for the language routing service and its translation and speech providers, for runs and tests on this machine.
package org.telegram.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * HTTP on 127.0.0.1: POST /route answers the routing decisions LanguageProvider asks for (one
 * provider per kind; a failed provider leaves no other, so the answer is then "none"); POST
 * /translate translates word by word with a small English, Russian and German glossary, keeping
 * words it does not know; POST /speak renders silent mono MPEG audio, 60 ms per letter. A provider
 * takes at most {@link #CHARS_PER_MINUTE} characters a minute and answers 429 beyond that.
 */
public final class LanguageServer {
    public static final int CHARS_PER_MINUTE = 20000;
    private static final String[][] GLOSSARY = {
            {"hello", "привет", "hallo"}, {"world", "мир", "welt"}, {"good", "хороший", "gut"},
            {"morning", "утро", "morgen"}, {"friend", "друг", "freund"}, {"thank", "спасибо", "danke"},
            {"you", "ты", "du"}, {"yes", "да", "ja"}, {"no", "нет", "nein"}, {"cat", "кот", "katze"},
            {"house", "дом", "haus"}, {"water", "вода", "wasser"}, {"and", "и", "und"}, {"day", "день", "tag"},
    };
    private static final String[] LANGUAGES = {"en", "ru", "de"};
    private static final Pattern WORD = Pattern.compile("\\p{L}+");
    private final int requestedPort;
    private final Map<String, long[]> budgets = new HashMap<>();
    private HttpServer server;

    public LanguageServer(int port) {
        requestedPort = port;
    }

    public synchronized LanguageServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 16);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Where LanguageProvider asks for routes (tg.language.endpoint). */
    public synchronized String endpoint() {
        return base() + "/route";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            JSONObject input = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/route")) {
                send(exchange, 200, "application/json", route(input).toString().getBytes(StandardCharsets.UTF_8));
            } else if (!spend(path, input.optString("text").length())) {
                send(exchange, 429, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/translate")) {
                String text = translate(input.getString("text"), input.optString("source"), input.optString("target"));
                send(exchange, 200, "application/json", new JSONObject().put("text", text).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/speak")) {
                send(exchange, 200, "audio/mpeg", mp3(Math.max(1, input.getString("text").replaceAll("[^\\p{L}]", "").length() * 0.06)));
            } else {
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private JSONObject route(JSONObject input) throws Exception {
        boolean speech = "tts".equals(input.optString("kind"));
        String id = speech ? "speak" : "translate";
        if (id.equals(input.optString("previous_provider"))) return new JSONObject().put("action", "none");
        JSONObject provider = new JSONObject().put("id", id).put("url", base() + "/" + id).put("max_bytes", 2000).put("max_chars", 500);
        return new JSONObject().put("action", "provider").put("provider", provider);
    }

    private synchronized boolean spend(String provider, int chars) {
        long now = System.currentTimeMillis();
        long[] budget = budgets.computeIfAbsent(provider, key -> new long[]{now, 0});
        if (now - budget[0] > 60000) {
            budget[0] = now;
            budget[1] = 0;
        }
        if (budget[1] + chars > CHARS_PER_MINUTE) return false;
        budget[1] += chars;
        return true;
    }

    /** Replaces each glossary word of the source language by the target's, keeping a leading capital. */
    static String translate(String text, String source, String target) {
        int from = language(source), to = language(target);
        if (to < 0) return text;
        Matcher matcher = WORD.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String word = matcher.group(), lower = word.toLowerCase(Locale.ROOT), replaced = word;
            for (String[] entry : GLOSSARY) {
                for (int i = 0; i < LANGUAGES.length; i++) {
                    if ((from < 0 || from == i) && entry[i].equals(lower)) {
                        replaced = Character.isUpperCase(word.charAt(0)) ? Character.toUpperCase(entry[to].charAt(0)) + entry[to].substring(1) : entry[to];
                    }
                }
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replaced));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static int language(String code) {
        for (int i = 0; i < LANGUAGES.length; i++) if (LANGUAGES[i].equals(code)) return i;
        return -1;
    }

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz mono frames of silence (1152 samples each). */
    static byte[] mp3(double seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int frames = (int) Math.ceil(seconds * 44100 / 1152);
        for (int i = 0; i < frames; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC4;
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
