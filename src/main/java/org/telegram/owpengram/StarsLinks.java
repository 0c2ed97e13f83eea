/*
 * Picks the Stars terms link for an account, maps two payment error codes to localized text, and
 * opens the terms in the system browser. termsUrl returns a fixed link when TgRuBootstrap.matches
 * the account's server, otherwise the server-supplied URL.
 */
package org.telegram.owpengram;

import android.content.Context;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.browser.Browser;

public abstract class StarsLinks {

    public static String termsUrl(int account, String serverTermsUrl) {
        OwpengramServer server = OwpengramServers.getServerForAccount(account);
        if (TgRuBootstrap.matches(server)) {
            return "https://legal.example/terms/stars";
        }
        return serverTermsUrl;
    }

    public static String paymentError(String error) {
        if ("PAYMENT_IN_PROGRESS".equals(error)) {
            return LocaleController.getString(R.string.StarsPaymentInProgress);
        }
        if ("PAYMENT_PROVIDER_UNAVAILABLE".equals(error)) {
            return LocaleController.getString(R.string.StarsProviderUnavailable);
        }
        // Any other code, including null, is returned unchanged.
        return error;
    }

    public static void openTerms(Context context, int account, String serverTermsUrl) {
        Browser.openUrlInSystemBrowser(context, termsUrl(account, serverTermsUrl));
    }

}
