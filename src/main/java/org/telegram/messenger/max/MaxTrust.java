package org.telegram.messenger.max;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

/**
 * Extra certificates the Max HTTPS client trusts besides the system ones, for the stand-in media
 * host on this machine: the system property {@code tg.max.trust}, else the "mainconfig"
 * preference {@code max_trust_override}, names a file of X.509 certificates (PEM or DER). Without
 * the setting the client keeps the platform's trust.
 */
public final class MaxTrust {
    private MaxTrust() {
    }

    public static void apply(OkHttpClient.Builder builder) {
        String path = System.getProperty("tg.max.trust", "");
        Context context = ApplicationLoader.applicationContext;
        if (path.isEmpty() && context != null) path = context.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getString("max_trust_override", "");
        if (path.isEmpty()) return;
        try (InputStream input = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            int index = 0;
            for (X509Certificate system : platform().getAcceptedIssuers()) store.setCertificateEntry("system" + index++, system);
            for (Certificate extra : java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(input)) {
                store.setCertificateEntry("extra" + index++, extra);
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            X509TrustManager trust = (X509TrustManager) Arrays.stream(factory.getTrustManagers()).filter(t -> t instanceof X509TrustManager).findFirst().orElseThrow();
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{trust}, null);
            builder.sslSocketFactory(tls.getSocketFactory(), trust);
        } catch (Exception e) {
            // A broken setting leaves the platform's trust, so the stand-in host is then refused.
            FileLog.e("max trust " + path, e);
        }
    }

    private static X509TrustManager platform() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        throw new IllegalStateException("no platform trust");
    }
}
