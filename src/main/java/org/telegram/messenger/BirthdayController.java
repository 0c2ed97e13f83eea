package org.telegram.messenger;

import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashMap;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

/**
 * Knows the birthdays of an account's contacts, as the server lists them, so others can tell whose
 * birthday it is now. The list is kept in the account's main settings and asked for again once a
 * day; a server that does not list birthdays leaves it empty.
 */
public class BirthdayController {
    private static final BirthdayController[] instances = new BirthdayController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int account;
    private long owner = -1;
    /** User id to {day, month}. */
    private final HashMap<Long, int[]> birthdays = new HashMap<>();
    private boolean loading;

    public static synchronized BirthdayController getInstance(int account) {
        if (instances[account] == null) instances[account] = new BirthdayController(account);
        return instances[account];
    }

    private BirthdayController(int account) {
        this.account = account;
    }

    /** Whether the user's birthday is yesterday, today or tomorrow, so any time zone is covered. */
    public boolean contains(long userId) {
        check();
        int[] date = birthdays.get(userId);
        if (date == null) return false;
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        for (int i = 0; i < 3; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            if (day.get(Calendar.DAY_OF_MONTH) == date[0] && day.get(Calendar.MONTH) + 1 == date[1]) return true;
        }
        return false;
    }

    /** Reads the stored list for the signed-in user, and asks the server when it is from another day. */
    private void check() {
        long user = UserConfig.getInstance(account).getClientUserId();
        SharedPreferences preferences = MessagesController.getInstance(account).getMainSettings();
        if (user != owner) {
            owner = user;
            birthdays.clear();
            if (preferences.getLong("birthdays_owner", 0) == user) {
                for (String entry : preferences.getString("birthdays", "").split(",")) {
                    String[] parts = entry.split(":");
                    if (parts.length != 3) continue;
                    try {
                        birthdays.put(Long.parseLong(parts[0]), new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])});
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        if (loading || !UserConfig.getInstance(account).isClientActivated() || preferences.getLong("birthdays_owner", 0) == user && preferences.getInt("birthdays_day", 0) == today()) return;
        loading = true;
        ConnectionsManager.getInstance(account).sendRequest(new TLRPC.TL_contacts_getBirthdays(), (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loading = false;
            if (UserConfig.getInstance(account).getClientUserId() != user) return;
            // A network or server failure keeps the old list for the next try; a refusal counts as
            // this day's answer, so the server is not asked on every call.
            if (response == null && (error == null || error.code < 0 || error.code >= 500)) return;
            StringBuilder stored = new StringBuilder();
            birthdays.clear();
            if (response instanceof TLRPC.TL_contacts_contactBirthdays) {
                for (TLRPC.TL_contactBirthday birthday : ((TLRPC.TL_contacts_contactBirthdays) response).contacts) {
                    birthdays.put(birthday.contact_id, new int[]{birthday.day, birthday.month});
                    if (stored.length() > 0) stored.append(',');
                    stored.append(birthday.contact_id).append(':').append(birthday.day).append(':').append(birthday.month);
                }
            }
            MessagesController.getInstance(account).getMainSettings().edit().putLong("birthdays_owner", user)
                    .putInt("birthdays_day", today()).putString("birthdays", stored.toString()).apply();
        }));
    }

    private static int today() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
    }
}
