/*
 * Validates a home-server host name and uses it to build a display string for usernames that lack
 * an '@'. A valid home gives "name@home", and an invalid or missing home gives "@name".
 */
package org.telegram.owpengram;

import java.util.Locale;

public abstract class FederatedUsername {

    public static String canonicalHome(String value) {
        if (value == null || value.length() > 253 || value.indexOf('.') < 1) {
            return "";
        }
        value = value.toLowerCase(Locale.ROOT);
        if (!value.matches("[a-z0-9.-]+") || value.matches("[0-9.]+")) {
            return "";
        }
        // The -1 limit keeps trailing empty labels, so "a.b." fails the empty-label check instead
        // of passing.
        String[] labels = value.split("\\.", -1);
        for (String label : labels) {
            if (label.length() == 0 || label.length() > 63 || label.charAt(0) == '-' || label.charAt(label.length() - 1) == '-') {
                return "";
            }
        }
        return value;
    }

    public static String forDisplay(String username, String homeServer) {
        if (username == null || username.isEmpty()) {
            return "";
        }
        if (username.indexOf('@') >= 0) {
            return username;
        }
        String home = canonicalHome(homeServer);
        return home.isEmpty() ? "@" + username : username + "@" + home;
    }

}
