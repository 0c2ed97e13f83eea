package org.telegram.ui.Components.conference;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.telegram.ui.Components.LayoutHelper;

/**
 * The control bar of a group call: buttons share the width equally, and hidden ones give their
 * share to the others.
 */
public class GroupCallActivityButtonsLayout extends LinearLayout {

    public GroupCallActivityButtonsLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void addButton(View button) {
        addView(button, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
    }

    public void setButtonVisibility(View button, boolean visible, boolean animated) {
        if (button.getParent() != this) return;
        if ((button.getVisibility() == VISIBLE) == visible) return;
        button.setVisibility(visible ? VISIBLE : GONE);
        if (animated && visible) {
            button.setAlpha(0);
            button.animate().alpha(1).setDuration(180).start();
        }
    }
}
