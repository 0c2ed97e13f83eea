/*
 * Builds two columns, each a coloured circle icon above a label, pinned to the left and right
 * edges, and passes taps on to the listener when one is set. The pulse of the accept icon is
 * started and stopped from three places: visibility changes, attach and detach. It starts only
 * while the view is both visible and attached. Stopping also resets the scale, so the icon is not
 * left enlarged.
 */
package org.telegram.ui.Components.voip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The decline and accept buttons of an incoming call. The accept button pulses while the view is
 * shown; a tap reports to the listener.
 */
public class AcceptDeclineView extends FrameLayout {

    public interface Listener {
        void onAccept();

        void onDecline();
    }

    private final ImageView accept;
    private Listener listener;
    private ValueAnimator pulse;

    public AcceptDeclineView(Context context) {
        super(context);
        // The decline view is not stored. Only the accept image is kept in a field, because the
        // pulse scales it.
        View decline = button(context, R.drawable.calls_decline, 0xffe34c56, R.string.Decline, Gravity.LEFT);
        accept = button(context, R.drawable.call, 0xff40c463, R.string.Accept, Gravity.RIGHT);
        // Taps made while no listener is set are ignored.
        decline.setOnClickListener(v -> { if (listener != null) listener.onDecline(); });
        accept.setOnClickListener(v -> { if (listener != null) listener.onAccept(); });
    }

    /**
     * Returns the circle image rather than the column, so the click handler and the pulse act on
     * the icon only.
     */
    private ImageView button(Context context, int icon, int color, int label, int gravity) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setImageResource(icon);
        image.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
        // The circle drawable is made at 64dp, the same size the image is given in its column.
        image.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(64), color));
        column.addView(image, LayoutHelper.createLinear(64, 64, Gravity.CENTER_HORIZONTAL));
        TextView text = new TextView(context);
        text.setText(LocaleController.getString(label));
        text.setTextColor(0xffffffff);
        text.setTextSize(13);
        column.addView(text, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));
        addView(column, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, gravity | Gravity.CENTER_VERTICAL, 24, 0, 24, 0));
        return image;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void stopAnimations() {
        if (pulse != null) pulse.cancel();
        pulse = null;
        accept.setScaleX(1);
        accept.setScaleY(1);
    }

    private void startAnimations() {
        // An existing pulse is never restarted, and none starts while the view is hidden or
        // detached. This way, a visibility change made before attach does not leave an animator
        // running.
        if (pulse != null || getVisibility() != VISIBLE || !isAttachedToWindow()) return;
        pulse = ValueAnimator.ofFloat(1f, 1.12f);
        pulse.setDuration(600);
        // With infinite repeats in reverse mode, the scale goes from 1 to 1.12 over 600ms and back
        // again until cancelled.
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.addUpdateListener(a -> {
            float scale = (float) a.getAnimatedValue();
            accept.setScaleX(scale);
            accept.setScaleY(scale);
        });
        pulse.start();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any state other than VISIBLE, INVISIBLE included, stops the pulse.
        if (visibility == VISIBLE) startAnimations();
        else stopAnimations();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimations();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping before the detach means the endless animator is not left running once the view
        // leaves the window.
        stopAnimations();
        super.onDetachedFromWindow();
    }
}
