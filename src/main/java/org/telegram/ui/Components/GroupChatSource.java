package org.telegram.ui.Components;

import android.graphics.drawable.Drawable;

import org.telegram.messenger.MessageObject;

/**
 * The rows a {@link GroupChatListView} shows, in display order. An entry without an object is a
 * date header; the others are messages drawn by {@link org.telegram.ui.Cells.ChatMessageCell}.
 */
public abstract class GroupChatSource {

    public static class Entry {
        /** Stable identity of the row across rebuilds. */
        public String key;
        public MessageObject object;
        /** Local preview image of the message's media, if any. */
        public String previewPath;
        /** Changes whenever the row must be drawn again. */
        public String version;
        /** Sender avatar shown beside incoming messages of a group. */
        public Drawable avatar;
        public boolean selected, selecting;
        /** Day of a date header row, in seconds; 0 for other rows. */
        public int date;
        /** Non-null marks the row as an advertisement (the campaign it shows). */
        public Object campaign;
    }

    public abstract int size();

    public abstract Entry entry(int position);

    /** Whether messages come from several senders, so incoming ones carry names and avatars. */
    public boolean isGroup() {
        return false;
    }
}
