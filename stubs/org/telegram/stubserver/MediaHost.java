package org.telegram.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the Max media and upload hosts (and the captcha and mini-app pages they serve), for
 * runs and tests on this machine only: HTTPS on 127.0.0.1 under the name {@link #NAME}, which the
 * app's MaxMedia accepts and MaxDns maps here (setting {@code tg.max.dns}). Its certificate is
 * made on first use with the JDK's keytool into {@code target/media-host/}; the app trusts it
 * through the setting {@code tg.max.trust} naming {@link #certificate()}. The certificate also
 * names localhost and 127.0.0.1, so only the app's own host rule keeps those addresses out.
 * <ul>
 * <li>{@code POST /upload/<slot>}: a multipart "file" field is a photo, held under a new token and
 * answered {@code {"photos":{"<slot>":{"token"}}}}; a raw body with {@code Content-Range} covering
 * it whole (file, video, voice) is held under the slot, once.</li>
 * <li>{@code GET /media/<key>}: what it holds ({@link #url}); {@code sticker-<n>} is drawn on
 * first use for the stickers the Max server names.</li>
 * <li>{@code /captcha/<id>} ({@link #captcha()}): a sum to solve; the answer posts
 * {@code {"token"}}, or after three wrong tries {@code {"error"}}, to the framing page.
 * {@link #redeem} checks a token once.</li>
 * <li>{@code GET /app}: a mini-app page that talks to the app's WebViewHandler bridge.</li>
 * </ul>
 */
public class MediaHost {
    public static final String NAME = "media.oneme.ru";
    private static final String PASSWORD = "changeit";
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    private static final int LIMIT = 40 * 1024 * 1024;

    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Held> held = new HashMap<>();
    private final Map<String, int[]> challenges = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private HttpsServer server;
    private ExecutorService threads;

    /** One held file: its bytes, type and the name it came with. */
    public static final class Held {
        public final byte[] data;
        public final String type, name;

        Held(byte[] data, String type, String name) {
            this.data = data;
            this.type = type;
            this.name = name;
        }
    }

    public MediaHost(int port) {
        requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        MediaHost host = new MediaHost(args.length > 0 ? Integer.parseInt(args[0]) : 8444).start();
        System.out.println("MediaHost https://" + NAME + ":" + host.port() + " on 127.0.0.1, certificate " + certificate());
    }

    public synchronized MediaHost start() throws IOException {
        server = https(keystore(), requestedPort);
        threads = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "MediaHost");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized int port() {
        return server == null ? requestedPort : server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (threads != null) threads.shutdownNow();
    }

    /** The https address of a path on this host, e.g. {@code url("/media/" + key)}. */
    public String url(String path) {
        return "https://" + NAME + ":" + port() + path;
    }

    /** What an upload left under this key (a raw slot, or a photo token), or null. */
    public synchronized Held held(String key) {
        return held.get(key);
    }

    /** Holds data under a key, as an upload would (e.g. an avatar the Max server names). */
    public synchronized void hold(String key, byte[] data, String type) {
        held.put(key, new Held(data, type, key));
    }

    /** A sticker the Max server names: drawn once from its number, then held. */
    private synchronized Held sticker(String key) throws IOException {
        Held file = held.get(key);
        if (file != null) return file;
        int number = Integer.parseInt(key.substring(8));
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        canvas.setColor(Color.getHSBColor((number * 0.137f) % 1f, 0.6f, 0.95f));
        canvas.fillOval(8, 8, 112, 112);
        canvas.setColor(Color.WHITE);
        canvas.setStroke(new BasicStroke(6));
        // As many spokes as the number's last digit, so stickers tell apart.
        for (int i = 0; i <= number % 10; i++) {
            double angle = Math.PI * 2 * i / (number % 10 + 1);
            canvas.drawLine(64, 64, 64 + (int) (40 * Math.cos(angle)), 64 + (int) (40 * Math.sin(angle)));
        }
        canvas.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        file = new Held(png.toByteArray(), "image/png", key + ".png");
        held.put(key, file);
        return file;
    }

    /** Opens a captcha session and gives the link to its page. */
    public synchronized String captcha() {
        String id = token("c");
        challenges.put(id, challenge(0));
        return url("/captcha/" + id);
    }

    /** True once for each token a solved captcha gave out. */
    public synchronized boolean redeem(String token) {
        return tokens.remove(token);
    }

    /** The certificate the app must trust (DER), made with the key store on first use. */
    public static synchronized File certificate() throws IOException {
        return certificate(keystore(), "media");
    }

    private static synchronized File keystore() throws IOException {
        return keystore(new File("target", "media-host"), "media-host.p12", "media", NAME, "SAN=dns:" + NAME + ",dns:localhost,ip:127.0.0.1");
    }

    /** An HTTPS server on 127.0.0.1 with the key in the key store; also for the other stand-in hosts. */
    static HttpsServer https(File keystore, int port) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream(keystore)) {
                store.load(input, PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The key store's certificate (DER) beside it, written on first use. */
    static File certificate(File keystore, String alias) throws IOException {
        File certificate = new File(keystore.getParentFile(), keystore.getName().replace(".p12", ".crt"));
        if (certificate.isFile()) return certificate;
        try (InputStream input = new FileInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(input, PASSWORD.toCharArray());
            Files.write(certificate.toPath(), store.getCertificate(alias).getEncoded());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        return certificate;
    }

    /** A key store in directory with a self-signed EC key for the names, made with the JDK's keytool on first use. */
    static File keystore(File directory, String name, String alias, String commonName, String san) throws IOException {
        File keystore = new File(directory, name);
        if (keystore.isFile()) return keystore;
        directory.mkdirs();
        File partial = new File(directory, name + ".partial");
        partial.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                "-dname", "CN=" + commonName, "-ext", san, "-storetype", "PKCS12",
                "-keystore", partial.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        try {
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0 || !partial.renameTo(keystore)) throw new IOException("keytool: " + output);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return keystore;
    }

    private String token(String prefix) {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder out = new StringBuilder(prefix);
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /** A sum to solve: {a, b, wrong answers so far}. */
    private int[] challenge(int wrong) {
        return new int[]{2 + random.nextInt(8), 2 + random.nextInt(8), wrong};
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            String key = parts.length == 3 && KEY.matcher(parts[2]).matches() ? parts[2] : null;
            if ("POST".equals(method) && key != null && "upload".equals(parts[1])) {
                upload(exchange, key);
            } else if ("GET".equals(method) && key != null && "media".equals(parts[1])) {
                Held file = key.matches("sticker-[0-9]{1,9}") ? sticker(key) : held(key);
                if (file == null) send(exchange, 404, "text/plain", "not found");
                else range(exchange, file);
            } else if (key != null && "captcha".equals(parts[1])) {
                captcha(exchange, key, "POST".equals(method));
            } else if ("GET".equals(method) && "/app".equals(path)) {
                send(exchange, 200, "text/html; charset=utf-8", APP);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange, String slot) throws IOException {
        byte[] body = body(exchange);
        if (body == null) {
            send(exchange, 413, "application/json", "{\"error_code\":\"too_large\"}");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null) type = "application/octet-stream";
        Matcher boundary = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)\"?").matcher(type);
        if (boundary.find()) {
            Held photo = part(body, boundary.group(1), "file");
            if (photo == null || photo.data.length == 0) {
                send(exchange, 400, "application/json", "{\"error_code\":\"no_file\"}");
                return;
            }
            String token = token("p");
            synchronized (this) {
                held.put(token, photo);
            }
            JSONObject answer = new JSONObject();
            try {
                answer.put("photos", new JSONObject().put(slot, new JSONObject().put("token", token)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            send(exchange, 200, "application/json", answer.toString());
            return;
        }
        // A raw upload comes whole: "bytes 0-(n-1)/n" with n the body length.
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        if (body.length == 0 || !("bytes 0-" + (body.length - 1) + "/" + body.length).equals(range)) {
            send(exchange, 416, "application/json", "{\"error_code\":\"range\"}");
            return;
        }
        String disposition = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Disposition"));
        Matcher name = Pattern.compile("filename=\"?([^\";]+)\"?").matcher(disposition);
        String fileName = name.find() ? URLDecoder.decode(name.group(1), StandardCharsets.UTF_8) : "file";
        synchronized (this) {
            if (held.containsKey(slot)) {
                send(exchange, 409, "application/json", "{\"error_code\":\"slot_used\"}");
                return;
            }
            held.put(slot, new Held(body, type, fileName));
        }
        send(exchange, 200, "application/json", "{\"size\":" + body.length + "}");
    }

    private void captcha(HttpExchange exchange, String id, boolean answer) throws IOException {
        int[] challenge;
        JSONObject result = new JSONObject();
        synchronized (this) {
            challenge = challenges.get(id);
            if (challenge == null) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            if (answer) {
                byte[] body = body(exchange);
                String given = body == null ? "" : new String(body, StandardCharsets.UTF_8).trim();
                try {
                    if (given.equals(Integer.toString(challenge[0] + challenge[1]))) {
                        challenges.remove(id);
                        String token = token("t");
                        tokens.add(token);
                        result.put("token", token);
                    } else if (challenge[2] >= 2) {
                        challenges.remove(id);
                        result.put("error", "captcha_failed");
                    } else {
                        challenge = challenge(challenge[2] + 1);
                        challenges.put(id, challenge);
                        result.put("question", challenge[0] + " + " + challenge[1]);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (answer) send(exchange, 200, "application/json", result.toString());
        else send(exchange, 200, "text/html; charset=utf-8", CAPTCHA.replace("QUESTION", challenge[0] + " + " + challenge[1]));
    }

    /** The named field of a multipart body, or null. */
    private static Held part(byte[] body, String boundary, String field) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int head = start + delimiter.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), head);
            if (headEnd < 0 || next < 0 || headEnd > next) return null;
            String headers = new String(body, head, headEnd - head, StandardCharsets.UTF_8);
            Matcher disposition = Pattern.compile("(?i)content-disposition: *form-data; *name=\"([^\"]*)\"(?:; *filename=\"([^\"]*)\")?").matcher(headers);
            if (disposition.find() && field.equals(disposition.group(1))) {
                Matcher type = Pattern.compile("(?i)content-type: *([^\r\n]+)").matcher(headers);
                byte[] data = new byte[next - headEnd - 4];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                return new Held(data, type.find() ? type.group(1).trim() : "application/octet-stream",
                        disposition.group(2) == null ? field : disposition.group(2));
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The request body, or null past the size limit. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream input = exchange.getRequestBody();
        byte[] buffer = new byte[65536];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (out.size() + read > LIMIT) return null;
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Serves a held file whole, or the part a "Range: bytes=a-b" (or "a-") asks for as 206. */
    private static void range(HttpExchange exchange, Held file) throws IOException {
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (!range.matches()) {
            send(exchange, 200, file.type, file.data);
            return;
        }
        long start = Long.parseLong(range.group(1)), end = range.group(2).isEmpty() ? file.data.length - 1 : Math.min(file.data.length - 1, Long.parseLong(range.group(2)));
        if (start >= file.data.length || end < start) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.data.length);
            send(exchange, 416, "text/plain", "range");
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.data.length);
        send(exchange, 206, file.type, Arrays.copyOfRange(file.data, (int) start, (int) end + 1));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final String CAPTCHA = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Check</title></head>"
            + "<body style=\"font-family:sans-serif;text-align:center;padding:24px\"><p>How much is <b id=\"q\">QUESTION</b>?</p>"
            + "<form id=\"f\"><input id=\"a\" inputmode=\"numeric\" autofocus> <button>OK</button></form><p id=\"m\"></p><script>\n"
            + "document.getElementById('f').onsubmit=function(e){e.preventDefault();\n"
            + " fetch(location.pathname,{method:'POST',body:document.getElementById('a').value}).then(function(r){return r.json();}).then(function(d){\n"
            + "  if(d.question){document.getElementById('q').textContent=d.question;document.getElementById('m').textContent='Try again';document.getElementById('a').value='';return;}\n"
            + "  parent.postMessage(d.token?{token:d.token}:{error:d.error||'captcha_failed'},'*');\n"
            + " }).catch(function(){parent.postMessage({error:'captcha_failed'},'*');});};\n"
            + "</script></body></html>";

    private static final String APP = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Mini app</title></head>"
            + "<body style=\"font-family:sans-serif;padding:16px\"><h3>Mini app</h3><p>Size: <span id=\"size\">?</span></p>"
            + "<p>Opened from: <span id=\"from\">?</span></p><p id=\"back\"></p>"
            + "<button onclick=\"post('WebAppOpenLink',{url:location.origin+'/app'})\">Open in browser</button> "
            + "<button onclick=\"post('WebAppClose',{})\">Close</button><script>\n"
            + "var next=1,waiting={},backs=0;\n"
            + "function post(type,data){if(window.WebViewHandler)window.WebViewHandler.postEvent(type,JSON.stringify(data));}\n"
            + "function ask(type,then){var id=String(next++);waiting[id]=then;post(type,{requestId:id});}\n"
            + "window.WebApp={sendEvent:function(type,data){var d=JSON.parse(data||'{}');\n"
            + " if(type==='WebAppResponse'&&waiting[d.requestId]){var then=waiting[d.requestId];delete waiting[d.requestId];then(d);}\n"
            + " else if(type==='WebAppBackButtonPressed'){backs++;document.getElementById('back').textContent='Back pressed '+backs;post('WebAppSetupBackButton',{isVisible:false});}}};\n"
            + "ask('WebAppGetViewportSize',function(d){document.getElementById('size').textContent=d.width+' x '+d.height;});\n"
            + "ask('WebAppGetLaunchContext',function(d){document.getElementById('from').textContent=d.entryPoint;});\n"
            + "post('WebAppSetupBackButton',{isVisible:true});post('WebAppSetupClosingBehavior',{needConfirmation:false});\n"
            + "</script></body></html>";
}
