package org.telegram.messenger.nearby;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * The private-chat list projected from an inbox snapshot: one dialog per visible chat with its
 * last live message and unread count, pinned chats first, then newest first.
 */
public final class NearbyDialogs {
    private NearbyDialogs() {
    }

    public static final class Last {
        public final String text;
        public final boolean outgoing, failed, delivered;

        Last(String text, boolean outgoing, boolean failed, boolean delivered) {
            this.text = text;
            this.outgoing = outgoing;
            this.failed = failed;
            this.delivered = delivered;
        }
    }

    public static final class Dialog {
        public final NearbyInbox.Peer peer;
        public final Last last;
        /** Time of the latest message, draft or chat activity, in ms. */
        public final long date;
        public final int unread;

        Dialog(NearbyInbox.Peer peer, Last last, long date, int unread) {
            this.peer = peer;
            this.last = last;
            this.date = date;
            this.unread = unread;
        }
    }

    /** The unarchived chats, matched against the peer's own name. */
    public static List<Dialog> project(NearbyInbox.Snapshot inbox, String query, long now) {
        return project(inbox, query, now, false, NearbyInbox.Peer::name);
    }

    /**
     * Chats that are hidden, or that have neither a chat record, live messages nor a draft, are
     * left out. A non-empty query keeps chats whose name or id contains it, ignoring case.
     */
    public static List<Dialog> project(NearbyInbox.Snapshot inbox, String query, long now, boolean archived,
                                       Function<NearbyInbox.Peer, String> name) {
        Map<String, NearbyInbox.Message> latest = new HashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        for (NearbyInbox.Message message : inbox.messages) {
            if (message.expires > 0 && message.expires <= now) continue;
            NearbyInbox.Message previous = latest.get(message.peer);
            if (previous == null || previous.at <= message.at) latest.put(message.peer, message);
            if (message.unread && !message.outgoing) unread.merge(message.peer, 1, Integer::sum);
        }
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Dialog> result = new ArrayList<>();
        for (NearbyInbox.Peer peer : inbox.peers) {
            NearbyInbox.Message message = latest.get(peer.id);
            if (peer.hidden || peer.archived != archived
                    || !peer.hasChat && message == null && peer.draft.isEmpty()) continue;
            if (!needle.isEmpty() && !String.valueOf(name.apply(peer)).toLowerCase(Locale.ROOT).contains(needle)
                    && !peer.id.toLowerCase(Locale.ROOT).contains(needle)) continue;
            Last last = message == null ? new Last("", false, false, false)
                    : new Last(message.content == null ? message.text : NearbyAttachments.summary(message.content),
                    message.outgoing, message.failed, message.delivered);
            long date = Math.max(peer.activityAt, message == null ? 0 : message.at);
            if (!peer.draft.isEmpty()) date = Math.max(date, peer.draftAt);
            result.add(new Dialog(peer, last, date, unread.getOrDefault(peer.id, 0)));
        }
        result.sort(Comparator.comparing((Dialog d) -> !d.peer.pinned).thenComparing(d -> -d.date)
                .thenComparing(d -> d.peer.id));
        return result;
    }
}
