/*
 * Routes a tap on a playback message to the screen that shows it. It returns false only for a null
 * message or a dialog that is not local. It returns true otherwise, even when the message has no
 * params and nothing happens. If the current fragment is on the same account and already shows the
 * message, it reveals the message in place. Otherwise it opens a private, party or mesh screen
 * scoped to the message's account and passes it the message id.
 */
package org.telegram.ui;


import java.util.HashMap;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.nearby.NearbyNativeMedia;
import org.telegram.ui.ActionBar.BaseFragment;

public abstract class NearbyPlaybackNavigation {
    public static boolean open(BaseFragment fragment, MessageObject message) {
        if (message == null || !NearbyNativeMedia.isLocal(message.getDialogId())) return false;
        HashMap params = message.messageOwner.params;
        if (params == null) return true;
        // Missing keys read as empty strings, so the emptiness checks below choose the target.
        String peer = (String) params.getOrDefault("nearby_peer", "");
        String party = message.messageOwner.params.getOrDefault("nearby_party", "");
        String group = message.messageOwner.params.getOrDefault("nearby_group", "");
        if (fragment.getCurrentAccount() == message.currentAccount && fragment instanceof NearbyMeshActivity && peer.isEmpty() && party.isEmpty()) ((NearbyMeshActivity) fragment).revealPlayback(message.getId());
        else if (fragment.getCurrentAccount() == message.currentAccount && fragment instanceof NearbyConversationActivity && ((NearbyConversationActivity) fragment).matchesConversation(peer, party, group)) ((NearbyConversationActivity) fragment).revealPlayback(message.getId());
        else if (!peer.isEmpty()) {
            NearbyPrivateActivity chat = new NearbyPrivateActivity(peer);
            chat.initialPlaybackMessage = message.getId();
            chat.setAccountNavigationScope(message.currentAccount);
            fragment.presentFragment(chat);
        } else if (!party.isEmpty() && !group.isEmpty()) {
            NearbyPartyChatActivity chat = new NearbyPartyChatActivity(party, group);
            chat.initialPlaybackMessage = message.getId();
            chat.setAccountNavigationScope(message.currentAccount);
            fragment.presentFragment(chat);
        } else {
            NearbyMeshActivity mesh = new NearbyMeshActivity(message.getId());
            mesh.setAccountNavigationScope(message.currentAccount);
            fragment.presentFragment(mesh);
        }
        return true;
    }
}
