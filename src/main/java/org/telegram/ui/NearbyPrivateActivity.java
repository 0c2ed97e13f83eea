/*
 * Keyed by peer id only, since the parent gets empty party and group; the second constructor also
 * sets initialReply.
 */
package org.telegram.ui;

/** One-to-one private conversation screen. */
public final class NearbyPrivateActivity extends NearbyConversationActivity {
    public NearbyPrivateActivity(String peerId) {
        super(peerId, "", "");
    }
    public NearbyPrivateActivity(String peerId, String replyId) {
        this(peerId);
        initialReply = replyId;
    }
    public String peerId() { return peer; }
}
