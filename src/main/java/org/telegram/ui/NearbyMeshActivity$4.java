/*
 * A media sender bound to one NearbyMeshActivity. It attaches the activity's current reply to
 * outgoing media and then clears it. send forwards to the activity's mesh, while snapshot builds a
 * route with a fixed reply for later sends.
 */
package org.telegram.ui;

import android.net.Uri;

import org.json.JSONObject;
import org.telegram.messenger.nearby.NearbyNativeMedia;

class NearbyMeshActivity$4 implements NearbyNativeMedia.Sender {
    final NearbyMeshActivity activity;

    NearbyMeshActivity$4(NearbyMeshActivity nearbyMeshActivity) {
        activity = nearbyMeshActivity;
    }

    /**
     * The reply is added to the payload and cleared at once, so a reply chosen meanwhile stays.
     */
    public void send(Uri uri, String album, JSONObject data, Runnable complete) {
        JSONObject payloadWithReply = activity.withReply(data);
        activity.clearReply();
        // The wrapper lets callers pass a null completion.
        activity.mesh.sendMedia(uri, album, payloadWithReply, () -> {
            if (complete != null) {
                complete.run();
            }
        });
    }

    public NearbyNativeMedia.Sender snapshot() {
        // Captures a payload holding only the reply, taken now, before clearReply empties it.
        JSONObject reply = activity.withReply(null);
        activity.clearReply();
        return NearbyNativeMedia.snapshotRoute(activity.mesh, "", "", "", reply);
    }
}
