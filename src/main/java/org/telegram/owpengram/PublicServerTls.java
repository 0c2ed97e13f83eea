package org.telegram.owpengram;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.telegram.messenger.ApplicationLoader;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS to the public websites of the servers (shop, downloads, client ads): the platform's default
 * trust, and which hosts count as such websites. For stand-in hosts on this machine the system
 * property {@code tg.web.trust}, else the "mainconfig" preference {@code web_trust_override}, names
 * a file of X.509 certificates (PEM or DER) trusted besides the platform's.
 */
public final class PublicServerTls {
    private static X509TrustManager trustManager;
    private static SSLSocketFactory socketFactory;
    /** The trust setting the cached trust manager was built for; a changed setting rebuilds it. */
    private static String trusted;

    private PublicServerTls() {
    }

    public static synchronized X509TrustManager trustManager() {
        String extra = System.getProperty("tg.web.trust", "");
        Context context = ApplicationLoader.applicationContext;
        if (extra.isEmpty() && context != null) extra = context.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getString("web_trust_override", "");
        if (!extra.equals(trusted)) {
            trustManager = null;
            socketFactory = null;
            trusted = extra;
        }
        if (trustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                if (!extra.isEmpty()) {
                    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                    store.load(null, null);
                    int index = 0;
                    for (TrustManager manager : factory.getTrustManagers()) {
                        if (manager instanceof X509TrustManager) for (X509Certificate system : ((X509TrustManager) manager).getAcceptedIssuers()) store.setCertificateEntry("system" + index++, system);
                    }
                    try (InputStream input = new FileInputStream(extra)) {
                        for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(input)) store.setCertificateEntry("extra" + index++, certificate);
                    }
                    factory.init(store);
                }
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
        X509TrustManager trust = trustManager();
        if (socketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trust}, null);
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
