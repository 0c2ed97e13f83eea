/*
 * Builds view backgrounds from a shared solid-colour source. Each drawable it creates paints a
 * rounded rectangle in the source colour and, when a provider is given, a second rounded rectangle
 * in the provider's colour on top. Both colours are read at draw time, so a change to the source
 * or the theme shows on the next redraw without making a new drawable.
 */
package org.telegram.ui.Components.blur3;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProviderThemed;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceColor;

/**
 * Makes rounded background drawables for views: the source colour, with the provider's tint laid
 * over it.
 */
public class BlurredBackgroundDrawableViewFactory {
    private final BlurredBackgroundSourceColor source;

    public BlurredBackgroundDrawableViewFactory(BlurredBackgroundSourceColor source) {
        this.source = source;
    }

    public Drawable create(BlurredBackgroundColorProviderThemed provider, float radius) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF rect = new RectF();
            private int alpha = 255;

            @Override
            public void draw(Canvas canvas) {
                // Bounds are copied on every draw, so the shape follows whatever size the hosting
                // view gives it.
                rect.set(getBounds());
                paint.setColor(source.getColor());
                // The colour's own alpha is scaled by the drawable alpha. For example, colour
                // alpha 200 with setAlpha(128) gives 200*128/255 = 100. setColor resets the alpha
                // first, so the scaling never compounds between draws or layers.
                paint.setAlpha(paint.getAlpha() * alpha / 255);
                canvas.drawRoundRect(rect, radius, radius, paint);
                // With a null provider only the source layer is drawn.
                if (provider != null) {
                    paint.setColor(provider.getBackgroundColor());
                    paint.setAlpha(paint.getAlpha() * alpha / 255);
                    canvas.drawRoundRect(rect, radius, radius, paint);
                }
            }

            @Override
            public void setAlpha(int value) {
                // The value is stored rather than put on the paint, because each draw reloads the
                // paint colour and would discard it.
                alpha = value;
                invalidateSelf();
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
                paint.setColorFilter(filter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }
}
