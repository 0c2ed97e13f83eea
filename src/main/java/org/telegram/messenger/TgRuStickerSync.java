/*
 * Copies sticker sets installed on official Telegram accounts to each tg.ru target account by
 * sending a custom request naming the set's short name, one request at a time. drain pairs each
 * activated official account's image sets with each target account and skips keys already recorded
 * in shared preferences or held in deferred. It sends the first remaining job. complete records
 * success, or defers the key for a delay, then clears running and schedules drain again. drain
 * runs only on the UI thread, posted from sticker-set loads, account readiness and completions.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;


import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.telegram.owpengram.OwpengramServer;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public final class TgRuStickerSync {
    /**
     * One import: the target account and owner, the source set's short name, and its installation
     * key.
     */
    static final class Job {
        final int account;
        final long owner;
        final String name;
        final String key;

        Job(int account, long owner, TLRPC.StickerSet set) {
            this.account = account;
            this.owner = owner;
            name = set.short_name;
            // The key includes set.hash, so a changed set gets a new key and is imported again;
            // installationKey(42, "Cats", 7) gives "42:cats:7".
            key = installationKey(owner, name, set.hash);
        }
    }

    /**
     * Serialized by hand as a constructor id, a method name and a JSON payload; the reply is
     * parsed as dataJSON.
     */
    static final class Request extends TLObject {
        String name;

        @Override
        public void serializeToStream(OutputSerializedData stream) {
            // bots.sendCustomRequest
            stream.writeInt32(-1440257555);
            stream.writeString("tg.stickers.import");
            TLRPC.TL_dataJSON data = new TLRPC.TL_dataJSON();
            JSONObject json = new JSONObject();
            try {
                json.put("name", name);
            } catch (Exception ignored) {
            }
            data.data = json.toString();
            data.serializeToStream(stream);
        }

        @Override
        public TLObject deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
            return TLRPC.TL_dataJSON.TLdeserialize(stream, constructor, exception);
        }
    }

    /**
     * Keys waiting out a retry delay; drain treats them as installed until their timer removes
     * them.
     */
    private static final HashSet<String> deferred = new HashSet<>();
    /**
     * True while a send is outstanding; drain returns early meanwhile.
     */
    private static boolean running;
    private static final Runnable resume = TgRuStickerSync::drain;

    private TgRuStickerSync() {
    }

    static String installationKey(long owner, String shortName, int hash) {
        return owner + ":" + shortName.toLowerCase(Locale.ROOT) + ":" + hash;
    }

    static ArrayList<TLRPC.StickerSet> eligible(ArrayList<TLRPC.TL_messages_stickerSet> sets) {
        ArrayList<TLRPC.StickerSet> out = new ArrayList<>();
        HashSet<String> names = new HashSet<>();
        for (TLRPC.TL_messages_stickerSet item : sets) {
            TLRPC.StickerSet set = item == null ? null : item.set;
            if (set == null || set.archived || set.masks || set.emojis || set.short_name == null ||
                !set.short_name.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) {
                continue;
            }
            // Case-insensitive deduplication keeps the first spelling: of "Cats" and "cats", only
            // "Cats" is kept.
            if (names.add(set.short_name.toLowerCase(Locale.ROOT))) {
                out.add(set);
            }
        }
        return out;
    }

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("tg_ru_sticker_sync", Context.MODE_PRIVATE);
    }

    static boolean target(int account, long owner) {
        // A target is an activated account on a tg.ru server whose current user is still owner;
        // owner 0 never matches.
        return owner != 0 && UserConfig.getInstance(account).isClientActivated() &&
            UserConfig.getInstance(account).getClientUserId() == owner &&
            OwpengramServer.isTgRuId(OwpengramServers.getServerIdForAccount(account));
    }

    public static void onStickerSetsLoaded(int account, int type) {
        // Only image sticker loads on activated accounts restart the cache and the import queue.
        if (type == MediaDataController.TYPE_IMAGE && UserConfig.getInstance(account).isClientActivated()) {
            TgRuStickerCache.refresh(account);
            AndroidUtilities.runOnUIThread(resume);
        }
    }

    public static void onAccountReady(int account) {
        // Continues only for an activated account that is official Telegram or a tg.ru target.
        if (!UserConfig.getInstance(account).isClientActivated() ||
            (!OwpengramServers.serverIsOfficialTelegram(account) && !target(account, UserConfig.getInstance(account).getClientUserId()))) {
            return;
        }
        AndroidUtilities.runOnUIThread(() -> {
            for (int i = 0; i < UserConfig.MAX_ACCOUNT_COUNT; i++) {
                if (UserConfig.getInstance(i).isClientActivated() && OwpengramServers.serverIsOfficialTelegram(i)) {
                    MediaDataController.getInstance(i).loadStickers(MediaDataController.TYPE_IMAGE, false, true);
                }
            }
            drain();
        });
    }

    /**
     * Sets form the outer loop and targets the inner one; scheduled drops the same key coming from
     * a second official account.
     */
    static void appendJobs(ArrayList<TLRPC.TL_messages_stickerSet> sets, int[] accounts, long[] owners,
                           Predicate<String> installed, ArrayList<Job> target, HashSet<String> scheduled) {
        for (TLRPC.StickerSet set : eligible(sets)) {
            for (int i = 0; i < accounts.length; i++) {
                Job job = new Job(accounts[i], owners[i], set);
                if (!installed.test(job.key) && scheduled.add(job.key)) {
                    target.add(job);
                }
            }
        }
    }

    // Imports sticker sets of official Telegram accounts into tg.ru accounts, one set at a time.
    private static void drain() {
        if (running) {
            return;
        }
        SharedPreferences preferences = preferences();
        ArrayList<Integer> accounts = new ArrayList<>();
        for (int i = 0; i < UserConfig.MAX_ACCOUNT_COUNT; i++) {
            if (target(i, UserConfig.getInstance(i).getClientUserId())) {
                accounts.add(i);
            }
        }
        int[] accountIds = new int[accounts.size()];
        long[] owners = new long[accounts.size()];
        // owners runs parallel to accountIds, one user id per target account.
        for (int i = 0; i < accounts.size(); i++) {
            accountIds[i] = accounts.get(i);
            owners[i] = UserConfig.getInstance(accountIds[i]).getClientUserId();
        }
        ArrayList<Job> jobs = new ArrayList<>();
        HashSet<String> scheduled = new HashSet<>();
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (UserConfig.getInstance(account).isClientActivated() && OwpengramServers.serverIsOfficialTelegram(account)) {
                appendJobs(MediaDataController.getInstance(account).getStickerSets(MediaDataController.TYPE_IMAGE), accountIds, owners,
                    key -> preferences.getBoolean(key, false) || deferred.contains(key), jobs, scheduled);
            }
        }
        // Only the first job is sent; the rest are rebuilt by the drain that follows its
        // completion. With no jobs, running stays false.
        if (!jobs.isEmpty()) {
            Job job = jobs.get(0);
            running = true;
            send(job.account, job.owner, job.name, job.key);
        }
    }

    private static void send(int account, long owner, String shortName, String key) {
        Request request = new Request();
        request.name = shortName;
        // done lets only the first of timeout and finish call complete.
        AtomicBoolean done = new AtomicBoolean();
        AtomicBoolean imported = new AtomicBoolean();
        AtomicInteger requestId = new AtomicInteger();
        Runnable timeout = () -> {
            if (!done.compareAndSet(false, true)) {
                return;
            }
            ConnectionsManager.getInstance(account).cancelRequest(requestId.get(), true);
            // The retry delay is 10 seconds if the server already reported an import, otherwise
            // one hour.
            complete(account, owner, key, false, imported.get() ? 10_000L : 60L * 60L * 1000L);
        };
        Consumer<Boolean> finish = result -> {
            if (!done.compareAndSet(false, true)) {
                return;
            }
            AndroidUtilities.cancelRunOnUIThread(timeout);
            complete(account, owner, key, result, imported.get() ? 10_000L : 60L * 60L * 1000L);
        };
        // The request is abandoned after 200 seconds without a result.
        AndroidUtilities.runOnUIThread(timeout, 200_000);
        requestId.set(ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // A reply arriving after the timeout already fired is ignored.
            if (done.get()) {
                return;
            }
            long setId = 0;
            if (error == null && response instanceof TLRPC.TL_dataJSON) {
                try {
                    JSONObject json = new JSONObject(((TLRPC.TL_dataJSON) response).data);
                    // Success needs no "error" key and a positive "count"; a missing or unparsable
                    // "id" leaves setId at 0 and counts as failure.
                    if (!json.has("error") && json.optInt("count") > 0) {
                        setId = Long.parseLong(json.getString("id"));
                    }
                } catch (Exception ignored) {
                }
            }
            // Also fails if the account stopped being a target while the request was running.
            if (setId == 0 || !target(account, owner)) {
                finish.accept(false);
                return;
            }
            // Marks the server as having accepted the import, so a later failure is retried after
            // 10 seconds instead of an hour.
            imported.set(true);
            MediaDataController controller = MediaDataController.getInstance(account);
            long installedSetId = setId;
            // Reloads image sets and succeeds only if the reported set id now appears with at
            // least one document.
            controller.loadStickers(MediaDataController.TYPE_IMAGE, false, true, true, remote ->
                AndroidUtilities.runOnUIThread(() -> finish.accept(controller.getStickerSets(MediaDataController.TYPE_IMAGE).stream().anyMatch(set ->
                    set != null && set.set != null && set.set.id == installedSetId &&
                        !set.documents.isEmpty()))));
        })));
    }

    private static void complete(int account, long owner, String key, boolean success, long delay) {
        // Success is stored only while the account is still a target; otherwise the key is
        // deferred like a failure.
        if (target(account, owner) && success) {
            preferences().edit().putBoolean(key, true).apply();
        } else {
            deferred.add(key);
            AndroidUtilities.runOnUIThread(() -> {
                deferred.remove(key);
                drain();
            }, delay);
        }
        running = false;
        // The next drain excludes the key just handled, because it is now stored or deferred.
        AndroidUtilities.runOnUIThread(resume, 250L);
    }
}
