package org.telegram.messenger.max;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MediaHost;
import org.telegram.stubserver.Socks5Server;

@RunWith(RobolectricTestRunner.class)
public class MaxMediaTest {
    private MediaHost media;
    private Socks5Server socks;
    private String account;

    @Before
    public void start() throws Exception {
        KeyStoreStandIn.install();
        System.setProperty("tg.max.dns", MediaHost.NAME + "=127.0.0.1");
        System.setProperty("tg.max.trust", MediaHost.certificate().getPath());
        // The account's link goes to a closed port: these tests need the account, not the server.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("tg.max.port", Integer.toString(closed.getLocalPort()));
        }
        media = new MediaHost(0).start();
        MaxProxy.invalidate();
    }

    @After
    public void stop() throws Exception {
        if (account != null) {
            List<String> removed = new CopyOnWriteArrayList<>();
            MaxAccounts.get().remove(account, (response, error) -> removed.add(String.valueOf(error)));
            await(removed);
        }
        media.stop();
        if (socks != null) socks.stop();
        SharedConfig.currentProxy = null;
        MaxProxy.invalidate();
        System.clearProperty("tg.max.dns");
        System.clearProperty("tg.max.trust");
        System.clearProperty("tg.max.port");
    }

    /** Runs the main looper until the callback has filled the box. */
    private static <T> T await(List<T> box) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (box.isEmpty() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("no answer", box.isEmpty());
        return box.get(0);
    }

    private String signIn() throws Exception {
        List<Object[]> added = new CopyOnWriteArrayList<>();
        MaxAccounts.get().add("device-media", "token-media",
                MaxConnection.json("profile", MaxConnection.json("contact", MaxConnection.json("id", 4101L))),
                (response, error) -> added.add(new Object[]{response, error}));
        Object[] result = await(added);
        assertNull((String) result[1], result[1]);
        return ((JSONObject) result[0]).getString("uuid");
    }

    private static File file(String name, String text) throws IOException {
        File file = new File(ApplicationLoader.applicationContext.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A raw file upload into a slot named like the Max server's upload answer. */
    private Object[] uploadFile(String slot, String text) throws Exception {
        JSONObject info = MaxConnection.json("info", new JSONArray().put(MaxConnection.json("url", media.url("/upload/" + slot), "fileId", 77L, "token", "t")));
        List<Object[]> done = new CopyOnWriteArrayList<>();
        MaxMedia.upload(account, Uri.fromFile(file("report.txt", text)), false, info, (descriptor, error) -> done.add(new Object[]{descriptor, error}));
        return await(done);
    }

    @Test
    public void uploadsAndDownloadsThroughHttpsHost() throws Exception {
        account = signIn();
        Object[] file = uploadFile("slot1", "quarterly numbers");
        assertNull(file[1]);
        assertEquals("FILE", ((JSONObject) file[0]).getString("_type"));
        assertEquals(77L, ((JSONObject) file[0]).getLong("fileId"));
        assertEquals("quarterly numbers", new String(media.held("slot1").data, StandardCharsets.UTF_8));
        assertEquals("report.txt", media.held("slot1").name);

        // A photo goes as a multipart field and comes back as the host's token.
        List<Object[]> photo = new CopyOnWriteArrayList<>();
        MaxMedia.upload(account, Uri.fromFile(file("cat.jpg", "jpeg bytes")), true, MaxConnection.json("url", media.url("/upload/photo1")),
                (descriptor, error) -> photo.add(new Object[]{descriptor, error}));
        Object[] uploaded = await(photo);
        assertNull(uploaded[1]);
        String token = ((JSONObject) uploaded[0]).getString("photoToken");
        assertEquals("jpeg bytes", new String(media.held(token).data, StandardCharsets.UTF_8));
        assertNotNull("kept for the account under its token", MaxMedia.cachedPhoto(account, (JSONObject) uploaded[0]));

        List<Object[]> got = new CopyOnWriteArrayList<>();
        MaxMedia.download(account, media.url("/media/slot1"), "report.txt", (downloaded, error) -> got.add(new Object[]{downloaded, error}));
        Object[] download = await(got);
        assertNull(download[1]);
        assertEquals("quarterly numbers", new String(Files.readAllBytes(((File) download[0]).toPath()), StandardCharsets.UTF_8));

        // Something the host does not hold is a failed download, not an empty file.
        got.clear();
        MaxMedia.download(account, media.url("/media/missing"), "x", (downloaded, error) -> got.add(new Object[]{downloaded, error}));
        assertEquals("download", await(got)[1]);
    }

    @Test
    public void hostOutsideAllowListIsRefused() throws Exception {
        account = signIn();
        assertNull(uploadFile("held", "kept")[1]);
        // The host answers to these names too (its certificate names them and the setting maps
        // them here): only MaxMedia's own rule refuses them.
        System.setProperty("tg.max.dns", "*=127.0.0.1");
        List<Object[]> done = new CopyOnWriteArrayList<>();
        JSONObject info = MaxConnection.json("info", new JSONArray().put(MaxConnection.json("url", "https://127.0.0.1:" + media.port() + "/upload/a", "fileId", 1L)));
        MaxMedia.upload(account, Uri.fromFile(file("a.txt", "a")), false, info, (d, e) -> done.add(new Object[]{d, e}));
        assertEquals("upload", await(done)[1]);
        assertNull("nothing reached the host", media.held("a"));
        List<Object[]> got = new CopyOnWriteArrayList<>();
        MaxMedia.download(account, "https://localhost:" + media.port() + "/media/held", "held", (f, e) -> got.add(new Object[]{f, e}));
        assertEquals("download", await(got)[1]);
    }

    @Test
    public void uploadGoesThroughSocks5() throws Exception {
        account = signIn();
        socks = new Socks5Server(0, "alice", "secret").start();
        SharedConfig.currentProxy = new SharedConfig.ProxyInfo("127.0.0.1", socks.port(), "alice", "secret", "");
        MessagesController.getGlobalMainSettings().edit().putBoolean("proxy_enabled", true).commit();
        ApplicationLoader.applicationContext.getSharedPreferences("max-proxy", 0).edit().putBoolean(account, true).commit();
        MaxProxy.invalidate();
        // The app names the host to the proxy, which resolves it as MaxDns does.
        Object[] file = uploadFile("slot2", "through the proxy");
        assertNull(file[1]);
        assertEquals("through the proxy", new String(media.held("slot2").data, StandardCharsets.UTF_8));
        assertTrue(socks.connects().toString(), socks.connects().contains(MediaHost.NAME + ":" + media.port()));

        // A wrong password gets no link at all.
        SharedConfig.currentProxy = new SharedConfig.ProxyInfo("127.0.0.1", socks.port(), "alice", "wrong", "");
        MaxProxy.invalidate();
        assertEquals("upload", uploadFile("slot3", "refused")[1]);
        assertNull(media.held("slot3"));
    }

    @Test
    public void dnsMapsNamesBySetting() throws Exception {
        // A Max server elsewhere (a documentation address, never contacted): only the setting maps.
        System.setProperty("tg.max.host", "192.0.2.1");
        try {
            System.clearProperty("tg.max.dns");
            ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", 0).edit()
                    .putString("max_dns_override", "*=127.0.0.3, *.oneme.ru=127.0.0.2,media.oneme.ru=127.0.0.1").commit();
            MaxDns dns = new MaxDns();
            assertEquals("127.0.0.1", dns.lookup("MEDIA.oneme.ru").get(0).getHostAddress());
            assertEquals("127.0.0.2", dns.lookup("i.oneme.ru").get(0).getHostAddress());
            assertEquals("127.0.0.3", dns.lookup("oneme.ru.example").get(0).getHostAddress());
            // The property comes before the preference.
            System.setProperty("tg.max.dns", "*=127.0.0.4");
            assertEquals("127.0.0.4", dns.lookup("media.oneme.ru").get(0).getHostAddress());
        } finally {
            System.clearProperty("tg.max.host");
        }
    }

    @Test
    public void captchaAllowsOnlyHttpsServiceHosts() {
        assertTrue(MaxCaptcha.allowed("https://web.max.ru/captcha?id=1"));
        assertTrue(MaxCaptcha.allowed(media.captcha()));
        assertFalse(MaxCaptcha.allowed("http://web.max.ru/captcha"));
        assertFalse(MaxCaptcha.allowed("https://captcha.example.com/"));
        assertFalse(MaxCaptcha.allowed("https://web.max.ru.example.com/"));
        assertFalse(MaxCaptcha.allowed("https://user:pass@web.max.ru/"));
        assertFalse(MaxCaptcha.allowed(null));
    }

    /**
     * Runs the page's script in Node with a stand-in window: the app posts the nonce and a port,
     * the framed captcha answers, and the port must carry that answer once.
     */
    @Test
    public void captchaPageAnswersTokenAndError() throws Exception {
        String link = media.captcha();
        String origin = "https://" + MediaHost.NAME + ":" + media.port();
        assertEquals(List.of("{\"token\":\"tok-1\"}"), runPage(link, "n-1", origin, "{token:'tok-1'}"));
        assertEquals(List.of("{\"error\":\"captcha_expired\"}"), runPage(link, "n-2", origin, "JSON.stringify({error:'captcha_expired'})"));
        // An answer from another origin, or a port posted with another nonce, is ignored.
        assertEquals(List.of(), runPage(link, "n-3", "https://other.max.ru", "{token:'tok-2'}"));
    }

    private static List<String> runPage(String link, String nonce, String from, String answer) throws Exception {
        String page = MaxCaptcha.page(link, nonce, true, "ru");
        assertTrue(page.contains("src=\"" + link + "\""));
        Matcher script = Pattern.compile("<script>(.*)</script>", Pattern.DOTALL).matcher(page);
        assertTrue(script.find());
        String harness = "const listeners=[],frame={contentWindow:{}},sent=[];\n"
                + "global.window={addEventListener:(t,f)=>listeners.push(f)};\n"
                + "global.document={getElementById:()=>frame};\n"
                + script.group(1) + "\n"
                + "const port={postMessage:m=>sent.push(m)};\n"
                + "const fire=e=>listeners.forEach(f=>f(e));\n"
                + "fire({data:'wrong-nonce',ports:[{postMessage:m=>sent.push('leak:'+m)}],source:null,origin:''});\n"
                + "fire({data:" + MaxConnection.json("n", nonce).toString().replaceFirst("^\\{\"n\":", "").replaceFirst("}$", "")
                + ",ports:[port],source:null,origin:''});\n"
                + "fire({data:" + answer + ",source:frame.contentWindow,origin:'" + from + "'});\n"
                + "fire({data:{token:'late'},source:frame.contentWindow,origin:'" + from + "'});\n"
                + "sent.forEach(m=>console.log(m));\n";
        Process node = new ProcessBuilder("node", "-e", harness).redirectErrorStream(true).start();
        String output = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, node.waitFor());
        List<String> lines = new ArrayList<>();
        for (String line : output.split("\n")) if (!line.isEmpty()) lines.add(line);
        return lines;
    }
}
