package org.telegram.messenger.nearby;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The visible timeline of a room or party group, folded from signed messages. message_action
 * messages edit, delete, react to, vote on or check items of their target instead of showing up
 * themselves; local overrides then hide, pin or retext entries on this device only.
 */
public final class MeshTimeline {
    private static final MeshTimeline EMPTY = new MeshTimeline(new LinkedHashMap<>());

    /** Visible entries by message id, oldest first. */
    public final Map<String, Entry> entries;

    private MeshTimeline(LinkedHashMap<String, Entry> entries) {
        this.entries = Collections.unmodifiableMap(entries);
    }

    /** A device-only override of one message. A null text keeps the shared text. */
    public static final class Local {
        public final boolean hidden, pinned;
        public final String text;

        public Local(boolean hidden, boolean pinned, String text) {
            this.hidden = hidden;
            this.pinned = pinned;
            this.text = text;
        }
    }

    public static final class Entry {
        public final MeshMessage original;
        /** The message content with edits and collaborative state applied. */
        public final JSONObject content;
        public boolean pinned, edited;
        /** Creation time of the last applied edit, 0 when never edited remotely. */
        public long editedAt;
        /** Reaction emoji to the number of senders who chose it. */
        public final Map<String, Integer> reactions = new TreeMap<>();
        private final Map<String, String> chosen = new HashMap<>();

        Entry(MeshMessage original, JSONObject content) {
            this.original = original;
            this.content = content;
        }

        /** The reaction the sender currently has on this message, or "". */
        public String reactionFor(String sender) {
            String value = chosen.get(sender);
            return value == null ? "" : value;
        }
    }

    public static MeshTimeline empty() {
        return EMPTY;
    }

    /** True for content that acts on another message instead of being a message itself. */
    public static boolean operation(JSONObject content) {
        return content != null && "message_action".equals(content.optString("kind"))
                && !content.optString("target").isEmpty();
    }

    public static MeshTimeline project(List<MeshMessage> messages, Map<String, Local> locals) {
        List<MeshMessage> ordered = new ArrayList<>(messages);
        ordered.sort(Comparator.comparingLong((MeshMessage m) -> m.created).thenComparing(m -> m.id));
        LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
        List<MeshMessage> actions = new ArrayList<>();
        List<JSONObject> actionContents = new ArrayList<>();
        for (MeshMessage message : ordered) {
            JSONObject content = MeshContent.read(message.text);
            if (operation(content)) {
                actions.add(message);
                actionContents.add(content);
            } else if (!"vote".equals(content.optString("kind")) && !entries.containsKey(message.id)) {
                // Room votes are ballots counted by MeshContent.tally, not rows.
                NearbyAttachments.stripProjection(content);
                entries.put(message.id, new Entry(message, content));
            }
        }
        // Actions run after every message is known, so one created a moment before its target
        // still applies.
        for (int i = 0; i < actions.size(); i++) {
            MeshMessage action = actions.get(i);
            JSONObject content = actionContents.get(i);
            Entry target = entries.get(content.optString("target"));
            if (target == null) continue;
            boolean author = action.sender.equals(target.original.sender);
            String kind = content.optString("action");
            try {
                switch (kind) {
                    case "edit":
                        if (!author) break;
                        target.content.put("text", content.optString("text"));
                        JSONArray entities = content.optJSONArray("entities");
                        if (entities == null) target.content.remove("entities");
                        else target.content.put("entities", entities);
                        target.edited = true;
                        target.editedAt = Math.max(target.editedAt, action.created);
                        break;
                    case "delete":
                        if (author) entries.remove(target.original.id);
                        break;
                    case "reaction":
                        String emoji = content.optString("emoji");
                        if (emoji.isEmpty()) target.chosen.remove(action.sender);
                        else target.chosen.put(action.sender, emoji);
                        break;
                    default:
                        if (NearbyAttachments.collaborative(kind)) {
                            NearbyAttachments.apply(target.content, action.sender, author, kind,
                                    content.optString("text"), action.created);
                        }
                }
            } catch (Exception ignored) {
                // A malformed action is skipped; the rest of the timeline still projects.
            }
        }
        for (Iterator<Entry> iterator = entries.values().iterator(); iterator.hasNext(); ) {
            Entry entry = iterator.next();
            Local local = locals == null ? null : locals.get(entry.original.id);
            if (local != null) {
                if (local.hidden) {
                    iterator.remove();
                    continue;
                }
                entry.pinned = local.pinned;
                if (local.text != null) {
                    try {
                        entry.content.put("text", local.text);
                    } catch (Exception ignored) {
                    }
                    entry.content.remove("entities");
                    entry.edited = true;
                }
            }
            for (String emoji : entry.chosen.values()) entry.reactions.merge(emoji, 1, Integer::sum);
        }
        return new MeshTimeline(entries);
    }
}
