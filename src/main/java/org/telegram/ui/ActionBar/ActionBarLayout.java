/*
 * Keeps two parallel lists, fragmentsStack and containers, always added to and removed from at the
 * same index. Each fragment's action bar and view are wrapped in a vertical container that becomes
 * a child of this frame. presentFragment pushes and shows a new container while hiding or
 * destroying the previous top. removeFragmentFromStack and destroy pop a fragment and reveal the
 * one below. The paused flag gates every onResume and onPause passed to fragments, so they receive
 * them only between this layout's own onResume and onPause.
 */
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation stack of an activity: shows the top fragment (its action bar above its view),
 * keeps the ones below it hidden, and passes back presses and resume/pause to the fragments.
 */
public class ActionBarLayout extends FrameLayout {

    private final Activity parentActivity;
    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    /**
     * containers.get(i) is the wrapper built for fragmentsStack.get(i).
     */
    private final ArrayList<View> containers = new ArrayList<>();
    /**
     * True until the first onResume, so fragments pushed before then are not resumed by
     * presentFragment.
     */
    private boolean paused = true;

    public ActionBarLayout(Activity activity) {
        super(activity);
        parentActivity = activity;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public List<BaseFragment> getFragmentStack() {
        // Returns the live list, not a copy; edits made through it are not mirrored in containers.
        return fragmentsStack;
    }

    public BaseFragment getLastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    /** The fragment just below the top one, or null. */
    public BaseFragment getBackgroundFragment() {
        return fragmentsStack.size() < 2 ? null : fragmentsStack.get(fragmentsStack.size() - 2);
    }

    public boolean presentFragment(BaseFragment fragment) {
        return presentFragment(fragment, false);
    }

    /**
     * Set only while presentFragment builds the new fragment's view. removeFragmentFromStack
     * clears it when that fragment closes itself during the build, and that is how presentFragment
     * detects the close.
     */
    private BaseFragment building;

    /** Pushes fragment on top; with removeLast the previous top fragment is closed. */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        // Duplicates are rejected, so a fragment is in the stack at most once and indexOf is
        // unambiguous.
        if (fragment == null || fragmentsStack.contains(fragment)) return false;
        fragment.setParentLayout(this);
        // A fragment that refuses creation is detached again and nothing is pushed.
        if (!fragment.onFragmentCreate()) {
            fragment.setParentLayout(null);
            return false;
        }
        BaseFragment previous = getLastFragment();
        AndroidUtilities.hideKeyboard(findFocus());
        // A screen may close itself while building its view (an answer it was opened with).
        building = fragment;
        View container = createContainer(fragment);
        // building is null here only if removeFragmentFromStack ran for this fragment inside
        // createContainer.
        boolean closed = building == null;
        building = null;
        if (closed) {
            fragment.onFragmentDestroy();
            return false;
        }
        // Only now does the fragment join both lists, at matching indexes. Its container is added
        // last, so it draws above the others.
        fragmentsStack.add(fragment);
        containers.add(container);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        fragment.onTransitionAnimationStart(true, false);
        if (previous != null) {
            // The old top is paused, only while the layout itself is running, before it is
            // destroyed or hidden.
            if (!paused) previous.onPause();
            if (removeLast) {
                destroy(previous);
            } else {
                // Hidden with GONE rather than removed, so its views survive until it is shown
                // again.
                containers.get(fragmentsStack.indexOf(previous)).setVisibility(View.GONE);
            }
        }
        if (!paused) fragment.onResume();
        fragment.onTransitionAnimationEnd(true, false);
        fragment.onBecomeFullyVisible();
        return true;
    }

    private View createContainer(BaseFragment fragment) {
        // The view is built once and reused if the fragment already has one.
        if (fragment.fragmentView == null) fragment.fragmentView = fragment.createView(getContext());
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        ActionBar actionBar = fragment.actionBar;
        if (actionBar != null) {
            // Detached first because a view can have only one parent, and addView rejects a view
            // that already has one.
            detach(actionBar);
            container.addView(actionBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        View view = fragment.fragmentView;
        if (view != null) {
            detach(view);
            // A height of 0 with weight 1 makes the fragment's view fill whatever space the action
            // bar leaves.
            container.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        return container;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Closes fragment wherever it is in the stack. When it was on top, the fragment below is shown
     * again; when it was the only one, the activity finishes.
     */
    public void removeFragmentFromStack(BaseFragment fragment) {
        int index = fragmentsStack.indexOf(fragment);
        if (index < 0) {
            // The fragment may still be the one presentFragment is building; clearing building
            // tells it to abort.
            if (fragment == building) building = null;
            return;
        }
        // Only the top fragment gets the closing transition and a pause, because only it is on
        // screen and running.
        boolean top = index == fragmentsStack.size() - 1;
        if (top) {
            AndroidUtilities.hideKeyboard(findFocus());
            fragment.onTransitionAnimationStart(false, true);
            if (!paused) fragment.onPause();
        }
        destroy(fragment);
        // Removing a fragment from below the top leaves the visible screen unchanged.
        if (!top) return;
        BaseFragment last = getLastFragment();
        if (last == null) {
            // Removing the last fragment finishes the activity.
            parentActivity.finish();
            return;
        }
        // The new top's container, hidden by presentFragment, is shown again before its resume
        // calls.
        containers.get(fragmentsStack.size() - 1).setVisibility(View.VISIBLE);
        last.onTransitionAnimationStart(true, true);
        if (!paused) last.onResume();
        last.onTransitionAnimationEnd(true, true);
        last.onBecomeFullyVisible();
    }

    private void destroy(BaseFragment fragment) {
        int index = fragmentsStack.indexOf(fragment);
        // The flag is true around the removal and onFragmentDestroy, and cleared afterwards.
        fragment.setRemovingFromStack(true);
        fragmentsStack.remove(index);
        // Removing at the same index keeps fragmentsStack and containers aligned.
        removeView(containers.remove(index));
        fragment.onFragmentDestroy();
        fragment.setRemovingFromStack(false);
        fragment.isFinished = true;
    }

    /** Returns false when the activity should handle the press (only one fragment is left). */
    public boolean onBackPressed() {
        BaseFragment last = getLastFragment();
        if (last == null) return false;
        // A fragment returning false has handled the press itself, so the layout reports it as
        // consumed.
        if (!last.onBackPressed(true)) return true;
        // With one fragment left, it is not finished here, and false lets the activity handle the
        // press.
        if (fragmentsStack.size() <= 1) return false;
        last.finishFragment();
        return true;
    }

    public void onResume() {
        // Guarded, so that repeated calls resume the top fragment only once.
        if (!paused) return;
        paused = false;
        BaseFragment last = getLastFragment();
        if (last != null) last.onResume();
    }

    public void onPause() {
        // Guarded, so that repeated calls pause the top fragment only once.
        if (paused) return;
        paused = true;
        BaseFragment last = getLastFragment();
        if (last != null) last.onPause();
    }
}
