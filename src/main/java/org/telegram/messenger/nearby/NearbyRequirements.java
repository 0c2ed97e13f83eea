/*
 * Decides whether nearby discovery can start, and explains why when it cannot. A local network
 * alone is enough. Otherwise every runtime permission needed for the SDK level must be granted,
 * Bluetooth and Wi-Fi must be on, and location must be enabled. Blocks are reported as short
 * reason strings ("permissions", "radios", "location", "unsupported"), and an empty string means
 * no block.
 */
package org.telegram.messenger.nearby;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.api.ApiException;

import java.util.ArrayList;
import java.util.Collections;

public abstract class NearbyRequirements {
    public static boolean lanAvailable(Context context) {
        return NearbyLanEnvironment.hasLocalNetwork(context, false);
    }

    public static boolean ready(Context context) {
        // `&&` binds tighter than `||`, so without a LAN both the permission check and the radio
        // check must pass.
        return lanAvailable(context) || missing(context).length == 0 && radioProblem(context).isEmpty();
    }

    /**
     * For example, sdk 33 yields the three Bluetooth permissions, nearby Wi-Fi, coarse and fine
     * location (six in all), while sdk 28 yields only coarse location.
     */
    public static String[] permissions(int sdk) {
        var values = new ArrayList<String>();
        if (sdk >= Build.VERSION_CODES.S) {
            Collections.addAll(values,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            values.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }
        values.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (sdk >= Build.VERSION_CODES.Q) {
            values.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return values.toArray(new String[0]);
    }

    public static String[] missing(Context context) {
        var values = new ArrayList<String>();
        // Below Marshmallow, permissions are granted at install time, so nothing is reported
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (var permission : permissions(Build.VERSION.SDK_INT)) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    values.add(permission);
                }
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * The checks run in order: missing hardware, then radios switched off, then location disabled.
     * A SecurityException raised by any of them is reported as a permission problem.
     */
    public static String radioProblem(Context context) {
        try {
            var manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            var bluetooth = manager == null ? null : manager.getAdapter();
            var wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (bluetooth == null || wifi == null) {
                return "unsupported";
            }
            if (!bluetooth.isEnabled() || !wifi.isWifiEnabled()) {
                return "radios";
            }
            if (!locationEnabled(context)) {
                return "location";
            }
            return "";
        } catch (SecurityException denied) {
            return "permissions";
        }
    }

    static boolean locationEnabled(Context context) {
        var manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    static String startupBlock(Context context) {
        // Permissions are reported ahead of radio state because `radioProblem` may not be able to
        // query the radios without them.
        if (missing(context).length > 0) {
            return "permissions";
        }
        return radioProblem(context);
    }

    /**
     * Maps a startup failure to a reason. Status code 8025 maps to "location", codes 8029–8039 map
     * to "permissions", and any other exception or code gives an empty string.
     */
    static String startupBlock(Exception error) {
        if (error instanceof SecurityException) {
            return "permissions";
        }
        if (!(error instanceof ApiException)) {
            return "";
        }
        var code = ((ApiException) error).getStatusCode();
        if (code == 8025) {
            return "location";
        }
        return code >= 8029 && code <= 8039 ? "permissions" : "";
    }
}
