/*
 * A horizontal slider whose progress value stays between 0 and 1 and changes through touch drags,
 * accessibility scroll actions or setProgress. Touch and accessibility input is clamped and, when
 * the delegate gives a step count, snapped; the view then redraws and reports to the delegate. The
 * progress and dragging fields are shared with onDraw, which places the thumb and enlarges it
 * during a drag. A drag starts on ACTION_DOWN and ends on ACTION_UP or ACTION_CANCEL, which always
 * sends a report with stop set to true. After each report the view copies the delegate's content
 * description, if it gives one.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/** Horizontal bar with a round thumb that the user drags; progress runs from 0 to 1. */
public class SeekBarView extends View {

    public interface SeekBarViewDelegate {
        /** stop is true when the finger is lifted. */
        void onSeekBarDrag(boolean stop, float progress);

        /**
         * Returning null keeps whatever content description the view already has, both after a
         * report and in the accessibility node.
         */
        default CharSequence getContentDescription() {
            return null;
        }

        /** Number of equal steps the bar snaps to; 0 for a continuous bar. */
        default int getStepsCount() {
            return 0;
        }
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SeekBarViewDelegate delegate;
    private float progress;
    private boolean reportChanges;
    private boolean dragging;

    public SeekBarView(Context context) {
        this(context, null);
    }

    public SeekBarView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        trackPaint.setColor(Theme.getColor(Theme.key_switchTrack, resourcesProvider));
        progressPaint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public void setColors(int track, int progress) {
        trackPaint.setColor(track);
        progressPaint.setColor(progress);
        invalidate();
    }

    /** When true the delegate also hears about every move during a drag, not only the release. */
    public void setReportChanges(boolean value) {
        reportChanges = value;
    }

    public void setDelegate(SeekBarViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void setProgress(float value) {
        // Clamps only: it neither snaps nor reports, so 1.4 becomes 1 and the delegate is not
        // called.
        progress = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    private int thumbRadius() {
        return AndroidUtilities.dp(8);
    }

    private float snap(float value) {
        // Reading the step count on each call lets the delegate change it at any time; with no
        // delegate the bar is continuous.
        int steps = delegate == null ? 0 : delegate.getStepsCount();
        value = Math.max(0f, Math.min(1f, value));
        // Clamping comes before rounding, so -0.2 gives 0; with 4 steps, 0.6 becomes round(2.4) /
        // 4 = 0.5.
        return steps > 0 ? Math.round(value * steps) / (float) steps : value;
    }

    private void report(boolean stop) {
        if (delegate != null) delegate.onSeekBarDrag(stop, progress);
        CharSequence description = delegate == null ? null : delegate.getContentDescription();
        // A null description leaves the previous one in place rather than clearing it.
        if (description != null) setContentDescription(description);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        // The track is inset by the thumb radius on each side, so the thumb centre can reach both
        // ends without being clipped; with a width of 200 px, no padding and a radius of 16 px,
        // left is 16 and width is 168.
        int left = getPaddingLeft() + thumbRadius();
        int width = getWidth() - getPaddingRight() - thumbRadius() - left;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Stops a scrolling parent from taking the gesture over once the thumb is grabbed.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touch point already sets the progress
            case MotionEvent.ACTION_MOVE:
                // A MOVE with no preceding DOWN is not consumed; a view narrower than two thumb
                // radii gives a width of 0 or less and would divide by it, so the move is skipped
                // while the drag stays claimed.
                if (!dragging || width <= 0) return dragging;
                // The x at left maps to 0 and the x at left + width maps to 1; a point beyond
                // either end is clamped by snap.
                float value = snap((event.getX() - left) / width);
                // Only real changes redraw and report, so a stepped bar notifies once per step
                // rather than once per move event.
                if (value != progress) {
                    progress = value;
                    invalidate();
                    if (reportChanges) report(false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An UP or CANCEL that did not follow a DOWN handled here is left unconsumed.
                if (!dragging) return false;
                dragging = false;
                // Redraws the thumb back at its normal radius.
                invalidate();
                report(true);
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int radius = thumbRadius();
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float cy = getHeight() / 2f;
        float half = AndroidUtilities.dp(1.5f);
        // Uses the same inset geometry as onTouchEvent, so the drawn thumb sits under the finger.
        float x = left + (right - left) * progress;
        canvas.drawRoundRect(left, cy - half, right, cy + half, half, half, trackPaint);
        canvas.drawRoundRect(left, cy - half, x, cy + half, half, half, progressPaint);
        // The thumb grows by 20% while it is held.
        canvas.drawCircle(x, cy, dragging ? radius * 1.2f : radius, progressPaint);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // This class name makes accessibility services treat the view as a standard seek bar.
        info.setClassName("android.widget.SeekBar");
        CharSequence description = delegate == null ? null : delegate.getContentDescription();
        if (description != null) info.setContentDescription(description);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            return super.performAccessibilityAction(action, arguments);
        }
        int steps = delegate == null ? 0 : delegate.getStepsCount();
        // One step of a stepped bar, or 5% otherwise; with 4 steps each scroll moves the value by
        // 0.25.
        float step = steps > 0 ? 1f / steps : 0.05f;
        // At either end snap clamps the value, so scrolling forward at 1 keeps it at 1 but still
        // reports with stop set to true.
        progress = snap(progress + (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? step : -step));
        invalidate();
        report(true);
        return true;
    }
}
