/*
 * Shows an icon and picks one of three click behaviours, in order: a non-empty popup of sub items,
 * then the search field, then reporting its Integer tag to the parent menu. Sub items are built
 * lazily into a popup layout and report their ids through the same menu path; the popup window is
 * created on the first opening and reused afterwards. A search item builds a container with an
 * EditText and a clear button once. openSearch inserts that container at the front of the parent
 * menu and closeSearch removes it, and the menu hides and restores its other children in between.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;

/**
 * An icon item of an {@link ActionBarMenu}. It reports its id when clicked, unless it has sub
 * items (then it opens them in a popup) or is a search field (then it opens a text field across
 * the action bar and reports expand, text changes and collapse to its search listener).
 */
public class ActionBarMenuItem extends FrameLayout {

    /** Receives the events of a search item. */
    public static class ActionBarMenuItemSearchListener {
        public void onSearchExpand() {
        }

        public void onSearchCollapse() {
        }

        public void onTextChanged(EditText editText) {
        }
    }

    private final ActionBarMenu parentMenu;
    private final ImageView iconView;
    /**
     * The clear button, built later, is tinted with this value at the time it is created.
     */
    private int iconColor;
    private ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout;
    private ActionBarPopupWindow popupWindow;
    private boolean isSearchField;
    /**
     * Guards openSearch and closeSearch against repeat calls, and suppresses text-change callbacks
     * while the field is closed.
     */
    private boolean searchOpen;
    private FrameLayout searchContainer;
    private EditText searchField;
    private ActionBarMenuItemSearchListener searchListener;

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor) {
        super(context);
        parentMenu = menu;
        this.iconColor = iconColor;
        // Zero means no selector background, so items created before the bar's background colour
        // is set get none.
        if (backgroundColor != 0) setBackground(Theme.createSelectorDrawable(backgroundColor, 1));
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> {
            // A popup with at least one sub item takes precedence over the search field; an item
            // without an Integer tag or a parent menu does nothing on click.
            if (popupLayout != null && popupLayout.getItemsCount() > 0) toggleSubMenu();
            else if (isSearchField) openSearch(true);
            else if (parentMenu != null && getTag() instanceof Integer) parentMenu.onItemClick((Integer) getTag());
        });
    }

    public void setIcon(int resource) {
        iconView.setImageResource(resource);
    }

    void setIconColor(int color) {
        iconColor = color;
        iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Adds an entry to this item's popup; choosing it reports id like a menu item. */
    public ActionBarMenuSubItem addSubItem(int id, int icon, CharSequence text) {
        return addSubItem(id, icon, text, false);
    }

    /** Adds an entry; with needCheck it shows a check box set through setChecked. */
    public ActionBarMenuSubItem addSubItem(int id, int icon, CharSequence text, boolean needCheck) {
        if (popupLayout == null) {
            // Created on the first sub item, with a minimum width of 196dp.
            popupLayout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(getContext(), resourcesProvider());
            popupLayout.setMinimumWidth(AndroidUtilities.dp(196));
        }
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(getContext(), needCheck, resourcesProvider());
        item.setTextAndIcon(text, icon);
        // Tagged with the id so that findSubItem can locate the entry for show and hide.
        item.setTag(id);
        item.setOnClickListener(v -> {
            // The popup is dismissed before the id is reported, so the listener runs with the
            // popup already closing.
            if (popupWindow != null) popupWindow.dismiss();
            if (parentMenu != null) parentMenu.onItemClick(id);
        });
        popupLayout.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));
        return item;
    }

    private Theme.ResourcesProvider resourcesProvider() {
        return parentMenu != null ? parentMenu.getParentActionBar().getResourcesProvider() : null;
    }

    private View findSubItem(int id) {
        // Null before any sub item has been added, so show and hide calls for unknown ids do
        // nothing.
        return popupLayout == null ? null : popupLayout.findViewWithTag(id);
    }

    public void showSubItem(int id) {
        setSubItemShown(id, true);
    }

    public void hideSubItem(int id) {
        setSubItemShown(id, false);
    }

    public void setSubItemShown(int id, boolean show) {
        View item = findSubItem(id);
        // GONE removes the entry from the popup's layout without losing it.
        if (item != null) item.setVisibility(show ? VISIBLE : GONE);
    }

    /** Opens the popup of sub items under this item, or closes it when it is open. */
    private void toggleSubMenu() {
        // A second click while the popup is showing closes it.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        if (popupWindow == null) {
            // Configured once and reused: it closes on outside touch, takes focus, and does not
            // need the keyboard.
            popupWindow = new ActionBarPopupWindow(popupLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setClippingEnabled(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setAnimationStyle(R.style.PopupContextAnimation);
            popupWindow.setInputMethodMode(ActionBarPopupWindow.INPUT_METHOD_NOT_NEEDED);
        }
        // A y offset of -getHeight() puts the popup's top level with this item's top instead of
        // below it, aligned to the item's right side.
        popupWindow.showAsDropDown(this, 0, -getHeight(), Gravity.RIGHT | Gravity.TOP);
    }

    public ActionBarMenuItem setIsSearchField(boolean value) {
        isSearchField = value;
        // Built only once. Clearing the flag later keeps the container, but openSearch then
        // refuses to open it.
        if (value && searchContainer == null) {
            Context context = getContext();
            Theme.ResourcesProvider resourcesProvider = resourcesProvider();
            searchContainer = new FrameLayout(context);
            searchField = new EditText(context);
            searchField.setBackground(null);
            searchField.setPadding(0, 0, 0, 0);
            searchField.setSingleLine(true);
            searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            searchField.setTextColor(Theme.getColor(Theme.key_actionBarDefaultSearch, resourcesProvider));
            searchField.setHintTextColor(Theme.getColor(Theme.key_actionBarDefaultSearchPlaceholder, resourcesProvider));
            searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchField.setGravity(Gravity.CENTER_VERTICAL);
            // The search key only hides the keyboard; the field stays open and no extra callback
            // fires.
            searchField.setOnEditorActionListener((v, actionId, event) -> {
                AndroidUtilities.hideKeyboard(searchField);
                return true;
            });
            searchField.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // No callback fires while searchOpen is false, for example when closeSearch
                    // empties the field.
                    if (searchOpen && searchListener != null) searchListener.onTextChanged(searchField);
                }
            });
            searchContainer.addView(searchField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL));
            ImageView clear = new ImageView(context);
            clear.setScaleType(ImageView.ScaleType.CENTER);
            clear.setImageResource(R.drawable.input_clear);
            clear.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            clear.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_actionBarDefaultSelector, resourcesProvider), 1));
            // Clears the text, or closes the search when there is none.
            clear.setOnClickListener(v -> {
                // Clears the text, which fires onTextChanged on the listener, but the search stays
                // open until a tap on an already empty field.
                if (searchField.length() > 0) searchField.setText("");
                else closeSearch();
            });
            searchContainer.addView(clear, new LayoutParams(AndroidUtilities.dp(48), LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            // A right padding of 48dp keeps the text from running under the clear button.
            searchField.setPadding(0, 0, AndroidUtilities.dp(48), 0);
        }
        return this;
    }

    public boolean isSearchField() {
        return isSearchField;
    }

    public ActionBarMenuItem setActionBarMenuItemSearchListener(ActionBarMenuItemSearchListener listener) {
        searchListener = listener;
        return this;
    }

    public void setSearchFieldHint(CharSequence hint) {
        if (searchField != null) searchField.setHint(hint);
    }

    void setSearchFieldText(String text) {
        // Null text is ignored; the cursor goes to the end, so "abc" puts it at index 3.
        if (searchField != null && text != null) {
            searchField.setText(text);
            searchField.setSelection(text.length());
        }
    }

    FrameLayout getSearchContainer() {
        return searchContainer;
    }

    /** Opens the search field across the bar, focused, with the keyboard when asked. */
    public void openSearch(boolean openKeyboard) {
        // Does nothing unless this is a search item that is closed and has a parent menu.
        if (!isSearchField || searchOpen || parentMenu == null) return;
        searchOpen = true;
        // Index 0 with weight 1 gives the field all the width left by the other children, which
        // onSearchToggled then hides.
        parentMenu.addView(searchContainer, 0, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        parentMenu.onSearchToggled(this, true);
        // The listener hears the expand after the menu and bar have switched to search layout.
        if (searchListener != null) searchListener.onSearchExpand();
        searchField.requestFocus();
        // Posted so the keyboard request runs after the field has been added to the menu and
        // focused.
        if (openKeyboard) searchField.post(() -> AndroidUtilities.showKeyboard(searchField));
    }

    /** Closes the search field, clearing its text, and shows the menu again. */
    public void closeSearch() {
        if (!searchOpen) return;
        AndroidUtilities.hideKeyboard(searchField);
        // searchOpen is cleared before the text is emptied, so the TextWatcher sends no change for
        // it.
        searchOpen = false;
        searchField.setText("");
        searchField.clearFocus();
        // The menu restores its children before the container is removed, and the listener hears
        // the collapse last.
        parentMenu.onSearchToggled(this, false);
        parentMenu.removeView(searchContainer);
        if (searchListener != null) searchListener.onSearchCollapse();
    }
}
