/*
 * Decides which proxy catalog URLs may be fetched and how each is parsed, and merges the
 * downloaded catalogs. load runs a caller-supplied Loader on every URL in URLS in parallel, counts
 * a failing source as empty, and interleaves the results round-robin into at most 128 entries with
 * unique keys. format accepts a URL only when it is an exact https match for one of the known host
 * and path pairs, and both allowed and parse depend on it.
 */
package org.telegram.messenger.proxy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public abstract class ProxyCatalogSources {

    /**
     * Any exception thrown here reaches load wrapped in an ExecutionException, so that source
     * becomes an empty catalog instead of failing the whole merge.
     */
    public interface Loader {
        List<ProxyCatalog.Entry> load(String url)
                throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException;
    }

    private enum Format {
        HTML, LINKS, MOM
    }

    /**
     * Order matters: in each merge round, earlier sources are placed first and win when they share
     * a key with a later source.
     */
    public static final List<String> URLS = Collections.unmodifiableList(Arrays.asList(
            "https://mtproto.ru/main.php",
            "https://mtproto.ru/example-other.php",
            "https://raw.githubusercontent.com/collector-user/telegram-proxy-collector/main/proxy_all_mtproto.txt",
            "https://raw.githubusercontent.com/collector-user/telegram-proxy-collector/main/socks5.txt",
            "https://proxy-sponsor.catalog.example/v1/site-proxies",
            "https://proxy-public.catalog.example/v1/public-proxies"
    ));

    public static List<ProxyCatalog.Entry> load(Loader loader)
            throws InterruptedException {
        // There is one thread per source, so all downloads run at once; shutdownNow in the finally
        // block interrupts any loader still running when load returns or is interrupted.
        ExecutorService executor = Executors.newFixedThreadPool(URLS.size());
        List<Future<List<ProxyCatalog.Entry>>> futures = new ArrayList<>();
        try {
            for (String url : URLS)
                futures.add(executor.submit(() -> loader.load(url)));
            // Fill the quota in priority order (and reuse failed sources' quotas elsewhere)
            List<List<ProxyCatalog.Entry>> catalogs = new ArrayList<>();
            for (Future<List<ProxyCatalog.Entry>> future : futures) {
                try {
                    // Waits for each source in list order; an interrupt while waiting leaves load
                    // with InterruptedException.
                    catalogs.add(future.get());
                } catch (ExecutionException e) {
                    catalogs.add(Collections.emptyList());
                }
            }
            LinkedHashMap<String, ProxyCatalog.Entry> entries = new LinkedHashMap<>();
            // Round i takes the i-th entry of every catalog in list order. With catalogs of sizes
            // 2, 0 and 3 the order is A0, C0, A1, C1, C2, and round 3 finds nothing and stops. A
            // duplicate key keeps the first entry seen.
            for (int i = 0; i < 128 && entries.size() < 128; ++i) {
                boolean found = false;
                for (List<ProxyCatalog.Entry> catalog : catalogs) {
                    if (i >= catalog.size()) continue;
                    found = true;
                    ProxyCatalog.Entry entry = catalog.get(i);
                    // The cap is checked for each entry, not just for each round, so one round
                    // cannot push the map past 128.
                    if (entries.size() < 128)
                        entries.putIfAbsent(entry.key(), entry);
                }
                if (!found) break;
            }
            return new ArrayList<>(entries.values());
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Returns null unless the scheme is https, the port is absent or 443, and there is no user
     * info, query or fragment. The host is compared without regard to case, but the raw path must
     * match exactly, so a trailing slash or an encoded variant is rejected; a malformed URI also
     * yields null.
     */
    private static Format format(String value) {
        Format format = null;
        try {
            URI uri = new URI(value);
            if ("https".equalsIgnoreCase(uri.getScheme()) &&
                    uri.getHost() != null &&
                    (uri.getPort() == -1 || uri.getPort() == 443) &&
                    uri.getRawUserInfo() == null &&
                    uri.getFragment() == null &&
                    uri.getRawQuery() == null) {
                String host = uri.getHost().toLowerCase(Locale.ROOT);
                String path = uri.getRawPath();
                if (host.equals("mtproto.ru") &&
                        ("/main.php".equals(path) ||
                        "/example-other.php".equals(path))) {
                    format = Format.HTML;
                } else if (host.equals("raw.githubusercontent.com") &&
                        ("/collector-user/telegram-proxy-collector/main/proxy_all_mtproto.txt".equals(path) ||
                        "/collector-user/telegram-proxy-collector/main/socks5.txt".equals(path))) {
                    format = Format.LINKS;
                } else if ((host.equals("proxy-sponsor.catalog.example") &&
                        "/v1/site-proxies".equals(path)) ||
                        (host.equals("proxy-public.catalog.example") &&
                        "/v1/public-proxies".equals(path))) {
                    format = Format.MOM;
                }
            }
        } catch (Exception ignored) {
        }
        return format;
    }

    public static boolean allowed(String url) {
        return format(url) != null;
    }

    /**
     * Chooses the parser from the URL's format; the flag passed to ProxyCatalog.parse is true only
     * for the HTML pages.
     */
    public static List<ProxyCatalog.Entry> parse(String url, String response)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Format format = format(url);
        if (format == null) throw new IllegalArgumentException("Unsupported proxy catalog");
        if (format == Format.MOM)
            return MtproxyMomCatalog.parse(response);
        return ProxyCatalog.parse(response, format == Format.HTML);
    }

}
