package org.telegram.ui.Stories.recorder;

import java.util.ArrayList;

import org.telegram.messenger.MessageObject;

/** What a story would be made of; here only a repost of chat messages. */
public class StoryEntry {

    /** The reposted messages in album order; the first one is the cover. */
    public final ArrayList<MessageObject> messages = new ArrayList<>();

    private StoryEntry() {
    }

    /** A story that reposts the given messages, a single message or a whole album. */
    public static StoryEntry repostMessage(ArrayList<MessageObject> messages) {
        StoryEntry entry = new StoryEntry();
        if (messages != null) entry.messages.addAll(messages);
        return entry;
    }
}
