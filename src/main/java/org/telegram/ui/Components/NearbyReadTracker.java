/*
 * Reports the message keys of incoming chat cells that have become visible enough inside the list,
 * and reports each key at most once until destroy() clears the record. Layout, scroll,
 * window-focus and adapter-change events all call schedule(), which collapses bursts of events
 * into one scan 350 ms after the last one. A scan runs only between resumed() and paused(), and
 * only while the list is shown, focused, reported unobscured and not covered by the passcode
 * screen or the photo viewer. The list must already have its adapter when the tracker is built,
 * and destroy() unregisters from whatever adapter the list holds at that time.
 */
package org.telegram.ui.Components;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.PhotoViewer;

public final class NearbyReadTracker {
    private final RecyclerView list;
    private final BooleanSupplier unobscured;
    private final Consumer<List<String>> viewed;
    /**
     * Keys already reported. It survives paused() so that leaving and returning does not report
     * them again.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * One Runnable instance is kept so that removeCallbacks can match the callback that was posted
     * earlier.
     */
    private final Runnable scan = this::scan;
    private boolean active;

    private final View.OnLayoutChangeListener layout = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> schedule();
    private final ViewTreeObserver.OnWindowFocusChangeListener focus = hasFocus -> {
        if (hasFocus) schedule();
    };
    private final RecyclerView.OnScrollListener scrolling = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recycler, int dx, int dy) {
            schedule();
        }
    };
    private final RecyclerView.AdapterDataObserver changes = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            schedule();
        }

        @Override
        public void onItemRangeChanged(int start, int count) {
            schedule();
        }

        @Override
        public void onItemRangeChanged(int start, int count, Object payload) {
            schedule();
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
            schedule();
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            schedule();
        }

        @Override
        public void onItemRangeMoved(int from, int to, int count) {
            schedule();
        }
    };

    public NearbyReadTracker(RecyclerView list, BooleanSupplier unobscured, Consumer<List<String>> viewed) {
        this.list = list;
        this.unobscured = unobscured;
        this.viewed = viewed;
        list.addOnLayoutChangeListener(layout);
        list.addOnScrollListener(scrolling);
        list.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
        // getAdapter() must be non-null here.
        list.getAdapter().registerAdapterDataObserver(changes);
    }

    public void resumed() {
        active = true;
        schedule();
    }

    public void paused() {
        active = false;
        list.removeCallbacks(scan);
    }

    public void destroy() {
        paused();
        list.removeOnLayoutChangeListener(layout);
        list.removeOnScrollListener(scrolling);
        list.getAdapter().unregisterAdapterDataObserver(changes);
        // Removing a listener from an observer that is no longer alive throws
        // IllegalStateException, so the removal is skipped in that case.
        if (list.getViewTreeObserver().isAlive()) list.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);
        seen.clear();
    }

    public void schedule() {
        // Any pending scan is dropped first, so each new event restarts the 350 ms wait and a
        // burst of events produces a single scan.
        list.removeCallbacks(scan);
        if (active) list.postDelayed(scan, 350L);
    }

    private void scan() {
        // A skipped scan is not posted again; the next attempt comes only from a later event,
        // resumed() or schedule().
        if (!active || !list.isShown() || !list.hasWindowFocus() || !unobscured.getAsBoolean() ||
                ApplicationLoader.mainInterfacePaused || SharedConfig.isWaitingForPasscodeEnter ||
                AndroidUtilities.needShowPasscode() || PhotoViewer.hasInstance() &&
                PhotoViewer.getInstance().isVisible()) return;
        Rect listBounds = new Rect();
        // This returns false when no part of the list is on screen, and then there is nothing to
        // measure.
        if (!list.getGlobalVisibleRect(listBounds)) return;
        List<String> batch = new ArrayList<>();
        Rect view = new Rect();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Only message cells tagged with an entry are considered; any other child in the list
            // is ignored.
            if (!(child instanceof ChatMessageCell) || !(child.getTag() instanceof GroupChatSource.Entry)) continue;
            GroupChatSource.Entry entry = (GroupChatSource.Entry) child.getTag();
            MessageObject object = entry.object;
            // Count a message as read once enough of it is visible inside the list
            if (object == null || object.isOutOwner() || seen.contains(entry.key) ||
                    !child.getGlobalVisibleRect(view) || !view.intersect(listBounds) ||
                    view.height() < Math.min(child.getHeight() / 2, AndroidUtilities.dp(32))) continue;
            // A cell reaches this point when its clipped height is at least min(half its height,
            // 32dp). For example, at a density of 2 a 200 px cell needs min(100, 64) = 64 px
            // visible, and a 40 px cell needs min(20, 64) = 20 px.
            seen.add(entry.key);
            batch.add(entry.key);
        }
        // Keys are added to seen before the callback runs, so a later scan cannot report them
        // again even if the callback does nothing with them.
        if (!batch.isEmpty()) viewed.accept(batch);
    }
}
