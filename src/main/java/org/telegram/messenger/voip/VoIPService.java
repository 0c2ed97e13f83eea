package org.telegram.messenger.voip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The main-account call service. This app starts no cloud call, so the shared instance stays null
 * unless the service was actually created.
 */
public class VoIPService extends Service {
    private static volatile VoIPService sharedInstance;

    public static VoIPService getSharedInstance() {
        return sharedInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = this;
    }

    @Override
    public void onDestroy() {
        if (sharedInstance == this) sharedInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
