package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/** Endless spinner: a rotating arc whose length grows and shrinks. */
public class RadialProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final long start = SystemClock.elapsedRealtime();
    private int size = AndroidUtilities.dp(40);

    public RadialProgressView(Context context) {
        this(context, null);
    }

    public RadialProgressView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AndroidUtilities.dp(3));
        paint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
    }

    /** Diameter of the spinner in pixels. */
    public void setSize(int value) {
        size = value;
        invalidate();
    }

    /** Stroke width in dp. */
    public void setStrokeWidth(float value) {
        paint.setStrokeWidth(AndroidUtilities.dp(value));
        invalidate();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long time = SystemClock.elapsedRealtime() - start;
        float rotation = (time % 2000) * 360f / 2000f;
        float phase = (time % 1500) / 1500f;
        float sweep = 20 + 250 * (float) (0.5 - 0.5 * Math.cos(phase * 2 * Math.PI));
        float half = size / 2f - paint.getStrokeWidth() / 2;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        rect.set(cx - half, cy - half, cx + half, cy + half);
        canvas.drawArc(rect, rotation - 90, sweep, false, paint);
        postInvalidateOnAnimation();
    }
}
