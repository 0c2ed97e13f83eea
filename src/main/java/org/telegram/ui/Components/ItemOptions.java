/*
 * Builds a popup menu of icon-and-text rows that opens next to an anchor view and is set up
 * through chained calls. Each add creates a tinted row, records it in items and appends it to one
 * popup layout. Tapping a row first closes the menu and then runs its action. show gives the
 * recorded rows their selectors, measures the layout inside the visible frame, places it at the
 * anchor's end and opens a window. actionBarPopupWindow is non-null from then until the dismiss
 * listener clears it and runs onDismiss.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/** Popup menu next to a view: rows of icon and text, each running its action when tapped. */
public class ItemOptions {

    /** The window showing the options, while they are shown. */
    public ActionBarPopupWindow actionBarPopupWindow;

    /**
     * Used both to place the popup and as the parent for showing it; show does nothing until this
     * view has a window token.
     */
    private final View anchor;
    private final Theme.ResourcesProvider resourcesProvider;
    private final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
    private final ArrayList<View> items = new ArrayList<>();
    private Runnable onDismiss;

    private ItemOptions(BaseFragment fragment, View anchor) {
        this.anchor = anchor;
        resourcesProvider = fragment.getResourceProvider();
        // Falls back to the anchor's context when the fragment has no activity.
        Context context = fragment.getParentActivity() != null ? fragment.getParentActivity() : anchor.getContext();
        layout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(context, resourcesProvider);
    }

    public static ItemOptions makeOptions(BaseFragment fragment, View anchor) {
        return new ItemOptions(fragment, anchor);
    }

    /** Minimum width of the menu in dp. */
    public ItemOptions setMinWidth(int width) {
        layout.setMinimumWidth(AndroidUtilities.dp(width));
        return this;
    }

    public ItemOptions add(int icon, CharSequence text, Runnable action) {
        return add(icon, text, false, action);
    }

    /** Adds a row; red rows are for destructive actions. */
    public ItemOptions add(int icon, CharSequence text, boolean red, Runnable action) {
        // Red rows take the red text colour; other rows take the submenu item colour.
        int color = Theme.getColor(red ? Theme.key_text_RedRegular : Theme.key_actionBarDefaultSubmenuItem, resourcesProvider);
        TextView row = new TextView(layout.getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setTextColor(color);
        row.setSingleLine(true);
        row.setEllipsize(TextUtils.TruncateAt.END);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
        if (icon != 0) {
            // mutate() keeps this colour filter from tinting other drawables loaded from the same
            // resource; red rows tint the icon like their text, other rows use the icon colour.
            Drawable drawable = layout.getContext().getDrawable(icon).mutate();
            drawable.setColorFilter(red ? color : Theme.getColor(Theme.key_actionBarDefaultSubmenuItemIcon, resourcesProvider), PorterDuff.Mode.SRC_IN);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            row.setCompoundDrawablePadding(AndroidUtilities.dp(19));
        }
        // The menu is asked to close before the action runs, and it closes even when action is
        // null.
        row.setOnClickListener(view -> {
            dismiss();
            if (action != null) action.run();
        });
        // Only rows made here are recorded, so setupSelectors never touches views passed to
        // addView.
        items.add(row);
        layout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));
        return this;
    }

    /**
     * The view is appended as given, with no click handler or selector from this class.
     */
    public ItemOptions addView(View view, LinearLayout.LayoutParams params) {
        layout.addView(view, params);
        return this;
    }

    public ItemOptions setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
        return this;
    }

    /** The list of rows, for showing the options in another window. */
    public ViewGroup getLayout() {
        return layout;
    }

    /** Gives every option row its touch feedback background. */
    public ItemOptions setupSelectors() {
        // Each row gets a fresh selector drawable, so rows do not share pressed state.
        for (View item : items) item.setBackground(Theme.getSelectorDrawable(false, resourcesProvider));
        return this;
    }

    public ItemOptions show() {
        // Returns without change while already showing, or when the anchor is missing or not
        // attached to a window.
        if (isShown() || anchor == null || anchor.getWindowToken() == null) return this;
        setupSelectors();
        ActionBarPopupWindow window = new ActionBarPopupWindow(layout, LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT);
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        window.setBackgroundDrawable(new ColorDrawable(0));
        // Clearing the field makes isShown false again, so a later show opens a new window.
        window.setOnDismissListener(() -> {
            actionBarPopupWindow = null;
            if (onDismiss != null) onDismiss.run();
        });
        Rect frame = new Rect();
        anchor.getWindowVisibleDisplayFrame(frame);
        int margin = AndroidUtilities.dp(8);
        // The layout is capped at the visible frame less an 8 dp margin on every side.
        layout.measure(View.MeasureSpec.makeMeasureSpec(frame.width() - margin * 2, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(frame.height() - margin * 2, View.MeasureSpec.AT_MOST));
        int width = layout.getMeasuredWidth(), height = layout.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Aligned to the anchor's end; below the anchor when it fits, else above it, else inside the frame.
        int x = LocaleController.isRTL ? location[0] + margin : location[0] + anchor.getWidth() - width - margin;
        // Example: anchor at x 900 with width 100, popup width 300 and a 24 px margin gives 900 +
        // 100 - 300 - 24 = 676, which is then clamped into [frame.left + 24, frame.right - 324].
        x = Math.max(frame.left + margin, Math.min(x, frame.right - width - margin));
        int y = location[1] + anchor.getHeight();
        if (y + height > frame.bottom - margin) y = location[1] - height;
        // When the popup fits neither below nor above, it is pinned to the frame's bottom margin,
        // but never above the top margin.
        if (y < frame.top + margin) y = Math.max(frame.top + margin, frame.bottom - margin - height);
        // The field is set before showing, so isShown and dismiss see this window.
        actionBarPopupWindow = window;
        // With LEFT | TOP gravity, x and y act as screen coordinates of the popup's top-left
        // corner.
        window.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, x, y);
        return this;
    }

    public void dismiss() {
        if (actionBarPopupWindow != null) actionBarPopupWindow.dismiss();
    }

    public boolean isShown() {
        return actionBarPopupWindow != null && actionBarPopupWindow.isShowing();
    }
}
