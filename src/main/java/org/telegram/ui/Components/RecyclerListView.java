package org.telegram.ui.Components;

import android.content.Context;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** RecyclerView that reports taps and long presses on its items and can show a view while it is empty. */
public class RecyclerListView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /** Click listener that also gets the tap point, relative to the item view. */
    public interface OnItemClickListenerExtended {
        void onItemClick(View view, int position, float x, float y);
    }

    public interface OnItemLongClickListener {
        boolean onItemClick(View view, int position);
    }

    /** Adapter that decides which items react to taps. */
    public abstract static class SelectionAdapter extends RecyclerView.Adapter {
        public abstract boolean isEnabled(RecyclerView.ViewHolder holder);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    private OnItemClickListener onItemClickListener;
    private OnItemClickListenerExtended onItemClickListenerExtended;
    private OnItemLongClickListener onItemLongClickListener;
    private View emptyView;
    private View touchedChild;
    private final GestureDetector detector;

    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public RecyclerListView(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                touchedChild = findEnabledChild(e);
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (touchedChild != null) touchedChild.setPressed(true);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = touchedChild;
                release();
                int position = child == null ? NO_POSITION : getChildAdapterPosition(child);
                if (position == NO_POSITION) return false;
                child.playSoundEffect(SoundEffectConstants.CLICK);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(child, position);
                } else if (onItemClickListenerExtended != null) {
                    onItemClickListenerExtended.onItemClick(child, position, e.getX() - child.getX(), e.getY() - child.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = touchedChild;
                release();
                int position = child == null ? NO_POSITION : getChildAdapterPosition(child);
                if (position != NO_POSITION && onItemLongClickListener != null && onItemLongClickListener.onItemClick(child, position)) {
                    child.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        });
        detector.setIsLongpressEnabled(false);
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
                detector.onTouchEvent(e);
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_MOVE && getScrollState() != SCROLL_STATE_IDLE) {
                    release();
                }
                return false;
            }
        });
    }

    private View findEnabledChild(MotionEvent e) {
        View child = findChildViewUnder(e.getX(), e.getY());
        if (child == null) return null;
        ViewHolder holder = getChildViewHolder(child);
        Adapter adapter = getAdapter();
        if (holder == null || adapter instanceof SelectionAdapter && !((SelectionAdapter) adapter).isEnabled(holder)) return null;
        return child;
    }

    private void release() {
        if (touchedChild != null) touchedChild.setPressed(false);
        touchedChild = null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        onItemClickListenerExtended = null;
    }

    public void setOnItemClickListener(OnItemClickListenerExtended listener) {
        onItemClickListenerExtended = listener;
        onItemClickListener = null;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        detector.setIsLongpressEnabled(listener != null);
    }

    /**
     * A child that takes its tap keeps the up from the item listener; the long press its down
     * started is still dropped once the finger lifts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        boolean result = super.dispatchTouchEvent(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            MotionEvent cancel = MotionEvent.obtain(e);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            detector.onTouchEvent(cancel);
            cancel.recycle();
            release();
        }
        return result;
    }

    /** The view is shown while the adapter has no items and hidden otherwise. */
    public void setEmptyView(View view) {
        if (emptyView == view) return;
        if (emptyView != null) emptyView.setVisibility(GONE);
        emptyView = view;
        checkIfEmpty();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) old.unregisterAdapterDataObserver(emptyObserver);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(emptyObserver);
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        if (emptyView == null) return;
        Adapter adapter = getAdapter();
        emptyView.setVisibility(adapter == null || adapter.getItemCount() == 0 ? VISIBLE : GONE);
    }
}
