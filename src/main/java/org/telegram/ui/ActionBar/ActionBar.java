/*
 * Lays out a bar of fixed height in which a title block fills the space between an optional back
 * button on the left and a right-hand menu, with an action-mode menu stacked beneath them as the
 * first child. Clicks from the back button and from both menus funnel through onItemClick to a
 * single listener. Title visibility and back-button tint are recomputed from shared flags (action
 * mode shown, search open, avatar container set, overlay allowed) whenever one of them changes.
 * onMeasure re-derives the title's margins from the back button's visibility and the menu's
 * measured width. Views changed for action mode record their previous visibility in a map that
 * hideActionMode restores and then clears.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * The bar at the top of a fragment: back button, title and subtitle, a menu of icon items on the
 * right (one of which may be a search field) and an action mode that covers the bar while items
 * are selected. Item clicks are reported with their ids, the back button with -1.
 */
public class ActionBar extends FrameLayout {

    /** Receives the id of the clicked menu item; -1 is the back button. */
    public static class ActionBarMenuOnItemClick {
        /**
         * Does nothing by default; callers subclass it and override this method.
         */
        public void onItemClick(int id) {
        }
    }

    /**
     * Every Theme.getColor call in this class passes this provider, and menus and items reach it
     * through getResourcesProvider, so the bar and its items read colours from the same source.
     */
    private final Theme.ResourcesProvider resourcesProvider;
    private final ImageView backButtonImageView;
    private final LinearLayout titleLayout;
    private final SimpleTextView titleTextView;
    private final SimpleTextView subtitleTextView;
    private ActionBarMenu menu;
    private ActionBarMenu actionMode;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    private Runnable titleActionRunnable;
    private View avatarContainer;
    /**
     * Holds each view's visibility from just before action mode changed it. setForActionMode
     * records a view only once, so the first value recorded wins until hideActionMode restores the
     * views and clears the map.
     */
    private final HashMap<View, Integer> visibilityBeforeActionMode = new HashMap<>();
    /**
     * Remembered so that hideActionMode can set this view's translation back to 0.
     */
    private View translationView;
    private boolean actionModeShowed;
    private boolean searchFieldVisible;
    private boolean allowOverlayTitle;
    /**
     * getBackgroundColor returns this field rather than reading the background drawable.
     */
    private int backgroundColor;
    /**
     * Tint for the back button and for new menu items outside action mode. It stays 0 until
     * setItemsColor is called.
     */
    private int itemsColor;
    /**
     * Stays 0 until set. A new ActionBarMenuItem that is given 0 gets no selector background.
     */
    private int itemsBackgroundColor;

    public ActionBar(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The listener is always installed, but the layout stays non-clickable until
        // setTitleActionRunnable supplies a runnable.
        titleLayout.setOnClickListener(v -> {
            if (titleActionRunnable != null) titleActionRunnable.run();
        });
        titleLayout.setClickable(false);
        titleTextView = new SimpleTextView(context);
        titleTextView.setTextSize(18);
        titleTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleTextView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle, resourcesProvider));
        titleLayout.addView(titleTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        subtitleTextView = new SimpleTextView(context);
        subtitleTextView.setTextSize(14);
        subtitleTextView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultSubtitle, resourcesProvider));
        subtitleTextView.setVisibility(GONE);
        titleLayout.addView(subtitleTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The title block is a full-size child whose left and right margins are rewritten on every
        // measure pass to leave room for the back button and the menu.
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        titleParams.leftMargin = AndroidUtilities.dp(20);
        addView(titleLayout, titleParams);
        backButtonImageView = new ImageView(context);
        backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
        backButtonImageView.setVisibility(GONE);
        // Reports -1, the id reserved for the back button.
        backButtonImageView.setOnClickListener(v -> onItemClick(-1));
        // Added after the title so it draws above it, 54dp wide at the top left.
        addView(backButtonImageView, new LayoutParams(AndroidUtilities.dp(54), LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
    }

    /** The bar height: 48dp on a phone in landscape, 56dp otherwise. */
    public static int getCurrentActionBarHeight() {
        // Example: a phone with smallestScreenWidthDp 360 gets dp(48) in landscape, while a screen
        // of 600 or more gets dp(56) in either orientation.
        Configuration configuration = ApplicationLoader.applicationContext.getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && configuration.smallestScreenWidthDp < 600;
        return AndroidUtilities.dp(landscape ? 48 : 56);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is forced to the current bar height, whatever the parent asked for.
        int heightSpec = MeasureSpec.makeMeasureSpec(getCurrentActionBarHeight(), MeasureSpec.EXACTLY);
        LayoutParams titleParams = (LayoutParams) titleLayout.getLayoutParams();
        // 72dp clears the 54dp back button plus a gap; 20dp is the plain inset when the button is
        // hidden.
        titleParams.leftMargin = AndroidUtilities.dp(backButtonImageView.getVisibility() == VISIBLE ? 72 : 20);
        // The menu is measured first so its width is known before the frame lays out the title.
        // While the search field is open, the menu spans the bar and the title is hidden, so an
        // 8dp margin is enough.
        if (menu != null && !searchFieldVisible) {
            menu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightSpec);
            // Example: a menu of two 48dp items measures 96dp, so the title gets a right margin of
            // 96dp plus dp(8).
            titleParams.rightMargin = menu.getMeasuredWidth() + AndroidUtilities.dp(8);
        } else {
            titleParams.rightMargin = AndroidUtilities.dp(8);
        }
        // super measures every child, including the menu a second time, against the fixed height.
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

    void onItemClick(int id) {
        // Without a listener, clicks from the back button and the menus are dropped.
        if (actionBarMenuOnItemClick != null) actionBarMenuOnItemClick.onItemClick(id);
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    public Theme.ResourcesProvider getResourcesProvider() {
        return resourcesProvider;
    }

    public void setBackButtonImage(int resource) {
        setBackButtonDrawable(getContext().getDrawable(resource));
    }

    public void setBackButtonDrawable(Drawable drawable) {
        backButtonImageView.setImageDrawable(drawable);
        // A null drawable hides the button; onMeasure then shrinks the title's left margin to
        // 20dp.
        backButtonImageView.setVisibility(drawable == null ? GONE : VISIBLE);
        updateBackButtonColor();
    }

    private void updateBackButtonColor() {
        // In action mode the button takes the theme's action-mode icon and selector colours.
        // Otherwise it takes the colours stored by setItemsColor and setItemsBackgroundColor.
        int color = actionModeShowed ? Theme.getColor(Theme.key_actionBarActionModeDefaultIcon, resourcesProvider) : itemsColor;
        backButtonImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        int selector = actionModeShowed ? Theme.getColor(Theme.key_actionBarActionModeDefaultSelector, resourcesProvider) : itemsBackgroundColor;
        backButtonImageView.setBackground(Theme.createSelectorDrawable(selector, 1));
    }

    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
        updateTitleVisibility();
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleTextView.setText(subtitle);
        // Both null and empty text hide the subtitle, so the title is centred alone in the
        // vertical layout.
        subtitleTextView.setVisibility(subtitle == null || subtitle.length() == 0 ? GONE : VISIBLE);
        updateTitleVisibility();
    }

    public void setTitleColor(int color) {
        titleTextView.setTextColor(color);
    }

    public void setSubtitleColor(int color) {
        subtitleTextView.setTextColor(color);
    }

    /** Runs the action when the title is tapped. */
    public void setTitleActionRunnable(Runnable action) {
        titleActionRunnable = action;
        // The title is clickable only while a runnable is set, so taps are not consumed when there
        // is none.
        titleLayout.setClickable(action != null);
    }

    /** Whether the title stays visible over the action mode. */
    public void setAllowOverlayTitle(boolean value) {
        allowOverlayTitle = value;
    }

    /** A custom title view (avatar, name, status) already added to the bar; it replaces the title. */
    public void setChatAvatarContainer(View view) {
        avatarContainer = view;
        updateTitleVisibility();
    }

    private void updateTitleVisibility() {
        // Because && binds tighter than ||, action mode hides the title only when overlay is not
        // allowed, while an avatar container or an open search hides it in every case.
        boolean hidden = avatarContainer != null || searchFieldVisible || actionModeShowed && !allowOverlayTitle;
        titleLayout.setVisibility(hidden ? GONE : VISIBLE);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /** Colour of the back button and menu icons; the flag picks the action mode instead. */
    public void setItemsColor(int color, boolean isActionMode) {
        // Action-mode colours go straight to that menu and are not stored; before createActionMode
        // has run, the colour is dropped.
        if (isActionMode) {
            if (actionMode != null) actionMode.setItemsColor(color);
            return;
        }
        // Stored so that items added later through ActionBarMenu pick it up via getItemsColor;
        // existing items are retinted at once.
        itemsColor = color;
        updateBackButtonColor();
        if (menu != null) menu.setItemsColor(color);
    }

    public void setItemsBackgroundColor(int color) {
        // Stored for items added later, like itemsColor; the back button and existing menu items
        // get a new selector now.
        itemsBackgroundColor = color;
        updateBackButtonColor();
        if (menu != null) menu.setItemsBackgroundColor(color);
    }

    int getItemsColor() {
        return itemsColor;
    }

    int getItemsBackgroundColor() {
        return itemsBackgroundColor;
    }

    /** The menu on the right side of the bar, created on first use. */
    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this, false);
            // Inserted right after titleLayout, so it draws above the title and below the back
            // button, and is aligned to the right edge.
            addView(menu, indexOfChild(titleLayout) + 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        }
        return menu;
    }

    /** The menu that covers the bar in action mode, created on first use. */
    public ActionBarMenu createActionMode() {
        if (actionMode == null) {
            actionMode = new ActionBarMenu(getContext(), this, true);
            actionMode.setBackgroundColor(Theme.getColor(Theme.key_actionBarActionModeDefault, resourcesProvider));
            actionMode.setVisibility(GONE);
            // Index 0 puts the action mode beneath every other child. It starts GONE and becomes
            // visible only in showActionMode.
            addView(actionMode, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return actionMode;
    }

    public void showActionMode() {
        // No extra, shown or hidden views and no translation, with the fade-in.
        showActionMode(true, null, null, null, null, null, 0);
    }

    /**
     * Shows the action mode. extraView and showingView are shown with it; each view of hidingViews
     * (where hideView allows it, or all when hideView is null) is hidden, and translationView moved
     * down by translationOffset. Everything is put back when the action mode closes.
     */
    public void showActionMode(boolean animated, View extraView, View showingView, View[] hidingViews, boolean[] hideView, View translationView, int translationOffset) {
        // Does nothing before createActionMode or while action mode is already shown, so repeated
        // calls never record visibilities twice.
        if (actionMode == null || actionModeShowed) return;
        actionModeShowed = true;
        actionMode.setVisibility(VISIBLE);
        setForActionMode(extraView, VISIBLE);
        setForActionMode(showingView, VISIBLE);
        if (hidingViews != null) {
            for (int i = 0; i < hidingViews.length; i++) {
                // When hideView is given, it must have an entry for every index of hidingViews;
                // index i pairs the two arrays.
                if (hideView == null || hideView[i]) setForActionMode(hidingViews[i], INVISIBLE);
            }
        }
        // The action mode lies below the other children, so they step aside while it is shown.
        setForActionMode(avatarContainer, INVISIBLE);
        setForActionMode(menu, INVISIBLE);
        // Stored even when null, so hideActionMode knows whether there is a translation to reset.
        this.translationView = translationView;
        if (translationView != null) translationView.setTranslationY(translationOffset);
        if (animated) {
            // Starts transparent and fades to opaque over 200 ms; hideActionMode cancels this
            // animation.
            actionMode.setAlpha(0);
            actionMode.animate().alpha(1).setDuration(200).start();
        }
        // These run after actionModeShowed is set, so the title hides (unless overlay is allowed)
        // and the back button switches to the action-mode colours.
        updateTitleVisibility();
        updateBackButtonColor();
    }

    private void setForActionMode(View view, int visibility) {
        // A view already in the map keeps its first recorded visibility. Example: a view passed
        // both as showingView and in hidingViews stays VISIBLE and is later restored to its state
        // before action mode.
        if (view == null || visibilityBeforeActionMode.containsKey(view)) return;
        visibilityBeforeActionMode.put(view, view.getVisibility());
        view.setVisibility(visibility);
    }

    public void hideActionMode() {
        if (actionMode == null || !actionModeShowed) return;
        actionModeShowed = false;
        // Cancelling the fade and forcing alpha to 1 keeps a later non-animated showActionMode
        // from starting at a half-faded value.
        actionMode.animate().cancel();
        actionMode.setAlpha(1);
        actionMode.setVisibility(GONE);
        // Restores every view recorded by setForActionMode, including the menu and the avatar
        // container.
        for (Map.Entry<View, Integer> entry : visibilityBeforeActionMode.entrySet()) entry.getKey().setVisibility(entry.getValue());
        // Cleared so the next action mode records fresh visibilities.
        visibilityBeforeActionMode.clear();
        if (translationView != null) translationView.setTranslationY(0);
        translationView = null;
        updateTitleVisibility();
        updateBackButtonColor();
    }

    public boolean isActionModeShowed() {
        return actionModeShowed;
    }

    /** Called by the menu when its search field opens or closes. */
    void onSearchFieldVisibilityChanged(boolean visible) {
        // Called from ActionBarMenu.onSearchToggled, which has already hidden or restored the
        // menu's other children.
        searchFieldVisible = visible;
        if (menu != null) {
            LayoutParams params = (LayoutParams) menu.getLayoutParams();
            // While open, the menu stretches across the bar, leaving 54dp on the left when the
            // back button is visible or 8dp otherwise. Closing returns it to wrap width at the
            // right edge.
            params.width = visible ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
            params.leftMargin = visible ? AndroidUtilities.dp(backButtonImageView.getVisibility() == VISIBLE ? 54 : 8) : 0;
            menu.setLayoutParams(params);
        }
        updateTitleVisibility();
    }

    public boolean isSearchFieldVisible() {
        return searchFieldVisible;
    }

    public void closeSearchField() {
        // Delegates to the menu's open search item, if there is one.
        if (searchFieldVisible && menu != null) menu.closeSearchField();
    }

    /** Opens the menu's search field with the given text. */
    public void openSearchField(String text, boolean animated) {
        // The menu opens its first search item and fills in the text; without a menu nothing
        // happens.
        if (menu != null) menu.openSearchField(text);
    }
}
