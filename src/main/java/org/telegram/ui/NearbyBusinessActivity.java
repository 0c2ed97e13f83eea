/*
 * Shows the subscription state of one billing account and offers ways to switch account, preview
 * Premium or Business, check the balance and renew through TgCheckout. The billing account is the
 * saved business_account preference when it is eligible, otherwise the first eligible slot in 0 to
 * 49. load() asks NearbyBusiness for the status, and the busy flag blocks repeat requests and row
 * clicks meanwhile. Every state change goes through render(), which rebuilds the whole list from
 * billingAccount, busy and error. The static openSubscription skips this screen entirely when some
 * account can check out.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.nearby.NearbyBusiness;
import org.telegram.messenger.nearby.NearbySettings;
import org.telegram.owpengram.TgCheckout;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;

/** Subscription screen: billing account choice, status and checkout. */
public final class NearbyBusinessActivity extends BaseFragment {

    private LinearLayout box;
    /**
     * -1 means no eligible account was found. The Account row then shows the sign-in text, and the
     * balance and renewal rows are left out.
     */
    private int billingAccount = -1;
    /**
     * True while a status request is in flight; it blocks row clicks and further load() calls.
     */
    private boolean busy;
    /**
     * Empty means there is no error to show. After a failed request it holds the localized failure
     * message.
     */
    private String error = "";

    /** Opens the premium preview for a checkout-capable account, or this screen when there is none. */
    public static void openSubscription(BaseFragment host, boolean business) {
        // The saved account is kept only if it is in 0 to 49, activated and supported by
        // TgCheckout; otherwise slots 0 to 49 are scanned in order. Example: saved slot 3 is
        // logged out, slot 0 is unsupported and slot 1 qualifies, so slot 1 is chosen.
        int account = NearbySettings.preferences().getInt("business_account", -1);
        if (account < 0 || account >= 50
                || !UserConfig.getInstance(account).isClientActivated()
                || !TgCheckout.supports(account)) {
            account = -1;
            for (int i = 0; i < 50; i++) {
                if (UserConfig.getInstance(i).isClientActivated() && TgCheckout.supports(i)) {
                    account = i;
                    break;
                }
            }
        }
        // With no eligible account this screen opens instead, and its Account row shows the
        // sign-in prompt.
        if (account < 0) {
            host.presentFragment(new NearbyBusinessActivity());
            return;
        }
        // Mode 1 previews Business and mode 0 previews Premium, and the preview is bound to the
        // chosen account.
        PremiumPreviewFragment preview = new PremiumPreviewFragment(business ? 1 : 0, "nearby");
        preview.setCurrentAccount(account);
        host.presentFragment(preview);
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.TgSubscriptionsTitle));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(box);
        fragmentView = scroll;
        // Without a saved preference the current account is tried before the scan.
        int saved = NearbySettings.preferences().getInt("business_account", currentAccount);
        if (eligible(saved)) {
            billingAccount = saved;
        } else {
            for (int i = 0; i < 50; i++) {
                if (eligible(i)) {
                    billingAccount = i;
                    break;
                }
            }
        }
        // The rows are drawn at once, so the screen is filled before the status arrives, and then
        // the request starts.
        render();
        load();
        return scroll;
    }

    /**
     * Applies the same test that openSubscription writes inline: the slot is in range, activated
     * and supported by TgCheckout.
     */
    private boolean eligible(int account) {
        return account >= 0 && account < 50
                && UserConfig.getInstance(account).isClientActivated()
                && TgCheckout.supports(account);
    }

    private void info(String text) {
        TextInfoPrivacyCell cell = new TextInfoPrivacyCell(getParentActivity());
        cell.setText(text);
        box.addView(cell, LayoutHelper.createLinear(-1, -2));
    }

    private void row(String title, String value, Runnable runnable) {
        TextSettingsCell cell = new TextSettingsCell(getParentActivity());
        cell.setTextAndValue(title, value, true);
        cell.setBackground(Theme.getSelectorDrawable(true));
        // Clicks are ignored while a request is running, so the account cannot change under a
        // status call in flight.
        cell.setOnClickListener(view -> {
            if (!busy) {
                runnable.run();
            }
        });
        box.addView(cell, LayoutHelper.createLinear(-1, -2));
    }

    private String status(boolean business) {
        return NearbyBusiness.statusText(billingAccount, business);
    }

    private void preview(boolean business) {
        // Without a billing account the Premium and Business rows do nothing.
        if (billingAccount < 0) {
            return;
        }
        PremiumPreviewFragment fragment = new PremiumPreviewFragment(business ? 1 : 0, "nearby");
        fragment.setCurrentAccount(billingAccount);
        presentFragment(fragment);
    }

    private void render() {
        // Skipped before createView and when the fragment has no activity, because every cell is
        // built with the activity as its context.
        if (box == null || getParentActivity() == null) {
            return;
        }
        // Every render discards and recreates all rows instead of updating existing ones.
        box.removeAllViews();
        row(LocaleController.getString(R.string.Account),
                billingAccount < 0 ? LocaleController.getString(R.string.TgSubscriptionSignIn)
                        : UserObject.getUserName(UserConfig.getInstance(billingAccount).getCurrentUser()),
                () -> {
                    // The picker lists only eligible accounts. accounts and names are filled
                    // together, so the index of the chosen item points into both lists.
                    ArrayList<Integer> accounts = new ArrayList<>();
                    ArrayList<String> names = new ArrayList<>();
                    for (int i = 0; i < 50; i++) {
                        if (eligible(i)) {
                            accounts.add(i);
                            names.add(UserObject.getUserName(UserConfig.getInstance(i).getCurrentUser()));
                        }
                    }
                    showDialog(new AlertDialog.Builder(getParentActivity())
                            .setTitle(LocaleController.getString(R.string.TgSubscriptionAccount))
                            .setItems(names.toArray(new String[0]), (dialog, which) -> {
                                billingAccount = accounts.get(which);
                                // The choice is passed to NearbyBusiness.select, and the status is
                                // loaded again for the new account.
                                NearbyBusiness.select(billingAccount);
                                load();
                            })
                            .create());
                });
        if (billingAccount >= 0) {
            row(LocaleController.getString(R.string.TgBalanceTitle), "",
                    () -> presentFragment(new TgAccountBillingActivity(billingAccount)));
        }
        row("Premium", status(false), () -> preview(false));
        info(LocaleController.getString(R.string.TgSubscriptionSeparate) + "\n"
                + LocaleController.getString(R.string.TgSubscriptionPremiumInfo));
        row("Business", status(true), () -> preview(true));
        info(LocaleController.getString(R.string.TgSubscriptionBusinessInfo));
        info(LocaleController.getString(R.string.TgSubscriptionOfflineInfo));
        if (billingAccount >= 0) {
            row(LocaleController.getString(R.string.TgSubscriptionRenewPremium), "",
                    () -> TgCheckout.open(getParentActivity(), billingAccount, "premium", 1));
            row(LocaleController.getString(R.string.TgSubscriptionRenewBusiness), "",
                    () -> TgCheckout.open(getParentActivity(), billingAccount, "business", 1));
        }
        // The error and loading notes come after the product rows, and the Refresh row is always
        // last.
        if (!error.isEmpty()) {
            info(error);
        }
        if (busy) {
            info(LocaleController.getString(R.string.Loading));
        }
        row(LocaleController.getString(R.string.TgSubscriptionRefresh), "", this::load);
    }

    private void load() {
        // With no eligible account there is nothing to request, so only the rows are drawn again.
        if (!eligible(billingAccount)) {
            render();
            return;
        }
        // Only one request runs at a time; a call made while busy is dropped.
        if (busy) {
            return;
        }
        busy = true;
        error = "";
        // Rendering before the request shows the Loading note and removes the previous error.
        render();
        NearbyBusiness.request(billingAccount, "status", new JSONObject(), (result, failure) -> {
            busy = false;
            // Every failure shows the same localized message, and the failure detail goes only to
            // the log.
            error = failure == null
                    ? "" : LocaleController.getString(R.string.TgSubscriptionLoadFailed);
            if (failure != null) {
                FileLog.e("Subscription status: " + failure);
            }
            render();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // box is set only in createView, so a resume before the view exists loads nothing. After
        // that, each resume reloads the status unless a request is already running.
        if (box != null) {
            load();
        }
    }
}
