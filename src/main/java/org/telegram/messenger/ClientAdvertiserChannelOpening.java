/*
 * Runs the chained page fetch that ClientAdvertiserChannel.open starts, then registers and shows
 * the channel. Each next call loads one page. For the chat view, pages are collected and the next
 * cursor followed until a page contains the post whose id equals the campaign id, or no page
 * follows; the profile view stops after the first page. A cursor seen twice ends the chain as an
 * error, and cancel sets a flag checked both before a fetch and in its callback.
 */
package org.telegram.messenger;


import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

class ClientAdvertiserChannelOpening {

    final String campaignId;
    final BaseFragment parent;
    final boolean profile;
    final AlertDialog progress;
    final ArrayList<ClientPublications.Page> pages;
    /**
     * Holds every cursor already requested, starting with the empty one, so a cycle in next
     * cursors is caught instead of looping forever.
     */
    final Set<String> visited;
    ClientPublications.Request request;
    boolean cancelled;

    ClientAdvertiserChannelOpening(String campaignId, BaseFragment parent, boolean profile, AlertDialog progress) {
        this.campaignId = campaignId;
        this.parent = parent;
        this.profile = profile;
        this.progress = progress;
        pages = new ArrayList<>();
        visited = new HashSet<>();
    }

    void next(String cursor) {
        if (cancelled) {
            return;
        }
        visited.add(cursor);
        request = ClientPublications.load(campaignId, cursor, (page, error) -> {
            // After a cancel, or once the screen has lost its activity, the result is dropped
            // without dismissing the spinner or showing anything.
            if (cancelled || parent.getParentActivity() == null) {
                return;
            }
            if (error == null && !profile && !page.next.isEmpty() && !page.posts.stream().anyMatch(post -> post.id.equals(campaignId))) {
                if (visited.contains(page.next)) {
                    error = new IOException("Repeated publication cursor");
                } else {
                    pages.add(page);
                    next(page.next);
                    return;
                }
            }
            // The spinner closes once the chain stops, on either error or success; Retry restarts
            // from the first page with a new spinner.
            progress.dismiss();
            if (error != null) {
                parent.showDialog(new AlertDialog.Builder(parent.getParentActivity())
                        .setMessage(LocaleController.getString(R.string.TgAdLoadError))
                        .setPositiveButton(LocaleController.getString(R.string.Retry), (dialog, which) -> ClientAdvertiserChannel.open(parent, campaignId, profile))
                        .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                        .create());
                return;
            }
            pages.add(page);
            // The first page goes to register, which resets any existing channel, and the rest are
            // accepted in load order so message ids continue counting down.
            ClientAdvertiserChannel channel = ClientAdvertiserChannel.register(parent.getCurrentAccount(), campaignId, pages.get(0));
            for (int i = 1; i < pages.size(); i++) {
                channel.accept(pages.get(i));
            }
            ClientAdvertiserChannel.present(parent, channel, profile);
        });
    }

    void cancel() {
        // The flag also stops a callback that arrives after the request is cancelled.
        cancelled = true;
        if (request != null) {
            request.cancel();
        }
    }
}
