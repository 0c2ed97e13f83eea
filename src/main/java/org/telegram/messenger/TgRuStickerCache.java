/*
 * Downloads the sticker documents of an account's installed image packs to disk, one file at a
 * time, while TgRuStickerSync.target accepts that account. refresh and clear create, restart or
 * drop one instance per account in a static array, and each instance owns a Queue. The Queue walks
 * the packs, asks its Backend on a background thread whether a document is already cached, and
 * starts a download only when it is not. It then waits for a fileLoaded or fileLoadFailed
 * notification naming that file before moving on. A generation counter makes a probe result that
 * arrives after refresh or stop restart the walk instead of downloading.
 */
package org.telegram.messenger;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.telegram.tgnet.TLRPC;

final class TgRuStickerCache implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Queue reaches the client only through these calls; cached must always invoke its callback,
     * because probing stays true until it does and next returns early meanwhile.
     */
    interface Backend {
        boolean currentOwner();

        void listening(boolean enabled);

        void cached(TLRPC.Document document, Consumer<Boolean> callback);

        void download(TLRPC.Document document, TLRPC.TL_messages_stickerSet set);
    }

    static final class Queue {
        private final Backend backend;
        /**
         * Copied in refresh, so later changes to the caller's list cannot shift the cursor below.
         */
        private ArrayList<TLRPC.TL_messages_stickerSet> packs = new ArrayList<>();
        /**
         * Cursor of the walk: documentIndex is the next document to look at inside
         * packs[packIndex].
         */
        private int packIndex;
        private int documentIndex;
        /**
         * Attach file name of the download being waited for; null when none is in flight.
         */
        private String pending;
        /**
         * Bumped by refresh and stop; each probe captures it and treats a changed value as stale.
         */
        private int generation;
        /**
         * True while a cached check is outstanding, so only one probe runs at a time.
         */
        private boolean probing;

        Queue(Backend backend) {
            this.backend = backend;
        }

        /**
         * Does not clear pending: if a download is in flight, next returns early and the walk
         * restarts from the first pack once that download's notification arrives.
         */
        void refresh(ArrayList<TLRPC.TL_messages_stickerSet> stickerSets) {
            packs = new ArrayList<>(stickerSets);
            packIndex = 0;
            documentIndex = 0;
            generation++;
            next();
        }

        /**
         * Clearing pending makes completed ignore late notifications for the abandoned download.
         */
        void stop() {
            generation++;
            packs.clear();
            pending = null;
            backend.listening(false);
        }

        void completed(String name) {
            // Failure and success both advance the walk, so a sticker that fails to load is
            // skipped until the next refresh.
            if (pending != null && pending.equals(name)) {
                pending = null;
                next();
            }
        }

        // Walks the packs one sticker at a time and downloads the first one that is not cached yet.
        private void next() {
            // Re-checked on every step, so a logged-out or switched account halts the walk here.
            if (!backend.currentOwner()) {
                stop();
                return;
            }
            if (probing || pending != null) {
                return;
            }
            while (packIndex < packs.size()) {
                TLRPC.TL_messages_stickerSet pack = packs.get(packIndex);
                // Unwanted packs and packs whose documents are used up both move the cursor to the
                // start of the next pack.
                if (pack == null || pack.set == null || pack.set.archived || pack.set.masks || pack.set.emojis ||
                        documentIndex >= pack.documents.size()) {
                    packIndex++;
                    documentIndex = 0;
                    continue;
                }
                // Post-increment leaves the cursor past this document before the probe returns, so
                // the next step never probes it again.
                TLRPC.Document document = pack.documents.get(documentIndex++);
                if (document == null || document.id == 0 || !MessageObject.isStickerDocument(document)) {
                    continue;
                }
                int currentGeneration = generation;
                probing = true;
                backend.cached(document, cached -> {
                    probing = false;
                    if (!backend.currentOwner()) {
                        stop();
                    } else if (currentGeneration != generation || cached) {
                        next();
                    } else {
                        // pending is set before the download starts, so the completion
                        // notification can be matched against it.
                        pending = FileLoader.getAttachFileName(document);
                        backend.listening(true);
                        backend.download(document, pack);
                    }
                });
                // The walk continues from the probe callback, not from this loop.
                return;
            }
            // All packs are consumed; observers are removed until the next refresh.
            packs.clear();
            backend.listening(false);
        }
    }

    /**
     * At most one cache per account slot, indexed by account number.
     */
    private static final TgRuStickerCache[] instances = new TgRuStickerCache[UserConfig.MAX_ACCOUNT_COUNT];

    private final int account;
    /**
     * Client user id at creation; refresh replaces the instance when the account's user differs.
     */
    private final long owner;
    private final Queue queue;
    /**
     * Mirrors the observer registration, so each observer is added and removed only once.
     */
    private boolean listening;

    private TgRuStickerCache(int account, long owner) {
        this.account = account;
        this.owner = owner;
        queue = new Queue(new Backend() {
            @Override
            public boolean currentOwner() {
                return TgRuStickerSync.target(account, owner);
            }

            @Override
            public void listening(boolean enabled) {
                setListening(enabled);
            }

            @Override
            public void cached(TLRPC.Document document, Consumer<Boolean> callback) {
                Utilities.globalQueue.postRunnable(() -> {
                    File file = FileLoader.getInstance(account).getPathToAttach(document, true);
                    // A file counts as cached when it is non-empty and, if the document declares a
                    // positive size, exactly that long; with size 0, any non-empty file is
                    // accepted.
                    boolean cached = file.isFile() && file.length() > 0 && (document.size <= 0 || file.length() == document.size);
                    AndroidUtilities.runOnUIThread(() -> callback.accept(cached));
                });
            }

            @Override
            public void download(TLRPC.Document document, TLRPC.TL_messages_stickerSet set) {
                FileLoader loader = FileLoader.getInstance(account);
                // An already running load is not started again; the queue still waits for its
                // notification.
                if (!loader.isLoadingFile(FileLoader.getAttachFileName(document))) {
                    loader.loadFile(document, set, 0, 1);
                }
            }
        });
    }

    static void refresh(int account) {
        long owner = UserConfig.getInstance(account).getClientUserId();
        TgRuStickerCache current = instances[account];
        // An instance for a different user, or for an account that is no longer a target, is
        // stopped and dropped.
        if (current != null && (current.owner != owner || !TgRuStickerSync.target(account, owner))) {
            current.queue.stop();
            instances[account] = null;
            current = null;
        }
        if (!TgRuStickerSync.target(account, owner)) {
            return;
        }
        if (current == null) {
            current = new TgRuStickerCache(account, owner);
            instances[account] = current;
        }
        // An existing instance also restarts its walk from the first pack with the fresh list.
        current.queue.refresh(MediaDataController.getInstance(account).getStickerSets(MediaDataController.TYPE_IMAGE));
    }

    static void clear(int account) {
        if (instances[account] != null) {
            instances[account].queue.stop();
            instances[account] = null;
        }
    }

    private void setListening(boolean enabled) {
        if (listening == enabled) {
            return;
        }
        listening = enabled;
        NotificationCenter center = NotificationCenter.getInstance(account);
        if (enabled) {
            center.addObserver(this, NotificationCenter.fileLoaded);
            center.addObserver(this, NotificationCenter.fileLoadFailed);
        } else {
            center.removeObserver(this, NotificationCenter.fileLoaded);
            center.removeObserver(this, NotificationCenter.fileLoadFailed);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // The first argument is taken as the file name; a missing or non-string one gives null,
        // which completed ignores.
        String location = args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
        queue.completed(location);
    }
}
