package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds a message's popup menu, with its reaction strip above, in one column whose height never
 * goes past the maximum the screen leaves for it.
 */
public class ChatScrimPopupContainerLayout extends LinearLayout {

    private ReactionsContainerLayout reactionsLayout;
    private View popupWindowLayout;
    private int maxHeight;

    public ChatScrimPopupContainerLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setReactionsLayout(ReactionsContainerLayout layout) {
        reactionsLayout = layout;
    }

    public ReactionsContainerLayout getReactionsLayout() {
        return reactionsLayout;
    }

    public void setPopupWindowLayout(View layout) {
        popupWindowLayout = layout;
    }

    public View getPopupWindowLayout() {
        return popupWindowLayout;
    }

    public void setMaxHeight(int height) {
        maxHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mode == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
