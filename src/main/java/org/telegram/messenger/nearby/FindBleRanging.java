/*
 * Links two devices that share an id over Bluetooth LE and, in fast mode, also estimates the
 * distance between them. The initiator scans for advertising keyed to a service UUID derived from
 * id, connects over GATT, writes a random 8-byte challenge packet to the proof characteristic and
 * reads back a response that must echo it. The other side hosts a GATT server, checks each written
 * packet, and answers reads with its own response packet. Either side then calls ready, which
 * reports the device through the listener. Platform callbacks post their work to the main looper,
 * where shared state is changed; restart and release tear down and schedule retries with growing
 * delays, and close ends everything for good.
 */
package org.telegram.messenger.nearby;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class FindBleRanging implements AutoCloseable {
    /**
     * Fixed UUIDs for the proof characteristic and the GATT service that holds it; the UUID that
     * is advertised and scanned for is a separate one, derived from id in the constructor.
     */
    static final UUID PROOF = UUID.fromString("aab8f900-3922-4b82-91a1-7ff4ba929c41");
    static final UUID GATT_SERVICE = UUID.fromString("aab8f901-3922-4b82-91a1-7ff4ba929c41");

    /**
     * linked fires once per successful authentication from ready, lost fires when an authenticated
     * link is torn down, and measured fires for each beacon accepted by measureBeacon.
     */
    public interface Listener {
        void linked(BluetoothDevice device);
        void lost();
        void measured(FindRange range);
    }

    final Context context;
    final String id;
    final FindTrace trace;
    final Listener listener;
    final UUID service;
    /**
     * Chooses the role: true means scan and act as GATT client, false means host the GATT server
     * and advertise.
     */
    private final boolean initiator;
    /**
     * Fast mode adds the beacon advertising set with a rising sequence, and beacon-driven ranging
     * on the initiator.
     */
    final boolean fast;
    private final BluetoothManager manager;
    final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    BluetoothGattServer server;
    BluetoothGattCharacteristic proof;
    BluetoothLeAdvertiser advertiser;
    AdvertisingSet advertisingSet;
    AdvertisingSetCallback advertisingSetCallback;
    /**
     * Elapsed-realtime moment before which the fast initiator will not open a new GATT connection;
     * set by the backoff in restart.
     */
    long gattRetryAt;
    BluetoothDevice remote;
    BluetoothGatt gatt;
    /**
     * The 8 random bytes the initiator wrote; the server's response must start with exactly these
     * bytes.
     */
    byte[] challenge;
    /**
     * Packet the server hands back to the bound remote on a read; it is built only after a valid
     * write.
     */
    byte[] response;
    boolean scanning;
    boolean advertising;
    boolean authenticated;
    boolean closed;
    /**
     * -127 marks an unknown level until the advertising set reports its real power. Beacons built
     * before then carry -127, and measureBeacon rejects them.
     */
    int txPower = -127;
    /**
     * Base64 keys of the first 8 bytes of accepted challenge packets. A repeated key is refused,
     * and once 256 keys are stored every further write fails.
     */
    final Set acceptedNonces = new HashSet();
    int beaconSequence;
    /**
     * Starts at -1 so the first valid beacon with any higher sequence is accepted.
     */
    private int lastBeaconSequence = -1;
    private long lastBeaconAt, lastMeasureAt;
    /**
     * NaN means no smoothing history yet, so the next sample is taken as is.
     */
    private double filteredRssi = Double.NaN;
    /**
     * Pushes a new beacon payload with the next sequence once a second. It stops only when it
     * finds the object closed or no advertising set; release also removes it.
     */
    final Runnable beaconTick = new Runnable() {
        @Override
        public void run() {
            if (closed || advertisingSet == null) return;
            try {
                advertisingSet.setAdvertisingData(beaconData(++beaconSequence));
            } catch (RuntimeException e) {
                trace.event("ble_beacon_error");
            }
            // Rescheduled even after an error, so one failed update does not end the beacon.
            main.postDelayed(this, 1000L);
        }
    };
    /**
     * Counts consecutive failures for the retry backoff; ready resets it to zero.
     */
    private int failures;
    /**
     * Posted by the constructor and by restart, so start always runs on the main looper.
     */
    private final Runnable retry = this::start;
    final Runnable timeout = this::timedOut;

    private final ScanCallback scan = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            main.post(() -> {
                if (closed || !scanning) return;
                if (fast && !measureBeacon(result)) return;
                if (gatt != null || SystemClock.elapsedRealtime() < gattRetryAt) return;
                try {
                    // Non-fast stops scanning to handle one candidate at a time, while fast keeps
                    // scanning so ranging continues during the link.
                    if (!fast) stopScan();
                    remote = result.getDevice();
                    gatt = remote.connectGatt(context, false, client, BluetoothDevice.TRANSPORT_LE);
                    if (fast) {
                        // A fast connection attempt gets its own 6 s limit, replacing the 25 s
                        // limit armed in start.
                        main.removeCallbacks(timeout);
                        main.postDelayed(timeout, 6000L);
                    }
                    trace.event("ble_found");
                    // connectGatt may return null instead of throwing, which is handled as a
                    // failure.
                    if (gatt == null) restart();
                } catch (RuntimeException e) {
                    restart();
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            main.post(() -> {
                if (closed) return;
                scanning = false;
                trace.event("ble_scan_error", "code", errorCode);
                restart();
            });
        }
    };

    /**
     * The same instance is passed to stopAdvertising in ready and release, so it must remain this
     * field.
     */
    final AdvertiseCallback advertise = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settings) {
            main.post(() -> {
                if (closed) return;
                advertising = true;
                trace.event("ble_advertising");
            });
        }

        @Override
        public void onStartFailure(int errorCode) {
            main.post(() -> {
                if (closed) return;
                trace.event("ble_advertise_error", "code", errorCode);
                restart();
            });
        }
    };

    private final BluetoothGattServerCallback serverCallbacks = new BluetoothGattServerCallback() {
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            main.post(() -> {
                if (closed || server == null || !GATT_SERVICE.equals(service.getUuid())) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    restart();
                    return;
                }
                try {
                    if (fast) {
                        advertisingSetCallback = newAdvertisingCallback();
                        advertiser.startAdvertisingSet(new AdvertisingSetParameters.Builder()
                                .setLegacyMode(true)
                                .setConnectable(true)
                                .setScannable(true)
                                .setInterval(AdvertisingSetParameters.INTERVAL_HIGH)
                                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM)
                                .build(), beaconData(beaconSequence),
                                null, null, null, advertisingSetCallback);
                    } else {
                        advertiser.startAdvertising(new AdvertiseSettings.Builder()
                                        .setConnectable(true)
                                        .setTimeout(0)
                                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                                        .build(),
                                new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(FindBleRanging.this.service))
                                        .setIncludeDeviceName(false).build(), advertise);
                    }
                    // Set before any success callback arrives, so release still tries to stop
                    // advertising that is pending.
                    advertising = true;
                } catch (RuntimeException e) {
                    restart();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            main.post(() -> {
                // Only disconnects matter. Other devices are ignored, except in fast mode while no
                // remote is bound yet.
                if (closed || newState != BluetoothProfile.STATE_DISCONNECTED) return;
                if (!device.equals(remote) && (!fast || remote != null)) return;
                // A fast responder keeps its advertising set: it clears peer state, reports lost
                // if it had linked, and re-enables the set instead of restarting.
                if (fast && advertisingSet != null) {
                    boolean reported = authenticated;
                    authenticated = false;
                    remote = null;
                    response = null;
                    if (reported) listener.lost();
                    try {
                        advertisingSet.enableAdvertising(true, 0, 0);
                    } catch (RuntimeException e) {
                        restart();
                    }
                    return;
                }
                restart();
            });
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean prepared, boolean responseNeeded,
                int offset, byte[] value) {
            // Copied before the hop to the main thread, so later changes to the caller's array
            // cannot alter what is checked.
            byte[] copy = value == null ? null : value.clone();
            main.post(() -> {
                if (closed || server == null) return;
                // A 20-byte packet is keyed by its first 8 bytes, the challenge. Other lengths get
                // an empty key, and acceptance then rests on the remaining checks.
                String nonce = copy == null || copy.length != 20
                        ? "" : Base64.encodeToString(Arrays.copyOf(copy, 8), Base64.NO_WRAP);
                // Each challenge nonce is accepted once, and only a bounded number of them in total.
                boolean ok = PROOF.equals(characteristic.getUuid()) && !prepared && offset == 0
                        && (!authenticated || device.equals(remote))
                        && acceptedNonces.size() < 256
                        && !acceptedNonces.contains(nonce)
                        && FindBleProof.valid(id, copy, false);
                // A valid write binds the peer and prepares a response packet that echoes its
                // 8-byte challenge, with the flag set to true.
                if (ok) {
                    acceptedNonces.add(nonce);
                    remote = device;
                    response = FindBleProof.packet(id, Arrays.copyOf(copy, 8), true);
                }
                if (responseNeeded) server.sendResponse(device, requestId,
                        ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, offset, null);
                // A rejected writer is disconnected rather than left connected.
                if (!ok) server.cancelConnection(device);
            });
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattCharacteristic characteristic) {
            main.post(() -> {
                if (closed || server == null) return;
                // Only the bound remote may read, only after a valid write, and only from offset
                // 0. A successful read completes the server side through ready.
                boolean ok = PROOF.equals(characteristic.getUuid()) && device.equals(remote)
                        && response != null && offset == 0;
                server.sendResponse(device, requestId,
                        ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, offset, ok ? response : null);
                if (ok) ready(device);
            });
        }
    };

    final BluetoothGattCallback client = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            main.post(() -> {
                // Events from an older connection object are ignored once release or restart has
                // replaced gatt.
                if (closed || gatt != FindBleRanging.this.gatt) return;
                // Any error status or a disconnect ends the attempt. A new connection moves on to
                // service discovery.
                if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    trace.event("ble_connection", "status", status);
                    restart();
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && !gatt.discoverServices()) restart();
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            main.post(() -> {
                if (closed || gatt != FindBleRanging.this.gatt) return;
                BluetoothGattService service = gatt.getService(GATT_SERVICE);
                proof = service == null ? null : service.getCharacteristic(PROOF);
                if (status != BluetoothGatt.GATT_SUCCESS || proof == null) {
                    restart();
                    return;
                }
                // A fresh challenge is drawn for every attempt, so an old response cannot match.
                challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                // An acknowledged write is used so that onCharacteristicWrite reports the server's
                // verdict before the read.
                proof.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                proof.setValue(FindBleProof.packet(id, challenge, false));
                if (!gatt.writeCharacteristic(proof)) restart();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> {
                // After a successful write, the response is read from the same characteristic. A
                // failed status or a read that cannot start triggers a restart.
                if (!closed && gatt == FindBleRanging.this.gatt
                        && (status != BluetoothGatt.GATT_SUCCESS || !gatt.readCharacteristic(characteristic))) {
                    restart();
                }
            });
        }

        // Older platform callback that supplies the value through the characteristic; both
        // overloads go to read.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            read(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            read(gatt, characteristic, value, status);
        }

        private void read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // The value is copied before posting, as in the server write handler.
            byte[] copy = value == null ? null : value.clone();
            main.post(() -> {
                // Ignored once authenticated, so a late or duplicate read cannot trigger ready or
                // restart.
                if (closed || gatt != FindBleRanging.this.gatt || authenticated) return;
                // The response must pass FindBleProof.valid with the flag set to true, and its
                // first 8 bytes must equal the challenge. The bytes are compared with
                // MessageDigest.isEqual.
                boolean ok = status == BluetoothGatt.GATT_SUCCESS && PROOF.equals(characteristic.getUuid())
                        && FindBleProof.valid(id, copy, true)
                        && MessageDigest.isEqual(challenge, Arrays.copyOf(copy, 8));
                if (ok) ready(gatt.getDevice());
                else restart();
            });
        }
    };

    public FindBleRanging(Context context, String id, boolean initiator, boolean fast,
                          FindTrace trace, Listener listener) {
        this.context = context;
        this.id = id;
        this.initiator = initiator;
        this.fast = fast;
        this.trace = trace;
        this.listener = listener;
        // The advertised service UUID is derived from id, so both devices look for the same one.
        service = FindBleProof.service(id);
        manager = context.getSystemService(BluetoothManager.class);
        // Starting is posted rather than called, so start runs on the main looper after
        // construction.
        main.post(retry);
    }

    /**
     * Fires only if no authentication happened in time; the 25 s limit comes from start and the 6
     * s limit from a fast connection.
     */
    private void timedOut() {
        if (closed || authenticated) return;
        trace.event("ble_timeout");
        restart();
    }

    public BluetoothDevice device() {
        // The remote is exposed only while authenticated; a bound but unverified peer yields null.
        return authenticated ? remote : null;
    }

    private void start() {
        if (closed) return;
        try {
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            // A missing or disabled adapter is treated as a failure, so the backoff keeps retrying
            // until Bluetooth is on.
            if (adapter == null || !adapter.isEnabled()) {
                restart();
                return;
            }
            if (initiator) {
                scanner = adapter.getBluetoothLeScanner();
                if (scanner == null) {
                    restart();
                    return;
                }
                // Fast mode matches any service data under the derived UUID, because an empty data
                // array filters nothing. The other mode matches the advertised service UUID.
                ScanFilter filter = fast
                        ? new ScanFilter.Builder()
                                .setServiceData(new ParcelUuid(service), new byte[0]).build()
                        : new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build();
                scanner.startScan(Collections.singletonList(filter),
                        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan);
                scanning = true;
            } else {
                server = manager.openGattServer(context, serverCallbacks);
                if (server == null) {
                    restart();
                    return;
                }
                BluetoothGattService gattService =
                        new BluetoothGattService(GATT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                // The one proof characteristic takes the challenge as a write and returns the
                // response as a read.
                proof = new BluetoothGattCharacteristic(PROOF,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
                gattService.addCharacteristic(proof);
                advertiser = adapter.getBluetoothLeAdvertiser();
                // Advertising is not started here; it waits for onServiceAdded.
                if (advertiser == null || !server.addService(gattService)) {
                    restart();
                    return;
                }
            }
            main.removeCallbacks(timeout);
            // Arms the overall limit for this attempt to reach authentication.
            main.postDelayed(timeout, 25000L);
            trace.event("ble_start", "initiator", initiator, "fast", fast);
        } catch (RuntimeException e) {
            trace.event("ble_error", "type", e.getClass().getSimpleName());
            restart();
        }
    }


    /**
     * Returns true when the beacon is valid and current, which lets the caller connect, even if
     * the measurement is skipped by throttling. Returns false to reject the beacon.
     */
    final boolean measureBeacon(ScanResult result) {
        byte[] data = result.getScanRecord() == null ? null
                : result.getScanRecord().getServiceData(new ParcelUuid(service));
        if (!FindBleProof.validBeacon(id, data)) return false;
        int sequence = FindBleProof.beaconSequence(data);
        long now = SystemClock.elapsedRealtime();
        // Reject older beacons and stale repeats of the last one.
        if (sequence < lastBeaconSequence
                || sequence == lastBeaconSequence && now - lastBeaconAt > 2000L) {
            return false;
        }
        if (sequence > lastBeaconSequence) {
            lastBeaconSequence = sequence;
            lastBeaconAt = now;
        }
        // The third byte of the beacon carries the sender's transmit power.
        byte txPower = data[2];
        if (txPower == -127) return false;
        // At most one measurement every 400 ms; beacons in between still count as valid.
        if (now - lastMeasureAt < 400L) return true;
        int rssi = result.getRssi();
        if (rssi < -127 || rssi >= 0) return false;
        // After more than 6 s without a measurement, the old average is dropped.
        if (now - lastMeasureAt > 6000L) filteredRssi = Double.NaN;
        // Exponential smoothing of the received signal strength.
        filteredRssi = Double.isFinite(filteredRssi)
                ? filteredRssi * 0.65 + rssi * 0.35
                : rssi;
        lastMeasureAt = now;
        double distance = FindBleProof.rssiMetres(txPower, (int) Math.round(filteredRssi));
        trace.event("ble_beacon_range", "distance_m", distance, "rssi", rssi, "tx_power", txPower);
        listener.measured(new FindRange(
                distance,
                Double.NaN,
                Double.NaN,
                3,
                1,
                now,
                true
        ));
        return true;
    }

    final AdvertiseData beaconData(int sequence) {
        // The payload is built from id, the sequence and the current txPower, so a new power value
        // reaches the next tick.
        return new AdvertiseData.Builder()
                .addServiceData(new ParcelUuid(service), FindBleProof.beacon(id, sequence, txPower))
                .setIncludeDeviceName(false)
                .build();
    }

    final AdvertisingSetCallback newAdvertisingCallback() {
        // Each start gets a new callback. The identity check below then ignores events from a set
        // belonging to an earlier attempt.
        return new AdvertisingSetCallback() {
            @Override
            public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
                main.post(() -> {
                    if (closed || advertisingSetCallback != this) return;
                    if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                        trace.event("ble_advertise_error", "code", status);
                        restart();
                        return;
                    }
                    FindBleRanging.this.advertisingSet = advertisingSet;
                    FindBleRanging.this.txPower = txPower;
                    advertising = true;
                    trace.event("ble_advertising", "fast", true);
                    // Any queued tick is removed before running one now, so only one chain of
                    // ticks exists.
                    main.removeCallbacks(beaconTick);
                    beaconTick.run();
                });
            }
        };
    }

    final void ready(BluetoothDevice device) {
        // Runs at most once per link; both the client read path and the server read path call it.
        if (authenticated) return;
        authenticated = true;
        remote = device;
        failures = 0;
        main.removeCallbacks(timeout);
        // Non-fast advertising stops once linked. Fast mode keeps its beacon running so ranging
        // can continue.
        if (!fast && advertiser != null && advertising) {
            advertiser.stopAdvertising(advertise);
            advertising = false;
        }
        trace.event("ble_authenticated", "bonded", device.getBondState() == BluetoothDevice.BOND_BONDED);
        listener.linked(device);
    }

    final void stopScan() {
        if (scanner != null && scanning) {
            scanning = false;
            scanner.stopScan(scan);
        }
    }

    private void release() {
        // Pending runnables are removed first, so nothing scheduled runs against torn-down state.
        main.removeCallbacks(timeout);
        main.removeCallbacks(retry);
        main.removeCallbacks(beaconTick);
        boolean reported = authenticated;
        authenticated = false;
        try {
            stopScan();
            if (advertiser != null && advertising) {
                if (fast) advertiser.stopAdvertisingSet(advertisingSetCallback);
                else advertiser.stopAdvertising(advertise);
            }
        } catch (RuntimeException ignored) {
        }
        advertising = false;
        advertisingSet = null;
        advertisingSetCallback = null;
        // gatt is cleared before disconnect, so late callbacks fail the identity check against the
        // field.
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            try {
                old.disconnect();
                old.close();
            } catch (RuntimeException ignored) {
            }
        }
        BluetoothGattServer oldServer = server;
        server = null;
        if (oldServer != null) {
            try {
                oldServer.close();
            } catch (RuntimeException ignored) {
            }
        }
        remote = null;
        challenge = null;
        response = null;
        proof = null;
        // lost is reported only if a link had been reported, and not during close.
        if (reported && !closed) listener.lost();
    }

    final void restart() {
        if (closed) return;
        // A fast initiator keeps scanning and only drops the current GATT link.
        if (fast && initiator && scanning) {
            main.removeCallbacks(timeout);
            boolean reported = authenticated;
            authenticated = false;
            BluetoothGatt old = gatt;
            gatt = null;
            if (old != null) {
                try {
                    old.disconnect();
                    old.close();
                } catch (RuntimeException ignored) {
                }
            }
            remote = null;
            proof = null;
            challenge = null;
            response = null;
            // Backoff for the next connect: 1 s after the first failure, up to 5 s from the fifth
            // on.
            gattRetryAt = SystemClock.elapsedRealtime() + Math.min(5_000L, ++failures * 1_000L);
            if (reported) listener.lost();
            return;
        }
        release();
        // Full restart backoff: 3 s, then 6 s, and at most 15 s from the fifth failure on.
        main.postDelayed(retry, Math.min(15_000L, ++failures * 3_000L));
    }

    @Override
    public void close() {
        if (closed) return;
        // closed is set before release, so release skips lost and queued callbacks do nothing;
        // later calls return at once.
        closed = true;
        release();
        trace.event("ble_closed");
    }
}
