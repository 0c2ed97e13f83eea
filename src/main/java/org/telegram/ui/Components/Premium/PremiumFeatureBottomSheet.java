package org.telegram.ui.Components.Premium;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.PremiumPreviewFragment;

/** Offers the subscription that unlocks one premium feature (3: no ads); subscribing opens the preview unless an action is set. */
public class PremiumFeatureBottomSheet extends BottomSheet {
    private Runnable subscribeAction;

    public PremiumFeatureBottomSheet(BaseFragment fragment, int feature, boolean forceAbout) {
        super(fragment.getParentActivity(), false, fragment.getResourceProvider());
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(12), AndroidUtilities.dp(21), AndroidUtilities.dp(12));
        TextView text = new TextView(getContext());
        text.setTextSize(16);
        text.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        text.setText(LocaleController.getString(R.string.TgSubscriptionPremiumInfo));
        box.addView(text, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 12));
        TextView subscribe = new TextView(getContext());
        subscribe.setGravity(Gravity.CENTER);
        subscribe.setTextSize(16);
        subscribe.setTypeface(AndroidUtilities.bold());
        subscribe.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider));
        subscribe.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider),
                Theme.getColor(Theme.key_featuredStickers_addButtonPressed, resourcesProvider)));
        subscribe.setText(LocaleController.getString(R.string.TgSubscriptionRenewPremium));
        subscribe.setOnClickListener(v -> {
            dismiss();
            if (subscribeAction != null) subscribeAction.run();
            else fragment.presentFragment(new PremiumPreviewFragment("feature_" + feature));
        });
        box.addView(subscribe, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        setCustomView(box);
    }

    public void setSubscribeAction(Runnable action) {
        subscribeAction = action;
    }
}
