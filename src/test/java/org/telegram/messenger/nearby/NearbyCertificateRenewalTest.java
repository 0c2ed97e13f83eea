package org.telegram.messenger.nearby;

import static org.junit.Assert.*;
import static org.telegram.messenger.nearby.NearbyDevices.waitUntil;
import static org.telegram.stubserver.TestAccounts.signUp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.UserConfig;
import org.telegram.stubserver.MessagingServer;
import org.telegram.stubserver.TestAccounts;
import org.telegram.ui.LaunchActivity;

/**
 * Certificate renewal: a profile shared to a peer with the account's identity certificate gets
 * the certificate renewed when the program comes to the front, and is sent to the peer again.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyCertificateRenewalTest {
    private final NearbyDevices devices = new NearbyDevices();
    private MessagingServer server;
    private ActivityController<LaunchActivity> launched;

    @Before
    public void start() throws Exception {
        NearbyDevices.consent();
        server = TestAccounts.serve(new MessagingServer(0));
    }

    @After
    public void stop() throws Exception {
        if (launched != null) launched.pause().stop().destroy();
        devices.stop();
        UserConfig.getInstance(0).clearConfig();
        TestAccounts.stop(server);
    }

    @Test
    public void peerGetsTheRenewedCertificateWhenTheProgramComesToTheFront() throws Exception {
        signUp(server, 0, "+7 900 555-29-01", "Alice");
        NearbyDevices.Device a = devices.new Device("renewal-a", MeshStorage.identity()).program().open();
        NearbyDevices.Device b = devices.new Device("renewal-b", NearbyDevices.ecKey()).open();
        waitUntil(() -> a.linked(b), 15_000);
        NearbyIdentityCertificates.prepare(0, () -> { });
        waitUntil(() -> NearbyIdentityCertificates.cached(0) != null, 10_000);
        String first = NearbyIdentityCertificates.cached(0).getString("payload");
        a.session.mesh.shareProfile(b.id, NearbyProfile.account(0));
        waitUntil(() -> first.equals(received(b, a.id)), 15_000);

        // The stored certificate has run out; the one issued next carries a later issue time.
        NearbySettings.preferences().edit().remove("identity_certificate_0").commit();
        Thread.sleep(1100);
        launched = Robolectric.buildActivity(LaunchActivity.class).setup();
        waitUntil(() -> NearbyIdentityCertificates.cached(0) != null
                && NearbyIdentityCertificates.cached(0).optString("payload").equals(received(b, a.id)), 15_000);
        assertNotEquals(first, received(b, a.id));
    }

    /** The payload of the identity certificate in the profile the peer received from the device, or null. */
    private static String received(NearbyDevices.Device peer, String from) {
        for (NearbyInbox.Peer row : peer.session.inbox.peers) {
            JSONObject certificate = row.id.equals(from) && row.received != null ? row.received.optJSONObject("identity_certificate") : null;
            if (certificate != null) return certificate.optString("payload");
        }
        return null;
    }
}
