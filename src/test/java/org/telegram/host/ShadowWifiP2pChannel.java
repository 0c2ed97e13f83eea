package org.telegram.host;

import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: the channels Robolectric's Wi-Fi P2P shadow hands out have no service connection,
 * so closing one throws; there is nothing to close.
 */
@Implements(value = WifiP2pManager.Channel.class, minSdk = 27)
public class ShadowWifiP2pChannel {
    @Implementation
    protected void close() {
    }
}
