package org.telegram.messenger.max;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

/**
 * Name lookup for the direct (non-SOCKS) Max HTTPS client. While the Max server is on this
 * machine (the stand-in used by runs and tests), every media host resolves to it as well, so no
 * request leaves the machine; otherwise the system resolver answers.
 */
public final class MaxDns implements Dns {
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        InetAddress server = InetAddress.getByName(MaxConnection.host());
        if (server.isLoopbackAddress()) return List.of(server);
        return Arrays.asList(InetAddress.getAllByName(hostname));
    }
}
