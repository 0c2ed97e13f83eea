/*
 * Handles requests to hide sponsored messages, and does nothing when there is no fragment with an
 * activity. hide() turns ads off for premium users and offers premium to everyone else.
 * hidePublisher() only shows the hidden bulletin for exempt clients. For all others it shows a
 * premium sheet whose subscribe action opens a premium screen on a suitable account, or a business
 * screen when no account qualifies.
 */
package org.telegram.ui.Components;

import org.telegram.messenger.ClientCampaigns;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.owpengram.OwpengramServers;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.Premium.PremiumFeatureBottomSheet;
import org.telegram.ui.NearbyBusinessActivity;
import org.telegram.ui.PremiumPreviewFragment;

public abstract class SponsoredMessageActions {
    public static void hide(BaseFragment fragment, Runnable done) {
        if (fragment == null || fragment.getParentActivity() == null) return;
        if (!fragment.getUserConfig().isPremium()) {
            // The user is shown the premium sheet and done is not run.
            fragment.showDialog(new PremiumFeatureBottomSheet(fragment, 3, true));
            return;
        }
        BulletinFactory.of(fragment).createAdReportedBulletin(LocaleController.getString(R.string.AdHidden)).show();
        // done runs only after ads have been disabled and the bulletin has been shown.
        fragment.getMessagesController().disableAds(true);
        done.run();
    }

    public static void hidePublisher(BaseFragment fragment, Runnable done) {
        if (fragment == null || fragment.getParentActivity() == null) return;
        if (ClientCampaigns.exempt()) {
            BulletinFactory.of(fragment).createAdReportedBulletin(LocaleController.getString(R.string.AdHidden)).show();
            done.run();
            return;
        }
        // On this path done is never run; only the sheet and its subscribe action follow.
        PremiumFeatureBottomSheet premium = new PremiumFeatureBottomSheet(fragment, 3, true);
        premium.setSubscribeAction(() -> {
            // Open the premium screen on the first activated account that is not on the official server
            for (int a = 0; a < 50; a++) {
                if (UserConfig.getInstance(a).isClientActivated() && !OwpengramServers.serverIsOfficialTelegram(a)) {
                    BaseFragment intro = new PremiumPreviewFragment("no_ads");
                    intro.setCurrentAccount(a);
                    fragment.presentFragment(intro);
                    return;
                }
            }
            // This is reached only when none of the account indexes 0 to 49 is both activated and
            // on a non-official server.
            fragment.presentFragment(new NearbyBusinessActivity());
        });
        fragment.showDialog(premium);
    }
}
