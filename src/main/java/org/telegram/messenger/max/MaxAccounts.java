package org.telegram.messenger.max;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.Utilities;

/**
 * The stored Max accounts. The list is read once from the encrypted session file
 * ({@link MaxSessionVault}, root {"accounts": [...]}) on a background thread; watchers hear on
 * the main thread when it has loaded or changed.
 */
public final class MaxAccounts {
    private static volatile MaxAccounts instance;
    private final ArrayList<Runnable> watchers = new ArrayList<>();
    private volatile List<MaxModels.Account> accounts = Collections.emptyList();
    private volatile boolean ready;

    public static MaxAccounts get() {
        MaxAccounts local = instance;
        if (local == null) {
            synchronized (MaxAccounts.class) {
                local = instance;
                if (local == null) {
                    instance = local = new MaxAccounts();
                    local.load();
                }
            }
        }
        return local;
    }

    private void load() {
        Context context = ApplicationLoader.applicationContext;
        Utilities.globalQueue.postRunnable(() -> {
            ArrayList<MaxModels.Account> loaded = new ArrayList<>();
            try {
                JSONArray stored = new MaxSessionVault(context).read().optJSONArray("accounts");
                if (stored != null) for (int i = 0; i < stored.length(); i++) {
                    JSONObject item = stored.optJSONObject(i);
                    // An entry without a uuid or that does not parse is skipped, not the whole list.
                    if (item == null || item.optString("uuid").isEmpty()) continue;
                    try {
                        loaded.add(new MaxModels.Account(item, "offline", ""));
                    } catch (RuntimeException e) {
                        FileLog.e("max account " + i, e);
                    }
                }
            } catch (Exception e) {
                // An unreadable file leaves the list empty, so start-up still goes on.
                FileLog.e("max accounts", e);
            }
            AndroidUtilities.runOnUIThread(() -> {
                accounts = Collections.unmodifiableList(loaded);
                ready = true;
                changed();
            });
        });
    }

    /** True once the stored list has been loaded. */
    public boolean ready() {
        return ready;
    }

    public List<MaxModels.Account> accounts() {
        return accounts;
    }

    /**
     * Reopens the account's link so it follows a changed proxy choice. Stored accounts hold no
     * link of their own yet (the account engine brings them), so there is nothing to reopen.
     */
    public void reconnect(String account) {
    }

    /** Watchers run on the main thread after every change of the list. */
    public void watch(Runnable watcher) {
        if (!watchers.contains(watcher)) watchers.add(watcher);
    }

    public void unwatch(Runnable watcher) {
        watchers.remove(watcher);
    }

    private void changed() {
        for (Runnable watcher : new ArrayList<>(watchers)) watcher.run();
    }
}
