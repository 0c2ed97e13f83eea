/*
 * Splits the full width into one equal slot for each child that is not GONE and centres each such
 * child in its slot. Measure and layout walk the children in the same order, so the slots line up.
 * INVISIBLE children still take a slot.
 */
package org.telegram.ui.Components.voip;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A row of call buttons: the visible children share the width in equal slots, each centred in
 * its slot.
 */
public class VoIPButtonsLayout extends FrameLayout {

    public VoIPButtonsLayout(Context context) {
        super(context);
    }

    private int visibleCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).getVisibility() != View.GONE) count++;
        return count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // max(1, ...) avoids dividing by zero when every child is GONE. For example, width 1000
        // with 3 visible children gives slots of 333, and each child is measured at most 333 wide.
        int slot = width / Math.max(1, visibleCount());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            child.measure(MeasureSpec.makeMeasureSpec(slot, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int slot = (right - left) / Math.max(1, visibleCount());
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            // For example, with slot 333 and a child 100 wide at index 1, x = 333 + (333-100)/2 =
            // 449. Children sit at the top of the row and are not centred vertically.
            int x = index * slot + (slot - child.getMeasuredWidth()) / 2;
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            index++;
        }
    }
}
