/*
 * Shows a loading label until MaxAccounts is ready, then replaces itself with server selection
 * when there are no accounts, or with the main tabs otherwise. restore runs on resume and whenever
 * MaxAccounts signals the watcher that onResume registers and onPause removes.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public final class MaxRestoreActivity extends BaseFragment {
    /**
     * Kept in a field so that watch and unwatch receive the same Runnable instance.
     */
    private final Runnable restored = this::restore;
    private boolean resumed, opened;

    @Override public View createView(Context context) {
        actionBar.setTitle("MAX");
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        TextView status = MaxUi.text(context, LocaleController.getString(R.string.Loading), 16);
        status.setGravity(Gravity.CENTER);
        root.addView(status, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, -1f));
        return fragmentView = root;
    }

    private void restore() {
        // opened limits navigation to one time, and resumed stops signals that arrive while paused
        // from navigating.
        if (!resumed || opened || !MaxAccounts.get().ready() || getParentActivity() == null) return;
        opened = true;
        // Passing true removes this screen, so back does not return to the loading label.
        if (MaxAccounts.get().accounts().isEmpty()) presentFragment(new ServerSelectFragment(), true);
        else presentFragment(new MainTabsActivity(true), true);
    }

    @Override public void onResume() { super.onResume(); resumed = true; MaxAccounts.get().watch(restored); restore(); }
    @Override public void onPause() { resumed = false; MaxAccounts.get().unwatch(restored); super.onPause(); }
}
