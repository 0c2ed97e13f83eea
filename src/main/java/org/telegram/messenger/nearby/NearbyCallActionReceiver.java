/*
 * Ends the session's direct call when an "end" broadcast carries the id of the busy call, so an
 * action from a notification for another call does nothing.
 */
package org.telegram.messenger.nearby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NearbyCallActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        NearbySession session = NearbySession.existing();
        if (session != null && "end".equals(intent.getAction()) &&
            session.directCall.busy() &&
            session.directCall.id().equals(intent.getStringExtra("id"))) {
            session.directCall.end();
        }
    }
}
