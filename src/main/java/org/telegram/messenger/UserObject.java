package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

/**
 * Account-independent helpers over {@link TLRPC.User}: display names, usernames and kinds of user.
 */
public class UserObject {
    /** The user the server sends its service notifications from; shared with the stub server. */
    public static final long SERVICE_NOTIFICATIONS_ID = 777000L;

    public static boolean isDeleted(TLRPC.User user) {
        return user == null || user.deleted;
    }

    public static boolean isUserSelf(TLRPC.User user) {
        return user != null && user.self;
    }

    public static boolean isService(long id) {
        return id == SERVICE_NOTIFICATIONS_ID;
    }

    /** First and last name; for a user without one, the phone or the username; "Deleted Account" for a deleted user. */
    public static String getUserName(TLRPC.User user) {
        if (isDeleted(user)) return LocaleController.getString(R.string.HiddenName);
        String name = join(user.first_name, user.last_name);
        if (!name.isEmpty()) return name;
        if (!TextUtils.isEmpty(user.phone)) return "+" + user.phone;
        String username = getPublicUsername(user);
        return username != null ? "@" + username : LocaleController.getString(R.string.HiddenName);
    }

    /** The user's username: the plain one, else the first active one of {@code usernames}; null if none. */
    public static String getPublicUsername(TLRPC.User user) {
        if (user == null) return null;
        if (!TextUtils.isEmpty(user.username)) return user.username;
        if (user.usernames != null) {
            for (TLRPC.TL_username name : user.usernames) {
                if (name != null && name.active && !TextUtils.isEmpty(name.username)) return name.username;
            }
        }
        return null;
    }

    public static String getUsernameForDisplay(String username) {
        if (TextUtils.isEmpty(username)) return "";
        return username.startsWith("@") ? username : "@" + username;
    }

    static String join(String first, String last) {
        first = first != null ? first.trim() : "";
        last = last != null ? last.trim() : "";
        return first.isEmpty() ? last : last.isEmpty() ? first : first + " " + last;
    }
}
