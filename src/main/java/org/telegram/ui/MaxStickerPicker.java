/*
 * Presents a bottom sheet for choosing a sticker: a search field filters the account's sticker
 * packs, a horizontal strip lists the matching packs, and a five-column grid shows the stickers of
 * the selected pack. show fetches the pack list, keeps it in sets, copies the matches into visible
 * and loads the first one; load fetches one pack into stickers. A generation counter and an open
 * flag make each asynchronous reply check that the sheet is still showing and that no newer pack
 * request has replaced it. Tapping a sticker closes the sheet and hands the sticker's JSON object
 * to the caller.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxAssets;
import org.telegram.messenger.max.MaxMedia;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

abstract class MaxStickerPicker {
    /**
     * Does nothing without a parent activity, since the Picker uses it as the Context for all of
     * its views.
     */
    static void show(BaseFragment host, String owner, Consumer<JSONObject> send) {
        if (host.getParentActivity() == null) return;
        new Picker(host, owner, send).show();
    }

    /**
     * Owns the sheet's views and state; a new instance is built for each showing, including the
     * retry after a failed pack list.
     */
    static final class Picker {
        final BaseFragment host;
        final String account;
        final Consumer<JSONObject> send;
        /**
         * Every pack from the successful list reply; show fills it, and the search filter reads
         * from it on each keystroke.
         */
        final List<JSONObject> sets = new ArrayList<>();
        /**
         * Subset of sets whose name contains the search text; the pack strip's adapter reads it by
         * position.
         */
        final List<JSONObject> visible = new ArrayList<>();
        /**
         * Stickers of the most recently loaded pack, read by the grid adapter and its click
         * listener.
         */
        final List<JSONObject> stickers = new ArrayList<>();
        final LinearLayout root;
        final EditTextBoldCursor search;
        final RecyclerListView packs;
        final TextView status;
        final RecyclerListView grid;
        BottomSheet sheet;
        // Bumped on every load and on dismiss so that stale responses are ignored.
        int generation;
        /**
         * Cleared on dismiss; callbacks check it so that nothing updates the views after the sheet
         * is gone.
         */
        boolean open = true;

        Picker(BaseFragment host, String account, Consumer<JSONObject> send) {
            this.host = host;
            this.account = account;
            this.send = send;
            Context context = host.getParentActivity();
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            search = new EditTextBoldCursor(context);
            search.setTextSize(16);
            search.setSingleLine(true);
            search.setHint(LocaleController.getString(R.string.SearchStickersHint));
            search.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            search.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
            search.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
            root.addView(search, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 52));
            packs = new RecyclerListView(context);
            packs.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            packs.setAdapter(new RecyclerListView.SelectionAdapter() {
                @Override public boolean isEnabled(RecyclerView.ViewHolder holder) { return true; }
                @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
                    TextView text = MaxUi.text(context, "", 14);
                    text.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
                    text.setGravity(Gravity.CENTER);
                    text.setBackground(Theme.getSelectorDrawable(false));
                    // -2 is WRAP_CONTENT, so each pack tab is as wide as its name plus padding.
                    text.setLayoutParams(new RecyclerView.LayoutParams(-2, AndroidUtilities.dp(48)));
                    return new RecyclerListView.Holder(text);
                }
                @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText(visible.get(position).optString("name"));
                }
                @Override public int getItemCount() { return visible.size(); }
            });
            // Tapping a pack loads it, which supersedes any pack request still in flight.
            packs.setOnItemClickListener((view, position) -> load(visible.get(position)));
            root.addView(packs, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
            status = MaxUi.text(context, LocaleController.getString(R.string.Loading), 14);
            status.setGravity(Gravity.CENTER);
            status.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
            root.addView(status, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 36));
            grid = new RecyclerListView(context);
            grid.setLayoutManager(new GridLayoutManager(context, 5));
            grid.setAdapter(new RecyclerListView.SelectionAdapter() {
                @Override public boolean isEnabled(RecyclerView.ViewHolder holder) { return true; }
                @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
                    BackupImageView preview = new BackupImageView(context);
                    // -1 is MATCH_PARENT, so each preview fills its column at a fixed 78dp height.
                    preview.setLayoutParams(new RecyclerView.LayoutParams(-1, AndroidUtilities.dp(78)));
                    return new RecyclerListView.Holder(preview);
                }
                @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    JSONObject sticker = stickers.get(position);
                    BackupImageView preview = (BackupImageView) holder.itemView;
                    String url = sticker.optString("url");
                    // The tag guards against a recycled view receiving another sticker's bitmap.
                    preview.setTag(url);
                    // Clears the recycled view's previous image so it stays blank until this
                    // sticker's bitmap arrives.
                    preview.setImageDrawable(null);
                    preview.setContentDescription(LocaleController.getString(R.string.MaxSticker));
                    // A bitmap is applied only if the sheet is still open, the view still carries
                    // this URL, and the download produced a bitmap.
                    MaxMedia.image(account, url, bitmap -> {
                        if (open && url.equals(preview.getTag()) && bitmap != null) preview.setImageBitmap(bitmap);
                    });
                }
                @Override public int getItemCount() { return stickers.size(); }
            });
            // Closing the sheet runs the dismiss listener, which invalidates any pending pack
            // load; the chosen sticker object then goes to send.
            grid.setOnItemClickListener((view, position) -> {
                JSONObject sticker = stickers.get(position);
                sheet.dismiss();
                send.accept(sticker);
            });
            root.addView(grid, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 300));
            sheet = new BottomSheet.Builder(context).setCustomView(root).create();
            // Dismissal by any route marks the picker closed and invalidates the current
            // generation.
            sheet.setOnDismissListener(dialog -> {
                open = false;
                generation++;
            });
            search.addTextChangedListener(new TextWatcher() {
                // Filters the full pack list again on each change, lowercasing with Locale.ROOT;
                // an empty query matches every pack, since contains("") is true. The strip
                // updates, but the grid keeps the pack already shown.
                public void onTextChanged(CharSequence query, int start, int before, int count) {
                    visible.clear();
                    for (JSONObject pack : sets) {
                        if (pack.optString("name").toLowerCase(Locale.ROOT).contains(query.toString().toLowerCase(Locale.ROOT))) visible.add(pack);
                    }
                    packs.getAdapter().notifyDataSetChanged();
                }
                public void beforeTextChanged(CharSequence query, int start, int count, int after) {}
                public void afterTextChanged(Editable edit) {}
            });
        }

        void show() {
            // The sheet appears at once with the Loading status while the pack list is fetched.
            host.showDialog(sheet);
            MaxAssets.sets(account, (response, error) -> {
                if (!open) return;
                // On failure the status becomes a Retry control that dismisses this sheet and
                // opens a fresh picker with the same arguments.
                if (error != null) {
                    status.setText(LocaleController.getString(R.string.Retry));
                    status.setOnClickListener(view -> {
                        sheet.dismiss();
                        MaxStickerPicker.show(host, account, send);
                    });
                    return;
                }
                JSONArray array = response.optJSONArray("stickerSets");
                if (array != null) for (int i = 0; i < array.length(); i++) {
                    JSONObject pack = array.optJSONObject(i);
                    if (pack != null) sets.add(pack);
                }
                // Applies whatever the user typed while the list was loading, so visible matches
                // the search field.
                String query = search.getText().toString().toLowerCase(Locale.ROOT);
                for (JSONObject pack : sets) if (pack.optString("name").toLowerCase(Locale.ROOT).contains(query)) visible.add(pack);
                packs.getAdapter().notifyDataSetChanged();
                // With no matching pack the grid stays empty; otherwise the first match loads
                // automatically.
                if (visible.isEmpty()) status.setText(LocaleController.getString(R.string.NoStickers));
                else load(visible.get(0));
            });
        }

        void load(JSONObject set) {
            // Claims a new generation, and a reply is kept only while its number is still the
            // latest. For example, tapping pack A (generation 1) and then B (generation 2) means
            // A's late reply sees 1 != 2 and is dropped.
            int current = ++generation;
            status.setText(LocaleController.getString(R.string.Loading));
            MaxAssets.stickers(account, set, (response, error) -> {
                if (!open || current != generation) return;
                // Stickers are cleared for both outcomes, so a failure shows an empty grid rather
                // than the previous pack.
                stickers.clear();
                if (error != null) {
                    grid.getAdapter().notifyDataSetChanged();
                    status.setText(LocaleController.getString(R.string.Retry));
                    // Retry reloads the same pack under a new generation.
                    status.setOnClickListener(view -> load(set));
                    return;
                }
                // Removes any Retry listener left by an earlier failure, so the status line
                // becomes plain text.
                status.setOnClickListener(null);
                JSONArray array = response.optJSONArray("stickers");
                if (array != null) for (int i = 0; i < array.length(); i++) {
                    JSONObject sticker = array.optJSONObject(i);
                    // Skips null entries, stickers flagged isDeleted, and any whose url
                    // MaxMedia.allowed rejects.
                    if (sticker != null && !sticker.optBoolean("isDeleted") && MaxMedia.allowed(sticker.optString("url"))) stickers.add(sticker);
                }
                // The status shows the loaded pack's name, and the grid jumps back to the top for
                // the new pack.
                status.setText(set.optString("name"));
                grid.getAdapter().notifyDataSetChanged();
                grid.scrollToPosition(0);
            });
        }
    }
}
