package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;

/** EditText whose cursor colour, height and width can be set. */
public class EditTextBoldCursor extends EditText {

    private int cursorColor = 0xff000000;
    private int cursorSize;
    private float cursorWidth = 2f;

    public EditTextBoldCursor(Context context) {
        super(context);
    }

    public void setCursorColor(int color) {
        cursorColor = color;
        updateCursor();
    }

    /** Height of the cursor in pixels; 0 follows the line height. */
    public void setCursorSize(int size) {
        cursorSize = size;
        updateCursor();
    }

    /** Width of the cursor in dp. */
    public void setCursorWidth(float width) {
        cursorWidth = width;
        updateCursor();
    }

    /** Shows or hides the cursor, e.g. while the field is covered by another mode. */
    public void setAllowDrawCursor(boolean allow) {
        setCursorVisible(allow);
    }

    private void updateCursor() {
        // Custom cursor drawables are only supported from API 29; older systems keep their own.
        if (Build.VERSION.SDK_INT < 29) return;
        setTextCursorDrawable(new CursorDrawable(cursorColor, cursorSize, Math.max(1, AndroidUtilities.dp(cursorWidth))));
    }

    /** Bar of the given colour and width, vertically centred on the line and at most size high. */
    private static class CursorDrawable extends Drawable {
        private final Paint paint = new Paint();
        private final int size;
        private final int width;

        CursorDrawable(int color, int size, int width) {
            paint.setColor(color);
            this.size = size;
            this.width = width;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int height = size > 0 ? Math.min(size, bounds.height()) : bounds.height();
            int top = bounds.centerY() - height / 2;
            canvas.drawRect(bounds.left, top, bounds.left + width, top + height, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
