/*
 * Resolves a media document or an http(s) URL to a non-empty local file and passes it to a
 * callback. load runs on the UI thread and tries, in order, the URL as a local path, a
 * NearbyLocalDocument's own file, and both FileLoader attach paths. If none of them exists, it
 * builds an instance, subscribes it to load, failure and logout notifications, and starts an HTTP
 * or document download. didReceivedNotification matches events by key and calls finish, which runs
 * the callback once and unsubscribes everything.
 */
package org.telegram.messenger.nearby;

import java.io.File;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

/** Resolves a document or HTTP attachment to a local file, loading it when it is not present yet. */
public final class NearbyMediaAssets implements NotificationCenter.NotificationCenterDelegate {
    private final int account;
    /**
     * Client user id taken when the load starts; finish compares it with the current one, so a
     * result that arrives after the account's user changed is delivered as null.
     */
    private final long owner;
    private final TLRPC.Document document;
    private final String url;
    private final String extension;
    private final String key;
    /**
     * Set to null by finish, so repeated or late notifications can never invoke the callback a
     * second time.
     */
    private Consumer<File> completion;

    private NearbyMediaAssets(int account, TLRPC.Document document, String url, Consumer<File> completion) {
        this.account = account;
        owner = UserConfig.getInstance(account).getClientUserId();
        this.document = document;
        this.completion = completion;
        this.url = url != null && (url.startsWith("https://") || url.startsWith("http://")) ? url : null;
        // Extension for the HTTP cache path and download: "gif" only for an image/gif document,
        // otherwise "mp4", also when document is null.
        extension = document != null && "image/gif".equals(document.mime_type) ? "gif" : "mp4";
        // Compared with args[0] of every load notification: the URL for HTTP loads, otherwise the
        // document's attach file name.
        key = this.url == null ? FileLoader.getAttachFileName(document) : this.url;
    }

    /** Resolves on the UI thread; the completion receives null when the file cannot be obtained. */
    public static void load(int account, TLRPC.Document document, Object parent, String url, Consumer<File> completion) {
        AndroidUtilities.runOnUIThread(() -> {
        File file = url == null ? null : new File(url);
        if (!ready(file) && document instanceof NearbyLocalDocument) file = ((NearbyLocalDocument) document).file;
        if (!ready(file) && document != null) file = FileLoader.getInstance(account).getPathToAttach(document, true);
        if (!ready(file) && document != null) file = FileLoader.getInstance(account).getPathToAttach(document);
        if (ready(file)) {
            completion.accept(file);
            return;
        }
        NearbyMediaAssets assets = new NearbyMediaAssets(account, document, url, completion);
        if (assets.url != null) {
            File cached = ImageLoader.getHttpFilePath(assets.url, assets.extension);
            if (ready(cached)) { completion.accept(cached); return; }
        } else if (document == null || document.id == 0 || document.dc_id == 0) {
            completion.accept(null);
            return;
        }
        // Registered for both routes, so logging out ends any pending load with null.
        NotificationCenter.getInstance(account).addObserver(assets, NotificationCenter.appDidLogout);
        if (assets.url != null) {
            NotificationCenter.getGlobalInstance().addObserver(assets, NotificationCenter.httpFileDidLoad);
            NotificationCenter.getGlobalInstance().addObserver(assets, NotificationCenter.httpFileDidFailedLoad);
        } else {
            NotificationCenter.getInstance(account).addObserver(assets, NotificationCenter.fileLoaded);
            NotificationCenter.getInstance(account).addObserver(assets, NotificationCenter.fileLoadFailed);
        }
        try {
            if (assets.url != null) ImageLoader.getInstance().loadHttpFile(assets.url, assets.extension, account);
            else FileLoader.getInstance(account).loadFile(document, parent, 2, 1);
        } catch (Exception e) {
            FileLog.e(e);
            // finish removes the observers registered just above, so a failed start leaves no
            // subscriptions behind.
            assets.finish(null);
        }
        });
    }

    /**
     * Usable means a regular file with at least one byte; missing, directory or empty files all
     * fail.
     */
    private static boolean ready(File file) { return file != null && file.isFile() && file.length() > 0; }

    private void finish(File file) {
        if (completion == null) return;
        Consumer<File> old = completion;
        completion = null;
        NotificationCenter nc = NotificationCenter.getInstance(account);
        int[] ids = {
                NotificationCenter.appDidLogout,
                NotificationCenter.fileLoaded,
                NotificationCenter.fileLoadFailed
        };
        for (int id : ids) nc.removeObserver(this, id);
        int[] httpIds = {
                NotificationCenter.httpFileDidLoad,
                NotificationCenter.httpFileDidFailedLoad
        };
        for (int id : httpIds) NotificationCenter.getGlobalInstance().removeObserver(this, id);
        old.accept(owner == UserConfig.getInstance(account).getClientUserId() && ready(file) ? file : null);
    }

    @Override
    public void didReceivedNotification(int id, int classGuid, Object... args) {
        if (id == NotificationCenter.appDidLogout) {
            finish(null);
            return;
        }
        // Events for other files are ignored, as are events with no arguments; logout was handled
        // above regardless of key.
        if (args.length == 0 || !key.equals(args[0])) return;
        if (id == NotificationCenter.fileLoadFailed || id == NotificationCenter.httpFileDidFailedLoad) {
            finish(null);
            return;
        }
        // HTTP success carries the saved path in args[1]; for documents the first attach-path
        // variant is tried, then the plain one below.
        File file = url != null && args.length > 1 ? new File(args[1].toString())
                : FileLoader.getInstance(account).getPathToAttach(document, true);
        if (!ready(file) && document != null) file = FileLoader.getInstance(account).getPathToAttach(document);
        finish(file);
    }
}
