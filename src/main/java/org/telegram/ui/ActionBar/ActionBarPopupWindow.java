package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.telegram.messenger.AndroidUtilities;

/**
 * A popup window for menus. It can dim the window behind it and fades its content out over a set
 * duration before it closes.
 */
public class ActionBarPopupWindow extends PopupWindow {

    /** The rounded, vertical list of menu rows shown in the popup. */
    public static class ActionBarPopupWindowLayout extends LinearLayout {

        private boolean fitItems;

        public ActionBarPopupWindowLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setOrientation(VERTICAL);
            setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
            setElevation(AndroidUtilities.dp(6));
            setBackgroundColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, resourcesProvider));
        }

        /** Keeps the rounded shape in the new colour. */
        @Override
        public void setBackgroundColor(int color) {
            setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(6), color));
        }

        /** With fitItems every row takes the width of the widest one. */
        public void setFitItems(boolean value) {
            fitItems = value;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (fitItems) {
                for (int i = 0; i < getChildCount(); i++) getChildAt(i).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        int getItemsCount() {
            return getChildCount();
        }
    }

    private boolean pauseNotifications;
    private long dismissAnimationDuration;
    private boolean dismissing;

    public ActionBarPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    /** Whether showing this popup should hold back notification-driven updates; stored only. */
    public void setPauseNotifications(boolean value) {
        pauseNotifications = value;
    }

    public void setDismissAnimationDuration(int duration) {
        dismissAnimationDuration = duration;
    }

    /** Dims the window behind the popup; call after showing it. */
    public void dimBehind() {
        View root = getContentView().getRootView();
        if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams)) return;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.2f;
        WindowManager manager = (WindowManager) getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
        manager.updateViewLayout(root, params);
    }

    /** Fades the content out over the dismiss animation duration, then closes. */
    @Override
    public void dismiss() {
        View content = getContentView();
        if (dismissAnimationDuration <= 0 || content == null || !isShowing()) {
            super.dismiss();
            return;
        }
        if (dismissing) return;
        dismissing = true;
        content.animate().alpha(0).setDuration(dismissAnimationDuration).withEndAction(() -> {
            dismissing = false;
            content.setAlpha(1);
            super.dismiss();
        }).start();
    }
}
