/*
 * Returns a fixed mini-app terms link when TgRuBootstrap.matches the account's server, otherwise
 * returns the caller's default URL.
 */
package org.telegram.owpengram;

public abstract class BotLegalLinks {

    public static String termsUrl(int currentAccount, String defaultUrl) {
        OwpengramServer server = OwpengramServers.getServerForAccount(currentAccount);
        if (TgRuBootstrap.matches(server)) {
            return "https://legal.example/terms/mini-apps";
        }
        return defaultUrl;
    }
}
