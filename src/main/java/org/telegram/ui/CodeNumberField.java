package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EditTextBoldCursor;

/**
 * One digit of a sign-in code, drawn over an underline that turns red as the error progress goes
 * from 0 to 1.
 */
public class CodeNumberField extends EditTextBoldCursor {
    /** False keeps the cursor after the digit; true lets the user move it and select as usual. */
    public boolean standardEditing;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float errorProgress;

    public CodeNumberField(Context context) {
        super(context);
        setBackground(null);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTextSize(20);
        setPadding(0, 0, 0, AndroidUtilities.dp(4));
        setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        setCursorColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        setCursorSize(AndroidUtilities.dp(20));
        setCursorWidth(1.5f);
    }

    /** Shows the error state in proportion: 0 none, 1 fully red. */
    public void animateErrorProgress(float progress) {
        errorProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        if (!standardEditing && (start != length() || end != length())) setSelection(length());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int normal = Theme.getColor(isFocused() ? Theme.key_windowBackgroundWhiteBlueText : Theme.key_windowBackgroundWhiteHintText);
        line.setColor(ColorUtils.blendARGB(normal, Theme.getColor(Theme.key_text_RedRegular), errorProgress));
        int height = AndroidUtilities.dp(isFocused() || errorProgress > 0 ? 2 : 1);
        canvas.drawRect(getScrollX(), getHeight() - height, getScrollX() + getWidth(), getHeight(), line);
    }
}
