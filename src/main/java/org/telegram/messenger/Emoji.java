package org.telegram.messenger;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.icu.lang.UCharacter;
import android.icu.lang.UProperty;
import android.os.Build;

/**
 * Emoji without emoji art: text stays plain and is drawn by the system font.
 */
public class Emoji {

    /** Draws one emoji with the system font, centered in its bounds. */
    public static class EmojiDrawable extends Drawable {
        private final String emoji;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public EmojiDrawable(String emoji) {
            this.emoji = emoji;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        /** Nothing to load: the glyph comes from the system font. */
        public void preload() {
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            paint.setTextSize(bounds.height() * 0.8f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(emoji, bounds.exactCenterX(), bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    public static EmojiDrawable getEmojiDrawable(String code) {
        return isValidEmoji(code) ? new EmojiDrawable(code) : null;
    }

    public static void preloadEmoji(String code) {
    }

    public static CharSequence replaceEmoji(CharSequence text, Paint.FontMetricsInt fontMetrics, boolean createNew) {
        return text;
    }

    /**
     * True when {@code code} is one emoji sequence: only emoji code points, joiners, variation
     * selectors and tags, with at least one non-ASCII emoji or a keycap.
     */
    public static boolean isValidEmoji(String code) {
        if (code == null || code.isEmpty()) return false;
        boolean shown = false;
        for (int i = 0; i < code.length(); ) {
            int cp = code.codePointAt(i);
            boolean first = i == 0;
            i += Character.charCount(cp);
            if (cp == 0x200D || cp == 0xFE0F || cp == 0x20E3 || cp >= 0xE0020 && cp <= 0xE007F) {
                if (first) return false;
                if (cp == 0x20E3) shown = true;
            } else if (emoji(cp)) {
                if (cp > 0x7F) shown = true;
            } else {
                return false;
            }
        }
        return shown;
    }

    private static boolean emoji(int cp) {
        if (Build.VERSION.SDK_INT >= 24) return UCharacter.hasBinaryProperty(cp, UProperty.EMOJI);
        // Without ICU: symbols, keycap bases and skin tone modifiers.
        return Character.getType(cp) == Character.OTHER_SYMBOL || cp >= 0x1F3FB && cp <= 0x1F3FF
                || cp >= '0' && cp <= '9' || cp == '#' || cp == '*';
    }
}
