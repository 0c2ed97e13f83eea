/*
 * A Runnable that captures, at construction, the ten values one NearbySwarmWide job needs. When
 * run, it passes all of them unchanged and in the same order to a static method of
 * NearbySwarmWide, so the work can be handed on as a plain Runnable.
 */
package org.telegram.messenger.nearby;

public final class NearbySwarmWideTask implements Runnable {
    public final org.telegram.messenger.nearby.NearbySwarmWide wide;
    public final org.telegram.messenger.nearby.NearbySwarmWide.Download download;
    public final org.telegram.messenger.nearby.MeshMedia.Reservation reservation;
    public final org.telegram.messenger.nearby.MeshAvailability availability;
    public final java.lang.String peer;
    public final boolean inbound;
    public final org.telegram.messenger.nearby.NearbySwarmMedia.Asset asset;
    public final boolean complete;
    public final long epoch;
    public final org.telegram.messenger.nearby.MeshChunkIndex index;

    public NearbySwarmWideTask(org.telegram.messenger.nearby.NearbySwarmWide wide, org.telegram.messenger.nearby.NearbySwarmWide.Download download, org.telegram.messenger.nearby.MeshMedia.Reservation reservation, org.telegram.messenger.nearby.MeshAvailability availability, java.lang.String peer, boolean inbound, org.telegram.messenger.nearby.NearbySwarmMedia.Asset asset, boolean complete, long epoch, org.telegram.messenger.nearby.MeshChunkIndex index) {
        this.wide = wide;
        this.download = download;
        this.reservation = reservation;
        this.availability = availability;
        this.peer = peer;
        this.inbound = inbound;
        this.asset = asset;
        this.complete = complete;
        this.epoch = epoch;
        this.index = index;
    }

    /**
     * Does no work of its own. Every field is final, so a run on another thread sees exactly the
     * values given to the constructor.
     */
    public void run() {
        org.telegram.messenger.nearby.NearbySwarmWide.$r8$lambda$U_vNd5pgCBtys7FmguxFpzZGImU(wide, download, reservation, availability, peer, inbound, asset, complete, epoch, index);
    }
}
