/*
 * Builds the "app version" label shown for an authorized session, reporting some Linux desktop
 * sessions as "tg-desktop-linux". A session is relabelled when its app is already named so, or
 * when platform or system mention linux but neither mentions android and the app starts with
 * "owpengram" or the version carries a gramads/grmads token.
 */
package org.telegram.messenger;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telegram.tgnet.TLRPC;

public final class ClientSessionLabel {
    private static final Pattern BUILD = Pattern.compile("\\(([0-9]+)\\)");
    private static final Pattern CAPABILITY = Pattern.compile("(?:^|\\s)(?:gramads|grmads)/[0-9]+(?:\\s|$)");

    public static String application(TLRPC.TL_authorization authorization) {
        String app = value(authorization.app_name);
        String version = value(authorization.app_version);
        String platform = value(authorization.platform).toLowerCase(Locale.ROOT);
        String system = value(authorization.system_version).toLowerCase(Locale.ROOT);
        boolean linux = (platform.contains("linux") || system.contains("linux")) && !platform.contains("android") && !system.contains("android");
        if (app.equalsIgnoreCase("tg-desktop-linux") || linux && (app.toLowerCase(Locale.ROOT).startsWith("owpengram") || CAPABILITY.matcher(version).find())) {
            Matcher build = BUILD.matcher(version);
            // group() keeps the parentheses, so "1.2 (345) gramads/1" becomes "(345)" and the
            // label "tg-desktop-linux (345)".
            if (build.find()) version = build.group();
            app = "tg-desktop-linux";
        }
        return version.isEmpty() ? app : app + " " + version;
    }

    private static String value(String text) {
        return text == null ? "" : text.trim();
    }

    private ClientSessionLabel() {}
}
