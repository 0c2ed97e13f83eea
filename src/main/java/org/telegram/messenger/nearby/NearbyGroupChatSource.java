/*
 * Rebuilds the room's row list on each submit: timeline messages that pass the block and search
 * filters, then join and leave events and live locations when no search is active. Each row is
 * projected into a MessageObject that is reused while the row's signature in versions matches and
 * rebuilt otherwise. Rows are then sorted by time, date headers go in, the caches are pruned to
 * the surviving keys, and replies are bound to their parent objects. insertCampaigns works on the
 * rows submit left behind, so it must follow submit, which clears them.
 */
package org.telegram.messenger.nearby;

import org.json.JSONObject;
import org.telegram.messenger.ClientPublications;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.GroupChatSource;
import org.telegram.ui.NearbyPeerActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The rows of the public room: its messages as the timeline folds them (edits, pins, reactions),
 * join and leave events, live public locations, advertising campaigns, and a date header before
 * each day. MessageObjects are built by {@link NearbyMessageObject} and kept until a row's
 * version changes.
 */
public final class NearbyGroupChatSource extends GroupChatSource {

    /** One room row: a message, an event ({@code serviceText}), a location, a campaign or a date. */
    public static final class Row extends GroupChatSource.Entry {
        public MeshMessage message;
        public String serviceText;
        public String sender;
        public JSONObject location;
        /**
         * Milliseconds since the epoch; divided by 1000 wherever a MessageObject date is set.
         */
        long at;
        /**
         * The timeline JSON of a message, the geo JSON of a location, or null for events, dates
         * and campaigns.
         */
        JSONObject content;
    }

    /**
     * Cleared and refilled by submit; size and entry read it directly.
     */
    public final ArrayList<Row> rows = new ArrayList<>();
    private final int account;
    private final NearbySession session;
    private final NearbyMessageObject projection = new NearbyMessageObject();
    /**
     * Objects keyed by row key, which for messages is the message id, so reply ids look parents up
     * here.
     */
    private final Map<String, MessageObject> objects = new HashMap<>();
    /**
     * The signature each cached object was built from; a differing signature forces a rebuild in
     * project.
     */
    private final Map<String, String> versions = new HashMap<>();
    /**
     * The list from the last submit, scanned again for poll tallies and this device's votes.
     */
    private List<MeshMessage> messages = Collections.emptyList();
    /**
     * Participant id to login, the fallback name for senders whose content has no login.
     */
    private Map<String, String> logins = new HashMap<>();
    private String identity = "";
    private String query = "";
    /**
     * Milliseconds; campaigns take this as their time and position.
     */
    private long visitStart = System.currentTimeMillis();

    public NearbyGroupChatSource(int account, NearbySession session) {
        this.account = account;
        this.session = session;
        projection.setConversation("", "", "");
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public Row entry(int position) {
        return rows.get(position);
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    /** Campaigns inserted from now on stand where the room was when the user came in. */
    public void beginCampaignVisit() {
        visitStart = System.currentTimeMillis();
    }

    public void setSearchQuery(String value) {
        // Null becomes empty, which turns filtering off; " Hello " becomes "hello", matched
        // against the lowercased summary.
        query = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /** The message's content as the timeline has it (edits applied), else as it was sent. */
    public JSONObject content(MeshMessage message) {
        MeshTimeline.Entry entry = session.timeline.entries.get(message.id);
        return entry != null ? entry.content : MeshContent.read(message.text);
    }

    /** The MessageObject of a room message, built once per version. */
    public MessageObject object(MeshMessage message) {
        // A row already listed returns its object, which is null for a row project skipped.
        // Otherwise a detached row is projected, so its object goes into the caches until the next
        // submit prunes keys that aren't rows.
        for (Row row : rows) if (row.message == message || row.message != null && row.message.id.equals(message.id)) return row.object;
        Row row = messageRow(message, content(message));
        project(row);
        return row.object;
    }

    /** Media may have arrived: rows whose file appeared get new objects. */
    public void invalidateMedia() {
        // The signature includes whether the media file exists, so only rows whose file appeared
        // are rebuilt; others keep their cached object.
        for (Row row : rows) if (row.content != null && row.campaign == null && row.serviceText == null) project(row);
        // Rebuilt objects lose their reply link, so parents are bound again.
        for (Row row : rows) {
            if (row.content == null || row.object == null || row.content.optString("reply").isEmpty()) continue;
            MessageObject parent = objects.get(row.content.optString("reply"));
            if (parent != null) projection.bindReply(row.object, parent);
        }
    }

    /**
     * Selected holds message ids; a non-empty set puts every message row into selecting mode.
     */
    public void submit(List<MeshMessage> messages, List<MeshEvent> events, List<MeshParticipant> participants, String identity, Set<String> selected) {
        this.messages = messages;
        this.identity = identity == null ? "" : identity;
        logins = new HashMap<>();
        for (MeshParticipant participant : participants) logins.put(participant.id, participant.login);
        rows.clear();
        for (MeshMessage message : messages) {
            MeshTimeline.Entry entry = session.timeline.entries.get(message.id);
            // Messages the timeline hasn't folded yet are left out.
            if (entry == null) continue;
            JSONObject content = entry.content;
            String kind = content.optString("kind");
            // Votes and message actions have no row of their own; votes only feed poll tallies and
            // ownVote.
            if ("vote".equals(kind) || "message_action".equals(kind)) continue;
            boolean mine = message.sender.equals(this.identity);
            // Parsed as (not mine and blocked) or no match: the user's own messages are never
            // hidden as blocked, but a search can still hide them.
            if (!mine && NearbySettings.blocked(message.sender) || !matches(NearbyAttachments.summary(content))) continue;
            Row row = messageRow(message, content);
            row.selected = selected.contains(message.id);
            row.selecting = !selected.isEmpty();
            rows.add(row);
        }
        if (query.isEmpty() && NearbySettings.roomEvents()) {
            for (MeshEvent event : events) {
                Row row = new Row();
                // Time and the joined flag make each join or leave of the same identity its own
                // key.
                row.key = "event:" + event.identity + ":" + event.at + ":" + event.joined;
                row.sender = event.identity;
                row.at = event.at;
                row.serviceText = LocaleController.formatString(event.joined ? R.string.TgNearbyJoined : R.string.TgNearbyLeft,
                        session.displayName(event.identity, event.login));
                rows.add(row);
            }
        }
        if (query.isEmpty()) addLocations();
        // Projection runs before date rows exist, since those have no content and no object.
        for (Row row : rows) project(row);
        // Ties in time keep an album together by its album key and then its index; the row key
        // settles any remaining tie. Rows without content use an empty key and index 0.
        rows.sort(Comparator.comparingLong((Row row) -> row.at)
                .thenComparing(row -> row.content == null ? "" : NearbyMediaAlbum.key(row.sender, row.content))
                .thenComparingInt(row -> row.content == null ? 0 : row.content.optInt("album_index"))
                .thenComparing(row -> row.key));
        insertDates();
        // Date keys are kept too, but only projected rows ever had cache entries.
        HashSet<String> alive = new HashSet<>();
        for (Row row : rows) alive.add(row.key);
        objects.keySet().retainAll(alive);
        versions.keySet().retainAll(alive);
        // Binding waits until every row is projected, since a parent may sort after its reply.
        for (Row row : rows) {
            if (row.content == null || row.object == null || row.content.optString("reply").isEmpty()) continue;
            MessageObject parent = objects.get(row.content.optString("reply"));
            if (parent != null) projection.bindReply(row.object, parent);
        }
    }

    /** Adds campaign rows after the rows the user found on entering, before what came later. */
    public void insertCampaigns(List<?> campaigns) {
        // A search hides campaigns.
        if (campaigns == null || campaigns.isEmpty() || !query.isEmpty()) return;
        // The first row later than visitStart marks where campaigns go: rows at 100, 200 and 300
        // with visitStart 250 give position 2; with none later they go at the end.
        int position = rows.size();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).at > visitStart) {
                position = i;
                break;
            }
        }
        for (Object campaign : campaigns) {
            String id, title, text;
            if (campaign instanceof ClientPublications.Post) {
                ClientPublications.Post post = (ClientPublications.Post) campaign;
                id = post.id;
                title = post.title;
                text = post.text;
            } else if (campaign instanceof JSONObject) {
                JSONObject json = (JSONObject) campaign;
                id = json.optString("id");
                title = json.optString("title");
                text = json.optString("text");
            } else {
                // An unknown campaign type gets its id from hashCode and its text from toString.
                id = String.valueOf(campaign.hashCode());
                title = "";
                text = String.valueOf(campaign);
            }
            Row row = new Row();
            row.key = "campaign:" + id;
            row.campaign = campaign;
            row.at = visitStart;
            TLRPC.TL_message message = new TLRPC.TL_message();
            // The id comes from the row key through the projection, the same way event rows get
            // theirs.
            message.id = projection.id(row.key);
            message.date = (int) (visitStart / 1000);
            message.message = (title == null || title.isEmpty() ? "" : title + "\n") + (text == null ? "" : text);
            message.peer_id = new TLRPC.TL_peerChat();
            message.peer_id.chat_id = 8_000_000_000_001L;
            // The dialog id is the chat id negated; event rows use the same dialog id.
            message.dialog_id = -8_000_000_000_001L;
            MessageObject object = new MessageObject(account, message, true, false);
            // The row key, as UTF-8 bytes, becomes the object's sponsoredId.
            object.sponsoredId = row.key.getBytes(StandardCharsets.UTF_8);
            object.isOutOwnerCached = false;
            row.object = object;
            // The text serves as the version, so a changed title or text reads as a new row.
            row.version = message.message;
            // position++ keeps campaigns in the given order; the min guards against a position
            // past the end.
            rows.add(Math.min(position++, rows.size()), row);
        }
    }

    private boolean matches(String summary) {
        // A null summary fails any non-empty query.
        return query.isEmpty() || summary != null && summary.toLowerCase(Locale.ROOT).contains(query);
    }

    private Row messageRow(MeshMessage message, JSONObject content) {
        Row row = new Row();
        row.key = message.id;
        row.message = message;
        row.sender = message.sender;
        row.content = content;
        row.at = NearbyMediaAlbum.at(content, message.created);
        return row;
    }

    /** Live public locations of participants and of this device, unless hidden here. */
    private void addLocations() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JSONObject> item : session.locations.entrySet()) {
            JSONObject geo = item.getValue();
            // Only the public_business scope whose until time is still ahead is shown.
            if (!"public_business".equals(geo.optString("scope")) || geo.optLong("until") <= now) continue;
            addLocation(item.getKey(), geo);
        }
        JSONObject own = session.location.current();
        // The device's own location goes under its identity only while it is public and unexpired.
        if (own != null && session.location.isPublic() && own.optLong("until") > now) addLocation(identity, own);
    }

    private void addLocation(String peer, JSONObject geo) {
        String key = NearbyBusinessFeatures.locationId(peer, geo);
        // Per-key hiding lives in preferences under geo_hidden_ plus the key.
        if (NearbySettings.preferences().getBoolean("geo_hidden_" + key, false)) return;
        // Duplicate keys are skipped, so the first location with a key wins.
        for (Row row : rows) if (key.equals(row.key)) return;
        Row row = new Row();
        row.key = key;
        row.sender = peer;
        row.location = geo;
        row.content = geo;
        // The started time is used, else the at field, else 0.
        row.at = geo.optLong("started", geo.optLong("at"));
        rows.add(row);
    }

    /** Builds the row's MessageObject again when what it shows changed, and sets its version. */
    private void project(Row row) {
        // Campaign objects are built once in insertCampaigns and never cached here.
        if (row.campaign != null) return;
        if (row.serviceText != null) {
            // The version depends only on the text, so a changed display name rebuilds the event.
            String version = "event:" + row.serviceText;
            MessageObject object = objects.get(row.key);
            if (object == null || !version.equals(versions.get(row.key))) {
                TLRPC.TL_message message = new TLRPC.TL_message();
                message.id = projection.id(row.key);
                message.date = (int) (row.at / 1000);
                message.message = row.serviceText;
                // An action gives the message the shape of a service message.
                message.action = new TLRPC.TL_messageActionEmpty();
                message.dialog_id = -8_000_000_000_001L;
                object = new MessageObject(account, message, false, false);
                objects.put(row.key, object);
                versions.put(row.key, version);
            }
            row.object = object;
            row.version = version;
            return;
        }
        // Date rows have no content and get no object.
        if (row.content == null) return;
        boolean mine = row.sender.equals(identity);
        MeshTimeline.Entry entry = row.message == null ? null : session.timeline.entries.get(row.message.id);
        // Mine shows the local login; others use the content login, then the participant login,
        // then the raw id.
        String name = mine ? NearbySettings.login() : session.displayName(row.sender, row.content.optString("login", logins.getOrDefault(row.sender, row.sender)));
        java.io.File file = row.message != null && MeshContent.media(row.content) ? session.mesh.media.file(row.content.optString("hash")) : null;
        // Delivery state is looked up only for the user's own room messages and is 0 otherwise.
        int delivered = mine && row.message != null ? session.receipts.state("room", row.message.id) : 0;
        Map<String, Integer> reactions = entry == null || entry.reactions == null ? Collections.emptyMap() : entry.reactions;
        String own = entry == null ? "" : entry.reactionFor(identity);
        int[] votes = row.message != null && "poll".equals(row.content.optString("kind")) ? MeshContent.tally(row.message, messages) : null;
        boolean pinned = entry != null && entry.pinned;
        boolean edited = entry != null && entry.edited;
        // The signature holds everything drawn into the object; selection and avatar stay out
        // because they don't change it and go into row.version instead.
        String signature = row.content + ":" + name + ":" + delivered + ":" + edited + ":" + pinned + ":" + reactions + ":" + own
                + ":" + (file != null && file.isFile()) + ":" + java.util.Arrays.toString(votes) + ":" + ownVote(row);
        MessageObject object = objects.get(row.key);
        if (object == null || !signature.equals(versions.get(row.key))) {
            JSONObject body;
            try {
                // A copy takes the login so the timeline's content isn't changed; if copying fails
                // the original content is used without it.
                body = new JSONObject(row.content.toString());
                body.put("login", name);
            } catch (Exception e) {
                body = row.content;
            }
            object = projection.create(account, row.key, row.sender, row.at, body, mine, file);
            NearbyMessageObject.setDelivery(object, delivered, false);
            object.messageOwner.pinned = pinned;
            if (edited) {
                // Edits carry no time of their own here, so the edit date repeats the send date,
                // and bit 15 of flags is set with it.
                object.messageOwner.edit_date = object.messageOwner.date;
                object.messageOwner.flags |= 1 << 15;
            }
            NearbyMessageObject.setReactions(object, reactions, own);
            if (votes != null) setVotes(object, votes, ownVote(row));
            objects.put(row.key, object);
            versions.put(row.key, signature);
        }
        row.object = object;
        // Without an avatar on the peer card, a seed built from the sender id is used.
        String avatar = NearbyPeerActivity.card(session, row.sender).optString("avatar", "seed:" + row.sender);
        row.version = signature + ":" + row.selected + ":" + row.selecting + ":" + avatar;
        row.avatar = new NearbyAvatar(avatar);
        row.previewPath = null;
        // Photos preview from the file itself; video, round video and files use the mesh preview;
        // an empty or absent preview leaves no path.
        if (file != null && file.isFile() && (object.isVideo() || object.isRoundVideo() || object.type == MessageObject.TYPE_PHOTO || object.type == MessageObject.TYPE_FILE)) {
            java.io.File preview = object.type == MessageObject.TYPE_PHOTO ? file : session.mesh.preview(row.content.optString("hash"));
            if (preview.isFile() && preview.length() > 0) row.previewPath = preview.getAbsolutePath();
        }
    }

    /** This device's latest vote on the poll of the row, -1 without one. */
    private int ownVote(Row row) {
        // Returns -1 for rows that aren't polls.
        if (row.message == null || !"poll".equals(row.content.optString("kind"))) return -1;
        MeshMessage latest = null;
        for (MeshMessage message : messages) {
            // Only votes sent by this device no earlier than the poll count.
            if (!message.sender.equals(identity) || message.created < row.message.created) continue;
            JSONObject vote = MeshContent.read(message.text);
            // The latest vote by creation time wins; on equal times the first seen stays.
            if ("vote".equals(vote.optString("kind")) && row.message.id.equals(vote.optString("poll"))
                    && (latest == null || latest.created < message.created)) latest = message;
        }
        // A vote without an option also yields -1.
        return latest == null ? -1 : MeshContent.read(latest.text).optInt("option", -1);
    }

    private static void setVotes(MessageObject object, int[] counts, int own) {
        TLRPC.MessageMedia media = object.messageOwner.media;
        if (!(media instanceof TLRPC.TL_messageMediaPoll)) return;
        media.results = new TLRPC.TL_pollResults();
        media.results.flags = 6;
        for (int i = 0; i < counts.length; i++) {
            TLRPC.TL_pollAnswerVoters voters = new TLRPC.TL_pollAnswerVoters();
            // Each answer's option is its index as one byte, and chosen marks the index of this
            // device's vote.
            voters.option = new byte[]{(byte) i};
            voters.voters = counts[i];
            voters.chosen = i == own;
            media.results.results.add(voters);
            media.results.total_voters += counts[i];
        }
    }

    /** A date header before each day's first row; headers carry seconds. */
    private void insertDates() {
        // Uses the default time zone, so day boundaries follow the device.
        Calendar calendar = Calendar.getInstance();
        String day = "";
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            calendar.setTimeInMillis(row.at);
            // Year plus day of year names a day, for example "2:45" for the 45th day of year 2.
            String next = calendar.get(Calendar.YEAR) + ":" + calendar.get(Calendar.DAY_OF_YEAR);
            if (next.equals(day)) continue;
            Row date = new Row();
            date.key = "date:" + next;
            date.date = (int) (row.at / 1000);
            date.at = row.at;
            // The header takes index i and pushes the row to i + 1; i++ steps onto that row, so
            // the loop goes on after it. For A and B on one day: [D, A, B], then B is seen as the
            // same day.
            rows.add(i++, date);
            day = next;
        }
    }
}
