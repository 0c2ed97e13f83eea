package org.telegram.ui.Components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;

/**
 * Builds {@link Bulletin}s for a screen. They are shown over the fragment's view when it is a
 * FrameLayout, otherwise over the activity's content. Animation icons are not rendered yet, so
 * the icon resources passed in are not shown.
 */
public class BulletinFactory {

    private final BaseFragment fragment;

    private BulletinFactory(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public static BulletinFactory of(BaseFragment fragment) {
        return new BulletinFactory(fragment);
    }

    /** Factory for whatever screen is on top; its bulletins show nowhere when there is none. */
    public static BulletinFactory global() {
        return new BulletinFactory(LaunchActivity.getSafeLastFragment());
    }

    public static boolean canShowBulletin(BaseFragment fragment) {
        return fragment != null && fragment.getParentActivity() != null && fragment.getFragmentView() != null;
    }

    public Bulletin createSimpleBulletin(int iconRawRes, CharSequence text) {
        return createSimpleBulletin(iconRawRes, text, null, null);
    }

    public Bulletin createSimpleBulletin(int iconRawRes, CharSequence text, CharSequence button, Runnable action) {
        ViewGroup container = container();
        if (container == null) return new Bulletin(null, null);
        Context context = container.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setMinimumHeight(AndroidUtilities.dp(48));
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xf0262628);
        background.setCornerRadius(AndroidUtilities.dp(10));
        layout.setBackground(background);
        layout.setClickable(true);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTextColor(0xffffffff);
        layout.addView(textView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        Bulletin bulletin = new Bulletin(container, layout);
        if (button != null) {
            TextView buttonView = new TextView(context);
            buttonView.setText(button);
            buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            buttonView.setTypeface(AndroidUtilities.bold());
            buttonView.setTextColor(0xff6fbcf8);
            buttonView.setGravity(Gravity.CENTER);
            buttonView.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
            buttonView.setOnClickListener(view -> {
                bulletin.hide();
                if (action != null) action.run();
            });
            layout.addView(buttonView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 40));
        }
        return bulletin;
    }

    public Bulletin createErrorBulletin(CharSequence text) {
        return createSimpleBulletin(R.raw.error, text);
    }

    /** Confirmation that an ad was reported or hidden. */
    public Bulletin createAdReportedBulletin(CharSequence text) {
        return createSimpleBulletin(R.raw.contact_check, text);
    }

    /**
     * "Forwarded to Saved Messages" for forwards to the own chat; false when it cannot be shown,
     * so the caller reports the forward its own way. Saved messages have no tags here to offer.
     */
    public boolean showForwardedBulletinWithTag(long dialogId, int messagesCount) {
        if (container() == null || dialogId != fragment.getUserConfig().getClientUserId()) return false;
        createSimpleBulletin(R.raw.contact_check, AndroidUtilities.replaceTags(LocaleController.formatString(R.string.ForwardedToChat, LocaleController.getString(R.string.SavedMessages)))).show();
        return true;
    }

    private ViewGroup container() {
        if (!canShowBulletin(fragment)) return null;
        View view = fragment.getFragmentView();
        // A ScrollView is a FrameLayout too, but it takes one child only.
        if (view instanceof FrameLayout && !(view instanceof ScrollView)) return (ViewGroup) view;
        Activity activity = fragment.getParentActivity();
        return activity.findViewById(android.R.id.content);
    }
}
