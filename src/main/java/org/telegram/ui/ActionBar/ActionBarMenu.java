/*
 * Builds ActionBarMenuItem children tagged with their integer ids and routes their clicks up to
 * the owning ActionBar. New items take colours from the bar's stored item colours, or from the
 * theme's action-mode keys when isActionMode is set; setItemsColor and setItemsBackgroundColor
 * retint existing items. A search item calls onSearchToggled when its field opens or closes. The
 * menu then hides or restores its other children through hiddenBySearch and tells the bar to widen
 * or narrow it.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

import java.util.HashMap;

/**
 * A row of icon items in an {@link ActionBar}: its right-hand menu, or its action mode. Items are
 * found by id; a click on an item is reported to the bar's item click listener.
 */
public class ActionBarMenu extends LinearLayout {

    private final ActionBar parentActionBar;
    private final boolean isActionMode;
    /**
     * Each child's visibility from before the search opened, so closing restores exactly those
     * states.
     */
    private final HashMap<View, Integer> hiddenBySearch = new HashMap<>();
    /**
     * The item whose search field is open, or null; used by closeSearchField.
     */
    private ActionBarMenuItem searchItem;

    public ActionBarMenu(Context context, ActionBar actionBar, boolean actionMode) {
        super(context);
        parentActionBar = actionBar;
        isActionMode = actionMode;
        setOrientation(HORIZONTAL);
    }

    public ActionBarMenuItem addItem(int id, int icon) {
        // Items get a default width of 48dp and no content description.
        return addItemWithWidth(id, icon, AndroidUtilities.dp(48), null);
    }

    public ActionBarMenuItem addItemWithWidth(int id, int icon, int width, CharSequence contentDescription) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, itemsBackgroundColor(), itemsColor());
        // The Integer tag is how getItem and clicks find the id. With duplicate ids, getItem
        // returns the first match in the view tree.
        item.setTag(id);
        item.setIcon(icon);
        if (contentDescription != null) item.setContentDescription(contentDescription);
        addView(item, new LayoutParams(width, LayoutParams.MATCH_PARENT));
        return item;
    }

    /** The item added with this id, or null. */
    public ActionBarMenuItem getItem(int id) {
        // Integer tags are compared with equals, so the autoboxed id matches the tag set in
        // addItemWithWidth.
        View view = findViewWithTag(id);
        return view instanceof ActionBarMenuItem ? (ActionBarMenuItem) view : null;
    }

    private int itemsColor() {
        // Action-mode items take the theme colour, because the bar does not store action-mode
        // colours.
        return isActionMode ? Theme.getColor(Theme.key_actionBarActionModeDefaultIcon, parentActionBar.getResourcesProvider()) : parentActionBar.getItemsColor();
    }

    private int itemsBackgroundColor() {
        return isActionMode ? Theme.getColor(Theme.key_actionBarActionModeDefaultSelector, parentActionBar.getResourcesProvider()) : parentActionBar.getItemsBackgroundColor();
    }

    void setItemsColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            // Children that are not ActionBarMenuItem, such as an open search container, are
            // skipped.
            if (getChildAt(i) instanceof ActionBarMenuItem) ((ActionBarMenuItem) getChildAt(i)).setIconColor(color);
        }
    }

    void setItemsBackgroundColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ActionBarMenuItem) getChildAt(i).setBackground(Theme.createSelectorDrawable(color, 1));
        }
    }

    ActionBar getParentActionBar() {
        return parentActionBar;
    }

    void onItemClick(int id) {
        parentActionBar.onItemClick(id);
    }

    /** Called by a search item: while its field is open every other child is hidden. */
    void onSearchToggled(ActionBarMenuItem item, boolean open) {
        searchItem = open ? item : null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The search container is skipped so it stays visible. Every other child has its
            // visibility recorded and is hidden, including one that was already GONE, which is why
            // restoring uses the recorded value.
            if (child == item.getSearchContainer()) continue;
            if (open) {
                hiddenBySearch.put(child, child.getVisibility());
                child.setVisibility(GONE);
            } else if (hiddenBySearch.containsKey(child)) {
                child.setVisibility(hiddenBySearch.get(child));
            }
        }
        if (!open) hiddenBySearch.clear();
        // Told last, so the bar resizes the menu and hides or shows the title after the children
        // are settled.
        parentActionBar.onSearchFieldVisibilityChanged(open);
    }

    void closeSearchField() {
        if (searchItem != null) searchItem.closeSearch();
    }

    void openSearchField(String text) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only the first search item found is opened. openSearch runs before the text is set,
            // so the listener sees the expand first and then a text change.
            if (child instanceof ActionBarMenuItem && ((ActionBarMenuItem) child).isSearchField()) {
                ActionBarMenuItem item = (ActionBarMenuItem) child;
                item.openSearch(true);
                item.setSearchFieldText(text);
                return;
            }
        }
    }
}
