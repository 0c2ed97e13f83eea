/*
 * Describes one known peer as reached through one endpoint. Identity, route and capability fields
 * are fixed at construction, and the public mutable fields are filled in by callers afterwards.
 * via rebuilds the same peer for another endpoint and directness flag and carries every mutable
 * field across.
 */
package org.telegram.messenger.nearby;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public final class MeshParticipant {
    public final String id, login, endpoint;
    public final boolean relay;
    public final String call;
    public final long seen;
    public final boolean direct;
    public final int mode;
    public final JSONObject profile;
    public final boolean privateMessaging;
    public final int voiceVersion;
    public int receiptVersion;
    public int privateFileVersion;
    public int videoVersion, directCallVersion, controlRouteVersion;
    public boolean personalOnly;
    double bulkPrivateDecodeNs;
    long bulkPrivateCodecEpoch;
    public boolean automaticName;
    public long nameSince;
    /**
     * These defaults are set per instance, so a new participant starts on NearbyBusiness.FREE with
     * empty strings rather than null.
     */
    public NearbyBusiness.Limits business = NearbyBusiness.FREE;
    public boolean businessReceive;
    public String businessPin = "";
    public JSONObject businessGeo;
    public String identityKeyHash = "";
    public String streamAcl = "";
    public boolean callMediaKnown, callMuted, callVideo;
    public Map<String, Integer> streamSpeakers = Collections.emptyMap();
    public String streamOwner = "";
    public long streamStarted, streamUntil;

    public MeshParticipant(String id, String login, String endpoint, boolean relay, String call, long seen,
                           boolean direct, int mode, JSONObject profile, boolean privateMessaging, int voiceVersion) {
        this.voiceVersion = voiceVersion;
        JSONObject canonical = new JSONObject();
        // The fallback profile names the peer by login and sets an avatar keyed on id; a failing
        // put is ignored and may leave this object incomplete.
        try { canonical.put("name", login).put("avatar", "seed:" + id); }
        catch (Exception ignored) {}
        this.profile = profile != null ? NearbyProfile.copy(profile) : canonical;
        this.privateMessaging = privateMessaging;
        this.id = id;
        // A name in the profile overrides the login argument, which is used only when the profile
        // has no name.
        this.login = this.profile.optString("name", login);
        this.endpoint = endpoint;
        this.relay = relay;
        this.call = call;
        this.seen = seen;
        this.direct = direct;
        this.mode = mode;
    }

    /**
     * Fields outside the constructor are copied one by one, so a new mutable field must be added
     * here or copies lose it; the JSON and map fields are shared by reference, not duplicated.
     */
    MeshParticipant via(String nextEndpoint, boolean nextDirect) {
        MeshParticipant copy = new MeshParticipant(id, login, nextEndpoint, relay, call, seen, nextDirect,
                mode, profile, privateMessaging, voiceVersion);
        copy.receiptVersion = receiptVersion;
        copy.videoVersion = videoVersion;
        copy.directCallVersion = directCallVersion;
        copy.controlRouteVersion = controlRouteVersion;
        copy.privateFileVersion = privateFileVersion;
        copy.personalOnly = personalOnly;
        copy.bulkPrivateDecodeNs = bulkPrivateDecodeNs;
        copy.bulkPrivateCodecEpoch = bulkPrivateCodecEpoch;
        copy.automaticName = automaticName;
        copy.nameSince = nameSince;
        copy.business = business;
        copy.businessReceive = businessReceive;
        copy.businessPin = businessPin;
        copy.businessGeo = businessGeo;
        copy.identityKeyHash = identityKeyHash;
        copy.streamAcl = streamAcl;
        copy.callMediaKnown = callMediaKnown;
        copy.callMuted = callMuted;
        copy.callVideo = callVideo;
        copy.streamSpeakers = streamSpeakers;
        copy.streamOwner = streamOwner;
        copy.streamStarted = streamStarted;
        copy.streamUntil = streamUntil;
        return copy;
    }
}
