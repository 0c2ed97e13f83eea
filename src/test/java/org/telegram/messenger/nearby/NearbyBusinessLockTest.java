package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.telegram.messenger.nearby.NearbyDevices.waitUntil;
import static org.telegram.stubserver.TestAccounts.signUp;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.stubserver.KeyStoreStandIn;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.NearbyBusinessActivity;

/**
 * Business and premium stay locked: the subscription screen reports that the unpaid status could
 * not be loaded and shows the tiers inactive, and certificates or time stamps signed by any key
 * but the one in the code are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyBusinessLockTest {
    private static MessagingServer server;
    private ActivityController<LaunchActivity> launched;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    @After
    public void signOut() {
        if (launched != null) launched.pause().stop().destroy();
        UserConfig.getInstance(0).clearConfig();
    }

    private static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void subscriptionScreenReportsFailureAndTiersStayLocked() throws Exception {
        KeyStoreStandIn.install();
        signUp(server, 0, "+7 900 555-19-21", "Alice");
        launched = Robolectric.buildActivity(LaunchActivity.class).setup();
        NearbyBusinessActivity screen = new NearbyBusinessActivity();
        LaunchActivity.getLastFragment().presentFragment(screen);
        String failed = LocaleController.getString(R.string.TgSubscriptionLoadFailed);
        waitUntil(() -> screen.getFragmentView() != null && shows(screen.getFragmentView(), failed), 30_000);
        assertTrue(shows(screen.getFragmentView(), LocaleController.getString(R.string.TgSubscriptionInactive)));

        NearbySettings.preferences().edit().putBoolean("contact_alerts", true)
                .putBoolean(NearbyBusinessFeatures.senderSetting("business_greeting_enabled"), true)
                .putString(NearbyBusinessFeatures.senderSetting("business_greeting"), "Welcome").commit();
        assertFalse(NearbyBusiness.advanced());
        assertFalse(NearbyBusiness.premiumNearby());
        assertFalse(NearbyBusiness.business(0));
        assertFalse(UserConfig.getInstance(0).isPremium());
        assertFalse(NearbyBusinessFeatures.greetingEnabled());
    }

    @Test
    public void certificateAndTimeStampOfAnotherKeyAreRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair test = generator.generateKeyPair();
        KeyPair device = NearbyDevices.ecKey();
        String node = MeshMessage.fingerprint(device.getPublic());
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("aud", "tg.nearby.business.v1").put("sub", node).put("iat", now).put("exp", now + 86_400)
                .put("key", Base64.encodeToString(device.getPublic().getEncoded(), Base64.NO_WRAP)).put("features", 2)
                .put("account", "0123456789abcdef0123456789abcdef")
                .put("limits", new JSONObject().put("messages", 300).put("stream_minutes", 1440).put("repeat_seconds", 60));
        assertSame(NearbyBusiness.FREE, NearbyBusiness.verify(signed(test, claims), node, now));

        byte[] state = "{\"subscription\":{\"until\":4000000000}}".getBytes(StandardCharsets.UTF_8);
        JSONObject stamp = signed(test, new JSONObject().put("aud", "tg.subscription.time.v1").put("user_id", "7")
                .put("device", node).put("nonce", "n").put("at_ms", System.currentTimeMillis())
                .put("state_sha256", MeshMessage.hex(MessageDigest.getInstance("SHA-256").digest(state))))
                .put("state", Base64.encodeToString(state, Base64.NO_WRAP));
        try {
            NearbySubscriptionStore.verify(stamp, 7, node, "n");
            fail("time stamp of a test key accepted");
        } catch (SecurityException expected) {
            assertEquals("timestamp signature", expected.getMessage());
        }
    }

    private static JSONObject signed(KeyPair key, JSONObject claims) throws Exception {
        byte[] payload = claims.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(payload);
        return new JSONObject().put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }
}
