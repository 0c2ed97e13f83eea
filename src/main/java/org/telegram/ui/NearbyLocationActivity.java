/*
 * Shows one shared nearby location on the map screen and, when it is live, redraws its pin as
 * updates arrive. onResume registers with the session and its location source, and onPause
 * unregisters. Mesh and location callbacks call refresh, which reads the newest fix for the
 * tracked share: from the local source for the user's own share, or from the session's per-sender
 * map otherwise. refresh then rebuilds a projected message passed to updateLocalLocation.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import java.util.List;

import org.json.JSONObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.nearby.NearbyLocation;
import org.telegram.messenger.nearby.NearbyMesh;
import org.telegram.messenger.nearby.NearbyMessageObject;
import org.telegram.messenger.nearby.NearbyProfile;
import org.telegram.messenger.nearby.NearbyRequirements;
import org.telegram.messenger.nearby.NearbyService;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.messenger.nearby.NearbySettings;

public final class NearbyLocationActivity extends LocationActivity implements NearbyMesh.Listener, NearbyLocation.Listener {
    private final NearbySession session = NearbySession.get();
    private final NearbyMessageObject projection = new NearbyMessageObject();
    private final boolean mine;
    private final boolean live;
    private final String sender;
    private final String track;
    private final String key;
    private final long started;
    private JSONObject lastLocation;

    public NearbyLocationActivity(MessageObject message, String sender, JSONObject location) {
        super(message.isLiveLocation() ? 6 : 3);
        this.sender = sender;
        track = location.optString("track");
        // Stays the same across refreshes, so each update rebuilds the same projected message.
        key = "viewer:" + track;
        // Falls back to "at", and to 0 if neither key is present.
        started = location.optLong("started", location.optLong("at"));
        mine = message.isOutOwner();
        live = message.isLiveLocation();
        setSharingAllowed(false);
        setMessageObject(message);
        lastLocation = NearbyProfile.copy(location);
    }

    @Override
    public View createView(Context context) {
        View view = super.createView(context);
        actionBar.setAllowOverlayTitle(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        session.attach(this);
        session.location.attach(this);
        // The mesh and service start only with consent and the requirements met. Otherwise the
        // screen keeps showing the last known position and receives no new fixes.
        if (getParentActivity() != null && NearbySettings.consent() && NearbyRequirements.ready(getParentActivity())) {
            session.mesh.start();
            NearbyService.apply(getParentActivity());
        }
    }

    @Override
    public void onPause() {
        session.detach(this);
        session.location.detach(this);
        // Runs after both detaches, so no callbacks reach this screen during the pause.
        session.pauseScreen();
        super.onPause();
    }

    @Override
    public void onSent(String id) {
    }

    @Override
    public void onDirect(String from, JSONObject body) {
        // Only direct messages from the shown sender about this same track matter. Traffic from
        // other peers or tracks is ignored.
        if (live && sender.equals(from) && track.equals(body.optString("track"))) {
            refresh();
        }
    }

    @Override
    public void onRoom(List peers, List items) {
        if (live) {
            refresh();
        }
    }

    @Override
    public void onState(String state, String user, int total, List entries) {
    }

    @Override
    public void changed() {
        // changed comes from the local location source, so it matters only for the user's own live
        // share.
        if (live && mine) {
            refresh();
        }
    }

    @Override
    public void error(String error) {
    }

    @Override
    public void onError(String error) {
    }

    private void refresh() {
        JSONObject location = mine ? session.location.current() : session.locations.get(sender);
        // A missing "until" reads as 0 and counts as ended. An "until" equal to now also counts as
        // expired, because the check is <=.
        if (location == null || !track.equals(location.optString("track")) || location.optLong("until") <= System.currentTimeMillis()) {
            // The shared track ended or expired: mark the last known position as no longer live.
            try {
                lastLocation.put("live", false).put("until", System.currentTimeMillis());
            } catch (Exception ignored) {}
        } else {
            lastLocation = NearbyProfile.copy(location);
        }
        // Uses the same key and start time every time, with the last position, which may now be
        // marked not live.
        updateLocalLocation(projection.create(currentAccount, key, sender, started, lastLocation, mine, null));
    }
}
