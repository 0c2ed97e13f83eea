/*
 * Keeps a per-account billing state copied from server replies and sends plan changes and wallet
 * top-ups through NearbyBusiness.request inside a "billing" envelope. Every call goes through
 * request(), which allows one request at a time per instance, refuses once the signed-in user
 * differs from the one captured at construction, and replaces the cached state with any "state"
 * object from a successful reply. Plan changes and top-ups are first saved to SharedPreferences
 * under a per-account, per-user prefix and only then sent, so retry() or resumeTopup() can resend
 * them after a failure or restart. A top-up runs in two steps: the stored top-up request, then a
 * "pay" action for the saved order key.
 */
package org.telegram.owpengram;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.nearby.NearbyBusiness;

public final class TgAccountBilling {
    /**
     * Receives either the unwrapped reply or an error code; every local failure path passes a null
     * response with a code such as "busy" or "temporary".
     */
    public interface Callback { void done(JSONObject response, String code); }

    public final int account;
    private final long owner;
    private final String prefix;
    /**
     * Last "state" object taken from a successful reply; while it is null, balance() gives 0, flag
     * checks give false and mutate() refuses with "unavailable".
     */
    private JSONObject state;
    /**
     * Set only by request() and cleared when its reply arrives, so a second call before then gets
     * "busy" instead of being queued.
     */
    private boolean busy;

    public TgAccountBilling(int account) {
        this.account = account;
        owner = UserConfig.getInstance(account).getClientUserId();
        // The user id is part of the key, so a pending change or open order saved under one login
        // is never picked up by another user in the same account slot.
        prefix = "billing_v1_" + account + "_" + owner + (laboratory() ? "_lab" : "");
    }

    private SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("account_billing", Context.MODE_PRIVATE);
    }

    public boolean busy() { return busy; }
    public JSONObject state() { return state; }
    /**
     * Takes seconds since the epoch; values at or above the threshold show the localized Lifetime
     * string instead of a medium-length date in the current locale.
     */
    public static String date(long value) {
        return value >= 253402300799L ? LocaleController.getString(R.string.Lifetime)
                : java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, LocaleController.getInstance().getCurrentLocale()).format(new Date(value * 1000L));
    }

    public boolean testPayments() {
        return state != null && state.optBoolean("test_payments");
    }
    public boolean topupEnabled() {
        return state != null && state.optBoolean("topup_enabled");
    }
    public long balance() {
        return state == null ? 0 : state.optLong("balance_stars");
    }

    /**
     * Returns the first plan whose "product" equals the argument, or an empty object, never null;
     * mutate() then fails on the missing "price_stars" and reports "temporary".
     */
    public JSONObject plan(String channel) {
        JSONArray plans = state == null ? null : state.optJSONArray("plans");
        if (plans != null) {
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.optJSONObject(i);
                if (plan != null && channel.equals(plan.optString("product"))) {
                    return plan;
                }
            }
        }
        return new JSONObject();
    }

    public boolean pending() {
        return prefs().contains(prefix + "_pending");
    }

    public void request(JSONObject payload, Callback callback) {
        if (busy) {
            callback.done(null, "busy");
            return;
        }
        // The user check and the server-support check run before busy is set, so a refused call
        // leaves no request in flight.
        if (owner != UserConfig.getInstance(account).getClientUserId() || (!laboratory() && !TgCheckout.supports(account))) {
            callback.done(null, "account_changed");
            return;
        }
        busy = true;
        Callback done = (json, error) -> {
            busy = false;
            // The user is checked again when the reply arrives; if the account switched meanwhile,
            // the reply is dropped and the cached state is not replaced.
            if (owner != UserConfig.getInstance(account).getClientUserId()) {
                callback.done(null, "account_changed");
                return;
            }
            if (error == null && json != null) {
                JSONObject billing = json.optJSONObject("state");
                if (billing != null) {
                    state = billing;
                }
            }
            callback.done(json, error);
        };
        if (laboratory()) {
            throw null;
        }
        try {
            // The payload is wrapped as {"billing": payload} and the reply is unwrapped from its
            // "billing" field; a missing field reaches the callback as a null response.
            NearbyBusiness.request(account, "billing", new JSONObject().put("billing", payload),
                (json, error) -> done.done(json == null ? null : json.optJSONObject("billing"), error));
        } catch (Exception e) {
            // Reporting through done rather than callback clears busy, so a failed send does not
            // block later requests.
            done.done(null, "temporary");
        }
    }

    /**
     * A successful status reply refreshes the cached state through request().
     */
    public void refresh(Callback callback) {
        try {
            request(new JSONObject().put("action", "status"), callback);
        } catch (Exception e) {
            callback.done(null, "temporary");
        }
    }

    /**
     * Only one plan change may be stored at a time. The server's current revision and the plan's
     * price are copied into the stored payload, and its random command id is kept with it, so
     * every resend by retry() carries the same command, revision and price.
     */
    public void mutate(String action, String plan, boolean enabled, Callback callback) {
        if (pending()) {
            callback.done(null, "pending");
            return;
        }
        if (state == null) {
            callback.done(null, "unavailable");
            return;
        }
        try {
            JSONObject pending = new JSONObject()
                .put("action", action).put("product", plan).put("enabled", enabled)
                .put("command", UUID.randomUUID().toString())
                .put("revision", state.getLong("revision"))
                .put("price_stars", plan(plan).getLong("price_stars"));
            // Written with commit() before sending; if the write fails, nothing is sent and the
            // caller gets "storage".
            if (!prefs().edit().putString(prefix + "_pending", pending.toString()).commit()) {
                callback.done(null, "storage");
                return;
            }
            retry(callback);
        } catch (Exception e) {
            callback.done(null, "temporary");
        }
    }

    /**
     * Resends the stored change unchanged. It is removed only on success or on an error listed in
     * definitive(); errors such as "temporary" or "busy" keep it for another retry.
     */
    public void retry(Callback callback) {
        try {
            request(new JSONObject(prefs().getString(prefix + "_pending", "{}")), (json, error) -> {
                if (error == null || definitive(error)) {
                    prefs().edit().remove(prefix + "_pending").commit();
                }
                callback.done(json, error);
            });
        } catch (Exception e) {
            callback.done(null, "temporary");
        }
    }

    /**
     * Errors after which the stored payload is dropped instead of resent, since sending the same
     * payload again would give the same answer.
     */
    private static boolean definitive(String error) {
        return "topup_unsupported".equals(error) || "insufficient_balance".equals(error)
            || "subscription_inactive".equals(error) || "conflict".equals(error)
            || "price_changed".equals(error) || "invalid checkout request".equals(error)
            || "checkout request key already used".equals(error);
    }

    /**
     * The amount is in whole units, 1 to 5 digits, converted to kopecks and bounded from 100 to
     * 50000 units: "250" becomes 25000 and passes, "99" becomes 9900 and fails. A null amount
     * throws and is caught as false.
     */
    public static boolean validTopup(String amount) {
        try {
            if (!amount.matches("[0-9]{1,5}")) {
                return false;
            }
            long kopecks = Long.parseLong(amount) * 100L;
            return kopecks >= 10000 && kopecks <= 5000000;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Refuses while an order key is stored. The key is two UUIDs without hyphens, 64 hex
     * characters, and is saved in the same commit as the payload, so orderKey() and the stored
     * top-up are written together.
     */
    public void topup(String amount, String email, String provider, Callback callback) {
        if (!validTopup(amount)) {
            callback.done(null, "invalid_amount");
            return;
        }
        if (!orderKey().isEmpty()) {
            callback.done(null, "pending_payment");
            return;
        }
        try {
            String key = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            JSONObject pending = new JSONObject().put("action", "topup").put("topup", new JSONObject()
                .put("test", testPayments()).put("key", key)
                .put("amount_kopecks", Long.parseLong(amount) * 100L)
                .put("email", email.trim()).put("payment_method", provider)
                .put("offer", true).put("consent", true));
            if (!prefs().edit().putString(prefix + "_topup", pending.toString())
                .putString(prefix + "_order", key).commit()) {
                callback.done(null, "storage");
                return;
            }
            resumeTopup(callback);
        } catch (Exception e) {
            callback.done(null, "temporary");
        }
    }

    /**
     * An empty string means no top-up is open.
     */
    public String orderKey() {
        return prefs().getString(prefix + "_order", "");
    }

    /**
     * Resends the stored top-up and, on success, moves straight on to payment("pay"). A definitive
     * error drops the order; any other error keeps it so this method can be called again.
     */
    public void resumeTopup(Callback callback) {
        try {
            request(new JSONObject(prefs().getString(prefix + "_topup", "{}")), (json, error) -> {
                if (error != null) {
                    if (definitive(error)) {
                        clearOrder();
                    }
                    callback.done(json, error);
                    return;
                }
                payment("pay", callback);
            });
        } catch (Exception e) {
            callback.done(null, "temporary");
        }
    }

    /**
     * The test flag is read from the stored top-up and is false when none is stored. The order is
     * dropped only when the reply's order status is "fulfilled" or "expired"; any other status, or
     * an error, keeps it.
     */
    public void payment(String type, Callback callback) {
        try {
            JSONObject request = new JSONObject().put("action", type).put("order_key", orderKey());
            boolean testOrder = new JSONObject(prefs().getString(prefix + "_topup", "{}"))
                .optJSONObject("topup") != null
                && new JSONObject(prefs().getString(prefix + "_topup", "{}"))
                .getJSONObject("topup").optBoolean("test");
            request(request.put("test", testOrder), (json, error) -> {
                JSONObject order = json == null ? null : json.optJSONObject("order");
                if (order != null && ("fulfilled".equals(order.optString("status"))
                        || "expired".equals(order.optString("status")))) clearOrder();
                callback.done(json, error);
            });
        } catch (Exception e) {
            callback.done(null, "temporary");
        }
    }

    /**
     * Removes the key and the payload together, so topup() can start a new order afterwards.
     */
    private void clearOrder() {
        prefs().edit().remove(prefix + "_order").remove(prefix + "_topup").commit();
    }

    public static boolean laboratory() { return false; }
}
