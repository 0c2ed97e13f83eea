// Stand-in for the public web hosts the app names (client ads origin, proxy catalogs, publisher), on this machine only.
package org.telegram.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the public web hosts of the app: the client ads origin {@code ads.example}, the
 * proxy catalogs ({@code mtproto.ru}, {@code raw.githubusercontent.com}, the two
 * {@code *.catalog.example} hosts) and the publisher's downloads on {@code server.example}. One
 * HTTPS server on 127.0.0.1 answers for all these names with a certificate made by the JDK's
 * keytool into {@code target/public-web/} ({@link #certificate()}, which the app trusts through the
 * setting {@code tg.web.trust}). The names reach it through an
 * HTTP CONNECT relay on 127.0.0.1 ({@link #relayPort()}), which is the JVM's standard
 * {@code https.proxyHost}/{@code https.proxyPort} setting; the relay tunnels every CONNECT to the
 * HTTPS server and nowhere else.
 * <ul>
 * <li>{@code GET /client-ads/<id>[?before=<id>]}: the page of one of its own campaigns (advertiser,
 * featured post, up to 20 posts, {@code next_before}); {@code /client-ads/<id>/media/<rev>}: a
 * drawn PNG.</li>
 * <li>{@code /main.php}, {@code /example-other.php}: an HTML catalog of its own proxy list;
 * {@code .../proxy_all_mtproto.txt}, {@code .../socks5.txt}: the same list as links. The two
 * {@code /v1/...} sources answer 404.</li>
 * <li>{@code GET /downloads/android/update.json}: the metadata of the build {@link #publish} made
 * (an APK of its own, packed by aapt, valid for a day), and {@code /downloads/android/app.apk} that
 * APK, whole or from the offset a {@code Range: bytes=<n>-} asks for when an {@code If-Range} is
 * absent or equals its strong ETag.</li>
 * </ul>
 */
public class PublicWebHosts {
    private static final String[] NAMES = {"ads.example", "server.example", "mtproto.ru", "raw.githubusercontent.com", "proxy-sponsor.catalog.example", "proxy-public.catalog.example"};
    /** The advertiser campaign this host serves: id 1001, two older posts and a photo post. */
    public static final String CAMPAIGN = "1001";

    private final List<String> proxies = new ArrayList<>();
    private HttpsServer server;
    private ServerSocket relay;
    private ExecutorService threads;
    private byte[] picture;
    private byte[] apk;
    private JSONObject release;

    /** Proxy links it lists, e.g. {@code tg://socks?server=127.0.0.1&port=1080}. */
    public synchronized PublicWebHosts listProxy(String link) {
        proxies.add(link);
        return this;
    }

    /** Publishes a build of the package with this version code: a minimal APK and its metadata. */
    public synchronized PublicWebHosts publish(String packageName, int versionCode) throws IOException {
        File directory = new File("target", "public-web");
        directory.mkdirs();
        File manifest = new File(directory, "AndroidManifest.xml"), out = new File(directory, packageName + "-" + versionCode + ".apk");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode + ".0\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath())
                .redirectErrorStream(true).start();
        try {
            String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (aapt.waitFor() != 0) throw new IOException("aapt: " + output);
            apk = Files.readAllBytes(out.toPath());
            StringBuilder sha = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
            release = new JSONObject().put("platform", "android").put("channel", "stable").put("package_name", packageName)
                    .put("version_code", versionCode).put("file_url", "https://server.example/downloads/android/app.apk")
                    .put("size", apk.length).put("sha256", sha.toString()).put("expires_at", System.currentTimeMillis() / 1000 + 86400);
        } catch (InterruptedException | java.security.NoSuchAlgorithmException | JSONException e) {
            throw new IOException(e);
        }
        return this;
    }

    public synchronized PublicWebHosts start() throws IOException {
        server = MediaHost.https(keystore(), 0);
        threads = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "PublicWebHosts");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        threads.execute(this::acceptRelay);
        return this;
    }

    public synchronized int relayPort() {
        return relay.getLocalPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        try {
            if (relay != null) relay.close();
        } catch (IOException ignore) {
        }
        if (threads != null) threads.shutdownNow();
    }

    // ---- CONNECT relay

    private void acceptRelay() {
        while (true) {
            Socket client;
            try {
                client = relay.accept();
            } catch (IOException e) {
                return;
            }
            threads.execute(() -> tunnel(client));
        }
    }

    /** Reads "CONNECT name:port" and its headers, then pipes both ways to the HTTPS server. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0 || head.length() > 8192) return;
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) return;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            threads.execute(() -> pipe(target, c));
            pipe(c, target);
        } catch (IOException ignore) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignore) {
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException ignore) {
            }
        }
    }

    // ---- pages

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            byte[] body = null;
            String type = "text/plain";
            if (host.equals("ads.example") && path.equals("/client-ads/" + CAMPAIGN)) {
                body = campaign().toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (host.equals("ads.example") && path.equals("/client-ads/1003/media/1")) {
                body = picture();
                type = "image/png";
            } else if (host.equals("mtproto.ru") && (path.equals("/main.php") || path.equals("/example-other.php"))) {
                StringBuilder html = new StringBuilder("<html><body><h1>Proxies</h1><ul>");
                for (String link : proxies()) html.append("<li><a href=\"").append(link.replace("&", "&amp;")).append("\">connect</a></li>");
                body = html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else if (host.equals("raw.githubusercontent.com") && path.startsWith("/collector-user/telegram-proxy-collector/main/")) {
                boolean socks = path.endsWith("/socks5.txt");
                StringBuilder list = new StringBuilder();
                for (String link : proxies()) if (link.contains("socks?") == socks) list.append(link).append('\n');
                body = list.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (host.equals("server.example") && path.equals("/downloads/android/update.json") && release() != null) {
                body = release().toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (host.equals("server.example") && path.equals("/downloads/android/app.apk") && release() != null) {
                download(exchange);
                return;
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized JSONObject release() {
        return release;
    }

    /** The APK, or from a Range offset on when If-Range is absent or matches the strong ETag. */
    private void download(HttpExchange exchange) throws IOException, JSONException {
        byte[] file;
        String etag;
        synchronized (this) {
            file = apk;
            etag = "\"" + release.getString("sha256").substring(0, 16) + "\"";
        }
        String range = exchange.getRequestHeaders().getFirst("Range"), ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        long start = 0;
        if (range != null && range.matches("bytes=[0-9]+-") && (ifRange == null || ifRange.equals(etag))) start = Long.parseLong(range.substring(6, range.length() - 1));
        if (start >= file.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.getResponseHeaders().set("ETag", etag);
        if (start > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, file.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file, (int) start, (int) (file.length - start));
        }
    }

    private synchronized List<String> proxies() {
        return new ArrayList<>(proxies);
    }

    private JSONObject campaign() throws JSONException, IOException {
        JSONObject photo = new JSONObject().put("kind", "photo").put("url", "/client-ads/1003/media/1").put("size", picture().length).put("mime", "image/png").put("w", 320).put("h", 200);
        JSONArray posts = new JSONArray()
                .put(post("1003", "Fresh rye bread", "Baked every morning at 6.", 1_700_200_000L).put("media", photo))
                .put(post("1002", "Weekend pastries", "Croissants and buns, two for one on Sundays.", 1_700_100_000L))
                .put(post(CAMPAIGN, "Lakeside Bakery opens", "Our shop on Lake Street is open daily from 7 to 21.", 1_700_000_000L));
        JSONObject advertiser = new JSONObject().put("name", "Lakeside Bakery").put("contacts", "Lake Street 4, +7 900 000-00-00").put("about", "A family bakery.");
        return new JSONObject().put("advertiser", advertiser).put("post", posts.getJSONObject(2)).put("posts", posts).put("next_before", "");
    }

    private static JSONObject post(String id, String title, String text, long at) throws JSONException {
        return new JSONObject().put("id", id).put("revision", 1).put("at", at).put("title", title).put("text", text)
                .put("url", "https://ads.example/go/" + id).put("button", "Visit").put("entities", new JSONArray());
    }

    private synchronized byte[] picture() throws IOException {
        if (picture == null) {
            BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(0xD9A566));
            graphics.fillRect(0, 0, 320, 200);
            graphics.setColor(new Color(0x7A4A1E));
            graphics.fillOval(60, 50, 200, 100);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            picture = out.toByteArray();
        }
        return picture;
    }

    // ---- certificate

    /** The certificate the app must trust (DER), made with the key store on first use. */
    public static synchronized File certificate() throws IOException {
        return MediaHost.certificate(keystore(), "web");
    }

    private static synchronized File keystore() throws IOException {
        StringBuilder san = new StringBuilder("SAN=");
        for (String name : NAMES) san.append(san.length() > 4 ? "," : "").append("dns:").append(name);
        // Named after the host names, so a certificate made for another list is not reused.
        return MediaHost.keystore(new File("target", "public-web"), "public-web-" + Integer.toHexString(java.util.Arrays.hashCode(NAMES)) + ".p12",
                "web", NAMES[0], san.toString());
    }
}
