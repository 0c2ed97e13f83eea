/*
 * Works out which reaction emojis a chat may use and shows them in a popup grid. Both first and
 * show keep a candidate only when MaxReactionCatalog.allowed accepts it for the chat's account and
 * MaxActions.reactionAllowed accepts it for the chat. first returns a short quick list. show
 * builds the full list without duplicates, lays it out in a seven-column list inside an
 * ItemOptions popup anchored to a view, and passes the tapped emoji to the consumer. While the
 * popup is open, an emojiLoaded observer redraws the cells, and it is removed when the popup is
 * dismissed.
 */
package org.telegram.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxActions;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.max.MaxReactionCatalog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public abstract class MaxReactionPicker {
    public static final String[] FIRST = MaxReactionCatalog.FIRST;

    /**
     * Returns the entries of FIRST that pass both checks. If none pass, it falls back to up to
     * seven emojis from the account's catalog, and that fallback applies only the chat check. A
     * null chat means a null account.
     */
    public static String[] first(MaxModels.Chat chat) {
        ArrayList<String> values = new ArrayList<>();
        MaxModels.Account account = chat == null ? null : MaxAccounts.get().account(chat.ref.account);
        for (String emoji : FIRST) if (MaxReactionCatalog.allowed(account, emoji) && MaxActions.reactionAllowed(chat, emoji)) values.add(emoji);
        // The size check stops additions after seven, but the loop still runs through the rest of
        // the catalog. For example, with ten usable catalog emojis the result holds the first
        // seven.
        if (values.isEmpty()) for (String emoji : MaxReactionCatalog.emojis(account)) if (values.size() < 7 && MaxActions.reactionAllowed(chat, emoji)) values.add(emoji);
        return values.toArray(new String[0]);
    }

    public static ItemOptions show(BaseFragment fragment, View anchor, MaxModels.Chat chat, Consumer<String> selected) {
        // LinkedHashSet keeps the FIRST order and then the catalog order and drops repeats, so an
        // emoji in both lists appears once, at its FIRST position.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String emoji : FIRST) {
            MaxModels.Account account = chat == null ? null : MaxAccounts.get().account(chat.ref.account);
            if (MaxReactionCatalog.allowed(account, emoji) && MaxActions.reactionAllowed(chat, emoji)) values.add(emoji);
        }
        for (String emoji : MaxReactionCatalog.emojis(chat == null ? null : MaxAccounts.get().account(chat.ref.account)))
            if (MaxReactionCatalog.allowed(chat == null ? null : MaxAccounts.get().account(chat.ref.account), emoji) && MaxActions.reactionAllowed(chat, emoji)) values.add(emoji);
        java.util.ArrayList<String> emojis = new java.util.ArrayList<>(values);
        // The 280 minimum width matches the 280dp width given to the list below.
        ItemOptions options = ItemOptions.makeOptions(fragment, anchor).setMinWidth(280);
        RecyclerListView list = new RecyclerListView(fragment.getParentActivity());
        GridLayoutManager layout = new GridLayoutManager(fragment.getParentActivity(), 7);
        list.setLayoutManager(layout);
        list.setOverScrollMode(RecyclerListView.OVER_SCROLL_NEVER);
        list.setAdapter(new RecyclerListView.SelectionAdapter() {
            @Override public int getItemCount() { return emojis.size(); }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                view.setTextSize(27);
                view.setGravity(Gravity.CENTER);
                view.setBackground(Theme.getSelectorDrawable(false));
                // A width of -1 fills each grid cell, and the 42dp height is the row height used
                // in the size calculation below.
                view.setLayoutParams(new RecyclerView.LayoutParams(-1, AndroidUtilities.dp(42)));
                return new RecyclerListView.Holder(view);
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
                TextView view = (TextView) holder.itemView;
                String emoji = emojis.get(index);
                // Starts loading the emoji image; the emojiLoaded observer below repaints the
                // cells once the image is ready.
                org.telegram.messenger.Emoji.preloadEmoji(emoji);
                view.setText(org.telegram.messenger.Emoji.replaceEmoji(emoji, view.getPaint().getFontMetricsInt(), false));
                view.setContentDescription(emoji);
            }
            @Override public boolean isEnabled(RecyclerView.ViewHolder holder) { return true; }
        });
        // Ignores the notification's id and arguments and simply redraws the list and each visible
        // cell.
        org.telegram.messenger.NotificationCenter.NotificationCenterDelegate refresh = (id, account, args) -> {
            list.invalidate();
            for (int index = 0; index < list.getChildCount(); index++) list.getChildAt(index).invalidate();
        };
        org.telegram.messenger.NotificationCenter.getGlobalInstance().addObserver(refresh, org.telegram.messenger.NotificationCenter.emojiLoaded);
        // Removing the observer on dismiss matches the registration above; without it, the
        // observer would stay registered after the popup closes.
        options.setOnDismiss(() -> org.telegram.messenger.NotificationCenter.getGlobalInstance().removeObserver(refresh, org.telegram.messenger.NotificationCenter.emojiLoaded));
        list.setOnItemClickListener((view, index) -> {
            // The popup is dismissed before the choice is handed to the consumer.
            options.dismiss();
            selected.accept(emojis.get(index));
        });
        // Ceiling division by seven columns: 15 emojis give (15+6)/7 = 3 rows, and an empty list
        // still reserves 1 row.
        int rows = Math.max(1, (emojis.size() + 6) / 7);
        // The height is capped at 294, which is seven rows of 42, and longer lists scroll; ten
        // rows would need 420 and are cut to 294.
        options.addView(list, LayoutHelper.createLinear(280, Math.min(294, rows * 42)));
        return options.show();
    }
}
