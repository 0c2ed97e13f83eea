package org.telegram.messenger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.nearby.NearbyBusiness;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's own ad campaigns: the entries of the "client_campaigns" list in the app config of
 * the activated accounts, by placement, while they run. A subscriber (premium account or nearby
 * premium) is exempt and sees none; watchers run whenever that may have changed.
 */
public final class ClientCampaigns {
    private static final List<Runnable> watchers = new CopyOnWriteArrayList<>();

    private ClientCampaigns() {}

    public static void watch(Runnable watcher) {
        if (!watchers.contains(watcher)) watchers.add(watcher);
    }

    public static void unwatch(Runnable watcher) {
        watchers.remove(watcher);
    }

    public static void subscriptionsChanged() {
        AndroidUtilities.runOnUIThread(() -> {
            for (Runnable watcher : watchers) watcher.run();
        });
    }

    public static boolean exempt() {
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (UserConfig.getInstance(account).isClientActivated() && UserConfig.getInstance(account).isPremium()) return true;
        }
        return NearbyBusiness.premiumNearby();
    }

    /** Running campaigns for the placement, each once by id, none when exempt. */
    public static List<JSONObject> activeCampaigns(String placement) {
        List<JSONObject> result = new ArrayList<>();
        if (exempt()) return result;
        long now = System.currentTimeMillis() / 1000;
        List<String> seen = new ArrayList<>();
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (!UserConfig.getInstance(account).isClientActivated()) continue;
            JSONArray list = MessagesController.getInstance(account).getAppConfig().optJSONArray("client_campaigns");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject campaign = list.optJSONObject(i);
                if (campaign == null || !placement.equals(campaign.optString("placement"))) continue;
                long until = campaign.optLong("until");
                if (until != 0 && until <= now || campaign.optLong("start") > now) continue;
                String id = campaign.optString("id");
                if (seen.contains(id)) continue;
                seen.add(id);
                result.add(campaign);
            }
        }
        return result;
    }
}
