/*
 * Shows a one-screen subscription offer whose explanatory text, button label and checkout product
 * all depend on the stored type. Type 1 selects business, and every other value behaves as
 * premium. The button is live only when TgCheckout.supports accepts the current account. When it
 * is live, a tap hands off to TgCheckout.open with the product name. The screen keeps no other
 * state and needs no call order beyond the normal fragment lifecycle.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.owpengram.TgCheckout;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * What a subscription gives, for the current account: type 0 premium (also when opened for a
 * feature by source name), type 1 business. Subscribing goes through the server's checkout.
 */
public class PremiumPreviewFragment extends BaseFragment {
    /**
     * Only a value of exactly 1 switches the text, the label and the product name to business; 0
     * and any other number give premium.
     */
    private final int type;

    /**
     * Delegates with type 0, so opening by source name alone always shows the premium variant.
     */
    public PremiumPreviewFragment(String source) {
        this(0, source);
    }

    /**
     * Only the type is kept on the instance, and later behaviour reads nothing else from the
     * arguments.
     */
    public PremiumPreviewFragment(int type, String source) {
        this.type = type;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.TgSubscriptionsTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only id -1, the back arrow set just above, is handled; any other menu id does
                // nothing.
                if (id == -1) finishFragment();
            }
        });
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        box.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(16), AndroidUtilities.dp(21), AndroidUtilities.dp(16));
        TextView info = new TextView(context);
        info.setTextSize(16);
        info.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        info.setText(LocaleController.getString(type == 1 ? R.string.TgSubscriptionBusinessInfo : R.string.TgSubscriptionPremiumInfo));
        box.addView(info, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 16));
        TextView subscribe = new TextView(context);
        subscribe.setGravity(Gravity.CENTER);
        subscribe.setTextSize(16);
        subscribe.setTypeface(AndroidUtilities.bold());
        subscribe.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        subscribe.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton),
                Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        subscribe.setText(LocaleController.getString(type == 1 ? R.string.TgSubscriptionRenewBusiness : R.string.TgSubscriptionRenewPremium));
        // A disabled view does not run its click listener on touch, so accounts without checkout
        // support cannot reach the checkout call below.
        subscribe.setEnabled(TgCheckout.supports(currentAccount));
        // Halved opacity is the only visual sign that the button is disabled, because the selector
        // drawable itself does not change.
        subscribe.setAlpha(subscribe.isEnabled() ? 1f : .5f);
        subscribe.setOnClickListener(v -> TgCheckout.open(getParentActivity(), currentAccount, type == 1 ? "business" : "premium", 1));
        box.addView(subscribe, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        // The view is stored in fragmentView as well as returned, because BaseFragment keeps using
        // that field after creation.
        return fragmentView = box;
    }
}
