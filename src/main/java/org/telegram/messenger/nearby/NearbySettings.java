/*
 * Static accessors over the "tg_nearby" SharedPreferences: visibility, power mode, background
 * flags, muting, blocking, relay, retention and consent. Setters that affect whether the
 * connection should run call refreshConnection, which asks an existing session to reapply its
 * foreground state on the UI thread. Battery level and charging state live in volatile fields fed
 * by battery() and are read only by effectiveMode().
 */
package org.telegram.messenger.nearby;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;

public abstract class NearbySettings {
    /**
     * Defaults to 100 until the first report, so automatic mode treats an unknown level as full.
     */
    private static volatile int battery = 100;
    private static volatile boolean charging;

    public static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("tg_nearby", Context.MODE_PRIVATE);
    }

    public static boolean visible() {
        return preferences().getBoolean("visible", true);
    }

    public static void setVisible(boolean value) {
        preferences().edit().putBoolean("visible", value).apply();

        refreshConnection();
    }

    public static int mode() {
        return preferences().getInt("mode", 0);
    }

    public static void setMode(int value) {
        preferences().edit().putInt("mode", value).apply();
    }

    public static int threshold() {
        // Clamped to 5..90 with default 25; a stored 100 reads as 90 and 0 as 5.
        return Math.max(5, Math.min(90, preferences().getInt("threshold", 25)));
    }

    public static void setThreshold(int value) {
        preferences().edit().putInt("threshold", value).apply();
    }

    public static void battery(int level, boolean plugged) {
        battery = level;
        charging = plugged;
    }

    /**
     * Mode 3 is automatic: it resolves to 1 when charging or above the threshold, else 0. Example:
     * battery 25, threshold 25, unplugged gives 0, since the comparison is strict.
     */
    public static int effectiveMode() {
        var mode = mode();
        if (mode == 3)
            mode = charging || battery > threshold() ? 1 : 0;
        return mode;
    }

    public static boolean rich() {
        // Only an explicit mode 2 is not rich; automatic mode never yields 2.
        return effectiveMode() != 2;
    }

    public static boolean always() {
        return preferences().getBoolean("always", false);
    }

    public static void setAlways(boolean value) {
        preferences().edit().putBoolean("always", value).apply();

        refreshConnection();
    }

    public static boolean personalReceiveBackground() {
        return preferences().getBoolean("personal_receive_background", true);
    }

    public static void setPersonalReceiveBackground(boolean value) {
        preferences().edit().putBoolean("personal_receive_background", value).apply();
        refreshConnection();
    }

    private static void refreshConnection() {
        // Does nothing when no session exists; the new value is read when one is created.
        var session = NearbySession.existing();
        if (session != null)
            AndroidUtilities.runOnUIThread(() -> session.foreground(!ApplicationLoader.mainInterfacePaused));
    }

    public static boolean allowPrivateMessages() {
        return preferences().getBoolean("allow_private_messages", true);
    }

    public static void setAllowPrivateMessages(boolean value) {
        preferences().edit().putBoolean("allow_private_messages", value).apply();

        refreshConnection();
    }

    public static boolean allowFindRequests() {
        return preferences().getBoolean("allow_find_requests", false);
    }

    public static void setAllowFindRequests(boolean value) {
        preferences().edit().putBoolean("allow_find_requests", value).apply();
        var session = NearbySession.existing();
        if (session != null) {
            // Turning find requests off also stops the finder and cancels its notifications before
            // the session refreshes.
            if (!value) {
                session.finder.stop();
                session.notifications.cancelFind();
            }
            session.foreground(!ApplicationLoader.mainInterfacePaused);
        }
    }

    public static boolean privateMuted(String userId) {
        // Muted by the permanent flag or by a timed mute still in the future; an expired timestamp
        // simply reads as unmuted and is left stored.
        return preferences().getBoolean("dm_muted_" + userId, false)
                || preferences().getLong("dm_mute_until_" + userId, 0) > System.currentTimeMillis();
    }

    public static void setPrivateMuted(String userId, boolean value) {
        // Setting the flag drops any timed mute so the explicit value decides.
        preferences().edit().putBoolean("dm_muted_" + userId, value)
                .remove("dm_mute_until_" + userId).apply();
    }

    public static void mutePrivateUntil(String userId, long timestamp) {
        // Clears the permanent flag so only the deadline applies.
        preferences().edit().putBoolean("dm_muted_" + userId, false)
                .putLong("dm_mute_until_" + userId, timestamp).apply();
    }

    public static boolean roomMuted() {
        return preferences().getBoolean("room_muted", false);
    }

    public static void setRoomMuted(boolean value) {
        preferences().edit().putBoolean("room_muted", value).apply();
    }

    public static boolean roomEvents() {
        return preferences().getBoolean("room_events", false);
    }

    public static void setRoomEvents(boolean value) {
        preferences().edit().putBoolean("room_events", value).apply();
    }

    static Set<String> blockedPeopleToken() {
        return blockedPeopleToken(preferences());
    }

    static Set<String> blockedPeopleToken(SharedPreferences values) {
        // Returns the set as SharedPreferences hands it out, for reading only; blockedPeople
        // copies it for editing.
        return values.getStringSet("blocked_people", Collections.emptySet());
    }

    public static boolean blocked(String userId) {
        return blockedPeopleToken().contains(userId);
    }

    public static Set<String> blockedPeople() {
        return new HashSet<>(preferences().getStringSet("blocked_people", Collections.emptySet()));
    }

    /**
     * Synchronized so concurrent read-modify-write calls do not lose each other's changes; a new
     * set is written rather than the one read from preferences.
     */
    public static synchronized void setBlocked(String userId, boolean value) {
        var people = blockedPeople();
        if (value)
            people.add(userId);
        else
            people.remove(userId);
        preferences().edit().putStringSet("blocked_people", people).apply();
    }

    public static boolean relay() {
        return preferences().getBoolean("relay", true);
    }

    public static void setRelay(boolean value) {
        preferences().edit().putBoolean("relay", value).apply();
    }

    public static long retention() {
        // Clamped to one hour..seven days, default one day.
        return Math.max(3_600_000, Math.min(AlarmManager.INTERVAL_DAY * 7, preferences().getLong("retention", AlarmManager.INTERVAL_DAY)));
    }

    public static void setRetention(long value) {
        preferences().edit().putLong("retention", value).apply();
    }

    public static String login() {
        // Empty when the public card has no name.
        return NearbyProfile.publicCard().optString("name");
    }

    public static boolean consent() {
        // Defaults to false, so the service and its start paths stay off until acceptConsent runs.
        return preferences().getBoolean("public_room_consent_v2", false);
    }

    public static void acceptConsent() {
        preferences().edit().putBoolean("public_room_consent_v2", true).apply();
    }
}
