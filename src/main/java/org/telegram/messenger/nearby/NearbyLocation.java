/*
 * Shares the device position over the mesh, either to listed private recipients or publicly when
 * business access is held. start resets the share state, registers for GPS and network updates on
 * the main looper, schedules the expiry runnable and feeds any recent last-known fix.
 * onLocationChanged turns fixes into numbered geo messages. A non-live share sends one fix,
 * records a local outgoing copy and ends. A live share keeps sending, throttled, until stop,
 * expiry or loss of business access. stop sends geo_stop to each recipient and retries with
 * backoff until acknowledgeStop clears the entry. Listeners are told of state changes and errors.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyLocation implements LocationListener {
    /**
     * SystemClock.elapsedRealtime of the last sent fix. Zero means nothing has been sent yet,
     * which lets the first live fix past the throttle.
     */
    private long lastSend;
    private JSONObject latest;
    private boolean live;
    private final LocationManager manager;
    private final NearbyMesh mesh;
    /**
     * Counts messages in the current track. The first fix carries 1 and geo_stop takes the next
     * number. It is still zero at expiry only if no fix was ever sent.
     */
    private long sequence;
    private long started;
    /**
     * Wall-clock end of the share in milliseconds; fixes at or after it are ignored.
     */
    private long until;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new HashSet();
    /**
     * Always replaced as a whole, never edited in place; block builds a copy before removing a
     * peer.
     */
    private List<String> recipients = Collections.EMPTY_LIST;
    private String scope = "";
    /**
     * Empty while no share runs; active() checks this field alone.
     */
    private String track = "";
    // Ends the share when its time is up; reports an error if no fix was ever sent.
    private final Runnable expiry = () -> {
        if (active()) {
            if (this.sequence == 0L) {
                notifyError("location unavailable");
            }
            stop();
        }
    };
    /**
     * Keyed by peer + ":" + track. An entry lives while its stop notice is unacknowledged, and
     * sendStop gives up once the entry is gone.
     */
    private final Map<String, JSONObject> pendingStops = new HashMap();

    public interface Listener {
        void changed();

        void error(String message);
    }

    @Override // android.location.LocationListener
    public void onProviderDisabled(String provider) {
    }

    @Override // android.location.LocationListener
    public void onProviderEnabled(String provider) {
    }

    @Override // android.location.LocationListener
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public NearbyLocation(Context context, NearbyMesh nearbyMesh) {
        this.manager = (LocationManager) context.getSystemService("location");
        this.mesh = nearbyMesh;
    }

    public void attach(Listener listener) {
        this.listeners.add(listener);
    }

    public void detach(Listener listener) {
        this.listeners.remove(listener);
    }

    public boolean active() {
        return !this.track.isEmpty();
    }

    public boolean isBroadcasting() {
        return active() && this.live;
    }

    public boolean isPublic() {
        return active() && this.scope.equals("public_business");
    }

    public void startPublic(int seconds) {
        if (NearbyBusiness.advanced()) {
            // Public shares are always live, and their length is capped at 28800 seconds before
            // start applies its own clamp.
            start(Collections.emptyList(), true, Math.min(28800, seconds), "public_business");
            return;
        }
        throw new IllegalStateException("Business required");
    }

    public void sharePublicPoint(double lat, double lon) throws JSONException {
        if (NearbyBusiness.advanced()) {
            // A single public point is sent as general content with live false and no track or
            // sequence.
            JSONObject put = MeshContent.of("geo").put("lat", lat).put("lon", lon).put("live", false);
            MeshContent.validate(put);
            this.mesh.sendContent(put);
            return;
        }
        throw new IllegalStateException("Business required");
    }

    public JSONObject current() {
        return this.latest;
    }

    public boolean sharingWith(String peer) {
        return this.recipients.contains(peer);
    }

    public void sharePoint(List<String> list, double lat, double lon) throws JSONException {
        if (list.isEmpty()) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Each point gets a new random track and sequence 1, valid for one minute after now.
        JSONObject put = MeshContent.of("geo").put("track", UUID.randomUUID().toString()).put("sequence", 1).put("lat", lat).put("lon", lon).put("started", currentTimeMillis).put("at", currentTimeMillis).put("until", currentTimeMillis + 60000L).put("live", false);
        for (String peer : list) {
            // Blocked peers receive nothing but are still counted in the recipients figure of the
            // local record.
            if (!NearbySettings.blocked(peer)) {
                this.mesh.sendPrivate(peer, put);
            }
        }
        // The local record is rebuilt from the JSON text, so adding outgoing and recipients does
        // not change the object already given to sendPrivate.
        this.mesh.rememberPrivate("", new JSONObject(put.toString()).put("outgoing", true).put("recipients", list.size()));
    }

    public void start(List<String> list, boolean live) {
        start(list, live, 900, "");
    }

    public void start(List<String> list, boolean live, int seconds, String scope) {
        boolean publicScope = scope.equals("public_business");
        // An empty recipient list is accepted only for a public share.
        if (list.isEmpty() && !publicScope) {
            return;
        }
        if (publicScope && !NearbyBusiness.advanced()) {
            throw new IllegalStateException("Business required");
        }
        // Any earlier share is stopped, stop notices included, before its state is overwritten.
        stop();
        this.scope = scope;
        this.recipients = new ArrayList(list);
        this.track = UUID.randomUUID().toString();
        this.live = live;
        long currentTimeMillis = System.currentTimeMillis();
        this.started = currentTimeMillis;
        // Live length is clamped to 60..86400 seconds; for example 30 gives 60000 ms and 100000
        // gives 86400000 ms. Non-live shares always last 60 seconds.
        long end = currentTimeMillis + (live ? Math.max(60L, Math.min(86400L, seconds)) * 1000 : 60000L);
        this.until = end;
        if (publicScope) {
            // A public share also ends no later than the remaining business time.
            this.until = Math.min(end, currentTimeMillis + NearbyBusiness.remainingMillis());
        }
        this.sequence = 0L;
        this.lastSend = 0L;
        this.latest = null;
        try {
            Iterator it = Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).iterator();
            boolean requested = false;
            while (it.hasNext()) {
                String provider = (String) it.next();
                if (this.manager.isProviderEnabled(provider)) {
                    // Updates come at least 10 s apart for public shares and 5 s otherwise, with a
                    // 5 m minimum move. Callbacks run on the main looper.
                    this.manager.requestLocationUpdates(provider, publicScope ? 10000L : 5000L, 5.0f, this, Looper.getMainLooper());
                    requested = true;
                }
            }
            if (!requested) {
                throw new IllegalStateException("location disabled");
            }
        } catch (Exception e) {
            // If no provider is enabled or registration throws, the state is torn down without
            // stop notices and the exception reaches the caller.
            stopWithoutNotice();
            throw e;
        }
        // Expiry is posted for the share's full length, until minus started.
        this.main.postDelayed(this.expiry, this.until - this.started);
        changed();
        // Send a recent last-known fix right away, if there is one.
        Location location = null;
        for (String provider : this.manager.getProviders(true)) {
            Location lastKnownLocation = this.manager.getLastKnownLocation(provider);
            // Keeps the newest last-known fix younger than 30 seconds across enabled providers.
            if (lastKnownLocation != null && System.currentTimeMillis() - lastKnownLocation.getTime() < 30000 && (location == null || lastKnownLocation.getTime() > location.getTime())) {
                location = lastKnownLocation;
            }
        }
        if (location != null) {
            // The cached fix passes through the same throttle and send path as a live update.
            onLocationChanged(location);
        }
    }

    @Override // android.location.LocationListener
    public void onLocationChanged(Location location) {
        if (active() && System.currentTimeMillis() < this.until) {
            // A public share ends at the next fix once business access is lost.
            if (isPublic() && !NearbyBusiness.advanced()) {
                stop();
                return;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Non-live fixes and the first live fix always pass. Later live fixes need 10 s
            // (public) or 5 s since the last send. For example, a public send at 20000 and a fix
            // at 27000 is 7000 apart, so the fix is dropped.
            if (!this.live || this.lastSend <= 0 || elapsedRealtime - this.lastSend >= (isPublic() ? 10000 : 5000)) {
                this.lastSend = elapsedRealtime;
                try {
                    // The sequence is incremented before it is written, so the first fix carries
                    // 1.
                    JSONObject put = MeshContent.of("geo").put("track", this.track).put("sequence", this.sequence += 1L).put("lat", location.getLatitude()).put("lon", location.getLongitude()).put("scope", this.scope).put("accuracy", location.getAccuracy()).put("started", this.started).put("at", System.currentTimeMillis()).put("until", this.until).put("live", this.live);
                    this.latest = put;
                    if (isPublic()) {
                        this.mesh.publicBusinessLocation(put);
                    } else {
                        for (String peer : this.recipients) {
                            if (eligible(peer)) {
                                this.mesh.sendPrivate(peer, put);
                            }
                        }
                    }
                    changed();
                    // A non-live share ends after its first successful send. It records an
                    // outgoing copy with the recipient count, then tears down without stop
                    // notices.
                    if (this.live) {
                        return;
                    }
                    this.mesh.rememberPrivate("", new JSONObject(put.toString()).put("outgoing", true).put("recipients", this.recipients.size()));
                    stopWithoutNotice();
                } catch (Exception unused) {
                    // Any failure while building, sending or recording reports "location" to
                    // listeners. The share stays active.
                    notifyError("location");
                }
            }
        }
    }

    /**
     * Blocked peers never qualify, and scopes not starting with "party:" admit everyone else.
     */
    private boolean eligible(String peer) {
        NearbyParties.Party party;
        if (NearbySettings.blocked(peer)) {
            return false;
        }
        if (!this.scope.startsWith("party:")) {
            return true;
        }
        String[] split = this.scope.split(":", 3);
        if (split.length == 3) {
            party = NearbySession.get().parties.party(split[1]);
        } else {
            party = null;
        }
        // A party scope must split into three parts and name a party that exists and is in state
        // 1. Both the peer and this device's own identity must be members under the third part.
        return party != null && party.state == 1 && party.member(split[2], peer) && party.member(split[2], NearbySession.get().identity());
    }

    private void stopWithoutNotice() {
        // The public location is cleared first, while isPublic still holds, because emptying track
        // below makes it false.
        if (isPublic()) {
            this.mesh.publicBusinessLocation(null);
        }
        this.manager.removeUpdates(this);
        this.main.removeCallbacks(this.expiry);
        // scope and until keep their old values; clearing track alone is what makes active() and
        // isPublic() false.
        this.track = "";
        this.live = false;
        this.latest = null;
        this.recipients = Collections.EMPTY_LIST;
        changed();
    }

    public void block(String peer) {
        // Works on a copy so the old list object is never changed. If no recipient is left, a
        // private share is stopped.
        ArrayList<String> copy = new ArrayList<>(this.recipients);
        this.recipients = copy;
        copy.remove(peer);
        if (this.recipients.isEmpty() && active() && !isPublic()) {
            stop();
        }
    }

    public void acknowledgeStop(String peer, String track) {
        // Removing the entry makes the next scheduled sendStop for this peer and track return
        // without sending.
        this.pendingStops.remove(peer + ":" + track);
    }

    // Resends the stop notice with backoff until acknowledged, blocked or out of attempts.
    private void sendStop(final String peer, final JSONObject content, final int attempt) {
        String key = peer + ":" + content.optString("track");
        if (!this.pendingStops.containsKey(key)) {
            return;
        }
        // Retrying ends once the peer is blocked or eight sends have been made.
        if (NearbySettings.blocked(peer) || attempt >= 8) {
            this.pendingStops.remove(key);
            return;
        }
        this.mesh.sendPrivate(peer, content);
        // The delay doubles from 1 s and is capped at 30 s: 1, 2, 4, 8, 16, 30, 30, 30 s. Attempt
        // 8 drops the entry.
        this.main.postDelayed(() -> sendStop(peer, content, attempt + 1), Math.min(30000L, 1000L << attempt));
    }

    public void stop() {
        // Only live shares announce their end. All recipients get one shared message carrying the
        // next sequence number.
        if (active() && this.live) {
            try {
                JSONObject put = MeshContent.of("geo_stop").put("track", this.track).put("sequence", this.sequence += 1L).put("until", this.until);
                for (String peer : this.recipients) {
                    if (!NearbySettings.blocked(peer)) {
                        // The entry must exist before sendStop runs, since sendStop returns at
                        // once without it.
                        this.pendingStops.put(peer + ":" + this.track, put);
                        sendStop(peer, put, 0);
                    }
                }
            } catch (Exception unused) {
            }
        }
        stopWithoutNotice();
    }

    private void changed() {
        // Iterates over a copy so a listener can attach or detach during its callback without
        // disturbing the loop.
        Iterator it = new ArrayList(this.listeners).iterator();
        while (it.hasNext()) {
            ((Listener) it.next()).changed();
        }
    }

    private void notifyError(String message) {
        // Uses a copy of the set for the same reason as changed().
        Iterator it = new ArrayList(this.listeners).iterator();
        while (it.hasNext()) {
            ((Listener) it.next()).error(message);
        }
    }
}
