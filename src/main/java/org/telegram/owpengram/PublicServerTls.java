package org.telegram.owpengram;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS to the public websites of the servers (shop, downloads, client ads): the platform's default
 * trust, and which hosts count as such websites.
 */
public final class PublicServerTls {
    private static X509TrustManager trustManager;
    private static SSLSocketFactory socketFactory;

    private PublicServerTls() {
    }

    public static synchronized X509TrustManager trustManager() {
        if (trustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) manager;
                        break;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (trustManager == null) {
                throw new IllegalStateException("no X509 trust manager");
            }
        }
        return trustManager;
    }

    public static synchronized SSLSocketFactory socketFactory() {
        if (socketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trustManager()}, null);
                socketFactory = context.getSocketFactory();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return socketFactory;
    }

    /** The built-in server's website hosts, and the host of every server outside the official network. */
    public static boolean isHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (TgRuBootstrap.isLinkHost(host)) {
            return true;
        }
        for (OwpengramServer server : OwpengramServers.listServers()) {
            if (!server.isTelegram && host.equalsIgnoreCase(server.host)) {
                return true;
            }
        }
        return false;
    }
}
