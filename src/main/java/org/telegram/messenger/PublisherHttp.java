/*
 * Downloads update files over HTTPS from one fixed origin with OkHttp and supports resumed range
 * requests. open checks every URL against the endpoint's host and port, sends the request and
 * wraps the response in an UpdateFileStore.Response whose close action releases the connection. A
 * tracked call is kept in download so cancel can abort it from another thread. protocol reports
 * the protocol of the last accepted response.
 */
package org.telegram.messenger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.telegram.owpengram.PublicServerTls;

final class PublisherHttp {
    /**
     * Polled once, right after a tracked call is registered, to abort a download that was
     * cancelled before it started.
     */
    interface Cancelled {
        boolean get();
    }

    private final URL origin;
    private final OkHttpClient client;
    /**
     * Volatile because cancel reads it from another thread while open runs. It is cleared only
     * while it still holds the same call, so a newer download is never forgotten.
     */
    private volatile Call download;
    private volatile String negotiated = "";

    PublisherHttp(String endpoint) throws MalformedURLException {
        this(endpoint, createClient(endpoint));
    }

    PublisherHttp(String endpoint, OkHttpClient client) throws MalformedURLException {
        origin = new URL(endpoint);
        this.client = client;
    }

    UpdateFileStore.Response open(String url, long start, String validator, boolean tracked) throws IOException {
        return open(url, start, validator, tracked, () -> false);
    }

    /**
     * With start 1000 and a non-empty validator, the request asks for bytes=1000- and sends
     * If-Range, so the server returns the whole file if the validator no longer matches.
     */
    UpdateFileStore.Response open(String url, long start, String validator, boolean tracked, Cancelled cancelled) throws IOException {
        URL target = new URL(url);
        if (!"https".equals(target.getProtocol()) ||
            !origin.getHost().equals(target.getHost()) ||
            origin.getPort() != target.getPort() ||
            target.getUserInfo() != null) {
            throw new SecurityException("Untrusted update origin");
        }
        Request.Builder builder = new Request.Builder()
            .url(url)
            .header("Accept-Encoding", "identity");
        if (start > 0) {
            builder.header("Range", "bytes=" + start + "-");
            if (!validator.isEmpty()) {
                builder.header("If-Range", validator);
            }
        }
        Call call = client.newCall(builder.build());
        if (tracked) {
            download = call;
            // Checking after the call is stored closes the gap where cancel runs before download
            // is set.
            if (cancelled.get()) {
                call.cancel();
            }
        }
        Response response;
        try {
            response = call.execute();
        } catch (Exception error) {
            if (download == call) {
                download = null;
            }
            throw error;
        }
        try {
            if (response.body() == null) {
                throw new IOException("Missing update body");
            }
            // A response that repeats any of these headers is rejected instead of picking one
            // value.
            for (String name : new String[] {"Content-Range", "Content-Length", "Content-Encoding", "ETag"}) {
                if (response.headers(name).size() > 1) {
                    throw new SecurityException("Ambiguous update headers");
                }
            }
            negotiated = response.protocol().toString();
            // The response now belongs to the caller, which must run the close action to release
            // the body and clear download.
            return new UpdateFileStore.Response(response.body().byteStream(), response.code(), response.body().contentLength(), response.header("Content-Range"), response.header("ETag"), response.header("Content-Encoding"), () -> {
                response.close();
                if (download == call) {
                    download = null;
                }
            });
        } catch (Exception error) {
            response.close();
            if (download == call) {
                download = null;
            }
            throw error;
        }
    }

    void cancel() {
        Call call = download;
        if (call != null) {
            call.cancel();
        }
    }

    String protocol() {
        return negotiated;
    }

    private static OkHttpClient createClient(String endpoint) throws MalformedURLException {
        OkHttpClient.Builder client = new OkHttpClient.Builder()
            .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.MINUTES);
        // Hosts recognised by PublicServerTls get its socket factory and trust manager; other
        // hosts use the platform defaults.
        if (PublicServerTls.isHost(new URL(endpoint).getHost())) {
            client.sslSocketFactory(PublicServerTls.socketFactory(), PublicServerTls.trustManager());
        }
        return client.build();
    }
}
