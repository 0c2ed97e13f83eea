package org.telegram.messenger.max;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.StreamingMedia;

/**
 * Streams a Max video by HTTP range requests through the account's {@link MaxProxy#client}. The
 * message carries the account, chat, message id and VIDEO attachment in its params (set by
 * {@link MaxChatSource}); a {@link Source} resolves the download URL once (op 83).
 */
public final class MaxVideoStream implements StreamingMedia.Reader {
    private static final Pattern TOTAL = Pattern.compile("bytes \\d+-\\d+/(\\d+)");

    /** One video's download URL, asked for on first use and then shared by its readers. */
    public static final class Source {
        final String account;
        private final long chat;
        private final String message;
        private final JSONObject attachment;
        private String url;

        public Source(MessageObject object) {
            java.util.Map<String, String> params = object.messageOwner.params;
            account = params == null ? "" : String.valueOf(params.get(MaxChatSource.PARAM_ACCOUNT));
            chat = parse(params == null ? null : params.get(MaxChatSource.PARAM_CHAT));
            message = params == null ? "" : String.valueOf(params.get(MaxChatSource.PARAM_MESSAGE));
            JSONObject value;
            try {
                value = new JSONObject(params == null ? "{}" : String.valueOf(params.get(MaxChatSource.PARAM_VIDEO)));
            } catch (Exception e) {
                value = new JSONObject();
            }
            attachment = value;
        }

        private static long parse(String value) {
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                return 0;
            }
        }

        /** The allowed URL of the video; waits up to 30 s for the server the first time. */
        synchronized String url() throws IOException {
            if (url != null) return url;
            JSONObject request;
            try {
                request = MaxVideo.sources(chat, message, attachment);
            } catch (IllegalArgumentException e) {
                throw new IOException("video_id", e);
            }
            CountDownLatch done = new CountDownLatch(1);
            String[] result = new String[2];
            MaxAccounts.get().query(account, MaxOps.VIDEO_SOURCES, request, (response, error) -> {
                result[0] = response == null ? "" : MaxVideo.source(response);
                result[1] = error;
                done.countDown();
            });
            try {
                if (!done.await(30, TimeUnit.SECONDS)) throw new IOException("timeout");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
            if (result[1] != null) throw new IOException(result[1]);
            if (result[0] == null || result[0].isEmpty()) throw new IOException("unavailable");
            url = result[0];
            return url;
        }
    }

    private final Source source;
    private Response response;
    private InputStream input;
    private long remaining;
    private volatile boolean closed;

    public MaxVideoStream(MessageObject message) {
        this(new Source(message));
    }

    public MaxVideoStream(Source source) {
        this.source = source;
    }

    /**
     * Starts reading at position, for length bytes or to the end when length is negative, and
     * returns how many bytes will follow.
     */
    @Override
    public synchronized long open(long position, long length) throws IOException {
        if (closed) throw new IOException("video stream closed");
        if (position < 0) throw new IOException("video range");
        release();
        String range = "bytes=" + position + "-" + (length > 0 ? Long.toString(position + length - 1) : "");
        Request request = new Request.Builder().url(source.url()).header("Range", range).build();
        Response opened = MaxProxy.client(source.account).newCall(request).execute();
        ResponseBody body = opened.body();
        if (body == null || opened.code() != 206 && opened.code() != 200) {
            opened.close();
            throw new IOException("http " + opened.code());
        }
        response = opened;
        input = body.byteStream();
        long total = -1;
        long available;
        if (opened.code() == 206) {
            Matcher matcher = TOTAL.matcher(String.valueOf(opened.header("Content-Range")));
            if (matcher.matches()) total = Long.parseLong(matcher.group(1));
            available = body.contentLength() >= 0 ? body.contentLength() : total - position;
        } else {
            // The host ignored the range: the whole file follows, so the bytes before position
            // are skipped.
            total = body.contentLength();
            for (long skip = position; skip > 0; ) {
                long skipped = input.skip(skip);
                if (skipped <= 0) {
                    if (input.read() < 0) break;
                    skipped = 1;
                }
                skip -= skipped;
            }
            available = total < 0 ? Long.MAX_VALUE : Math.max(0, total - position);
        }
        remaining = length > 0 ? Math.min(length, available) : available;
        return remaining;
    }

    @Override
    public int read(byte[] data, int offset, int size) throws IOException {
        InputStream stream;
        synchronized (this) {
            if (closed || input == null) throw new IOException("video stream closed");
            if (size == 0) return 0;
            if (remaining <= 0) return -1;
            stream = input;
        }
        int read = stream.read(data, offset, (int) Math.min(size, remaining));
        synchronized (this) {
            if (read > 0) remaining -= read;
        }
        return read;
    }

    @Override
    public void close() {
        closed = true;
        synchronized (this) {
            release();
        }
    }

    private void release() {
        if (response != null) response.close();
        response = null;
        input = null;
        remaining = 0;
    }
}
