/*
 * Provides starter reactions for accounts whose server passes OwpengramServer.isTgRuId.
 * getStarterReactions gathers free custom emoji from the emoji pack named REACTIONS_SHORT_NAME,
 * found among installed emoji packs and then featured emoji sets. It drops duplicates by id and
 * hands each kept document to the animated emoji document fetcher. On other servers the list is
 * empty and isFreeReaction is false.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedEmojiDrawable;

public final class TgRuStickerCatalog {
    public static final String REACTIONS_SHORT_NAME = "meshflux_popular_reactions";

    private TgRuStickerCatalog() {}

    public static boolean isFreeReaction(int currentAccount, TLRPC.Document document) {
        return OwpengramServer.isTgRuId(OwpengramServers.getServerIdForAccount(currentAccount)) &&
            MessageObject.isFreeEmoji(document);
    }

    public static ArrayList<TLRPC.Document> getStarterReactions(int currentAccount) {
        ArrayList<TLRPC.Document> out = new ArrayList<>();
        if (!OwpengramServer.isTgRuId(OwpengramServers.getServerIdForAccount(currentAccount))) {
            return out;
        }
        // Shared by both sources, so a document present in the installed pack and the featured set
        // appears once, in its installed-pack position.
        HashSet<Long> ids = new HashSet<>();
        MediaDataController controller = MediaDataController.getInstance(currentAccount);
        for (TLRPC.TL_messages_stickerSet set : controller.getStickerSets(MediaDataController.TYPE_EMOJIPACKS)) {
            if (set.set != null && REACTIONS_SHORT_NAME.equals(set.set.short_name)) {
                addDocuments(currentAccount, set.documents, ids, out);
            }
        }
        for (TLRPC.StickerSetCovered covered : controller.getFeaturedEmojiSets()) {
            // Only the full covered variant carries a document list; other featured entries are
            // skipped.
            if (covered instanceof TLRPC.TL_stickerSetFullCovered && covered.set != null &&
                REACTIONS_SHORT_NAME.equals(covered.set.short_name)) {
                addDocuments(currentAccount, ((TLRPC.TL_stickerSetFullCovered) covered).documents, ids, out);
            }
        }
        return out;
    }

    private static void addDocuments(int currentAccount, ArrayList<TLRPC.Document> source,
                                     HashSet<Long> ids, ArrayList<TLRPC.Document> target) {
        for (TLRPC.Document document : source) {
            // ids.add comes last, so only documents that pass the other checks are recorded, and
            // it returns false for a repeated id.
            if (document != null && document.id != 0 && MessageObject.isFreeEmoji(document) && ids.add(document.id)) {
                AnimatedEmojiDrawable.getDocumentFetcher(currentAccount).putDocument(document);
                target.add(document);
            }
        }
    }
}
