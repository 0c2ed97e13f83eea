/*
 * Shows one centred line of text over a rounded badge. The badge colour comes from the shared
 * background provider, which invalidates this view when the background changes. A self-reposting
 * runnable advances the dot count every 400ms while ellipsis is on. setText starts or stops it
 * only when the ellipsis flag flips, attaching restarts it, and detaching removes it.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The status line of a call screen on a translucent badge. With ellipsis set it cycles one to
 * three dots after the text, as long as the state lasts.
 */
public class VoIPStatusTextView extends FrameLayout {
    private final VoIPBackgroundProvider provider;
    private final TextView text;
    private final Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private String value = "";
    private boolean ellipsis;
    private int dots;
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            // The count runs 1, 2, 3, 1, because 3 % 3 + 1 = 1. After a reset to 0, the first tick
            // shows one dot.
            dots = dots % 3 + 1;
            show();
            // The loop continues only while ellipsis is on.
            if (ellipsis) postDelayed(this, 400);
        }
    };

    public VoIPStatusTextView(Context context, VoIPBackgroundProvider provider) {
        super(context);
        this.provider = provider;
        setWillNotDraw(false);
        // Registering with the provider gets this view invalidated when the connected progress
        // changes, so the badge colour follows the background.
        provider.attach(this);
        text = new TextView(context);
        text.setTextColor(0xffffffff);
        text.setTextSize(15);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER);
        text.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(4), AndroidUtilities.dp(12), AndroidUtilities.dp(4));
        addView(text, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(String value, boolean ellipsis, boolean animated) {
        // The comparison runs before null is turned into the empty string, so null after empty
        // counts as a change and fades in again.
        boolean changed = !TextUtils.equals(this.value, value);
        this.value = value == null ? "" : value;
        if (this.ellipsis != ellipsis) {
            this.ellipsis = ellipsis;
            removeCallbacks(cycle);
            // Resetting to zero means the first tick, 400ms later, shows a single dot.
            dots = 0;
            if (ellipsis) postDelayed(cycle, 400);
        }
        show();
        if (changed && animated) {
            text.setAlpha(0);
            text.animate().alpha(1).setDuration(180).start();
        }
    }

    private void show() {
        StringBuilder shown = new StringBuilder(value);
        // Dots not shown yet are padded with spaces, so the centred text moves little.
        if (ellipsis) for (int i = 0; i < 3; i++) shown.append(i < dots ? '.' : ' ');
        text.setText(shown);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text has no width until it has been laid out, and until then no badge is drawn.
        if (text.getWidth() == 0) return;
        badge.setColor(provider.getDarkColor());
        // The badge takes the text view's bounds, padding included. Its radius is half the height,
        // so the ends are fully round.
        rect.set(text.getLeft(), text.getTop(), text.getRight(), text.getBottom());
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, badge);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(cycle);
        if (ellipsis) postDelayed(cycle, 400);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }
}
