/*
 * Lays out two equal-width text buttons side by side. Each has an icon tinted to its label colour
 * and its own rounded background from the shared factory. Callers wire click listeners and toggle
 * each button separately through one show routine. That routine cancels any running fade, sets the
 * enabled state, and then either snaps the button to its final state or fades and scales it there.
 * The whole row can also be shifted and scaled by a visibility factor supplied from outside.
 */
package org.telegram.ui.Components.chat.layouts;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProviderThemed;

/**
 * The Reply and Forward buttons shown under a chat while messages are selected. Each button sits
 * on its own rounded background and can be shown or hidden, with a short fade and scale.
 */
public class ChatActivityActionsButtonsLayout extends LinearLayout {
    private final TextView replyButton;
    private final TextView forwardButton;

    public ChatActivityActionsButtonsLayout(Context context, Theme.ResourcesProvider resourcesProvider, BlurredBackgroundColorProviderThemed colorProvider, BlurredBackgroundDrawableViewFactory factory) {
        super(context);
        setOrientation(HORIZONTAL);
        replyButton = button(context, resourcesProvider, colorProvider, factory, R.drawable.menu_reply, R.string.Reply);
        forwardButton = button(context, resourcesProvider, colorProvider, factory, R.drawable.msg_forward, R.string.Forward);
        // A zero width with equal weight makes the two buttons split the row evenly.
        addView(replyButton, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, 0, 0, 4, 0));
        addView(forwardButton, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, 4, 0, 0, 0));
    }

    private static TextView button(Context context, Theme.ResourcesProvider resourcesProvider, BlurredBackgroundColorProviderThemed colorProvider, BlurredBackgroundDrawableViewFactory factory, int icon, int text) {
        TextView view = new TextView(context);
        // One colour tints both the label and the icon, so they match in any theme.
        int color = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        view.setText(LocaleController.getString(text));
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        view.setTypeface(AndroidUtilities.bold());
        view.setGravity(Gravity.CENTER);
        Drawable drawable = context.getDrawable(icon);
        if (drawable != null) {
            // mutate() gives this button its own drawable state, so the colour filter does not
            // carry over to other users of the same resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            view.setCompoundDrawablePadding(AndroidUtilities.dp(8));
        }
        // Each button gets a separate drawable from the factory, with a 28dp corner radius.
        view.setBackground(factory.create(colorProvider, AndroidUtilities.dp(28)));
        // View.setForeground needs API 23, so older devices get no press highlight.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            view.setForeground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 7));
        }
        return view;
    }

    public void setReplyButtonOnClickListener(View.OnClickListener listener) {
        replyButton.setOnClickListener(listener);
    }

    public void setForwardButtonOnClickListener(View.OnClickListener listener) {
        forwardButton.setOnClickListener(listener);
    }

    public void showReplyButton(boolean show, boolean animated) {
        show(replyButton, show, animated);
    }

    public void showForwardButton(boolean show, boolean animated) {
        show(forwardButton, show, animated);
    }

    private static void show(View button, boolean show, boolean animated) {
        // Cancelling first keeps a previous fade-out's end action from hiding a button that is now
        // being shown, because a cancelled animation skips its end action.
        button.animate().cancel();
        // A button being hidden is disabled at once, so it takes no taps while it fades.
        button.setEnabled(show);
        if (!animated) {
            button.setVisibility(show ? VISIBLE : GONE);
            // The snap path resets alpha and scale, which undoes any half-finished animation.
            button.setAlpha(1f);
            button.setScaleX(1f);
            button.setScaleY(1f);
            return;
        }
        // Only a button that was not visible starts from alpha 0 and scale 0.8. One already
        // visible, even in the middle of a fade-out, animates on from where it is.
        if (show && button.getVisibility() != VISIBLE) {
            button.setVisibility(VISIBLE);
            button.setAlpha(0f);
            button.setScaleX(.8f);
            button.setScaleY(.8f);
        }
        button.animate().alpha(show ? 1f : 0f).scaleX(show ? 1f : .8f).scaleY(show ? 1f : .8f).setDuration(180)
                .withEndAction(() -> {
                    // GONE is set only after the fade-out finishes, so the button keeps its place
                    // in the layout while it fades.
                    if (!show) button.setVisibility(GONE);
                }).start();
    }

    /** How far the panel has come in, 0 to 1: it rises from 16dp below its place as it appears. */
    public void setTotalVisibilityFactor(float factor) {
        // For example, factor 0.5 gives an 8dp offset and a scale of 0.95, while factor 1 gives no
        // offset and full size.
        setTranslationY(AndroidUtilities.dp(16) * (1f - factor));
        setScaleX(.9f + .1f * factor);
        setScaleY(.9f + .1f * factor);
    }
}
