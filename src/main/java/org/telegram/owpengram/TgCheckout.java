/*
 * Decides whether an account's server gets the external shop checkout and builds the shop link for
 * it. supports() maps the account's server id: "tg-ru" is accepted; null, "telegram" and
 * "owpengram" are rejected; any other id is accepted only when its server settings pass
 * TgRuBootstrap.matches. url() returns null for unsupported accounts or unknown kinds, and open()
 * launches the browser only when a link was built.
 */
package org.telegram.owpengram;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.browser.Browser;

public abstract class TgCheckout {
    public static boolean supports(int account) {
        String id = OwpengramServers.getServerIdForAccount(account);
        if ("tg-ru".equals(id)) {
            return true;
        }
        if (id == null || "telegram".equals(id) || "owpengram".equals(id)) {
            return false;
        }
        return TgRuBootstrap.matches(OwpengramServers.getServerById(id));
    }

    /**
     * Quantity is clamped to at least 1, so 0 becomes "1". lang is "ru" only for a Russian locale
     * and "en" otherwise. The username is added only when the user has a public one.
     */
    public static String url(int account, String kind, long quantity) {
        if (!supports(account) || !("stars".equals(kind) || "premium".equals(kind)
                || "premium_plus".equals(kind) || "business".equals(kind))) {
            return null;
        }
        Uri.Builder builder = Uri.parse("https://server.example/shop").buildUpon()
                .appendQueryParameter("buy", kind)
                .appendQueryParameter("quantity", Long.toString(Math.max(1L, quantity)))
                .appendQueryParameter("lang", LocaleController.getInstance().getCurrentLocale()
                        .getLanguage().equals("ru") ? "ru" : "en");
        String username = UserObject.getPublicUsername(UserConfig.getInstance(account).getCurrentUser());
        if (!TextUtils.isEmpty(username)) {
            builder.appendQueryParameter("username", username);
        }
        return builder.build().toString();
    }

    public static void open(Context context, int account, String kind, long quantity) {
        String url = url(account, kind, quantity);
        if (url != null) {
            Browser.openUrl(context, url);
        }
    }
}
