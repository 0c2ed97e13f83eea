package org.telegram.ui.Components;

import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

import java.util.concurrent.ConcurrentHashMap;

/** Custom emoji: the documents known per account, so an emoji can be drawn from its document id alone. */
public class AnimatedEmojiDrawable {
    private static final EmojiDocumentFetcher[] fetchers = new EmojiDocumentFetcher[UserConfig.MAX_ACCOUNT_COUNT];

    public static synchronized EmojiDocumentFetcher getDocumentFetcher(int account) {
        if (fetchers[account] == null) fetchers[account] = new EmojiDocumentFetcher();
        return fetchers[account];
    }

    /** The known document of an emoji id, or null. */
    public static TLRPC.Document findDocument(int account, long documentId) {
        return getDocumentFetcher(account).documents.get(documentId);
    }

    public static class EmojiDocumentFetcher {
        private final ConcurrentHashMap<Long, TLRPC.Document> documents = new ConcurrentHashMap<>();

        public void putDocument(TLRPC.Document document) {
            if (document != null && document.id != 0) documents.put(document.id, document);
        }
    }
}
