/*
 * Fills its whole bounds with one anti-aliased paint. setColor, setAlpha and setColorFilter all
 * change that paint and redraw the drawable.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** The background of a message row: fills its bounds with the colour set by {@link #setColor}. */
public class MessageBackgroundDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setColor(int color) {
        // The check compares the full ARGB value, alpha included, so repeating the current colour
        // causes no redraw.
        if (paint.getColor() == color) return;
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the colour, so the views behind it are still drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
