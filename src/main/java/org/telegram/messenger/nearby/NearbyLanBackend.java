/*
 * Declares what a LAN transport backend offers: discovery windows, per-peer sends of raw payloads
 * or shared frames, relay and priority hints, cancellation by message ID, memory trimming and
 * closing. Factory builds one from the identity key pair, a listener and options, and may fail
 * with I/O or missing-algorithm errors.
 */
package org.telegram.messenger.nearby;

import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

/** LAN transport backend, created through its Factory. */
interface NearbyLanBackend extends AutoCloseable {
    interface Factory {
        NearbyLanBackend create(
                KeyPair identity,
                NearbyLanTransport.Listener listener,
                NearbyLanTransport.Options options
        ) throws IOException, NoSuchAlgorithmException;
    }

    void discoveryWindow(boolean advertise, boolean browse);

    void networkChanged();

    void disconnect(String peerId);

    boolean send(String peerId, long messageId, byte[] payload, boolean reliable);

    boolean sendShared(String peerId, long messageId,
            NearbyImmutableFrame frame, boolean reliable);

    boolean canDial(String peerId);

    void setRelayEligible(String peerId, boolean eligible);

    void pin(String peerId, long messageId);

    void prioritizeMedia(String peerId);

    long sharedSendRequiredExecutionBytes(String peerId);

    void cancel(long messageId);

    void trimMemory();

    boolean isClosed();

    @Override
    void close();
}
