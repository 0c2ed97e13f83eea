/*
 * Decides which business data from nearby mesh peers may be used and adds the device's own
 * business flags, pin and live location to outgoing presence. The shared state lives in
 * NearbySettings preferences: blocked business accounts, the business account last seen for each
 * peer, the last pin accepted per business account with its time, and a rolling JSON history of
 * accepted greetings. readPresence stores the verified limits and the pin on the participant, and
 * sharedPin and usable later read them back. acceptGreeting screens incoming automatic greetings
 * and then rate-limits them through reserve.
 */
package org.telegram.messenger.nearby;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

public abstract class NearbyBusinessFeatures {
    /**
     * Appends the own account so each local account keeps its own pin and greeting settings under
     * separate keys.
     */
    public static String senderSetting(String name) {
        return name + "_" + NearbyBusiness.own().account;
    }
    /**
     * Without premium nearby, greetings are always received; only premium users can turn them off,
     * and the setting defaults to true.
     */
    public static boolean receiveGreetings() {
        return !NearbyBusiness.premiumNearby() || NearbySettings.preferences().getBoolean("business_receive", true);
    }
    /**
     * Pins are hidden only for premium nearby users who enabled the switch; the default is to show
     * them.
     */
    public static boolean hidePins() {
        return NearbyBusiness.premiumNearby() && NearbySettings.preferences().getBoolean("business_hide_pins", false);
    }
    public static boolean blocked(String account) {
        return NearbySettings.preferences().getStringSet("blocked_business", Collections.emptySet()).contains(account);
    }
    public static void block(String account, boolean block) {
        // Anything that is not 32 lowercase hex characters is ignored silently, so the stored set
        // holds only well-formed account ids.
        if (!account.matches("[a-f0-9]{32}")) return;
        // Copies the stored set before editing, because a set returned by getStringSet must not be
        // changed in place.
        Set<String> blocked = new HashSet<>(NearbySettings.preferences().getStringSet("blocked_business", Collections.emptySet()));
        if (block) blocked.add(account);
        else blocked.remove(account);
        NearbySettings.preferences().edit().putStringSet("blocked_business", blocked).apply();
    }
    /**
     * limits.until is in seconds while timeMillis is in milliseconds, hence the division; for
     * example until 1000 and timeMillis 999_999 gives 999 < 1000, so the business is still
     * entitled.
     */
    public static boolean entitled(NearbyBusiness.Limits limits, long timeMillis) {
        return limits.features >= 2 && limits.until > timeMillis / 1000 &&
            limits.account.matches("[a-f0-9]{32}");
    }
    /**
     * A null participant, a personal-only one, a blocked person, an unentitled business or a
     * blocked business account each make the result false.
     */
    public static boolean usable(MeshParticipant participant, long now) {
        return participant != null && !participant.personalOnly &&
            !NearbySettings.blocked(participant.id) &&
            entitled(participant.business, now) &&
            !blocked(participant.business.account);
    }
    public static void readPresence(MeshParticipant participant, JSONObject json, long now) {
        // verify receives the time in seconds, matching the unit of the limits' until.
        participant.business = NearbyBusiness.verify(json.optJSONObject("business"), participant.id, now / 1000);
        participant.businessReceive = json.optBoolean("business_receive");
        // Writes the peer's business account only when it differs from the stored one, which
        // avoids a preference write on every presence.
        if (entitled(participant.business, now) && !participant.business.account.equals(
                NearbySettings.preferences().getString("business_peer_" + participant.id, ""))) {
            NearbySettings.preferences().edit().putString(
                "business_peer_" + participant.id, participant.business.account).apply();
        }
        // business and businessReceive are set for every participant, but the pin and geo are
        // taken only from usable ones.
        if (!usable(participant, now)) return;
        String pin = json.optString("business_pin");
        if (pin.matches("[a-f0-9]{64}")) {
            String key = "business_pin_received_" + participant.business.account;
            String previous = NearbySettings.preferences().getString(key, "");
            long previousAt = NearbySettings.preferences().getLong(key + "_at", 0);
            // A repeat of the stored pin is always accepted; a different pin is accepted only once
            // ten minutes have passed since the last change for this business account. For
            // example, a change at 0 followed by a new pin at minute 5 is ignored, and a new pin
            // at minute 10 is accepted and recorded.
            if (pin.equals(previous) || now - previousAt >= 10 * 60 * 1000) {
                participant.businessPin = pin;
                if (!pin.equals(previous)) NearbySettings.preferences().edit().putString(key, pin)
                    .putLong(key + "_at", now).apply();
            }
        }
        JSONObject geo = json.optJSONObject("business_geo");
        // The geo must also end before the business entitlement does, so a location cannot outlive
        // the paid period.
        if (geo != null && validGeo(geo, now, participant.business.until)) {
            participant.businessGeo = NearbyProfile.copy(geo);
        }
    }
    /**
     * Requires finite, in-range coordinates, a 36-character track, live set, public_business
     * scope, and started > 0 and ≤ at. The at time may be at most 2 minutes ahead of now and 2
     * hours old. until must be in the future, within 8 hours of started, and not after
     * businessUntil, which is converted from seconds to milliseconds. Example: started = at = now
     * − 1h and until = now + 7h is a span of exactly 8h and passes.
     */
    public static boolean validGeo(JSONObject geo, long now, long businessUntil) {
        double lat = geo.optDouble("lat", Double.NaN);
        double lon = geo.optDouble("lon", Double.NaN);
        long until = geo.optLong("until"), started = geo.optLong("started");
        long publishedAt = geo.optLong("at");
        return Double.isFinite(lat) && Double.isFinite(lon) && Math.abs(lat) <= 90 &&
            Math.abs(lon) <= 180 &&
            geo.optString("track").matches("[a-f0-9-]{36}") &&
            geo.optBoolean("live") &&
            geo.optString("scope").equals("public_business") &&
            started > 0 && started <= publishedAt &&
            publishedAt <= now + 2 * 60 * 1000 &&
            now - publishedAt <= 2 * 60 * 60 * 1000 &&
            until > now && until - started <= 8 * 60 * 60 * 1000 &&
            until <= 1_000 * businessUntil;
    }
    public static void attachPresence(JSONObject json, JSONObject geo) throws JSONException {
        // business_receive is always sent; the pin and geo are added only for the advanced
        // business tier.
        json.put("business_receive", receiveGreetings());
        if (!NearbyBusiness.advanced()) return;
        String pin = NearbySettings.preferences().getString(senderSetting("business_pin"), "");
        if (pin.matches("[a-f0-9]{64}")) {
            json.put("business_pin", pin);
        }
        // Applies the same check receivers run, so an expired or malformed own location is not
        // broadcast.
        if (geo != null && validGeo(geo, System.currentTimeMillis(), NearbyBusiness.own().until)) {
            json.put("business_geo", geo);
        }
    }
    /**
     * The same peer and track always give the same hex SHA-256 id, so updates of one live location
     * map to one id. Every Java platform must provide SHA-256, so the checked exception is
     * rethrown unchecked.
     */
    public static String locationId(String peer, JSONObject geo) {
        try {
            return MeshMessage.hex(MessageDigest.getInstance("SHA-256")
                .digest(("geo:" + peer + ":" + geo.optString("track"))
                    .getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
    public static boolean sharedPin(NearbySession session, MeshMessage message) {
        return sharedPin(session, message.sender, message.id);
    }
    /**
     * True only when pins are not hidden globally, the participant is usable, the id equals the
     * pin taken from its presence, and this pin was not hidden individually.
     */
    public static boolean sharedPin(NearbySession session, String peer, String id) {
        MeshParticipant participant = session.participant(peer);
        return !hidePins() && usable(participant, System.currentTimeMillis()) &&
            id.equals(participant.businessPin) &&
            !NearbySettings.preferences().getBoolean("business_pin_hidden_" + id, false);
    }
    public static String greeting() {
        // Trimming means a whitespace-only greeting counts as empty.
        return NearbySettings.preferences().getString(senderSetting("business_greeting"), "").trim();
    }
    public static boolean greetingEnabled() {
        return NearbySettings.preferences().getBoolean(senderSetting("business_greeting_enabled"), false) &&
            NearbyBusiness.advanced() && !greeting().isEmpty();
    }
    /**
     * Scans only the last 16384 stored rows and keeps those whose at lies in (now − 24h, now].
     * Unparseable storage yields an empty history, which clears all limits.
     */
    private static JSONArray history(String key, long now) {
        JSONArray result = new JSONArray();
        try {
            JSONArray source = new JSONArray(NearbySettings.preferences().getString(key, "[]"));
            for (int i = Math.max(0, source.length() - 16 * 1024); i < source.length(); i++) {
                JSONObject row = source.optJSONObject(i);
                if (row != null && row.optLong("at") > now - 24 * 60 * 60 * 1000 &&
                    row.optLong("at") <= now) result.put(row);
            }
        } catch (Exception ignored) {}
        return result;
    }
    /**
     * Synchronized so the read, check and write of one key cannot interleave inside the process.
     * If the id is already recorded, the result is true only for the same account with exactOnly
     * false, so a resent message passes again. Otherwise an account that already holds another id
     * in the 24h window is refused. Example: A reserves x and gets true, x again gets true, y gets
     * false. A new row is saved with a synchronous commit, and its result is returned.
     */
    public static synchronized boolean reserve(String key, String account, String id, long now,
                                        boolean exactOnly) {
        JSONArray rows = history(key, now);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row.optString("id").equals(id)) {
                return row.optString("account").equals(account) && !exactOnly;
            }
        }
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i).optString("account").equals(account)) return false;
        }
        try {
            rows.put(new JSONObject().put("account", account).put("id", id).put("at", now));
            return NearbySettings.preferences().edit().putString(key, rows.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }
    public static boolean acceptGreeting(String peer, JSONObject envelope, long now) {
        JSONObject content = envelope.optJSONObject("content");
        // Ordinary messages without business_auto pass unchanged.
        if (content == null || !content.has("business_auto")) return true;
        NearbyBusiness.Limits limits = NearbyBusiness.verify(
            content.optJSONObject("business_auto"), peer, now / 1000);
        String text = content.optString("text");
        // Rejects greetings the user opted out of, unentitled or blocked senders, kinds other than
        // text, text over 328 code points, a malformed id, or a timestamp more than 2 minutes from
        // now.
        if (!receiveGreetings() || !entitled(limits, now) ||
            blocked(limits.account) || NearbySettings.blocked(peer) ||
            !"text".equals(content.optString("kind")) ||
            text.codePointCount(0, text.length()) > 82 * 4 ||
            !envelope.optString("id").matches("[a-f0-9-]{36}") ||
            Math.abs(now - envelope.optLong("at")) > 2 * 60 * 1000) return false;
        try {
            // Adds the auto-greeting label once, skipping text that already starts with it, and
            // drops any silent flag the sender set. A failure here is ignored, and the reservation
            // below still decides the result.
            String label = LocaleController.getString(R.string.TgNearbyAutoGreeting);
            if (!text.startsWith(label + "\n")) {
                text = label + "\n" + text;
            }
            content.remove("silent");
            content.put("text", text);
            envelope.put("text", text);
            NearbySettings.preferences().edit()
                .putString("business_peer_" + peer, limits.account)
                .apply();
        } catch (Exception ignored) {}
        // Allows at most one greeting per business account per 24 hours; keying by peer and
        // envelope id lets a retransmission of the same greeting return true again.
        return reserve("business_received_v2", limits.account,
            peer + "/" + envelope.optString("id"), now, false);
    }
}
