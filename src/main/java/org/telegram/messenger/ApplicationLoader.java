package org.telegram.messenger;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * The application: holds the app context and main handler, tracks the network state and runs the
 * start-up hooks once.
 */
public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;
    public static volatile boolean mainInterfacePaused = true;
    private static volatile boolean initialized;
    private static volatile long networkRouteGeneration;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(Looper.getMainLooper());
        NativeLoader.initNativeLibs(applicationContext);
        postInitApplication();
    }

    /** Memory pressure shrinks the nearby buffers' budget and, when severe, the rooms' caches. */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        org.telegram.messenger.nearby.AndroidNearbyResources.trim(this, level);
    }

    public static String getApplicationId() {
        return applicationContext.getPackageName();
    }

    /** The maps behind the location screens: OSMDroid maps. */
    public static IMapsProvider getMapsProvider() {
        return NearbyMapsProvider.INSTANCE;
    }

    public static File getFilesDirFixed() {
        File dir = applicationContext.getFilesDir();
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Runs once per process, from the application or from a service or job started without it.
     */
    public static void postInitApplication() {
        if (initialized) return;
        initialized = true;
        LegacyBackgroundService.remove(applicationContext);
        org.telegram.messenger.nearby.AndroidNearbyResources.refresh(applicationContext);
        AccountNavigation.restorePrimaryAccount();
        NotificationRecoveryJob.schedule(applicationContext);
        org.telegram.ui.Stars.BackgroundStarGiftSender.resumeAll();
        AppUpdater.start(applicationContext);
        // Peer video sources for each account signed in to a tg-ru server; an account stops on logout.
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) org.telegram.messenger.nearby.TgRuVideoPeers.start(account);
        CarSpeechMode.initialize();
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) if (UserConfig.getInstance(account).isClientActivated()) accountReady(account);
        ConnectivityManager manager = connectivity();
        if (manager != null && Build.VERSION.SDK_INT >= 24) {
            // Every change of the default route bumps the generation, so resolvers can tell a
            // stale lookup from a fresh one.
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    networkRouteGeneration++;
                }

                @Override
                public void onLost(Network network) {
                    networkRouteGeneration++;
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                    networkRouteGeneration++;
                }
            });
        }
    }

    /** Starts the parts each activated account runs: at start, and after a login. */
    public static void accountReady(int account) {
        SpeechController.observe(account);
        TgRuStickerSync.onAccountReady(account);
    }

    private static ConnectivityManager connectivity() {
        return applicationContext == null ? null : (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkCapabilities capabilities() {
        ConnectivityManager manager = connectivity();
        if (manager == null || Build.VERSION.SDK_INT < 23) return null;
        Network network = manager.getActiveNetwork();
        return network == null ? null : manager.getNetworkCapabilities(network);
    }

    public static boolean isNetworkOnline() {
        NetworkCapabilities capabilities = capabilities();
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * ConnectivityManager.TYPE_WIFI, TYPE_MOBILE or TYPE_ETHERNET for the active network, -1 when
     * there is none.
     */
    public static int getCurrentNetworkType() {
        NetworkCapabilities capabilities = capabilities();
        if (capabilities == null) return -1;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return ConnectivityManager.TYPE_WIFI;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return ConnectivityManager.TYPE_ETHERNET;
        return ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * A cellular link whose downstream estimate is below 150 kbit/s counts as slow.
     */
    public static boolean isConnectionSlow() {
        NetworkCapabilities capabilities = capabilities();
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && capabilities.getLinkDownstreamBandwidthKbps() > 0 && capabilities.getLinkDownstreamBandwidthKbps() < 150;
    }

    public static long getNetworkRouteGeneration() {
        return networkRouteGeneration;
    }
}
