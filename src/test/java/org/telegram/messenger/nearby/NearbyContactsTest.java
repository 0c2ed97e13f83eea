package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.telegram.messenger.nearby.NearbyDevices.waitUntil;
import static org.telegram.stubserver.TestAccounts.call;
import static org.telegram.stubserver.TestAccounts.signUp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.NearbyDirectCallActivity;
import org.telegram.ui.NearbyProfileActivity;
import org.telegram.ui.ProfileActivity;

/**
 * Identity certificates and contacts nearby against the replacement server: a certificate the
 * server issues verifies and one signed by another key does not; the account card carries the
 * account's name and certificate; a mutual contact's device nearby is recognised and named; the
 * public card follows the mode; the people list keeps the direct one of an account's devices.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyContactsTest {
    private static MessagingServer server;
    private final NearbyDevices devices = new NearbyDevices();
    private ActivityController<LaunchActivity> launched;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @AfterClass
    public static void stopServer() {
        TestAccounts.stop(server);
    }

    /** Signed-out slots and contacts to load afresh, whatever earlier tests left. */
    @Before
    public void consent() throws Exception {
        NearbyDevices.consent();
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (UserConfig.getInstance(account).isClientActivated()) UserConfig.getInstance(account).clearConfig();
        }
        Field loaded = ContactsController.class.getDeclaredField("loadedOwner"), loading = ContactsController.class.getDeclaredField("loading");
        loaded.setAccessible(true);
        loaded.set(ContactsController.getInstance(0), 0L);
        loading.setAccessible(true);
        loading.set(ContactsController.getInstance(0), false);
    }

    @After
    public void signOut() throws Exception {
        if (launched != null) launched.pause().stop().destroy();
        devices.stop();
        UserConfig.getInstance(0).clearConfig();
        UserConfig.getInstance(1).clearConfig();
    }

    @Test
    public void accountModeFromProfileScreenSharesServerCertificateAndAnotherKeyIsRefused() throws Exception {
        TLRPC.User alice = signUp(server, 0, "+7 900 555-19-01", "Alice");
        launched = Robolectric.buildActivity(LaunchActivity.class).setup();
        NearbyProfileActivity screen = new NearbyProfileActivity();
        LaunchActivity.getLastFragment().presentFragment(screen);
        waitUntil(() -> screen.getFragmentView() != null, 5_000);
        row(screen.getFragmentView(), LocaleController.getString(R.string.TgNearbyShareAccount)).performClick();
        waitUntil(() -> NearbyProfile.mode() == 2, 10_000);
        assertEquals("Alice", NearbyProfile.publicCard().getString("name"));

        // The card NearbyPeerActivity shares carries the server's certificate for this device.
        JSONObject card = NearbyProfile.account(0);
        JSONObject certificate = card.getJSONObject("identity_certificate");
        String self = MeshMessage.fingerprint(MeshStorage.identity().getPublic());
        assertEquals("Alice", card.getString("name"));
        assertEquals(Long.toString(alice.id), card.getString("user_id"));
        assertTrue(NearbyIdentityCertificates.verifies(0, alice.id, self, certificate));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair other = generator.generateKeyPair();
        byte[] payload = Base64.decode(certificate.getString("payload"), Base64.NO_WRAP);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(other.getPrivate());
        signer.update(payload);
        JSONObject forged = new JSONObject(certificate.toString()).put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        assertFalse(NearbyIdentityCertificates.verifies(0, alice.id, self, forged));
        NearbyProfile.setMode(0);
    }

    @Test
    public void mutualContactNearbyIsRecognisedAndNamed() throws Exception {
        TLRPC.User alice = signUp(server, 0, "+7 900 555-19-11", "Alice");
        TLRPC.User bob = signUp(server, 1, "+7 900 555-19-12", "Bob");
        befriend(0, "+7 900 555-19-12");
        befriend(1, "+7 900 555-19-11");
        ContactsController.getInstance(0).ensureContactsLoaded();
        waitUntil(() -> {
            TLRPC.TL_contact contact = ContactsController.getInstance(0).contactsDict.get(bob.id);
            return contact != null && contact.mutual;
        }, 10_000);
        KeyPair bobsDevice = NearbyDevices.ecKey();
        register(1, bob.id, bobsDevice);
        // Bob is signed in on his own device only.
        UserConfig.getInstance(1).clearConfig();

        NearbySettings.preferences().edit().putBoolean("contact_alerts", true).commit();
        NearbyDevices.Device a = devices.new Device("contacts-a", MeshStorage.identity()).program().open();
        NearbyDevices.Device b = devices.new Device("contacts-b", bobsDevice).open();
        waitUntil(() -> a.linked(b), 15_000);
        NearbyAutoContacts.refresh(a.session, true);
        waitUntil(() -> NearbyAutoContacts.match(0, a.session.participant(b.id)) != null, 15_000);

        assertEquals("Bob", NearbyContactLinks.card(a.session, b.id).getString("name"));
        assertEquals(b.id, NearbyContactLinks.peer(0, bob.id));
        // The arrival alert is premium, so it stays silent however long the contact stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNotEquals(alice.id, bob.id);

        // Bob's profile in Alice's account offers the call over the mesh, which rings on Bob's device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launched = Robolectric.buildActivity(LaunchActivity.class).setup();
        Bundle args = new Bundle();
        args.putLong("user_id", bob.id);
        ProfileActivity profile = new ProfileActivity(args);
        LaunchActivity.getLastFragment().presentFragment(profile);
        waitUntil(() -> profile.getFragmentView() != null, 5_000);
        View call = row(profile.getFragmentView(), LocaleController.getString(R.string.TgNearbyDirectRadioCall));
        assertNotNull(call);
        call.performClick();
        waitUntil(() -> LaunchActivity.getLastFragment() instanceof NearbyDirectCallActivity, 15_000);
        waitUntil(() -> a.id.equals(b.session.directCall.peer()), 15_000);
        a.session.directCall.end();
    }

    /** The clickable row showing the text. */
    private static View row(View root, String text) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.hasOnClickListeners() && shows(child, text)) return child;
                View found = row(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Adds the phone's user to the account's contacts on the server. */
    private static void befriend(int account, String phone) {
        TLRPC.TL_contacts_importContacts request = new TLRPC.TL_contacts_importContacts();
        TLRPC.TL_inputPhoneContact contact = new TLRPC.TL_inputPhoneContact();
        contact.phone = phone;
        contact.first_name = "Friend";
        contact.last_name = "";
        request.contacts.add(contact);
        call(account, request);
    }

    /** Registers the device key as the user's, discoverable, as the user's own device does. */
    private static void register(int account, long user, KeyPair device) throws Exception {
        String key = Base64.encodeToString(device.getPublic().getEncoded(), Base64.NO_WRAP);
        Signature proof = Signature.getInstance("SHA256withECDSA");
        proof.initSign(device.getPrivate());
        proof.update(("tg.nearby.identity.bind.v1\n" + NearbyIdentityCertificates.issuer(account) + "\n" + user + "\n" + key).getBytes(StandardCharsets.UTF_8));
        TLRPC.TL_bots_sendCustomRequest request = new TLRPC.TL_bots_sendCustomRequest();
        request.custom_method = "tg.nearby.identity";
        request.params = new TLRPC.TL_dataJSON();
        request.params.data = new JSONObject().put("key", key).put("discoverable", true)
                .put("proof", Base64.encodeToString(proof.sign(), Base64.NO_WRAP)).toString();
        assertTrue(((TLRPC.TL_dataJSON) call(account, request)).data.contains("certificate"));
    }

    @Test
    public void publicCardFollowsModeAndRefusesControlCharacters() throws Exception {
        NearbyProfile.setMode(0);
        String anonymous = NearbyProfile.publicCard().getString("name");
        assertEquals(NearbyProfile.generatedName(NearbyProfile.anonymousSeed(System.currentTimeMillis())), anonymous);
        assertTrue(NearbyProfile.isAnonymous());
        NearbyProfile.setCustom("Traveller", NearbyProfile.custom().getString("avatar"));
        NearbyProfile.setMode(1);
        assertEquals("Traveller", NearbyProfile.publicCard().getString("name"));
        assertFalse(NearbyProfile.isAnonymous());
        // An account mode whose slot is signed out keeps the anonymous card.
        NearbyProfile.setMode(2);
        assertEquals(anonymous, NearbyProfile.publicCard().getString("name"));
        try {
            NearbyProfile.clean(new JSONObject().put("name", "Be\u0007ll").put("avatar", "seed:x"), false);
            fail("control character accepted");
        } catch (java.io.IOException expected) {
        }
        NearbyProfile.setMode(0);
    }

    @Test
    public void peopleListKeepsTheDirectDeviceOfAnAccount() {
        MeshParticipant relayed = new MeshParticipant("aaaaaaaaaaaaaaaa", "aaaaaaaaaaaaaaaa", "", false, "", 1, false, 0, null, true, 1);
        MeshParticipant direct = new MeshParticipant("bbbbbbbbbbbbbbbb", "bbbbbbbbbbbbbbbb", "e1", false, "", 1, true, 0, null, false, 1);
        MeshParticipant other = new MeshParticipant("cccccccccccccccc", "cccccccccccccccc", "", false, "", 1, false, 0, null, false, 1);
        List<MeshParticipant> people = NearbyPeople.project(Arrays.asList(relayed, direct, other),
                participant -> participant == other ? "" : "issuer:7");
        assertEquals(Arrays.asList(direct, other), people);
    }
}
