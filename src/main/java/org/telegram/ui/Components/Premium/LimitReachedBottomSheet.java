package org.telegram.ui.Components.Premium;

import android.content.Context;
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

/** Tells the user that a limit is reached; {@link #TYPE_ACCOUNTS}: no account slot is left to sign in. */
public class LimitReachedBottomSheet extends BottomSheet {
    public static final int TYPE_ACCOUNTS = 7;

    public LimitReachedBottomSheet(BaseFragment fragment, Context context, int type, int account, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        currentAccount = account;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(12), AndroidUtilities.dp(21), AndroidUtilities.dp(12));
        TextView title = new TextView(context);
        title.setText(LocaleController.getString(R.string.LimitReachedAccountsTitle));
        title.setTextSize(18);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        box.addView(title, LayoutHelper.createLinear(-1, -2));
        TextView text = new TextView(context);
        text.setText(LocaleController.getString(R.string.LimitReachedAccounts));
        text.setTextSize(15);
        text.setTextColor(Theme.getColor(Theme.key_dialogTextGray, resourcesProvider));
        box.addView(text, LayoutHelper.createLinear(-1, -2, 0, 8, 0, 12));
        TextView ok = new TextView(context);
        ok.setText(LocaleController.getString(R.string.OK));
        ok.setTextSize(16);
        ok.setGravity(Gravity.CENTER);
        ok.setTypeface(AndroidUtilities.bold());
        ok.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider));
        ok.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider),
                Theme.getColor(Theme.key_featuredStickers_addButtonPressed, resourcesProvider)));
        ok.setOnClickListener(v -> dismiss());
        box.addView(ok, LayoutHelper.createLinear(-1, 48));
        setCustomView(box);
    }
}
