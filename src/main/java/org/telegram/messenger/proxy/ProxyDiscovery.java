/*
 * Finds working proxies by downloading public catalogs, probing their entries together with the
 * saved proxies, and writing the outcome back to the saved proxy list. find starts a background
 * thread that loads every catalog through downloadCatalog, then hops to the UI thread to run
 * check, which drives a ProxyProbeBatch whose completion goes to applyResults. cancel can be
 * called at any stage: the volatile cancelled flag is rechecked before each UI-thread step, and
 * cancel also stops the batch, interrupts the catalog thread, disconnects open downloads and
 * unposts pending probe deadlines. If neither cancel nor an interrupt intervenes, the Listener
 * ends with failed when no catalog entry arrived, or with complete otherwise.
 */
package org.telegram.messenger.proxy;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SharedConfig;
import org.telegram.owpengram.PublicServerTls;
import org.telegram.tgnet.ConnectionsManager;

public final class ProxyDiscovery {

    public interface Listener {
        void progress(int checked, int total);
        void complete(int working, int added, int skipped);
        void failed();
    }

    /**
     * Holds the connections downloadCatalog has open. It is guarded by its own monitor because the
     * catalog worker threads add and remove connections while cancel disconnects them.
     */
    private final Set<HttpsURLConnection> downloads = new HashSet<>();
    /**
     * Holds the timeout runnables posted by probes so cancel can unpost them; a probe that answers
     * in time removes its own.
     */
    private final List<Runnable> deadlines = new ArrayList<>();
    private ProxyProbeBatch batch;
    /**
     * Set while the catalog thread runs and cleared by that thread on exit, so cancel interrupts
     * it only while it exists.
     */
    private volatile Thread catalogThread;
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
        if (batch != null)
            batch.cancel();
        Thread catalogThread = this.catalogThread;
        if (catalogThread != null)
            catalogThread.interrupt();
        synchronized (downloads) {
            // abort in-flight catalog downloads
            for (HttpsURLConnection download : downloads)
                download.disconnect();
            downloads.clear();
        }
        for (Runnable deadline : deadlines)
            AndroidUtilities.cancelRunOnUIThread(deadline);
        deadlines.clear();
    }

    public void find(int currentAccount, Listener listener) {
        // The merged list is posted to the UI thread, where cancelled is checked again because
        // cancel may have run after the downloads finished.
        catalogThread = new Thread(() -> {
            try {
                List<ProxyCatalog.Entry> entries = ProxyCatalogSources.load(this::downloadCatalog);
                AndroidUtilities.runOnUIThread(() -> {
                    if (cancelled) return;
                    if (entries.isEmpty()) {
                        listener.failed();
                        return;
                    }
                    check(currentAccount, entries, listener);
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                catalogThread = null;
            }
        }, "tg-proxy-catalog");
        catalogThread.start();
    }

    /**
     * Makes at most four requests (three redirects) and rechecks every hop with
     * ProxyCatalogSources.allowed, so a redirect can only lead to another known catalog URL. Any
     * failure throws, and ProxyCatalogSources.load turns that into an empty catalog for this
     * source.
     */
    private List<ProxyCatalog.Entry> downloadCatalog(String initialUrl)
            throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        URL currentUrl = new URL(initialUrl);
        for (int redirect = 0; redirect <= 3; ++redirect) {
            if (cancelled || !ProxyCatalogSources.allowed(currentUrl.toString()))
                throw new IllegalStateException();
            HttpsURLConnection connection = (HttpsURLConnection) currentUrl.openConnection();
            connection.setSSLSocketFactory(PublicServerTls.socketFactory());
            // Registering under the lock and rechecking cancelled there covers the case where
            // cancel has already cleared the set; otherwise cancel would never disconnect this
            // connection.
            synchronized (downloads) {
                if (cancelled) throw new InterruptedException();
                downloads.add(connection);
            }
            try {
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                // The loop follows redirects itself so that each target is vetted before it is
                // requested.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "tg-proxy-discovery/1");
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IllegalStateException();
                    // A relative Location value resolves against the current URL.
                    currentUrl = new URL(currentUrl, location);
                    continue;
                }
                // Rejects a declared body over 1 MiB before reading it; an unknown length (-1)
                // passes and is capped by the read loop below.
                if (status != 200 || connection.getContentLength() > (1 << 20))
                    throw new IllegalStateException();
                try (InputStream inputStream = connection.getInputStream();
                     ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] bytes = new byte[8192];
                    int length;
                    while ((length = inputStream.read(bytes)) != -1) {
                        // Checked for each chunk of up to 8 KiB, so cancel or an interrupt stops a
                        // slow download between reads.
                        if (cancelled || Thread.currentThread().isInterrupted())
                            throw new InterruptedException();
                        if (buffer.size() + length > (1 << 20))
                            throw new IllegalStateException();
                        buffer.write(bytes, 0, length);
                    }
                    // The parser is chosen from the final URL after redirects, not from the
                    // initial one.
                    return ProxyCatalogSources.parse(
                            currentUrl.toString(),
                            new String(buffer.toByteArray(), StandardCharsets.UTF_8)
                    );
                }
            } finally {
                // Runs after a success, a redirect or a failure, so the set only holds connections
                // still in use.
                synchronized (downloads) {
                    downloads.remove(connection);
                }
                connection.disconnect();
            }
        }
        throw new IllegalStateException("Too many catalog redirects");
    }

    /**
     * Saved proxies go in first, so they are probed too and keep their own details when a catalog
     * lists the same key. skip records their keys so applyResults can tell saved results from new
     * ones.
     */
    public void check(int currentAccount, List<ProxyCatalog.Entry> catalog, Listener listener) {
        if (cancelled) return;
        SharedConfig.loadProxyList();
        LinkedHashMap<String, ProxyCatalog.Entry> entries = new LinkedHashMap<>();
        for (SharedConfig.ProxyInfo proxy : SharedConfig.proxyList) {
            ProxyCatalog.Entry entry = entry(proxy);
            entries.put(entry.key(), entry);
        }
        Set<String> skip = new HashSet<>(entries.keySet());
        for (ProxyCatalog.Entry entry : catalog)
            entries.putIfAbsent(entry.key(), entry);
        // Runs four probes in parallel when telegramProxyCheckAccount returns a non-negative
        // value, otherwise one; ProxyProbeBatch clamps the count to 1 through 4.
        batch = new ProxyProbeBatch(
                new ArrayList<>(entries.values()),
                (entry, callback) -> {
                    // Each probe reports once: whichever comes first on the UI thread wins, either
                    // the 30 second deadline reporting -1 or the connection check reporting its
                    // ping.
                    boolean[] delivered = new boolean[1];
                    Runnable deadline = () -> {
                        if (cancelled || delivered[0]) return;
                        delivered[0] = true;
                        callback.result(-1);
                    };
                    deadlines.add(deadline);
                    AndroidUtilities.runOnUIThread(deadline, 30 * 1000);
                    ConnectionsManager.getInstance(currentAccount).checkProxyForDiscovery(
                            entry.host,
                            entry.port,
                            entry.user,
                            entry.password,
                            entry.secret,
                            ping -> AndroidUtilities.runOnUIThread(() -> {
                                // The real result is posted to the UI thread, so it and the
                                // deadline both run there and share the delivered flag without
                                // locking.
                                AndroidUtilities.cancelRunOnUIThread(deadline);
                                deadlines.remove(deadline);
                                if (cancelled || delivered[0]) return;
                                delivered[0] = true;
                                callback.result(ping);
                            })
                    );
                },
                new ProxyProbeBatch.Listener() {
                    @Override
                    public void progress(int done, int total) {
                        if (!cancelled)
                            listener.progress(done, total);
                    }

                    @Override
                    public void complete(List<ProxyProbeBatch.Result> results) {
                        applyResults(results, skip, listener);
                    }
                },
                ConnectionsManager.telegramProxyCheckAccount() >= 0 ? 4 : 1
        );
        batch.start();
    }

    private void applyResults(
            List<ProxyProbeBatch.Result> results,
            Set<String> skip,
            Listener listener
    ) {
        if (cancelled) return;
        // Drops results for saved proxies that were removed from the list while the batch ran, so
        // they are neither updated nor re-added.
        results.removeIf(result -> {
            return skip.contains(result.entry.key()) && find(result.entry.key()) == null;
        });
        int working = 0;
        int added = 0;
        boolean replaceCurrent = false;
        SharedConfig.ProxyInfo bestProxy = null;
        for (ProxyProbeBatch.Result result : results) {
            SharedConfig.ProxyInfo proxy = find(result.entry.key());
            // A failed current proxy sets replaceCurrent, and the fastest working proxy found
            // below then takes its place.
            if (proxy != null && proxy == SharedConfig.currentProxy && result.ping == -1) {
                replaceCurrent = true;
            }
            // A ping of -2 leaves a saved proxy's state unchanged, while -1 marks it unavailable
            // with ping 0.
            if (proxy != null && result.ping != -2) {
                proxy.available = result.ping >= 0;
                proxy.checking = false;
                proxy.ping = Math.max(0, result.ping);
                proxy.availableCheckTime = SystemClock.elapsedRealtime();
            }
            // Only successful pings count as working, and a catalog entry is added to the saved
            // list only when it answered.
            if (result.ping < 0) continue;
            ++working;
            if (proxy == null) {
                proxy = new SharedConfig.ProxyInfo(
                        result.entry.host,
                        result.entry.port,
                        result.entry.user,
                        result.entry.password,
                        result.entry.secret
                );
                SharedConfig.proxyList.add(proxy);
                ++added;
            }
            proxy.available = true;
            proxy.checking = false;
            proxy.ping = result.ping;
            proxy.availableCheckTime = SystemClock.elapsedRealtime();
            // The lowest ping wins: pings of 120, 80 and 95 pick the proxy with 80.
            if (bestProxy == null || proxy.ping < bestProxy.ping)
                bestProxy = proxy;
        }
        // The in-memory fields updated above are not saved on this path.
        if (working == 0) { // no working proxy: leave the saved list and current proxy alone
            NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
            listener.complete(0, 0, 0);
            return;
        }
        // The replacement is written to the main settings. Calls stay proxied only if that setting
        // was already on and the new proxy has an empty secret, and the live connection is
        // reconfigured only when a proxy was enabled.
        if (replaceCurrent && bestProxy != null) {
            boolean running = SharedConfig.isProxyEnabled();
            SharedConfig.currentProxy = bestProxy;
            MessagesController.getGlobalMainSettings()
                    .edit()
                    .putString("proxy_ip", bestProxy.address)
                    .putInt("proxy_port", bestProxy.port)
                    .putString("proxy_user", bestProxy.username)
                    .putString("proxy_pass", bestProxy.password)
                    .putString("proxy_secret", bestProxy.secret)
                    .putBoolean("proxy_enabled_calls", bestProxy.secret.isEmpty() && MessagesController.getGlobalMainSettings().getBoolean("proxy_enabled_calls", false))
                    .apply();
            if (running)
                ConnectionsManager.setProxySettings(true, bestProxy.address, bestProxy.port, bestProxy.username, bestProxy.password, bestProxy.secret);
        }
        // Orders available proxies by ascending ping and places unavailable ones last.
        SharedConfig.proxyList.sort(Comparator.comparingLong(p -> p.available ? p.ping : Long.MAX_VALUE));
        SharedConfig.saveProxyList();
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
        listener.complete(working, added, 0);
    }

    /**
     * Compares keys built from each saved proxy, so matching follows ProxyCatalog.Entry.key rather
     * than field-by-field equality; returns the first match, or null.
     */
    private static SharedConfig.ProxyInfo find(String key) {
        for (SharedConfig.ProxyInfo proxy : SharedConfig.proxyList) {
            if (entry(proxy).key().equals(key))
                return proxy;
        }
        return null;
    }

    /**
     * Turns a saved proxy into a catalog entry, so saved and downloaded proxies share one key for
     * deduplication.
     */
    public static ProxyCatalog.Entry entry(SharedConfig.ProxyInfo proxy) {
        return new ProxyCatalog.Entry(proxy.address, proxy.port, proxy.username, proxy.password, proxy.secret);
    }

}
