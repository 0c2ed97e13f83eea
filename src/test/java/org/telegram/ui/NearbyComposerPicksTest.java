package org.telegram.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.ui.Screens.*;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.LocalConnections;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.nearby.NearbyRequirements;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.ChatActivityEnterView;
import org.telegram.ui.Components.NearbyChatLayout;

/**
 * Stickers and GIFs picked in the composer of a nearby private chat, opened from the program's
 * start, arrive at a second session in this process with the bytes the messaging server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyComposerPicksTest {
    private static MessagingServer server;
    private ActivityController<LaunchActivity> program;
    private NearbySession b;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    @Before
    public void devices() throws Exception {
        TLRPC.User me = TestAccounts.signUp(server, 0, "+7 903 100-0016", "Ann");
        server.publishStickerSet("Blocks", "Blocks", 2);
        server.installStickerSet(me.id, "Blocks");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(NearbyRequirements.permissions(Build.VERSION.SDK_INT));
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        KeyStoreStandIn.install();
        NearbySettings.acceptConsent();
        NearbySettings.setVisible(true);
        program = Robolectric.buildActivity(LaunchActivity.class).setup();
        idle();
        ApplicationLoader.mainInterfacePaused = false;
        NearbySession.get().foreground(true);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        File folder = new File(app.getNoBackupFilesDir(), "b");
        assertTrue(folder.isDirectory() || folder.mkdirs());
        Context own = new ContextWrapper(app) {
            @Override public File getNoBackupFilesDir() { return folder; }
        };
        Constructor<NearbySession> make = NearbySession.class.getDeclaredConstructor(Context.class, ConnectionsClient.class, KeyPair.class);
        make.setAccessible(true);
        b = make.newInstance(own, new LocalConnections(), generator.generateKeyPair());
        b.refreshConnectivity();
        NearbySession a = NearbySession.get();
        clock(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));
    }

    @After
    public void close() throws Exception {
        Field lists = MediaDataController.class.getDeclaredField("instances");
        lists.setAccessible(true);
        Arrays.fill((Object[]) lists.get(null), null);
        program.pause().stop().destroy();
        b.mesh.stop();
        NearbySession.get().mesh.stop();
        Thread.sleep(200);
        ApplicationLoader.mainInterfacePaused = true;
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UserConfig.getInstance(0).clearConfig();
        MessagesController.getInstance(0).cleanup();
        NearbySettings.preferences().edit().clear().commit();
    }

    /** Runs the main looper with its clock moving, so the mesh workers' timed work runs; 20 s at most. */
    private static void clock(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Whether b's media store holds exactly these bytes under their SHA-256. */
    private boolean holds(byte[] bytes) {
        try {
            StringBuilder hash = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", value));
            File stored = b.mesh.media.file(hash.toString());
            return stored.isFile() && Arrays.equals(bytes, Files.readAllBytes(stored.toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the tab of the composer's panel and picks its first item once it shows. */
    private static void pickFirst(ChatActivityEnterView composer, int tab) throws Exception {
        Field field = ChatActivityEnterView.class.getDeclaredField("emojiView");
        field.setAccessible(true);
        GridView grid = (GridView) field.get(composer);
        assertTrue(text((View) grid.getParent(), LocaleController.getString(tab)).performClick());
        clock(() -> grid.getAdapter().getCount() > 0);
        assertTrue(grid.performItemClick(null, 0, 0));
    }

    private static View text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stickerAndGifPickedInTheComposerArriveByteIdentical() throws Exception {
        // A 1x1 GIF, padded past the media store's smallest size; native graphics read its type as a device does.
        byte[] gif = Arrays.copyOf(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 0,
                0x21, (byte) 0xf9, 4, 1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b}, 4000);
        server.publishGif(gif);
        NearbyPrivateActivity chat = new NearbyPrivateActivity(b.identity());
        assertTrue(program.get().getActionBarLayout().presentFragment(chat));
        idle();
        ChatActivityEnterView composer = ((NearbyChatLayout) chat.getFragmentView()).composer;
        assertTrue(composer.getEmojiButton().performClick());
        pickFirst(composer, R.string.Stickers);
        // The first sticker as the server serves it.
        TLRPC.Document sticker = MediaDataController.getInstance(0).getStickerSets(MediaDataController.TYPE_IMAGE).get(0).documents.get(0);
        TLRPC.TL_upload_getFile get = new TLRPC.TL_upload_getFile();
        get.location = new TLRPC.TL_inputDocumentFileLocation();
        get.location.id = sticker.id;
        get.location.access_hash = sticker.access_hash;
        get.location.file_reference = new byte[0];
        get.location.thumb_size = "";
        get.limit = 1 << 20;
        byte[] served = ((TLRPC.TL_upload_file) TestAccounts.call(0, get)).bytes;
        clock(() -> holds(served));

        pickFirst(composer, R.string.Gifs);
        clock(() -> holds(gif));
    }
}
