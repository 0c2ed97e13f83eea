/*
 * Opens a party group conversation through the shared nearby conversation screen.
 */
package org.telegram.ui;

public final class NearbyPartyChatActivity extends NearbyConversationActivity {

    public NearbyPartyChatActivity(String party, String group) {
        super("", party, group);
    }
}
