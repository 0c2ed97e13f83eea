/*
 * Draws the circle itself in onDraw, beneath the icon and label children, and the strike line in
 * dispatchDraw, over them. The circle colour is chosen in one place from three inputs: the colour
 * passed with the data, and, for a checkable button with either check colour set, the unchecked or
 * checked colour. Each setter that changes one of these inputs recomputes the colour, fading from
 * the current one when asked to animate. Disabling halves the alpha of the whole button.
 */
package org.telegram.ui.Components.voip;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A round call button: an icon on a filled circle of the given diameter (dp) with a label below.
 * A checkable button takes its circle colour from its checked state; cross strikes the icon out.
 */
public class VoIPToggleButton extends FrameLayout {
    /**
     * The diameter in dp, converted to pixels when the circle and the strike are drawn.
     */
    private final float size;
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strike = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ImageView icon;
    private final TextView text;
    private ValueAnimator colorAnimator;
    private int iconRes;
    /**
     * The colour from setData, used whenever the checked colours do not apply.
     */
    private int dataColor;
    private int uncheckedColor;
    private int checkedColor;
    private boolean checkable;
    private boolean checked;
    private boolean cross;

    public VoIPToggleButton(Context context, float size) {
        super(context);
        this.size = size;
        setWillNotDraw(false);
        strike.setStyle(Paint.Style.STROKE);
        strike.setStrokeCap(Paint.Cap.ROUND);
        strike.setStrokeWidth(AndroidUtilities.dp(2));
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        // The icon box has the circle's size and sits at the top, so the icon is centred in the
        // circle.
        addView(icon, LayoutHelper.createFrame((int) size, size, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0, 0, 0));
        text = new TextView(context);
        text.setTextColor(0xffffffff);
        text.setTextSize(11);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setSingleLine();
        // The label's top margin is size + 4, which places it just below the circle.
        addView(text, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, size + 4, 0, 0));
        setMinimumWidth(AndroidUtilities.dp(size));
    }

    public void setTextSize(float sp) {
        text.setTextSize(sp);
    }

    /** iconRes 0 shows no icon, for buttons that draw their own. */
    public void setData(int iconRes, int iconColor, int backgroundColor, String label, boolean cross, boolean animated) {
        // The image is reloaded only when the resource changes. The tint, strike colour and label
        // are applied on every call.
        if (this.iconRes != iconRes) {
            this.iconRes = iconRes;
            if (iconRes == 0) icon.setImageDrawable(null);
            else icon.setImageResource(iconRes);
        }
        icon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        strike.setColor(iconColor);
        text.setText(label);
        this.cross = cross;
        dataColor = backgroundColor;
        updateColor(animated);
        invalidate();
    }

    public void setCheckable(boolean value) {
        checkable = value;
        updateColor(false);
    }

    public void setChecked(boolean value, boolean animated) {
        checked = value;
        updateColor(animated);
    }

    /** The circle colours of a checkable button while unchecked and while checked. */
    public void setBackgroundColor(int unchecked, int checked) {
        uncheckedColor = unchecked;
        checkedColor = checked;
        updateColor(false);
    }

    private void updateColor(boolean animated) {
        // When both check colours are 0, even a checkable button falls back to the data colour.
        // For example, a checkable, checked button with checkedColor set gets checkedColor, and a
        // button that is not checkable always gets dataColor.
        int target = checkable && (uncheckedColor != 0 || checkedColor != 0) ? (checked ? checkedColor : uncheckedColor) : dataColor;
        // A running fade is cancelled so two animators never write the circle colour at once. The
        // new fade starts from whatever colour the old one reached.
        if (colorAnimator != null) colorAnimator.cancel();
        // When the colour already matches, the animator is skipped, which avoids a fade that
        // changes nothing.
        if (!animated || circle.getColor() == target) {
            circle.setColor(target);
            invalidate();
            return;
        }
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), circle.getColor(), target);
        colorAnimator.setDuration(200);
        colorAnimator.addUpdateListener(a -> { circle.setColor((int) a.getAnimatedValue()); invalidate(); });
        colorAnimator.start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The enabled state is also shown as alpha, 1 when enabled and 0.5 when not.
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle's top touches the view's top: its centre sits one radius down and is centred
        // horizontally.
        float radius = AndroidUtilities.dp(size) / 2f;
        canvas.drawCircle(getWidth() / 2f, radius, radius, circle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The strike is drawn only when cross is set and an icon is shown.
        if (!cross || iconRes == 0) return;
        // For example, a 52dp button has cy = 26dp, so the line runs from 10dp up and left of the
        // circle's centre to 10dp down and right of it.
        float cx = getWidth() / 2f, cy = AndroidUtilities.dp(size) / 2f, half = AndroidUtilities.dp(10);
        canvas.drawLine(cx - half, cy - half, cx + half, cy + half, strike);
    }
}
