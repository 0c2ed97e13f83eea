/*
 * Abstracts the platform services nearby networking relies on: a startup block string, cellular
 * call state and polling, change events delivered through a Handler, and a closable wake channel
 * that reports neighbours and availability and can toggle listening.
 */
package org.telegram.messenger.nearby;

import android.os.Handler;

interface NearbySdkEnvironment {
    enum Event {SETTINGS_CHANGED, RADIO_ENABLED, RADIO_DISABLED, CELLULAR_CALL_CHANGED}
    interface Registration extends AutoCloseable {}
    interface Listener { void changed(Event event); }
    interface WakeListener {
        void neighbour(String endpointId);
        void available(boolean available);
    }
    interface Wake extends AutoCloseable { void setListening(boolean listen); @Override void close(); }

    String startupBlock();
    boolean cellularCallActive();
    void pollCellularCalls();
    Registration observe(Handler handler, Listener listener);
    Wake createWake(Handler handler, String serviceId, WakeListener listener);
}
