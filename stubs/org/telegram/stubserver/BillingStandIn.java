// Stand-in for the messaging server's account billing ("tg.nearby.billing"): it never takes a payment.
package org.telegram.stubserver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account billing of the stand-in messaging server. Every balance is 0 stars and never grows:
 * {@code status} lists the plans with their {@code price_stars} and the state's {@code revision},
 * a purchase or a renewal from the balance is refused with {@code insufficient_balance}, and a
 * top-up opens an order (one per order key) whose {@code payment_status} stays {@code pending},
 * as no payment provider answers here. Its replies carry no signed time stamp.
 */
public final class BillingStandIn {
    private static final long PREMIUM_STARS = 500, BUSINESS_STARS = 1500;

    private final Map<String, JSONObject> orders = new HashMap<>();

    /** The answer to one billing call of the user; errors are top-level {@code error}s. */
    synchronized JSONObject answer(long user, JSONObject input) throws JSONException {
        JSONObject billing = input.optJSONObject("billing");
        String action = billing == null ? "" : billing.optString("action");
        JSONObject result = new JSONObject();
        switch (action) {
            case "status":
                result.put("state", state());
                break;
            case "buy":
            case "renewal":
                if (billing.optLong("revision") != 1) return new JSONObject().put("error", "conflict");
                return new JSONObject().put("error", "insufficient_balance");
            case "topup": {
                JSONObject topup = billing.optJSONObject("topup");
                String key = topup == null ? "" : topup.optString("key");
                if (key.length() != 64 || topup.optLong("amount_kopecks") < 10000) return new JSONObject().put("error", "invalid checkout request");
                JSONObject order = orders.get(key);
                if (order == null) {
                    order = new JSONObject().put("key", key).put("user", user).put("status", "open").put("payment_status", "pending")
                            .put("amount_kopecks", topup.optLong("amount_kopecks")).put("payment_url", "https://server.example/shop/pay/" + key.substring(0, 16));
                    orders.put(key, order);
                } else if (order.optLong("user") != user) {
                    return new JSONObject().put("error", "checkout request key already used");
                }
                result.put("order", order);
                break;
            }
            case "pay":
            case "payment_status": {
                JSONObject order = orders.get(billing.optString("order_key"));
                if (order == null || order.optLong("user") != user) return new JSONObject().put("error", "invalid checkout request");
                result.put("order", order);
                break;
            }
            default:
                return new JSONObject().put("error", "unsupported");
        }
        return new JSONObject().put("billing", result);
    }

    /** The top-up order under this key, or null; test code reads its payment status. */
    public synchronized JSONObject order(String key) {
        return orders.get(key);
    }

    private static JSONObject state() throws JSONException {
        JSONArray plans = new JSONArray()
                .put(new JSONObject().put("product", "premium").put("price_stars", PREMIUM_STARS).put("active", false).put("renewal", false))
                .put(new JSONObject().put("product", "business").put("price_stars", BUSINESS_STARS).put("active", false).put("renewal", false));
        return new JSONObject().put("balance_stars", 0).put("revision", 1).put("plans", plans).put("topup_enabled", true);
    }
}
