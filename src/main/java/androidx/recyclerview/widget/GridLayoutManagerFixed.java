package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

/**
 * A GridLayoutManager for album rows. After each row is laid out, a row whose children answer
 * {@link #hasSiblingChild(int)} leaves the spans it does not use free at its start, where a taller
 * sibling from an earlier row stands, and a child for which
 * {@link #shouldLayoutChildFromOpositeSide(View)} is true is mirrored to the other side.
 */
public class GridLayoutManagerFixed extends GridLayoutManager {

    public GridLayoutManagerFixed(Context context, int spanCount) {
        super(context, spanCount);
    }

    public GridLayoutManagerFixed(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /** Whether the child's horizontal place is taken from the right edge instead of the left. */
    public boolean shouldLayoutChildFromOpositeSide(View child) {
        return false;
    }

    /** Whether the item shares its row with a taller sibling laid out in an earlier row. */
    protected boolean hasSiblingChild(int position) {
        return false;
    }

    @Override
    void layoutChunk(RecyclerView.Recycler recycler, RecyclerView.State state, LayoutState layoutState, LayoutChunkResult result) {
        int before = getChildCount();
        super.layoutChunk(recycler, state, layoutState, result);
        int added = getChildCount() - before;
        if (added <= 0 || getOrientation() != VERTICAL || mCachedBorders == null) return;
        int first = layoutState.mLayoutDirection == LayoutState.LAYOUT_END ? before : 0;
        int usedEnd = 0;
        boolean sibling = false;
        for (int i = first; i < first + added; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            usedEnd = Math.max(usedEnd, lp.getSpanIndex() + lp.getSpanSize());
            sibling |= hasSiblingChild(getPosition(child));
        }
        // The row moves past the spans it leaves free, so it stands beside the sibling.
        int shift = sibling && usedEnd < mSpanCount ? mCachedBorders[mSpanCount] - mCachedBorders[usedEnd] : 0;
        int start = getPaddingLeft(), end = getWidth() - getPaddingRight();
        for (int i = first; i < first + added; i++) {
            View child = getChildAt(i);
            int dx = shift;
            if (shouldLayoutChildFromOpositeSide(child)) {
                int left = getDecoratedLeft(child) + shift, right = getDecoratedRight(child) + shift;
                dx += start + end - right - left;
            }
            if (dx != 0) child.offsetLeftAndRight(dx);
        }
    }
}
