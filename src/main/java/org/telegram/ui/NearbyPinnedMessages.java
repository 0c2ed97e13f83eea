/*
 * A top panel that shows one pinned message at a time, with a position line, a numbered title, a
 * one-line text preview, an optional thumbnail and a close button. The constructor registers the
 * panel with the chat layout. Each update replaces the item list, picks which item to show, calls
 * render and tells the layout whether to show the header. Tapping the panel runs the current
 * item's reveal callback and steps to the next item. The close button unpins the current item,
 * behind a confirmation dialog except in private chats.
 */
package org.telegram.ui;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.SpeechPlayback;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.NearbyChatLayout;
import org.telegram.ui.Components.PinnedLineView;
import org.telegram.ui.Components.RecyclerListView;

final class NearbyPinnedMessages extends FrameLayout {
    /**
     * One pinned entry. The id matches entries across updates, reveal runs when the panel is
     * tapped and unpin runs from the close button.
     */
    final static class Item {
        final String id;
        final MessageObject message;
        /**
         * Image path for the thumbnail; null hides the thumbnail and moves the text back left.
         */
        final String preview;
        final Runnable reveal;
        final Runnable unpin;

        Item(String id, MessageObject message, String preview, Runnable reveal, Runnable unpin) {
            this.id = id;
            this.message = message;
            this.preview = preview;
            this.reveal = reveal;
            this.unpin = unpin;
        }
    }

    private final BaseFragment fragment;
    private final NearbyChatLayout chat;
    private final PinnedLineView line;
    private final SimpleTextView title;
    private final SimpleTextView text;
    private final BackupImageView image;
    private final ImageView close;
    /**
     * Held in display order, which is the reverse of the list given to update. Whenever it is
     * non-empty, index must point inside it, because render, the click handler and confirmUnpin
     * all read items.get(index).
     */
    private List<Item> items = new ArrayList<>();
    private int index;
    /**
     * Path last passed to the image view, so render reloads the thumbnail only when the shown
     * item's preview changes.
     */
    private String imagePath;

    NearbyPinnedMessages(BaseFragment fragment, NearbyChatLayout chat) {
        super(chat.getContext());
        this.fragment = fragment;
        this.chat = chat;
        setBackground(Theme.getSelectorDrawable(Theme.getColor(Theme.key_listSelector, fragment.getResourceProvider()), Theme.key_chat_topPanelBackground, fragment.getResourceProvider()));
        line = new PinnedLineView(getContext(), fragment.getResourceProvider());
        addView(line, LayoutHelper.createFrame(3, 48, Gravity.TOP | Gravity.LEFT, 13, 0, 0, 0));
        title = new SimpleTextView(getContext());
        title.setTextSize(14);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_chat_topPanelTitle, fragment.getResourceProvider()));
        addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18f, Gravity.TOP | Gravity.LEFT, 23f, 7.3f, 44, 0));
        text = new SimpleTextView(getContext());
        text.setTextSize(14);
        text.setTextColor(Theme.getColor(Theme.key_chat_topPanelMessage, fragment.getResourceProvider()));
        addView(text, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18f, Gravity.TOP | Gravity.LEFT, 23f, 25.3f, 44, 0));
        image = new BackupImageView(getContext());
        image.setRoundRadius(AndroidUtilities.dp(2));
        addView(image, LayoutHelper.createFrame(32, 32f, Gravity.TOP | Gravity.LEFT, 22, 8, 0, 0));
        close = new ImageView(getContext());
        close.setImageResource(R.drawable.miniplayer_close);
        close.setColorFilter(Theme.getColor(Theme.key_chat_topPanelClose, fragment.getResourceProvider()), PorterDuff.Mode.MULTIPLY);
        close.setScaleType(ImageView.ScaleType.CENTER);
        close.setContentDescription(LocaleController.getString(R.string.UnpinMessage));
        // The mask keeps the colour's RGB and replaces its alpha with 0x19, giving a faint ripple.
        close.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_inappPlayerClose, fragment.getResourceProvider()) & 0x19ffffff, 1, AndroidUtilities.dp(14)));
        addView(close, LayoutHelper.createFrame(36, 48, Gravity.TOP | Gravity.RIGHT, 0, 0, 2, 0));
        close.setOnClickListener(v -> confirmUnpin());
        // The empty check avoids get on an empty list and a modulo by zero. The index wraps, so
        // with three items a tap on index 2 reveals it and moves to 0.
        setOnClickListener(v -> {
            if (items.isEmpty()) return;
            items.get(index).reveal.run();
            index = (index + 1) % items.size();
            render(true);
        });
        chat.setPinnedHeader(this);
    }

    static void reveal(RecyclerListView list, int position) {
        reveal(list, position, null);
    }

    /**
     * Scrolls so the row sits 8dp below the top. The highlight waits for the next pre-draw because
     * the cell exists only after that layout pass, and the listener removes itself so it fires
     * once. With speech given, the cell is highlighted only if speech is the current playback
     * source and the cell shows the same message.
     */
    static void reveal(RecyclerListView list, int position, MessageObject speech) {
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, AndroidUtilities.dp(8));
        list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                list.getViewTreeObserver().removeOnPreDrawListener(this);
                View view = list.getLayoutManager().findViewByPosition(position);
                if (view instanceof ChatMessageCell && (speech == null || (SpeechPlayback.isCurrentSource(speech) && SpeechPlayback.same(((ChatMessageCell) view).getMessageObject(), speech))))
                    ((ChatMessageCell) view).setHighlightedAnimated();
                // Returning true lets the frame draw.
                return true;
            }
        });
    }

    /**
     * The first item whose id was not in the old list is selected, otherwise the previous
     * selection by id, otherwise index 0. For example, with old ids {a, b}, b selected and input
     * [a, b, c], items becomes [c, b, a] and c is new, so index is 0. On the first update every id
     * is new, so index is 0.
     */
    void update(List list) {
        // Captured before items is replaced, so the old selection can be found again.
        String selectedId = items.isEmpty() ? null : items.get(index).id;
        Set old = new HashSet<>();
        for (Item item : items) old.add(item.id);
        items = new ArrayList<>(list);
        Collections.reverse(items);
        // Fallback when nothing is new and the old selection is gone.
        index = 0;
        // a newly pinned message takes precedence over keeping the previous selection
        boolean added = false;
        for (int i = 0; i < items.size(); i++) {
            if (!old.contains(items.get(i).id)) {
                index = i;
                added = true;
                break;
            }
        }
        if (!added && selectedId != null) {
            for (int i = 0; i < items.size(); i++) {
                if (selectedId.equals(items.get(i).id)) {
                    index = i;
                    break;
                }
            }
        }
        render(false);
        chat.showPinnedHeader(!items.isEmpty());
    }

    private void render(boolean animated) {
        // Clearing imagePath makes the next non-empty render reload the thumbnail. Title and text
        // keep their old values, and update hides the header.
        if (items.isEmpty()) {
            image.setImageDrawable(null);
            imagePath = null;
            return;
        }
        Item item = items.get(index);
        MessageObject message = item.message;
        String pinnedTitle = LocaleController.getString(R.string.PinnedMessage);
        // Numbering counts from the end of the reversed list: with three items, index 0 shows "#3"
        // and index 2 shows "#1".
        if (items.size() > 1) pinnedTitle += " #" + (items.size() - index);
        title.setText(pinnedTitle);
        // A non-empty caption wins over the message text.
        CharSequence body = !TextUtils.isEmpty(message.caption) ? message.caption : message.messageText;
        // Newlines become spaces to keep one line, and the text is cut to 150 characters before
        // emoji replacement.
        String value = body == null ? "" : body.toString().replace('\n', ' ');
        if (value.length() > 150) value = value.substring(0, 150);
        text.setText(Emoji.replaceEmoji(value, text.getPaint().getFontMetricsInt(), false));
        setContentDescription(pinnedTitle + ", " + value);
        // The line is given the same reversed position: index 0 of 3 becomes 2.
        line.set(items.size() - 1 - index, items.size(), animated);
        if (!Objects.equals(imagePath, item.preview)) {
            imagePath = item.preview;
            if (imagePath == null) image.setImageDrawable(null);
            else image.setImage(imagePath, "32_32", null);
        }
        // The text moves from 23dp to 61dp, clear of the 32dp thumbnail at 22dp. Layout params are
        // reset only on a change, which avoids repeated layout requests.
        boolean preview = imagePath != null;
        image.setVisibility(preview ? VISIBLE : GONE);
        for (View view : new View[]{title, text}) {
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            int left = AndroidUtilities.dp(preview ? 61 : 23);
            if (params.leftMargin != left) {
                params.leftMargin = left;
                view.setLayoutParams(params);
            }
        }
    }

    private void confirmUnpin() {
        // Nothing to unpin without items, and no dialog can be shown without an activity.
        if (items.isEmpty() || fragment.getParentActivity() == null) return;
        Item item = items.get(index);
        // Private chats unpin at once. Elsewhere the dialog captures item now, so confirming
        // unpins this entry even if index moves meanwhile.
        if (fragment instanceof NearbyPrivateActivity) {
            item.unpin.run();
            return;
        }
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity(), fragment.getResourceProvider())
                .setTitle(LocaleController.getString(R.string.UnpinMessageAlertTitle))
                .setMessage(LocaleController.getString(R.string.UnpinMessageAlert))
                .setPositiveButton(LocaleController.getString(R.string.UnpinMessage), (dialog, option) -> item.unpin.run())
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null).create());
    }
}
