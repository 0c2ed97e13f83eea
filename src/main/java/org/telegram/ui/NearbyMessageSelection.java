/*
 * Drives a multi-select mode over nearby conversation messages: the constructor builds an
 * action-mode bar with a selection counter and copy, forward and delete items, and wires reply and
 * forward buttons into the chat layout. The caller owns the set of selected ids, and this class
 * changes it in place. sync replaces the item list and drops ids that no longer match an item,
 * while toggle, toggleAll and clear edit the set and then run render followed by the change
 * callback. render shows or hides the action mode from the selection size. onAction turns the
 * chosen items into copy, forward or delete calls on NearbyMessageMenu, clearing the selection
 * when they finish.
 */
package org.telegram.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.NearbyAttachments;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.NearbyChatLayout;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProviderThemed;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceColor;
import org.telegram.ui.Components.chat.layouts.ChatActivityActionsButtonsLayout;

/** Selection mode for nearby conversation messages. */
final class NearbyMessageSelection {

    /** One selectable message and the actions available for it. */
    static final class Item {
        final String id;
        final JSONObject content;
        final boolean own;
        /**
         * Run by the reply button only when exactly one message is chosen, and only after the
         * selection has been cleared.
         */
        final Runnable reply;
        /**
         * Per-item delete used when privateConversation supplied no batch deleter; it receives the
         * value the delete dialog passes back.
         */
        final NearbyMessageMenu.Delete delete;

        Item(String id, JSONObject content, boolean own, Runnable reply, NearbyMessageMenu.Delete delete) {
            this.id = id;
            this.content = content;
            this.own = own;
            this.reply = reply;
            this.delete = delete;
        }
    }

    private final BaseFragment fragment;
    private final NearbyChatLayout chat;
    /**
     * Caller-supplied set changed in place, so the caller sees every change; it can hold ids that
     * match no item until the next sync prunes them.
     */
    private final Set<String> selected;
    /**
     * Run after toggle, toggleAll and clear, but not after sync.
     */
    private final Runnable changed;
    /**
     * Views handed to showActionMode each time the action mode is shown.
     */
    private final View[] headers;
    /**
     * The copy, forward and delete menu items, kept so render can scale them in and destroy can
     * reset their scale.
     */
    private final List<View> actionItems = new ArrayList<>();
    private final AnimatedTextView count;
    private final ChatActivityActionsButtonsLayout buttons;
    /**
     * Empty until the first sync, so chosen() finds nothing before then.
     */
    private List<Item> items = Collections.emptyList();
    /**
     * Non-null marks a private conversation; it forces the delete dialog's flag, which is
     * otherwise true only when every chosen message is own, and is passed to that dialog.
     */
    private String privateName;
    /**
     * When set, delete sends all chosen ids in one call instead of running each item's own delete.
     */
    private BiConsumer<List<String>, Boolean> batchDelete;

    /**
     * Builds the action-mode menu once; the bar stays hidden until render sees a non-empty
     * selection.
     */
    NearbyMessageSelection(BaseFragment fragment, NearbyChatLayout chat, Set<String> selected, Runnable changed, View... headers) {
        this.fragment = fragment;
        this.chat = chat;
        this.selected = selected;
        this.changed = changed;
        this.headers = headers;
        final ActionBar actionBar = fragment.getActionBar();
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        final ActionBarMenu menu = actionBar.createActionMode();
        count = new AnimatedTextView(chat.getContext(), true, true, true);
        count.setTextSize(AndroidUtilities.dp(18));
        count.setTypeface(AndroidUtilities.bold());
        count.setTextColor(Theme.getColor(Theme.key_actionBarActionModeDefaultIcon, fragment.getResourceProvider()));
        count.setEllipsizeByGradient(true);
        count.setRightPadding(AndroidUtilities.dp(8));
        // Consumes every touch so taps on the counter do nothing and don't reach the views behind
        // it.
        count.setOnTouchListener((view, event) -> true);
        count.getDrawable().setOverrideFullWidth(AndroidUtilities.dp(300));
        menu.addView(count, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1, 85, 0, 5, 0));
        // These menu ids are the ones onAction dispatches on.
        actionItems.add(menu.addItemWithWidth(8101, R.drawable.msg_copy, AndroidUtilities.dp(48), LocaleController.getString(R.string.Copy)));
        actionItems.add(menu.addItemWithWidth(8102, R.drawable.msg_forward, AndroidUtilities.dp(48), LocaleController.getString(R.string.Forward)));
        actionItems.add(menu.addItemWithWidth(8103, R.drawable.msg_delete, AndroidUtilities.dp(48), LocaleController.getString(R.string.Delete)));
        final BlurredBackgroundSourceColor buttonSource = new BlurredBackgroundSourceColor();
        buttonSource.setColor(Theme.getColor(Theme.key_chat_messagePanelBackground, fragment.getResourceProvider()));
        buttons = new ChatActivityActionsButtonsLayout(chat.getContext(), fragment.getResourceProvider(),
                new BlurredBackgroundColorProviderThemed(fragment.getResourceProvider(), Theme.key_chat_messagePanelBackground),
                new BlurredBackgroundDrawableViewFactory(buttonSource));
        // Acts only when exactly one item is chosen; clearing first hides the selection UI before
        // the reply action runs.
        buttons.setReplyButtonOnClickListener(view -> {
            final List<Item> chosen = chosen();
            if (chosen.size() == 1) {
                final Item item = chosen.get(0);
                clear();
                item.reply.run();
            }
        });
        // The forward button reuses the menu's forward path, so both behave the same.
        buttons.setForwardButtonOnClickListener(view -> onAction(8102));
        chat.setSelectionActions(buttons);
    }

    /**
     * Switches delete to the batch callback and lifts the all-own requirement on the dialog flag;
     * it affects only deletes started after this call.
     */
    void privateConversation(String name, BiConsumer<List<String>, Boolean> batchDelete) {
        privateName = name;
        this.batchDelete = batchDelete;
    }

    /**
     * Replaces the items and prunes selected ids that match no item: selected {a,b} with items
     * {b,c} leaves {b}. render runs, but the change callback does not.
     */
    void sync(List<Item> value) {
        items = value;
        final Set<String> ids = new HashSet<>();
        for (Item item : items) ids.add(item.id);
        selected.retainAll(ids);
        render();
    }

    /**
     * Keeps the order of items, not the order of selection, and skips selected ids that match no
     * item.
     */
    private List<Item> chosen() {
        final List<Item> result = new ArrayList<>();
        for (Item item : items) if (selected.contains(item.id)) result.add(item);
        return result;
    }

    void toggle(String id) {
        // remove returns false when the id was absent, so one call either unselects or selects it.
        if (!selected.remove(id)) selected.add(id);
        render();
        changed.run();
    }

    void toggleAll(List<String> ids) {
        // If every id is already selected, all of them are unselected; otherwise the missing ones
        // are added. For example, {a} with [a,b] becomes {a,b}, and a second call empties both. An
        // empty list counts as fully selected and changes nothing.
        if (selected.containsAll(ids)) selected.removeAll(ids);
        else selected.addAll(ids);
        render();
        changed.run();
    }

    void clear() {
        selected.clear();
        render();
        changed.run();
    }

    /**
     * On the first selected id it shows the action mode and scales the items in. It updates the
     * count, animating only when the bar was already visible. When the selection empties, it
     * resets item scale and hides the bar.
     */
    private void render() {
        final int total = selected.size();
        final ActionBar actionBar = fragment.getActionBar();
        final boolean actionMode = actionBar.isActionModeShowed();
        if (total > 0) {
            count.setText(LocaleController.formatPluralString("MessagesSelected", total), actionMode);
            if (!actionMode) {
                actionBar.showActionMode(true, null, null, headers, null, null, 0);
                for (View item : actionItems) {
                    item.animate().cancel();
                    AndroidUtilities.clearDrawableAnimation(item);
                    item.setScaleY(.1F);
                    item.animate().scaleY(1).setDuration(250).start();
                }
            }
            // Reply is offered only for a single selected message.
            buttons.showReplyButton(total == 1, actionMode);
            buttons.showForwardButton(true, false);
        } else if (actionMode) {
            // Resets the item animations before hiding, so a later show starts from a known scale.
            destroy();
            actionBar.hideActionMode();
        }
        chat.showSelectionActions(total > 0);
    }

    /**
     * Cancels pending scale animations and restores full scale; render also calls it when the
     * selection empties.
     */
    void destroy() {
        for (View item : actionItems) {
            item.animate().cancel();
            item.setScaleY(1);
        }
    }

    boolean onAction(int id) {
        // 8101 copy, 8102 forward, 8103 delete
        if (id != 8101 && id != 8102 && id != 8103) {
            // Returning false lets the caller handle ids this class does not own.
            return false;
        }
        final List<Item> chosen = chosen();
        // Selected ids that no longer match any item leave chosen empty; this only clears the
        // selection.
        if (chosen.isEmpty()) {
            clear();
        } else if (id == 8101) {
            // Joins the attachment summaries of the chosen items with newlines, in item order.
            final StringBuilder text = new StringBuilder();
            for (Item item : chosen) {
                if (text.length() > 0) text.append('\n');
                text.append(NearbyAttachments.summary(item.content));
            }
            NearbyMessageMenu.copy(text.toString());
            clear();
        } else if (id == 8102) {
            final List<JSONObject> forwarded = new ArrayList<>();
            for (Item item : chosen) forwarded.add(item.content);
            // The selection is cleared only through the callback given to forward, not right away.
            NearbyMessageMenu.forward(fragment, forwarded, this::clear);
        } else {
            // all stays true only if every chosen message is own.
            boolean all = true;
            for (Item item : chosen) all &= item.own;
            NearbyMessageMenu.delete(
                    fragment,
                    all || privateName != null,
                    chosen.size(),
                    privateName,
                    self -> {
                        // chosen was captured when the action started, so the delete acts on those
                        // messages even if a sync runs before the dialog is confirmed.
                        if (batchDelete != null) {
                            final List<String> ids = new ArrayList<>();
                            for (Item item : chosen) ids.add(item.id);
                            batchDelete.accept(ids, self);
                        } else {
                            for (Item item : chosen) item.delete.run(self);
                        }
                        clear();
                    });
        }
        return true;
    }
}
