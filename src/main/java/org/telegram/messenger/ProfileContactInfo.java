/*
 * Formats profile contact fields: a digits-only phone number and a subtitle joining a name with an
 * @ handle.
 */
package org.telegram.messenger;

public final class ProfileContactInfo {

    private ProfileContactInfo() {
    }

    /**
     * Returns the trimmed value without one leading plus. A null, empty or non-digit value gives
     * "": " +12 34" trims to "+12 34", drops the plus to "12 34", then fails on the space.
     */
    public static String phone(String value) {
        if (value == null) {
            return "";
        }
        String phone = value.trim();
        if (phone.startsWith("+")) {
            phone = phone.substring(1);
        }
        if (phone.isEmpty()) {
            return "";
        }
        for (int i = 0; i < phone.length(); ++i) {
            char ch = phone.charAt(i);
            if (ch < '0' || ch > '9') {
                return "";
            }
        }
        return phone;
    }

    public static String subtitle(String name, String username) {
        String title = name == null ? "" : name.trim();
        String handle = username == null ? "" : username.trim();
        if (handle.isEmpty()) {
            return title;
        }
        // Name "Team" with username "team" gives "Team • @team"; without a name the result is only
        // "@team".
        return (title.isEmpty() ? "" : title + " \u2022 ") + "@" + handle;
    }
}
