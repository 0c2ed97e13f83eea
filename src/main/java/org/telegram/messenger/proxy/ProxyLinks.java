package org.telegram.messenger.proxy;

import java.util.regex.Pattern;

public abstract class ProxyLinks {

    private static final Pattern SETTINGS = Pattern.compile(
            "^tg:(?://)?settings/(?:data/)?proxy(?:/(?:use-for-calls|add-proxy|share-list))?/?$",
            Pattern.CASE_INSENSITIVE
    );

    public static boolean isSettings(String link) {
        return link != null && SETTINGS.matcher(link.trim()).matches();
    }
}
