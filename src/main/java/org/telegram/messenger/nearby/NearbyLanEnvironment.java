package org.telegram.messenger.nearby;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;

/** Whether this device sits on a physical local network (Wi-Fi or Ethernet) that the LAN mesh can use. */
public final class NearbyLanEnvironment {

    private NearbyLanEnvironment() {}

    /** True when a non-VPN Wi-Fi or Ethernet network with an IPv4 address is up; validated asks that it also reached the internet. */
    public static boolean hasLocalNetwork(Context context, boolean validated) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return false;
        try {
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (!AndroidLanNetworkBinding.physical(capabilities)) continue;
                if (validated && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) continue;
                LinkProperties properties = manager.getLinkProperties(network);
                if (properties == null) continue;
                for (LinkAddress address : properties.getLinkAddresses()) {
                    if (address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress()) return true;
                }
            }
        } catch (SecurityException ignored) {
        }
        return false;
    }
}
