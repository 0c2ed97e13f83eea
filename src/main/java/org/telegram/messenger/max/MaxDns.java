package org.telegram.messenger.max;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.Dns;

import org.telegram.messenger.ApplicationLoader;

/**
 * Name lookup for the Max HTTPS client (and the stand-in SOCKS5 server): the system resolver,
 * except names that the setting maps to an address. The setting is the system property
 * {@code tg.max.dns}, else the "mainconfig" preference {@code max_dns_override}, holding
 * {@code name=address,...}; a name may be {@code *.domain} (its subdomains) or {@code *} (every
 * name). While the Max server is on this machine, every other name resolves to it as well, so no
 * request leaves the machine.
 */
public final class MaxDns implements Dns {
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        String mapped = mapped(hostname);
        if (mapped != null) return List.of(InetAddress.getByAddress(hostname, InetAddress.getByName(mapped).getAddress()));
        // While the Max server is on this machine, so is every name the setting leaves out.
        InetAddress server = InetAddress.getByName(MaxConnection.host());
        if (server.isLoopbackAddress()) return List.of(InetAddress.getByAddress(hostname, server.getAddress()));
        return Arrays.asList(InetAddress.getAllByName(hostname));
    }

    /** The address the setting gives this name (an exact name before a wildcard), or null. */
    static String mapped(String hostname) {
        String name = hostname.toLowerCase(Locale.ROOT), best = null;
        int rank = 0;
        for (String entry : setting().split(",")) {
            int split = entry.indexOf('=');
            if (split <= 0) continue;
            String pattern = entry.substring(0, split).trim().toLowerCase(Locale.ROOT), address = entry.substring(split + 1).trim();
            // An exact name ranks over "*.domain", which ranks over "*".
            int match = pattern.equals(name) ? 3 : pattern.startsWith("*.") && name.endsWith(pattern.substring(1)) ? 2 : pattern.equals("*") ? 1 : 0;
            if (match > rank && !address.isEmpty()) {
                rank = match;
                best = address;
            }
        }
        return best;
    }

    private static String setting() {
        String value = System.getProperty("tg.max.dns", "");
        Context context = ApplicationLoader.applicationContext;
        if (value.isEmpty() && context != null) value = context.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getString("max_dns_override", "");
        return value.trim();
    }
}
