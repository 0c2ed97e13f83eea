/*
 * Wraps LocalConnections and forwards every ConnectionsClient call to it unchanged except
 * discovery. Discovery passes its own callback that drops found endpoints whose advertised name is
 * in hidden, so a test can keep two running sessions from seeing each other; lost endpoints are
 * always passed on. Subclasses such as the start test's radio override single calls to fail them.
 */
package org.telegram.messenger.nearby;

import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.LocalConnections;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The tests' radio: the in-process stand-in, which never sees the peers named in {@code hidden}; a test overrides a call to make it misbehave. */
class TestRadio implements ConnectionsClient {
    /**
     * One LocalConnections per radio; every forwarded call goes to it.
     */
    final LocalConnections inner = new LocalConnections();
    /**
     * Thread-safe set read by the discovery callback on each found endpoint, so names added later
     * apply to later finds.
     */
    final Set<String> hidden = ConcurrentHashMap.newKeySet();

    @Override public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        return inner.startAdvertising(name, serviceId, callback, options);
    }
    @Override public void stopAdvertising() { inner.stopAdvertising(); }
    @Override public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        return inner.startDiscovery(serviceId, new EndpointDiscoveryCallback() {
            @Override public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                // Filters by endpoint name, not endpoint id; an endpoint hidden when found stays
                // unreported even after its name leaves hidden, unless it is found again.
                if (!hidden.contains(info.getEndpointName())) callback.onEndpointFound(endpointId, info);
            }
            // Losses pass through unfiltered, so the mesh may hear of losing an endpoint whose
            // finding was hidden.
            @Override public void onEndpointLost(String endpointId) { callback.onEndpointLost(endpointId); }
        }, options);
    }
    @Override public void stopDiscovery() { inner.stopDiscovery(); }
    @Override public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        return inner.requestConnection(name, endpointId, callback);
    }
    @Override public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) { return inner.acceptConnection(endpointId, callback); }
    @Override public Task<Void> rejectConnection(String endpointId) { return inner.rejectConnection(endpointId); }
    @Override public Task<Void> sendPayload(String endpointId, Payload payload) { return inner.sendPayload(endpointId, payload); }
    @Override public Task<Void> sendPayload(List<String> endpointIds, Payload payload) { return inner.sendPayload(endpointIds, payload); }
    @Override public Task<Void> cancelPayload(long payloadId) { return inner.cancelPayload(payloadId); }
    @Override public void disconnectFromEndpoint(String endpointId) { inner.disconnectFromEndpoint(endpointId); }
    @Override public void stopAllEndpoints() { inner.stopAllEndpoints(); }
}
