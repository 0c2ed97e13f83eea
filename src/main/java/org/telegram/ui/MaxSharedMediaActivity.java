/*
 * Shows a chat's shared content in four tabs (photos and videos, files, audio, and links) by
 * filtering the chat's messages from MaxAccounts, and pages in older history on demand. createView
 * builds the tab strip and an empty scrolling body. render fills that body from
 * MaxAccounts.messages. load asks MaxAccounts.history for the page older than the before cursor
 * and then calls render. onResume and onPause toggle the visible flag and the change watcher, and
 * render does nothing until the view exists and the fragment is visible.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.max.MaxAccounts;
import org.telegram.messenger.max.MaxChatSource;
import org.telegram.messenger.max.MaxModels;
import org.telegram.messenger.max.MaxPhotos;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public final class MaxSharedMediaActivity extends BaseFragment {
    private final String owner;
    private final long chat;
    private LinearLayout body;
    /**
     * Selected tab: 0 photos and videos, 1 files, 2 audio, 3 links; render compares against these
     * numbers directly.
     */
    private int tab;
    /**
     * Set while a history request is in flight so that load sends at most one at a time; it also
     * picks the Loading label for the more row.
     */
    private boolean loading;
    /**
     * Starts true so the first load runs; it is cleared once a page fails to reach older than the
     * previous one, which hides the more row.
     */
    private boolean more = true;
    /**
     * Oldest message time seen so far, sent as the history cursor; zero means no page has been
     * fetched yet, which onResume uses to start the first load.
     */
    private long before;
    /**
     * Mirrors the resume and pause state; render and its asynchronous callback both check it, so a
     * paused fragment never rebuilds its views.
     */
    private boolean visible;
    /**
     * Kept as one Runnable instance so the object passed to watch is the same one handed to
     * unwatch.
     */
    private final Runnable changed = this::render;

    public MaxSharedMediaActivity(String owner, long chat) {
        this.owner = owner;
        this.chat = chat;
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.SharedMedia));
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        LinearLayout tabs = new LinearLayout(context);
        String[] names = {LocaleController.getString(R.string.SharedMediaTab2), LocaleController.getString(R.string.SharedFilesTab2), LocaleController.getString(R.string.MaxVoiceTab), LocaleController.getString(R.string.SharedLinksTab2)};
        int[] index = {0};
        for (String name : names) {
            // Each tab's listener captures its own position, 0 through 3 in the order of names,
            // which is the tab number render filters on.
            int value = index[0]++;
            TextView text = MaxUi.text(context, name, 13);
            text.setGravity(Gravity.CENTER);
            text.setBackground(Theme.getSelectorDrawable(false));
            text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
            tabs.addView(text, new LinearLayout.LayoutParams(0, AndroidUtilities.dp(48), 1));
            // Switching tabs only filters the messages again; it does not request more history.
            text.setOnClickListener(view -> {
                tab = value;
                render();
            });
        }
        root.addView(tabs);
        ScrollView scroll = new ScrollView(context);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        // Height zero with weight 1 lets the scroll view take whatever height remains below the
        // tab strip.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        fragmentView = root;
        return root;
    }

    private void load() {
        if (loading || !more) {
            return;
        }
        loading = true;
        // Requests messages older than before, which is zero on the first call, and receives them
        // through the callback.
        MaxAccounts.get().history(owner, chat, before, (response, error) -> {
            // Cleared before any early return, so an error reply still allows another load.
            loading = false;
            if (isFinished) {
                return;
            }
            if (error != null) {
                MaxUi.error(this, error);
                return;
            }
            // Finds the smallest positive time in the page; entries without a positive time are
            // ignored.
            long oldest = 0;
            JSONArray list = response.optJSONArray("messages");
            if (list != null) for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null && item.optLong("time") > 0) oldest = oldest == 0 ? item.optLong("time") : Math.min(oldest, item.optLong("time"));
            }
            // More pages exist only while each page reaches further back in time.
            more = oldest > 0 && (before == 0 || oldest < before);
            // Worked case: the first page has before=0 and oldest=1000, which gives more=true and
            // before=1000; a next page whose oldest is 800 keeps more true; a page whose oldest is
            // 1000 again, or an empty page (oldest 0), sets more false.
            before = oldest;
            render();
        });
    }

    private void render() {
        if (body == null || !visible) {
            return;
        }
        // Reads the chat's messages asynchronously; the callback checks again because the fragment
        // may have paused or finished in the meantime.
        MaxAccounts.get().messages(owner, chat, messages -> {
            if (isFinished || !visible) {
                return;
            }
            body.removeAllViews();
            ArrayList<MaxModels.Message> rows = new ArrayList<>();
            for (MaxModels.Message message : messages) {
                // Deleted and local messages never appear in any tab.
                if (message.deleted() || message.local()) {
                    continue;
                }
                boolean match = tab == 3 && message.text.matches("(?s).*https?://\\S+.*");
                for (int i = 0; i < message.attachments.length(); i++) {
                    JSONObject attachment = message.attachments.optJSONObject(i);
                    String type = attachment == null ? "" : attachment.optString("_type");
                    // Only the clause for the current tab can become true, so one loop serves all
                    // four tabs, and a message matches if any one of its attachments does.
                    match |= tab == 0 && ("PHOTO".equals(type) || "VIDEO".equals(type));
                    match |= tab == 1 && "FILE".equals(type);
                    match |= tab == 2 && "AUDIO".equals(type);
                }
                if (match) {
                    rows.add(message);
                }
            }
            // Reverses the order that messages() returned before the rows are laid out.
            Collections.reverse(rows);
            if (tab == 0) {
                // Lays media out three per row. For example, seven matches give rows 0-2, 3-5 and
                // 6, and the last row is padded with two empty weighted views so its cell keeps
                // one-third width.
                for (int i = 0; i < rows.size(); i += 3) {
                    LinearLayout line = new LinearLayout(body.getContext());
                    for (int c = i; c < Math.min(i + 3, rows.size()); c++) {
                        MaxModels.Message message = rows.get(c);
                        // A null result means the cell matched only through a video: it shows a
                        // play mark and opens the chat at that message instead of the photo
                        // viewer.
                        JSONObject item = find(message, "PHOTO");
                        FrameLayout cell = new FrameLayout(body.getContext());
                        BackupImageView preview = new BackupImageView(body.getContext());
                        preview.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                        cell.addView(preview, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
                        TextView mark = MaxUi.text(body.getContext(), item == null ? "\u25b6" : "", 20);
                        mark.setGravity(Gravity.CENTER);
                        cell.addView(mark, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
                        line.addView(cell, new LinearLayout.LayoutParams(0, AndroidUtilities.dp(112), 1));
                        cell.setContentDescription(LocaleController.getString(item == null ? R.string.AttachVideo : R.string.AttachPhoto));
                        cell.setOnClickListener(view -> {
                            if (item == null) {
                                presentFragment(new MaxChatActivity(owner, chat).messageOnOpen(message.id, message.time));
                            } else {
                                openPhoto(message, item);
                            }
                        });
                        if (item != null) {
                            // Fetches the thumbnail; a failure leaves the cell's plain background,
                            // and a result that arrives after the fragment finishes is dropped.
                            MaxPhotos.open(owner, chat, message, item, (file, loadError) -> {
                                if (!isFinished && loadError == null) {
                                    preview.setImage(file.getAbsolutePath(), "200_200", null);
                                }
                            });
                        }
                    }
                    while (line.getChildCount() < 3) line.addView(new View(body.getContext()), new LinearLayout.LayoutParams(0, 1, 1));
                    body.addView(line, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 112));
                }
            } else {
                for (MaxModels.Message message : rows) {
                    // Audio rows show a fixed label, link rows the message text, and file rows
                    // MaxChatSource's summary; the action passed to MaxUi.detail copies this same
                    // string to the clipboard.
                    String detail = tab == 2 ? LocaleController.getString(R.string.AttachAudio) : tab == 3 ? message.text : MaxChatSource.summary(message);
                    // message.time is divided by 1000 to give formatDateChat seconds.
                    MaxUi.detail(body, detail, LocaleController.formatDateChat(message.time / 1000), () -> AndroidUtilities.addToClipboard(detail));
                    // Relies on MaxUi.detail having just appended the row as body's last child;
                    // tapping that row opens the chat at this message.
                    body.getChildAt(body.getChildCount() - 1).setOnClickListener(view -> presentFragment(new MaxChatActivity(owner, chat).messageOnOpen(message.id, message.time)));
                }
            }
            // The empty label and the more row can both appear, so an empty tab still offers to
            // fetch older history.
            if (rows.isEmpty()) {
                TextView empty = MaxUi.text(body.getContext(), LocaleController.getString(R.string.NoResult), 16);
                empty.setGravity(Gravity.CENTER);
                body.addView(empty, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 120));
            }
            if (more) {
                // Tapping calls load, which is ignored while a request is already in flight.
                MaxUi.row(body, LocaleController.getString(loading ? R.string.Loading : R.string.MaxLoadMoreMedia), R.drawable.msg_retry, false, this::load);
            }
        });
    }

    /**
     * Returns the first attachment whose _type equals type, or null; null entries are skipped.
     */
    private JSONObject find(MaxModels.Message message, String type) {
        for (int i = 0; i < message.attachments.length(); i++) {
            JSONObject item = message.attachments.optJSONObject(i);
            if (item != null && type.equals(item.optString("_type"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Opens the photo file, then builds a one-message MaxChatSource with the file registered as
     * that message's media. It shows the first row that carries a viewer object, and errors go to
     * MaxUi.error.
     */
    private void openPhoto(MaxModels.Message message, JSONObject item) {
        MaxPhotos.open(owner, chat, message, item, (file, error) -> {
            if (isFinished) {
                return;
            }
            if (error != null) {
                MaxUi.error(this, error);
                return;
            }
            MaxChatSource source = new MaxChatSource(currentAccount);
            source.media(message.id, file);
            MaxModels.Account account = MaxAccounts.get().account(owner);
            // A missing account passes null for both the account and the chat; an empty set and an
            // empty string fill the remaining arguments.
            source.submit(account, account == null ? null : account.chat(chat), Collections.singletonList(message), Collections.emptySet(), "");
            // Only the first row with an object is opened; if no row has one, nothing is shown.
            for (MaxChatSource.Row row : source.rows) {
                if (row.object != null) {
                    MaxMediaViewer.open(this, row.object);
                    break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // While the fragment is visible, any change MaxAccounts reports calls render through
        // changed.
        MaxAccounts.get().watch(changed);
        render();
        // Only a resume before any page has loaded starts paging; later resumes keep the cursor
        // and just call render.
        if (before == 0) {
            load();
        }
    }

    @Override
    public void onPause() {
        visible = false;
        // Removes the watcher added in onResume, using the same Runnable.
        MaxAccounts.get().unwatch(changed);
        super.onPause();
    }
}
