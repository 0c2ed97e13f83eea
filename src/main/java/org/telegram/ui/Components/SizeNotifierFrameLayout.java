package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;

/**
 * The root of a chat screen. It measures how much of it the soft keyboard covers, reports that to
 * its listeners after each layout, and draws a wallpaper behind its children.
 */
public class SizeNotifierFrameLayout extends FrameLayout {

    public interface SizeNotifierFrameLayoutDelegate {
        void onSizeChanged(int keyboardHeight, boolean isWidthGreater);
    }

    private final Rect rect = new Rect();
    private final ArrayList<SizeNotifierFrameLayoutDelegate> delegates = new ArrayList<>();
    private Drawable backgroundImage;
    private boolean backgroundMotion;
    protected int keyboardHeight;

    public SizeNotifierFrameLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void addDelegate(SizeNotifierFrameLayoutDelegate delegate) {
        if (!delegates.contains(delegate)) delegates.add(delegate);
    }

    public void removeDelegate(SizeNotifierFrameLayoutDelegate delegate) {
        delegates.remove(delegate);
    }

    /** The wallpaper; with motion it is drawn slightly enlarged so that it never shows an edge. */
    public void setBackgroundImage(Drawable image, boolean motion) {
        backgroundImage = image;
        backgroundMotion = motion;
        invalidate();
    }

    /** Whether the status bar is drawn over this layout's area, so the wallpaper extends under it. */
    protected boolean isStatusBarVisible() {
        return true;
    }

    /** Whether an action bar sits above this layout, so the wallpaper extends under it. */
    protected boolean isActionBarVisible() {
        return true;
    }

    /** Whether the keyboard is measured against the whole window rather than this view's bottom. */
    protected boolean useRootView() {
        return true;
    }

    /** The height of the soft keyboard in pixels, 0 when it is hidden. */
    public int measureKeyboardHeight() {
        View root = getRootView();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = root.getRootWindowInsets();
            if (insets != null) {
                int ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
                int nav = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                return keyboardHeight = Math.max(0, ime - nav);
            }
        }
        getWindowVisibleDisplayFrame(rect);
        if (rect.bottom == 0 && rect.top == 0) return keyboardHeight = 0;
        int bottom;
        if (useRootView()) {
            bottom = root.getHeight();
            WindowInsets insets = Build.VERSION.SDK_INT >= 23 ? root.getRootWindowInsets() : null;
            if (insets != null) bottom -= insets.getStableInsetBottom();
        } else {
            int[] location = new int[2];
            getLocationInWindow(location);
            bottom = location[1] + getHeight();
        }
        return keyboardHeight = Math.max(0, bottom - rect.bottom);
    }

    /** Tells the listeners the current keyboard height; called after each layout. */
    public void notifyHeightChanged() {
        boolean widthGreater = AndroidUtilities.displaySize.x > AndroidUtilities.displaySize.y;
        for (SizeNotifierFrameLayoutDelegate delegate : new ArrayList<>(delegates)) {
            delegate.onSizeChanged(keyboardHeight, widthGreater);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        measureKeyboardHeight();
        notifyHeightChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundImage == null) {
            super.onDraw(canvas);
            return;
        }
        // The wallpaper covers the bars above this view and the keyboard below it, so it keeps its
        // scale when either changes.
        int top = (isStatusBarVisible() ? AndroidUtilities.statusBarHeight : 0) + (isActionBarVisible() ? ActionBar.getCurrentActionBarHeight() : 0);
        int width = getWidth();
        int height = getHeight() + top + keyboardHeight;
        int imageWidth = backgroundImage.getIntrinsicWidth();
        int imageHeight = backgroundImage.getIntrinsicHeight();
        float scale = imageWidth <= 0 || imageHeight <= 0 ? 1f : Math.max(width / (float) imageWidth, height / (float) imageHeight);
        if (backgroundMotion) scale *= 1.1f;
        int drawWidth = imageWidth <= 0 ? width : (int) Math.ceil(imageWidth * scale);
        int drawHeight = imageHeight <= 0 ? height : (int) Math.ceil(imageHeight * scale);
        int x = (width - drawWidth) / 2;
        int y = (height - drawHeight) / 2 - top;
        backgroundImage.setBounds(x, y, x + drawWidth, y + drawHeight);
        canvas.save();
        canvas.clipRect(0, 0, width, getHeight());
        backgroundImage.draw(canvas);
        canvas.restore();
    }
}
