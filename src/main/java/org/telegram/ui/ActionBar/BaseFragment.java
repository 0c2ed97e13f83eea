package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;

/**
 * One screen of the navigation stack: it owns an action bar and a content view created once by
 * createView, and receives the lifecycle calls of the {@link ActionBarLayout} that hosts it.
 */
public abstract class BaseFragment {

    private static int lastClassGuid;

    protected View fragmentView;
    protected ActionBar actionBar;
    protected ActionBarLayout parentLayout;
    protected Bundle arguments;
    protected Dialog visibleDialog;
    protected int currentAccount = UserConfig.selectedAccount;
    protected int classGuid = ++lastClassGuid;
    public boolean isFinished;
    protected boolean isPaused = true;
    private boolean removingFromStack;
    /** Account that fragments presented from this one inherit; -1 when none was set. */
    private int navigationScope = -1;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    /** Called when the fragment is pushed; returning false refuses the push. */
    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        isFinished = true;
        if (visibleDialog != null && visibleDialog.isShowing()) visibleDialog.dismiss();
        visibleDialog = null;
    }

    public View createView(Context context) {
        return null;
    }

    public void onResume() {
        isPaused = false;
    }

    public void onPause() {
        isPaused = true;
        if (visibleDialog != null && visibleDialog.isShowing() && dismissDialogOnPause(visibleDialog)) {
            visibleDialog.dismiss();
            visibleDialog = null;
        }
    }

    /** Whether a dialog that is showing is closed when the screen pauses; screens keep some open. */
    public boolean dismissDialogOnPause(Dialog dialog) {
        return true;
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Asked on a back press. With finish false it only asks whether the fragment may close; with
     * true it may act (close a search, a selection...) and returns whether it should now close.
     */
    public boolean onBackPressed(boolean finish) {
        if (finish && actionBar != null && actionBar.isSearchFieldVisible()) {
            actionBar.closeSearchField();
            return false;
        }
        return true;
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onTransitionAnimationStart(boolean isOpen, boolean backward) {
    }

    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
    }

    public void onBecomeFullyVisible() {
    }

    public boolean isSupportEdgeToEdge() {
        return false;
    }

    /** Whether the status bar over this fragment should use dark icons. */
    public boolean isLightStatusBar() {
        int color = actionBar != null ? actionBar.getBackgroundColor() : getThemedColor(Theme.key_actionBarDefault);
        return Theme.brightness(color) > 200;
    }

    public ActionBar createActionBar(Context context) {
        ActionBar bar = new ActionBar(context, getResourceProvider());
        bar.setBackgroundColor(getThemedColor(Theme.key_actionBarDefault));
        bar.setItemsColor(getThemedColor(Theme.key_actionBarDefaultIcon), false);
        bar.setItemsBackgroundColor(getThemedColor(Theme.key_actionBarDefaultSelector));
        return bar;
    }

    public void setParentLayout(ActionBarLayout layout) {
        if (parentLayout == layout) return;
        parentLayout = layout;
        if (layout != null && actionBar == null) actionBar = createActionBar(layout.getContext());
    }

    public ActionBarLayout getParentLayout() {
        return parentLayout;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    /** For a screen embedded in another one (a tab), which creates its view instead of the layout. */
    public void setFragmentView(View view) {
        fragmentView = view;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public Activity getParentActivity() {
        return parentLayout != null ? parentLayout.getParentActivity() : null;
    }

    public Context getContext() {
        return getParentActivity();
    }

    public Theme.ResourcesProvider getResourceProvider() {
        return null;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, getResourceProvider());
    }

    public int getClassGuid() {
        return classGuid;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public MessagesStorage getMessagesStorage() {
        return MessagesStorage.getInstance(currentAccount);
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    /** Makes this fragment, and the fragments presented from it, work in the given account. */
    public void setAccountNavigationScope(int account) {
        navigationScope = account;
        currentAccount = account;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return presentFragment(fragment, false);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        if (parentLayout == null || fragment == null) return false;
        if (navigationScope >= 0 && fragment.navigationScope < 0) fragment.setAccountNavigationScope(navigationScope);
        return parentLayout.presentFragment(fragment, removeLast);
    }

    public void finishFragment() {
        finishFragment(true);
    }

    /** Closes this fragment; the layout switches without animation either way. */
    public void finishFragment(boolean animated) {
        if (isFinished || parentLayout == null) return;
        parentLayout.removeFragmentFromStack(this);
    }

    public void removeSelfFromStack() {
        if (parentLayout != null) parentLayout.removeFragmentFromStack(this);
    }

    public boolean isRemovingFromStack() {
        return removingFromStack;
    }

    void setRemovingFromStack(boolean value) {
        removingFromStack = value;
    }

    public Dialog showDialog(Dialog dialog) {
        return showDialog(dialog, null);
    }

    /** Shows the dialog over this fragment; returns null when it cannot be shown. */
    public Dialog showDialog(Dialog dialog, DialogInterface.OnDismissListener onDismissListener) {
        Activity activity = getParentActivity();
        if (dialog == null || activity == null || activity.isFinishing() || activity.isDestroyed() || isFinished) return null;
        if (visibleDialog != null && visibleDialog != dialog && visibleDialog.isShowing()) visibleDialog.dismiss();
        if (onDismissListener != null) dialog.setOnDismissListener(onDismissListener);
        try {
            dialog.show();
        } catch (RuntimeException e) {
            return null;
        }
        visibleDialog = dialog;
        return dialog;
    }

    /** The last dialog shown through showDialog while it is still on screen. */
    public Dialog getVisibleDialog() {
        if (visibleDialog != null && !visibleDialog.isShowing()) visibleDialog = null;
        return visibleDialog;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = getParentActivity();
        if (activity != null) activity.startActivityForResult(intent, requestCode);
    }
}
