/*
 * Paints a plain gray band whose height is fixed in onMeasure.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/** 12dp gap in the gray background colour that separates two sections. */
public class ShadowSectionCell extends View {

    public ShadowSectionCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        // The colour is read once, here, from resourcesProvider; nothing else in this cell changes
        // it.
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec, but height is always exactly dp(12).
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(12), MeasureSpec.EXACTLY));
    }
}
