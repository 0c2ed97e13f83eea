/*
 * Keeps one instance per account with that account's installed sticker and emoji sets by type, its
 * featured emoji sets, its saved drafts and its voice drafts, and turns markdown and spans into
 * message entities. A sticker load starts in loadStickers on the UI thread; requestStickers
 * fetches the list and then each set in full, and finishStickers stores the result, answers the
 * waiting callbacks and starts any load queued behind it. The loading and scheduled maps, keyed by
 * type, carry the callbacks between these steps. getEntities runs the markdown passes from
 * code-like markers to plain ones, so later passes can skip text already marked as code.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Per account: the installed sticker and emoji sets and the featured emoji sets loaded from the
 * server, the message drafts of each dialog, and markdown and spans turned into message entities.
 */
public class MediaDataController {
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_EMOJIPACKS = 5;

    /**
     * Indexed by account number; an account outside 0 to MAX_ACCOUNT_COUNT - 1 throws, and the
     * synchronized getInstance creates each entry at most once.
     */
    private static final MediaDataController[] instances = new MediaDataController[UserConfig.MAX_ACCOUNT_COUNT];
    private final int currentAccount;
    // Sticker state is touched on the UI thread only; published lists are never changed afterwards.
    private final HashMap<Integer, ArrayList<TLRPC.TL_messages_stickerSet>> stickerSets = new HashMap<>();
    /**
     * A type is a key here while its load runs, mapped to the callbacks waiting on it; scheduled
     * holds the callbacks for one more load that starts when it ends.
     */
    private final HashMap<Integer, ArrayList<Consumer<ArrayList<TLRPC.TL_messages_stickerSet>>>> loading = new HashMap<>();
    private final HashMap<Integer, ArrayList<Consumer<ArrayList<TLRPC.TL_messages_stickerSet>>>> scheduled = new HashMap<>();
    /**
     * Replaced as a whole rather than changed, so getFeaturedEmojiSets can return the current
     * reference at once.
     */
    private volatile ArrayList<TLRPC.StickerSetCovered> featuredEmojiSets = new ArrayList<>();
    private boolean featuredLoading, featuredLoaded;
    /**
     * The user id the cached sets belong to; when the logged-in user differs, loadStickers drops
     * every cache.
     */
    private long stickersOwner;
    /**
     * Null until drafts() first reads them from preferences.
     */
    private HashMap<String, TLRPC.DraftMessage> drafts;
    private final HashMap<String, DraftVoice> draftVoices = new HashMap<>();

    /** A recorded voice message kept as a dialog's draft. */
    public static class DraftVoice {
        public String path;
        public long recordTimeMs;
        public byte[] waveform;
    }

    private MediaDataController(int account) {
        currentAccount = account;
    }

    public static synchronized MediaDataController getInstance(int account) {
        if (instances[account] == null) instances[account] = new MediaDataController(account);
        return instances[account];
    }

    /** The installed sets of a type as last loaded; the first call starts loading them. */
    public ArrayList<TLRPC.TL_messages_stickerSet> getStickerSets(int type) {
        ArrayList<TLRPC.TL_messages_stickerSet> sets = stickerSets.get(type);
        // Missing sets, or sets of another user, give a fresh empty list while the load runs in
        // the background.
        if (sets == null || stickersOwner != UserConfig.getInstance(currentAccount).getClientUserId()) {
            loadStickers(type, true, false);
            return new ArrayList<>();
        }
        return sets;
    }

    /** The featured emoji sets as last loaded; the first call starts loading them. */
    public ArrayList<TLRPC.StickerSetCovered> getFeaturedEmojiSets() {
        // The check and the request run later on the UI thread, so the first call returns the
        // empty list.
        AndroidUtilities.runOnUIThread(() -> {
            if (featuredLoaded || featuredLoading || !UserConfig.getInstance(currentAccount).isClientActivated()) return;
            featuredLoading = true;
            long owner = UserConfig.getInstance(currentAccount).getClientUserId();
            ConnectionsManager.getInstance(currentAccount).sendRequest(new TLRPC.TL_messages_getFeaturedEmojiStickers(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                featuredLoading = false;
                // featuredLoading is cleared before the checks, so after an error or a user change
                // a later call can try again.
                if (!(response instanceof TLRPC.messages_FeaturedStickers) || owner != UserConfig.getInstance(currentAccount).getClientUserId()) return;
                featuredEmojiSets = new ArrayList<>(((TLRPC.messages_FeaturedStickers) response).sets);
                featuredLoaded = true;
            }));
        });
        return featuredEmojiSets;
    }

    public void loadStickers(int type, boolean cache, boolean force) {
        loadStickers(type, cache, force, false, null);
    }

    /**
     * Loads the installed sets of a type with their documents. Unless forced, sets already loaded
     * are answered at once. While a load runs, callers join it; with scheduleIfLoading a fresh
     * load follows it instead. onFinish gets the resulting list on the UI thread.
     */
    public void loadStickers(int type, boolean cache, boolean force, boolean scheduleIfLoading, Consumer<ArrayList<TLRPC.TL_messages_stickerSet>> onFinish) {
        AndroidUtilities.runOnUIThread(() -> {
            long owner = UserConfig.getInstance(currentAccount).getClientUserId();
            // The account now has another user: sets and featured sets of the old one are dropped
            // before any callback can see them.
            if (stickersOwner != owner) {
                stickersOwner = owner;
                stickerSets.clear();
                featuredEmojiSets = new ArrayList<>();
                featuredLoaded = false;
            }
            ArrayList<Consumer<ArrayList<TLRPC.TL_messages_stickerSet>>> running = loading.get(type);
            // A load of this type is running: the caller joins it, or with scheduleIfLoading
            // queues a fresh one; computeIfAbsent creates the queue even with no onFinish, so the
            // extra load still happens.
            if (running != null) {
                if (scheduleIfLoading) {
                    ArrayList<Consumer<ArrayList<TLRPC.TL_messages_stickerSet>>> next = scheduled.computeIfAbsent(type, t -> new ArrayList<>());
                    if (onFinish != null) next.add(onFinish);
                } else if (onFinish != null) {
                    running.add(onFinish);
                }
                return;
            }
            ArrayList<TLRPC.TL_messages_stickerSet> current = stickerSets.get(type);
            if (current != null && !force) {
                if (onFinish != null) onFinish.accept(current);
                return;
            }
            ArrayList<Consumer<ArrayList<TLRPC.TL_messages_stickerSet>>> callbacks = new ArrayList<>();
            if (onFinish != null) callbacks.add(onFinish);
            // Registered before the request, so calls arriving meanwhile join this load.
            loading.put(type, callbacks);
            requestStickers(type, owner);
        });
    }

    private void requestStickers(int type, long owner) {
        ConnectionsManager connections = ConnectionsManager.getInstance(currentAccount);
        // Emoji packs and the other types are listed by different requests; each listed set is
        // then fetched in full below.
        org.telegram.tgnet.TLObject request = type == TYPE_EMOJIPACKS ? new TLRPC.TL_messages_getEmojiStickers() : new TLRPC.TL_messages_getAllStickers();
        connections.sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof TLRPC.messages_AllStickers)) {
                finishStickers(type, owner, null);
                return;
            }
            ArrayList<TLRPC.StickerSet> sets = ((TLRPC.messages_AllStickers) response).sets;
            // Each full set is stored at its list index, so the server's order holds whatever
            // order replies come in. left counts the replies outstanding: with 3 sets answered as
            // 2, 0, 1 it falls 2, 1, 0, and only the last reply goes on.
            TLRPC.TL_messages_stickerSet[] full = new TLRPC.TL_messages_stickerSet[sets.size()];
            int[] left = {sets.size()};
            boolean[] failed = {false};
            // With no sets the loop sends nothing, so the load has to finish here or its callbacks
            // would never run.
            if (sets.isEmpty()) finishStickers(type, owner, new ArrayList<>());
            for (int i = 0; i < sets.size(); i++) {
                int index = i;
                TLRPC.TL_messages_getStickerSet get = new TLRPC.TL_messages_getStickerSet();
                TLRPC.TL_inputStickerSetID input = new TLRPC.TL_inputStickerSetID();
                input.id = sets.get(i).id;
                input.access_hash = sets.get(i).access_hash;
                get.stickerset = input;
                connections.sendRequest(get, (set, setError) -> AndroidUtilities.runOnUIThread(() -> {
                    if (set instanceof TLRPC.TL_messages_stickerSet) full[index] = (TLRPC.TL_messages_stickerSet) set;
                    else failed[0] = true;
                    if (--left[0] > 0) return;
                    // One missing set fails the whole load; null keeps the previous list.
                    if (failed[0]) {
                        finishStickers(type, owner, null);
                        return;
                    }
                    ArrayList<TLRPC.TL_messages_stickerSet> result = new ArrayList<>();
                    for (TLRPC.TL_messages_stickerSet item : full) if (item != null) result.add(item);
                    finishStickers(type, owner, result);
                }));
            }
        }));
    }

    /** result is null when the list could not be loaded; the previous list then stays. */
    private void finishStickers(int type, long owner, ArrayList<TLRPC.TL_messages_stickerSet> result) {
        ArrayList<Consumer<ArrayList<TLRPC.TL_messages_stickerSet>>> callbacks = loading.remove(type);
        // The result is stored only when it was loaded for the user still logged in and still
        // owning the cache; a stale result is dropped, yet the callbacks below still run.
        boolean current = owner == UserConfig.getInstance(currentAccount).getClientUserId() && owner == stickersOwner;
        if (current && result != null) {
            stickerSets.put(type, result);
            for (TLRPC.TL_messages_stickerSet set : result) {
                // Each emoji document is handed to the animated emoji document fetcher of this
                // account.
                if (type == TYPE_EMOJIPACKS) for (TLRPC.Document document : set.documents) org.telegram.ui.Components.AnimatedEmojiDrawable.getDocumentFetcher(currentAccount).putDocument(document);
            }
        }
        ArrayList<TLRPC.TL_messages_stickerSet> sets = stickerSets.get(type);
        // Callbacks get the stored list, not result, so after a failure they see the previous
        // list, or an empty one.
        if (callbacks != null) for (Consumer<ArrayList<TLRPC.TL_messages_stickerSet>> callback : callbacks) callback.accept(sets == null ? new ArrayList<>() : sets);
        // TgRuStickerSync hears only of stored results.
        if (current && result != null) TgRuStickerSync.onStickerSetsLoaded(currentAccount, type);
        // The queued callbacks become the new load's callbacks, and it runs for the user logged in
        // now.
        ArrayList<Consumer<ArrayList<TLRPC.TL_messages_stickerSet>>> next = scheduled.remove(type);
        if (next != null) {
            loading.put(type, next);
            requestStickers(type, UserConfig.getInstance(currentAccount).getClientUserId());
        }
    }

    private SharedPreferences draftPreferences() {
        // One preferences file per account, named by its number.
        return ApplicationLoader.applicationContext.getSharedPreferences("drafts" + currentAccount, Context.MODE_PRIVATE);
    }

    private HashMap<String, TLRPC.DraftMessage> drafts() {
        if (drafts == null) {
            drafts = new HashMap<>();
            // Each value is a hex string of a serialized draft whose first int32 is its
            // constructor; a value that fails to read, including one that is not a string, is
            // logged and skipped.
            for (java.util.Map.Entry<String, ?> entry : draftPreferences().getAll().entrySet()) {
                try {
                    SerializedData data = new SerializedData(Utilities.hexToBytes((String) entry.getValue()));
                    TLRPC.DraftMessage draft = TLRPC.DraftMessage.TLdeserialize(data, data.readInt32(false), false);
                    if (draft != null) drafts.put(entry.getKey(), draft);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
        }
        return drafts;
    }

    private String draftKey(long dialogId, long threadId) {
        // The client user id in the key keeps drafts of different users of the same account apart,
        // e.g. "123_-100_0" for user 123, dialog -100, no thread.
        return UserConfig.getInstance(currentAccount).getClientUserId() + "_" + dialogId + "_" + threadId;
    }

    /** The saved draft of a dialog (or of a thread in it), or null. */
    public synchronized TLRPC.DraftMessage getDraft(long dialogId, long threadId) {
        return drafts().get(draftKey(dialogId, threadId));
    }

    /** Keeps a recorded voice message as the dialog's draft, or drops it when draft is null. */
    public synchronized void pushDraftVoiceMessage(long dialogId, long threadId, DraftVoice draft) {
        String key = draftKey(dialogId, threadId);
        // Voice drafts live only in memory; nothing here writes them to preferences.
        if (draft == null) draftVoices.remove(key);
        else draftVoices.put(key, draft);
    }

    /** Marks a markdown region; replaced by an entity of its kind. */
    private static final class Mark {
        final int kind;

        Mark(int kind) {
            this.kind = kind;
        }
    }

    private static final int BOLD = 0, ITALIC = 1, STRIKE = 2, CODE = 3, PRE = 4, SPOILER = 5;

    /**
     * Turns the markdown of message[0] (```pre```, `code`, **bold**, __italic__, ~~strike~~ when
     * allowStrike, ||spoiler||) and its style, underline, strike, monospace and link spans into
     * entities. message[0] is replaced by the text without the markdown markers; the entity offsets
     * refer to it.
     */
    public ArrayList<TLRPC.MessageEntity> getEntities(CharSequence[] message, boolean allowStrike) {
        ArrayList<TLRPC.MessageEntity> entities = new ArrayList<>();
        if (message == null || message[0] == null) return entities;
        SpannableStringBuilder text = new SpannableStringBuilder(message[0]);
        // ``` goes first so it is not read as three `; both code passes go before the others so
        // markdown can skip markers inside code.
        markdown(text, "```", PRE);
        markdown(text, "`", CODE);
        markdown(text, "**", BOLD);
        markdown(text, "__", ITALIC);
        if (allowStrike) markdown(text, "~~", STRIKE);
        markdown(text, "||", SPOILER);
        // Marker deletions have moved the spans with the text, so their positions are in the
        // stripped text the entity offsets must use.
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            // Spans left empty or detached give no entity.
            if (start < 0 || end <= start) continue;
            if (span instanceof Mark) {
                int kind = ((Mark) span).kind;
                add(entities, kind == BOLD ? new TLRPC.TL_messageEntityBold() : kind == ITALIC ? new TLRPC.TL_messageEntityItalic()
                        : kind == STRIKE ? new TLRPC.TL_messageEntityStrike() : kind == CODE ? new TLRPC.TL_messageEntityCode()
                        : kind == PRE ? new TLRPC.TL_messageEntityPre() : new TLRPC.TL_messageEntitySpoiler(), start, end);
            } else if (span instanceof StyleSpan) {
                int style = ((StyleSpan) span).getStyle();
                // A bold italic span gives two entities over the same range.
                if ((style & Typeface.BOLD) != 0) add(entities, new TLRPC.TL_messageEntityBold(), start, end);
                if ((style & Typeface.ITALIC) != 0) add(entities, new TLRPC.TL_messageEntityItalic(), start, end);
            } else if (span instanceof UnderlineSpan) {
                add(entities, new TLRPC.TL_messageEntityUnderline(), start, end);
            } else if (span instanceof StrikethroughSpan && allowStrike) {
                add(entities, new TLRPC.TL_messageEntityStrike(), start, end);
            } else if (span instanceof TypefaceSpan && "monospace".equals(((TypefaceSpan) span).getFamily())) {
                add(entities, new TLRPC.TL_messageEntityCode(), start, end);
            } else if (span instanceof URLSpan) {
                TLRPC.TL_messageEntityTextUrl link = new TLRPC.TL_messageEntityTextUrl();
                link.url = ((URLSpan) span).getURL();
                add(entities, link, start, end);
            }
        }
        // ArrayList.sort is stable, so entities with the same offset keep the order they were
        // found in.
        entities.sort(Comparator.comparingInt(entity -> entity.offset));
        // A plain String, so the spans do not come back to the caller.
        message[0] = text.toString();
        return entities;
    }

    private static void add(ArrayList<TLRPC.MessageEntity> entities, TLRPC.MessageEntity entity, int start, int end) {
        entity.offset = start;
        entity.length = end - start;
        entities.add(entity);
    }

    /** Replaces each marker pair around non-empty text outside code by a Mark span. */
    private static void markdown(SpannableStringBuilder text, String marker, int kind) {
        int from = 0, size = marker.length();
        while (true) {
            // Searched again each round, as the text shrinks with every matched pair.
            int start = text.toString().indexOf(marker, from);
            if (start < 0) return;
            int end = text.toString().indexOf(marker, start + size);
            if (end < 0) return;
            boolean inCode = false, startInCode = false;
            // Only code and pre Marks count: a pair touching one is not turned into an entity.
            for (Mark mark : text.getSpans(start, end + size, Mark.class)) {
                if (mark.kind == CODE || mark.kind == PRE) {
                    inCode = true;
                    if (text.getSpanStart(mark) <= start && start < text.getSpanEnd(mark)) startInCode = true;
                }
            }
            // An empty pair or one touching code is skipped. If the first marker lies outside code
            // the search goes on after the second, else just after the first. In "a**b c**" with
            // code over "a**b", the first pair starts inside code, so the search moves to 3 and
            // then matches "**c**".
            if (end == start + size || inCode) {
                from = inCode && !startInCode ? end + size : start + size;
                continue;
            }
            // The closing marker goes first so start still points at the opening one; the enclosed
            // text then spans start to end - size.
            text.delete(end, end + size);
            text.delete(start, start + size);
            text.setSpan(new Mark(kind), start, end - size, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The next search starts after the marked text, so a marker is never matched twice.
            from = end - size;
        }
    }
}
