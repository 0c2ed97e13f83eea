/*
 * Announces this device's identifier over Bluetooth LE and, while listening is on, reports other
 * devices' identifiers to a listener. The constructor starts non-connectable advertising of self's
 * first 16 hex characters as 8 bytes of service data, and setListening starts or stops a filtered
 * scan. Radio callbacks post their work onto the worker handler, so closed, scanning, advertReady
 * and seen are changed there. A start failure or callback error goes through failed, which closes
 * the object and reports unavailability; once closed, the entry points return early.
 */
package org.telegram.messenger.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class NearbyBleWake implements AutoCloseable {
    static final ParcelUuid SERVICE =
            new ParcelUuid(UUID.fromString("aab8f902-3922-4b82-91a1-7ff4ba929c41"));

    interface Listener {
        void neighbour(String peerId);

        void available(boolean scanning);
    }

    final Handler worker;
    final String self;
    final Listener listener;
    private BluetoothLeScanner scanner;
    private BluetoothLeAdvertiser advertiser;
    boolean closed;
    boolean scanning;
    boolean advertReady;
    private boolean advertising;
    /**
     * Maps a peer id to the elapsed-realtime millis of its last report, in insertion order; it
     * rate-limits neighbour callbacks per peer and is capped at 256 entries.
     */
    final Map seen = new LinkedHashMap<>();

    NearbyBleWake(Context context, Handler worker, String self, Listener listener) {
        this.worker = worker;
        this.self = self;
        this.listener = listener;
        try {
            BluetoothManager manager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
            // A missing scanner or advertiser goes through the same catch as any other startup
            // error, so the listener hears available(false) and the object is left closed.
            if (scanner == null || advertiser == null) {
                throw new IllegalStateException("BLE unavailable");
            }
            // Parses self two hex digits at a time, e.g. "0a" gives byte 0x0a; a self shorter than
            // 16 characters or holding non-hex digits throws here and lands in the catch below.
            byte[] id = new byte[8];
            for (int i = 0; i < id.length; i++) {
                id[i] = (byte) Integer.parseInt(self.substring(i * 2, i * 2 + 2), 16);
            }
            advertiser.startAdvertising(
                    new AdvertiseSettings.Builder()
                            .setConnectable(false)
                            .setTimeout(0)
                            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                            .build(),
                    new AdvertiseData.Builder()
                            .addServiceData(SERVICE, id)
                            .setIncludeDeviceName(false)
                            .build(),
                    advertise);
            // Set only after the start call returns, so close stops advertising only when a start
            // was issued.
            advertising = true;
        } catch (RuntimeException e) {
            close();
            listener.available(false);
        }
    }

    void setListening(boolean wanted) {
        if (closed || scanning == wanted) return;
        try {
            if (wanted) {
                scanner.startScan(
                        Collections.singletonList(
                                new ScanFilter.Builder()
                                        .setServiceData(SERVICE, new byte[0])
                                        .build()),
                        new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                .build(),
                        scan);
            } else {
                scanner.stopScan(scan);
            }
            scanning = wanted;
            // Clearing the table on every toggle means peers heard before a pause are reported
            // again as soon as scanning resumes.
            seen.clear();
            // True only once advertising has confirmed its start and scanning is on.
            listener.available(advertReady && scanning);
        } catch (RuntimeException e) {
            failed();
        }
    }

    final void failed() {
        if (closed) return;
        close();
        listener.available(false);
    }

    private final AdvertiseCallback advertise =
            new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settings) {
                    worker.post(
                            () -> {
                                // Drops a success that arrives after close or failure, so
                                // available(true) cannot follow available(false).
                                if (!closed) {
                                    advertReady = true;
                                    listener.available(scanning);
                                }
                            });
                }

                @Override
                public void onStartFailure(int errorCode) {
                    worker.post(NearbyBleWake.this::failed);
                }
            };

    private final ScanCallback scan =
            new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    worker.post(NearbyBleWake.this::failed);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    byte[] id =
                            result.getScanRecord() == null
                                    ? null
                                    : result.getScanRecord().getServiceData(SERVICE);
                    if (id == null || id.length != 8) return;
                    StringBuilder hex = new StringBuilder(16);
                    for (byte value : id) {
                        // Masking with 0xff keeps the byte unsigned, so byte -1 becomes "ff"
                        // rather than a sign-extended value.
                        hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                    }
                    String peer = hex.toString();
                    worker.post(
                            () -> {
                                // Ignores results after close or a stop, and this device's own
                                // advertisement.
                                if (closed || !scanning || peer.equals(self)) return;
                                long now = SystemClock.elapsedRealtime();
                                Long previous =
                                        (Long) seen.getOrDefault(peer, -30_000L);
                                if (now - previous < 30_000L) return;
                                if (seen.size() >= 256) {
                                    // The first key in insertion order is the earliest inserted
                                    // peer, so it is evicted to keep the table at 256.
                                    seen.remove(seen.keySet().iterator().next());
                                }
                                seen.put(peer, now);
                                listener.neighbour(peer);
                            });
                }
            };

    @Override
    public void close() {
        if (closed) return;
        // Set first so callbacks still queued on the worker see closed and do nothing.
        closed = true;
        try {
            if (scanner != null && scanning) scanner.stopScan(scan);
        } catch (RuntimeException ignored) {
        }
        try {
            if (advertiser != null && advertising) advertiser.stopAdvertising(advertise);
        } catch (RuntimeException ignored) {
        }
        advertising = false;
        scanning = false;
        seen.clear();
    }
}
