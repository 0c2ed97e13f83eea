package org.telegram.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * The vertical bar beside pinned messages: one segment per pinned message, at most four visible,
 * with the shown one highlighted and the window scrolling to keep it in view.
 */
public class PinnedLineView extends View {

    private static final int MAX_VISIBLE = 4;
    private final Theme.ResourcesProvider resourcesProvider;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int selected, total;
    private float position, offset;
    private ValueAnimator animator;

    public PinnedLineView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
    }

    /** Highlights segment {@code selected} of {@code total}. */
    public void set(int selected, int total, boolean animated) {
        selected = Math.max(0, Math.min(selected, total - 1));
        float targetOffset = Math.max(0, Math.min(total - MAX_VISIBLE, selected - MAX_VISIBLE / 2 + 1));
        this.selected = selected;
        this.total = total;
        if (animator != null) animator.cancel();
        if (!animated || total <= 1) {
            position = selected;
            offset = targetOffset;
            invalidate();
            return;
        }
        float fromPosition = position, fromOffset = offset;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(220);
        animator.setInterpolator(CubicBezierInterpolator.DEFAULT);
        int to = selected;
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            position = AndroidUtilities.lerp(fromPosition, to, t);
            offset = AndroidUtilities.lerp(fromOffset, targetOffset, t);
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (total <= 0) return;
        int color = Theme.getColor(Theme.key_chat_topPanelTitle, resourcesProvider);
        float top = AndroidUtilities.dp(8), height = getHeight() - 2 * top;
        int visible = Math.min(total, MAX_VISIBLE);
        float gap = total > 1 ? AndroidUtilities.dp(2) : 0;
        float segment = (height - gap * (visible - 1)) / visible;
        float radius = getWidth() / 2f;
        canvas.save();
        canvas.clipRect(0, top, getWidth(), top + height);
        paint.setColor(Theme.multAlpha(color, 0.4f));
        for (int i = 0; i < total; i++) {
            float y = top + (i - offset) * (segment + gap);
            if (y + segment < top || y > top + height) continue;
            rect.set(0, y, getWidth(), y + segment);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        paint.setColor(color);
        float y = top + (position - offset) * (segment + gap);
        rect.set(0, y, getWidth(), y + segment);
        canvas.drawRoundRect(rect, radius, radius, paint);
        canvas.restore();
    }
}
