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
import android.widget.TextView;

import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.LocalConnections;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;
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
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.nearby.NearbyInbox;
import org.telegram.messenger.nearby.NearbyMesh;
import org.telegram.messenger.nearby.NearbyRequirements;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MessagingServer;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.ChatActivityEnterView;
import org.telegram.ui.Components.NearbyChatLayout;
import org.telegram.ui.Components.RecyclerListView;

/**
 * The nearby chat jobs run from their screens on the program's session, each checked on a second
 * session in the same process (its own folders and key, over the Nearby Connections stand-in):
 * private chats, the chat list menu, parties, profiles and settings, and the rules they keep.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyChatJobsTest {
    private static MessagingServer server;
    private final List<NearbySession> peers = new ArrayList<>();
    private ActivityController<LaunchActivity> program;
    private NearbySession a, b;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MessagingServer(0).start();
        System.setProperty("tg.server.host", "127.0.0.1");
        System.setProperty("tg.server.port", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("tg.server.host");
        System.clearProperty("tg.server.port");
    }

    /** A signed-in device with radios and consent, the program started, and a second device in range. */
    @Before
    public void devices() throws Exception {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = 1;
        UserConfig.getInstance(0).setCurrentUser(user);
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
        a = NearbySession.get();
        a.foreground(true);
        b = peer("b");
        clock(() -> !a.identity().isEmpty() && !b.identity().isEmpty() && a.online(b.identity()) && b.online(a.identity()));
    }

    @After
    public void close() throws Exception {
        program.pause().stop().destroy();
        for (NearbySession session : peers) session.mesh.stop();
        NearbySession session = NearbySession.existing();
        if (session != null) session.mesh.stop();
        Thread.sleep(200);
        ApplicationLoader.mainInterfacePaused = true;
        Field instance = NearbySession.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UserConfig.getInstance(0).clearConfig();
    }

    /** A second device: a session on its own folders and key, made with the package-private constructor. */
    private NearbySession peer(String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        Context app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getNoBackupFilesDir(), name);
        assertTrue(folder.isDirectory() || folder.mkdirs());
        Context own = new ContextWrapper(app) {
            @Override public File getNoBackupFilesDir() { return folder; }
        };
        Constructor<NearbySession> make = NearbySession.class.getDeclaredConstructor(Context.class, ConnectionsClient.class, KeyPair.class);
        make.setAccessible(true);
        NearbySession session = make.newInstance(own, new LocalConnections(), generator.generateKeyPair());
        peers.add(session);
        session.refreshConnectivity();
        return session;
    }

    /** Runs the main looper with its clock moving, so the mesh workers' timed work runs; 15 s at most. */
    private static <T> T clock(Supplier<T> value) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.get();
            if (result != null) return result;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void clock(BooleanSupplier condition) {
        clock(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    private <T extends BaseFragment> T open(T screen) {
        assertTrue(program.get().getActionBarLayout().presentFragment(screen));
        idle();
        return screen;
    }

    private static NearbyInbox.Message message(NearbySession session, String peer, String text) {
        for (NearbyInbox.Message message : session.inbox.messages) {
            if (message.peer.equals(peer) && message.text.equals(text)) return message;
        }
        return null;
    }

    private static ChatActivityEnterView composer(BaseFragment chat) {
        return ((NearbyChatLayout) chat.getFragmentView()).composer;
    }

    private static ChatMessageCell cell(BaseFragment chat, String text) {
        RecyclerListView list = find(chat.getFragmentView(), RecyclerListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            MessageObject object = child instanceof ChatMessageCell ? ((ChatMessageCell) child).getMessageObject() : null;
            if (object != null && object.messageText != null && text.contentEquals(object.messageText)) return (ChatMessageCell) child;
        }
        return null;
    }

    private static View findText(View root, String text) {
        CharSequence shown = root instanceof TextView ? ((TextView) root).getText() : root instanceof SimpleTextView ? ((SimpleTextView) root).getText() : null;
        if (shown != null && text.contentEquals(shown)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing text, or the nearest clickable view around it. */
    private static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        idle();
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View dialog(BaseFragment screen) {
        return screen.getVisibleDialog().getWindow().getDecorView();
    }

    /**
     * A reply with its quote goes out from the composer, typing goes both ways, and the message is
     * read on the other side, which the sender's row shows.
     */
    @Test
    public void privateChatRepliesTypesAndShowsReceipts() throws Exception {
        String toB = b.identity(), toA = a.identity();
        List<JSONObject> signals = new CopyOnWriteArrayList<>();
        b.attach(new NearbyMesh.Listener() {
            @Override public void onDirect(String peer, JSONObject signal) {
                signals.add(signal);
            }
        });
        b.mesh.sendDirectReply(toA, "Question", "", "");
        NearbyPrivateActivity chat = open(new NearbyPrivateActivity(toB));
        ChatMessageCell question = clock(() -> cell(chat, "Question"));
        tap(find(chat.getFragmentView(), RecyclerListView.class), question);
        // A tap opens the menu and selects nothing, also once the long-press time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(composer(chat).preventInput);
        clickText(popup(), LocaleController.getString(R.string.TgMessageReply));
        // The device has been up for longer than the typing interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        composer(chat).getEditField().setText("Answer");
        assertTrue(composer(chat).getSendButton().performClick());
        NearbyInbox.Message answer = clock(() -> message(b, toA, "Answer"));
        assertEquals(message(b, toA, "Question").id, answer.reply);
        assertEquals("Question", answer.quote);
        clock(() -> signals.stream().anyMatch(signal -> "dm_typing".equals(signal.optString("kind"))));

        b.mesh.sendPrivate(toA, new JSONObject().put("kind", "dm_typing").put("at", System.currentTimeMillis()));
        clock(() -> findText(chat.getActionBar(), LocaleController.getString(R.string.Typing)) != null);

        b.showPrivate(this, toA);
        b.mesh.messagesViewed("dm", toA, java.util.Collections.singletonList(answer.id));
        clock(() -> cell(chat, "Answer") != null && !cell(chat, "Answer").getMessageObject().messageOwner.unread);
    }
}
