package org.telegram.ui;

import static org.junit.Assert.*;
import static org.telegram.ui.Screens.await;
import static org.telegram.ui.Screens.clickText;
import static org.telegram.ui.Screens.findText;
import static org.telegram.ui.Screens.idle;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ClientAdvertiserChannel;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.PublicWebHosts;
import org.telegram.stubserver.Socks5Server;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.TextCheckCell;

/**
 * Links the launcher opens, against the stand-in web hosts: the proxy settings link leads to the
 * proxy list, whose Find loads the catalogs and replaces a failed current proxy; a client ads site
 * link opens the advertiser's channel.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLinksTest {
    /**
     * Account index shared by UserConfig, MessagesController and NotificationCenter in every test.
     */
    private static final int A = 0;
    private static MessagingServer server;
    private static Socks5Server socks;
    private static PublicWebHosts web;
    /**
     * A port that was bound and then released, used as the address of a proxy that cannot be
     * reached.
     */
    private static int deadPort;

    @BeforeClass
    public static void startServers() throws Exception {
        server = new MessagingServer(0).start();
        socks = new Socks5Server(0, null, null).start();
        // The try block closes the socket before the port is used, so nothing in the test listens
        // on it.
        try (ServerSocket closed = new ServerSocket(0)) {
            deadPort = closed.getLocalPort();
        }
        System.setProperty("tg.server.host", "127.0.0.1");
        System.setProperty("tg.server.port", String.valueOf(server.port()));
        System.setProperty("tg.web.trust", PublicWebHosts.certificate().getPath());
    }

    /** Started in the test's sandbox, so both TLS sides use the security provider the app has there. */
    @Before
    public void startWeb() throws Exception {
        web = new PublicWebHosts()
                .listProxy("tg://socks?server=127.0.0.1&port=" + deadPort)
                .listProxy("https://t.me/socks?server=127.0.0.1&port=" + socks.port())
                .start();
        // The code's fixed web hosts reach the stand-in through the JVM's HTTPS proxy setting.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(web.relayPort()));
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
        socks.stop();
        for (String key : new String[]{"tg.server.host", "tg.server.port", "tg.web.trust"}) System.clearProperty(key);
    }

    @After
    public void reset() throws Exception {
        web.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // The main tabs start the nearby session; it must not outlive the test's application.
        NearbySession session = NearbySession.existing();
        if (session != null) {
            session.mesh.stop();
            // Gives the mesh a moment to wind down before the singleton is dropped.
            Thread.sleep(200);
            // Clears the private static instance field so the next test's application does not
            // reuse this session.
            Field instance = NearbySession.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Proxy state is cleared in three places: the in-memory list and current proxy, the saved
        // preferences, and the connection settings.
        SharedConfig.proxyList.clear();
        SharedConfig.currentProxy = null;
        MessagesController.getGlobalMainSettings().edit().clear().commit();
        ConnectionsManager.setProxySettings(false, null, 0, null, null, null);
        UserConfig.getInstance(A).clearConfig();
        MessagesController.getInstance(A).cleanup();
    }

    private static LaunchActivity open(String link) {
        // setup() runs the activity through create, start and resume; idle() then lets the link
        // handling that was queued meanwhile finish.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        idle();
        return activity;
    }

    @Test
    public void findReplacesTheFailedCurrentProxy() {
        // A signed-up account is needed before the proxy list and preferences are loaded for it.
        TestAccounts.signUp(server, A, "+7 900 555-40-01", "Ann");
        SharedConfig.loadProxyList();
        // The dead proxy is made current and saved as enabled, so Find has a failed current proxy
        // to replace.
        SharedConfig.ProxyInfo dead = new SharedConfig.ProxyInfo("127.0.0.1", deadPort, "", "", "");
        SharedConfig.proxyList.add(dead);
        SharedConfig.currentProxy = dead;
        MessagesController.getGlobalMainSettings().edit().putBoolean("proxy_enabled", true).commit();

        open("tg://settings/proxy");
        BaseFragment top = LaunchActivity.getLastFragment();
        assertTrue(top instanceof ProxyListActivity);
        clickText(top.getFragmentView(), LocaleController.getString(R.string.ProxyFind));
        // Expected status line, built from the ProxyFound string with both counts set to 1.
        String found = LocaleController.formatString(R.string.ProxyFound, 1, 1);
        await(() -> findText(top.getFragmentView(), found));

        SharedConfig.ProxyInfo current = SharedConfig.currentProxy;
        // The live SOCKS proxy becomes current and the dead one is marked unavailable. The list
        // then holds two entries, the dead one plus the one found, and the new port is saved to
        // preferences.
        assertEquals(socks.port(), current.port);
        assertTrue(current.available);
        assertFalse(dead.available);
        assertEquals(2, SharedConfig.proxyList.size());
        assertEquals(socks.port(), MessagesController.getGlobalMainSettings().getInt("proxy_port", 0));
    }

    @Test
    public void addedProxyIsTheOneTicked() {
        open("tg://settings/proxy");
        BaseFragment list = LaunchActivity.getLastFragment();
        clickText(list.getFragmentView(), LocaleController.getString(R.string.AddProxy));
        BaseFragment editor = LaunchActivity.getLastFragment();
        // The editor's first child is the form; its first two children are the host and port
        // fields, in that order.
        ViewGroup form = (ViewGroup) ((ViewGroup) editor.getFragmentView()).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("127.0.0.1");
        ((EditText) form.getChildAt(1)).setText(String.valueOf(socks.port()));
        clickText(form, LocaleController.getString(R.string.Save));
        // Saving pops the editor and returns to the same list instance.
        assertSame(list, LaunchActivity.getLastFragment());
        View row = findText(list.getFragmentView(), "127.0.0.1:" + socks.port());
        while (!(row instanceof TextCheckCell)) row = (View) row.getParent();
        assertTrue(((TextCheckCell) row).isChecked());
    }

    @Test
    public void clientAdsLinkOpensTheChannel() {
        TestAccounts.signUp(server, A, "+7 900 555-40-02", "Bob");
        ArrayList<Object[]> loaded = new ArrayList<>();
        // Records the arguments of every messagesDidLoad notification: args[0] is the dialog id
        // and args[2] the loaded messages.
        NotificationCenter.getInstance(A).addObserver((id, account, args) -> loaded.add(args), NotificationCenter.messagesDidLoad);

        open("https://server.example/client-ads/" + PublicWebHosts.CAMPAIGN);
        // Waits until the top fragment is a chat.
        ChatActivity chat = await(() -> LaunchActivity.getLastFragment() instanceof ChatActivity ? (ChatActivity) LaunchActivity.getLastFragment() : null);
        assertTrue(ClientAdvertiserChannel.isDialog(chat.getDialogId()));
        // A channel's chat id is the negated dialog id.
        assertEquals("Lakeside Bakery", MessagesController.getInstance(A).getChat(-chat.getDialogId()).title);
        Object[] page = await(() -> loaded.stream().filter(args -> args[0].equals(chat.getDialogId())).findFirst().orElse(null));
        @SuppressWarnings("unchecked") ArrayList<MessageObject> messages = (ArrayList<MessageObject>) page[2];
        assertEquals(3, messages.size());
    }


}
