/*
 * Checks LaunchActivity's start and its fragment stack under Robolectric. A signed-in user is put
 * in slot 0 before each test and cleared after it, so the start opens MainTabsActivity. Screen, a
 * bare fragment that counts its resumes, is then pushed and popped to trace how present, finish
 * and back change the stack and which fragment is shown.
 */
package org.telegram.ui;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * Bare fragment whose resumed counter records each time it comes back on top.
     */
    static class Screen extends BaseFragment {
        int resumed;

        @Override
        public View createView(Context context) {
            TextView text = new TextView(context);
            text.setText("screen " + classGuid);
            // Sets fragmentView as well as returning it, so getFragmentView and the isShown checks
            // see this TextView.
            return fragmentView = text;
        }

        @Override
        public void onResume() {
            super.onResume();
            resumed++;
        }
    }

    /** The main tabs open for a signed-in slot; without one the start leads to the server choice. */
    @Before
    public void signedIn() {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = 1;
        UserConfig.getInstance(0).setCurrentUser(user);
    }

    @After
    public void signedOut() {
        // Slot 0's config is a static singleton, so it is cleared to keep later tests from
        // starting signed in.
        UserConfig.getInstance(0).clearConfig();
    }

    @Test
    public void startShowsMainTabs() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertSame(activity, LaunchActivity.instance);
        assertTrue(LaunchActivity.getLastFragment() instanceof MainTabsActivity);
        assertSame(LaunchActivity.getLastFragment(), LaunchActivity.getSafeLastFragment());
        assertFalse(ApplicationLoader.mainInterfacePaused);
        assertTrue(LaunchActivity.getLastFragment().getFragmentView().isShown());
    }

    @Test
    public void presentFinishAndBackMoveTheStack() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        BaseFragment tabs = LaunchActivity.getLastFragment();
        Screen first = new Screen(), second = new Screen();
        assertTrue(activity.getActionBarLayout().presentFragment(first));
        assertTrue(first.presentFragment(second));
        // Three entries: the main tabs under first and second.
        assertEquals(3, activity.getActionBarLayout().getFragmentStack().size());
        assertSame(first, second.getParentLayout().getBackgroundFragment());
        // first is covered by second, so its view is not shown.
        assertFalse(first.getFragmentView().isShown());

        second.finishFragment();
        assertSame(first, LaunchActivity.getLastFragment());
        assertTrue(second.isFinished);
        assertTrue(first.getFragmentView().isShown());
        // Two resumes: one when first was presented and one when finishing second brought it back
        // on top.
        assertEquals(2, first.resumed);

        // The first back press pops first and leaves the tabs; the second, with only the tabs
        // left, finishes the activity itself.
        activity.onBackPressed();
        assertSame(tabs, LaunchActivity.getLastFragment());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
