/*
 * Lists the groups from SpeechPrivacy.groups() as switches, each turning SpeechPrivacy permission
 * for that group on or off, with a search field that narrows the list. all keeps the full list and
 * visible holds the filtered rows that the adapter and the click handler both index into.
 * Filtering rebuilds visible and refreshes every row, while a tap flips the stored permission and
 * redraws only that row.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.SpeechPrivacy;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Components.EmptyTextProgressView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

public final class SpeechGroupsActivity extends BaseFragment {

    private Adapter adapter;
    /**
     * Raw lists holding SpeechPrivacy.Group, cast at each read.
     */
    private ArrayList all;
    private ArrayList visible;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setTitle(LocaleController.getString(R.string.SpeechExternalGroups));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // The back button set above reports -1, which closes the screen.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        all = SpeechPrivacy.groups();
        // A separate copy, so the filter can clear and refill visible without losing entries from
        // all.
        visible = new ArrayList(all);

        actionBar.createMenu().addItem(0, R.drawable.outline_header_search)
                .setIsSearchField(true)
                .setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                    @Override
                    public void onTextChanged(EditText editText) {
                        // Lowercased with Locale.ROOT on both sides, so matching does not change
                        // with the device language. Title and account are joined by a space:
                        // "work" matches a group titled "Work chat". An empty query matches every
                        // group, because contains("") is true.
                        String query = editText.getText().toString().toLowerCase(Locale.ROOT);
                        visible.clear();
                        for (Object o : all) {
                            SpeechPrivacy.Group group = (SpeechPrivacy.Group) o;
                            if ((group.title + " " + group.account).toLowerCase(Locale.ROOT).contains(query)) {
                                visible.add(group);
                            }
                        }
                        // The whole list is refreshed because any number of rows may have appeared
                        // or vanished.
                        adapter.notifyDataSetChanged();
                    }
                })
                .setSearchFieldHint(LocaleController.getString(R.string.Search));

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        RecyclerListView listView = new RecyclerListView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter = new Adapter());
        frameLayout.addView(listView, LayoutHelper.createFrame(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

        EmptyTextProgressView emptyView = new EmptyTextProgressView(context);
        emptyView.setText(LocaleController.getString(R.string.FilterNoChatsToDisplay));
        emptyView.showTextView();
        frameLayout.addView(emptyView, LayoutHelper.createFrame(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        // Shown whenever visible is empty, including when a search matches nothing.
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener((view, position) -> {
            SpeechPrivacy.Group group = (SpeechPrivacy.Group) visible.get(position);
            // position indexes visible, not all; the current state is read by key and the opposite
            // is stored.
            SpeechPrivacy.allow(group, !SpeechPrivacy.allowed(group.key));
            adapter.notifyItemChanged(position);
        });

        fragmentView = frameLayout;
        return fragmentView;
    }

    private class Adapter extends RecyclerListView.SelectionAdapter {

        @Override
        public int getItemCount() {
            return visible.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextCheckCell cell = new TextCheckCell(parent.getContext());
            cell.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The check is read from SpeechPrivacy on each bind, so a redrawn row shows the stored
            // state. A divider is drawn under every row except the last.
            SpeechPrivacy.Group group = (SpeechPrivacy.Group) visible.get(position);
            ((TextCheckCell) holder.itemView).setTextAndValueAndCheck(
                    group.title, group.account, SpeechPrivacy.allowed(group.key), false, position + 1 < visible.size());
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Every row accepts taps, since each one is a switch.
            return true;
        }
    }
}
