package org.telegram.ui;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.telegram.messenger.TgRuStickerCatalog;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.LanguageServer;
import org.telegram.stubserver.MaxServer;
import org.telegram.stubserver.MediaHost;
import org.telegram.stubserver.PublicWebHosts;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.SpeechServer;
import org.telegram.stubserver.TileServer;
import org.telegram.ui.ActionBar.SimpleTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the program: `mvn -B test -Dtest=StartProgram -Dnearby.devices.skip=true [-Dstart.action=A] [-Dstart.data=URI]`.
 * Points the servers at this machine (the replacement messaging server on 127.0.0.1:2398 and the
 * Max server on 127.0.0.1:8443 with its media host, started here when they are not running, and
 * the stand-in speech, language and public web hosts and map tiles),
 * builds LaunchActivity,
 * lets the main looper run, runs the services the program starts, prints what the screen shows and writes target/start.png. Not part of
 * the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        System.setProperty("tg.server.host", "127.0.0.1");
        System.setProperty("tg.server.port", System.getProperty("tg.server.port", "2398"));
        System.setProperty("tg.max.host", "127.0.0.1");
        System.setProperty("tg.max.port", System.getProperty("tg.max.port", "8443"));
        // Read aloud and translation go to their stand-in services on this machine.
        SpeechServer speech = new SpeechServer(0).start();
        LanguageServer language = new LanguageServer(0).start();
        System.setProperty("tg.speech.endpoint", speech.endpoint());
        System.setProperty("tg.language.endpoint", language.endpoint());
        if (!listening(Integer.getInteger("tg.server.port"))) {
            // The server features the free custom emoji that chats offer as starter reactions.
            MessagingServer server = new MessagingServer(Integer.getInteger("tg.server.port")).start().speech(speech);
            server.publishEmojiSet(TgRuStickerCatalog.REACTIONS_SHORT_NAME, "Reactions", "\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDD25", "\uD83D\uDE02");
            // Its GIF bot offers one GIF, a plain picture, to the composer's GIF tab.
            java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 96 * 96; i++) picture.setRGB(i % 96, i / 96, i % 96 < 48 ? 0x3a76f0 : 0xf0b43a);
            java.io.ByteArrayOutputStream gif = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(picture, "gif", gif);
            server.publishGif(gif.toByteArray());
            // A public channel, found by searching its name, with a few posts and a short video.
            server.publishChannel("townnews", "Town News", "The bridge on Main Street opens today.", "Rain is expected in the evening.", "The library stays open until nine.");
            try (java.io.InputStream clip = StartProgram.class.getResourceAsStream("/nearby/clip.mp4")) {
                server.publishVideo("townnews", clip.readAllBytes(), 960, 540, 0.2);
            }
        }
        if (!listening(Integer.getInteger("tg.max.port"))) {
            MediaHost media = new MediaHost(0).start();
            new MaxServer(Integer.getInteger("tg.max.port")).start().media(media);
        }
        // The Max media host's name resolves to this machine and its certificate is trusted;
        // Robolectric has no Android key store, so the device's one is stood in for.
        System.setProperty("tg.max.dns", MediaHost.NAME + "=127.0.0.1");
        System.setProperty("tg.max.trust", MediaHost.certificate().getPath());
        KeyStoreStandIn.install();
        // The public web hosts the code names (ads origin, proxy catalogs, publisher) are reached
        // through the JVM's HTTPS proxy setting, which leads to their stand-in on this machine.
        PublicWebHosts web = new PublicWebHosts().start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(web.relayPort()));
        System.setProperty("tg.web.trust", PublicWebHosts.certificate().getPath());
        // The nearby map's tiles come from the tile stand-in on this machine, as in the tests.
        new TileServer(0).start().mapnik();
        homeWifi();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("start.action") != null) intent.setAction(System.getProperty("start.action"));
        if (System.getProperty("start.data") != null) intent.setData(Uri.parse(System.getProperty("start.data")));
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The host runs the services that the program starts, as the system would.
        Intent started;
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, started).create().startCommand(0, 1);
            System.out.println("== service: " + type.getSimpleName());
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen: " + LaunchActivity.getLastFragment().getClass().getSimpleName());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    /**
     * The device is on a Wi-Fi network, as a phone at home is (the nearby room needs one without
     * Google Play services), and that network is the active one, unmetered.
     */
    static void homeWifi() throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(wifi);
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(InetAddress.getByName("10.0.2.15"), 24));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        Shadows.shadowOf(connectivity).setLinkProperties(network, properties);
        Shadows.shadowOf(connectivity).addNetwork(network, wifi);
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view instanceof SimpleTextView ? ((SimpleTextView) view).getText() : null;
        if (text != null && text.length() > 0) System.out.println(indent + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
