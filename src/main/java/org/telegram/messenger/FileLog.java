package org.telegram.messenger;

import android.util.Log;

/**
 * App log: errors always go to the Android log, debug lines only with
 * {@link BuildVars#LOGS_ENABLED}.
 */
public class FileLog {
    private static final String TAG = "messenger";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable e) {
        Log.e(TAG, "", e);
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void d(String message) {
        if (BuildVars.LOGS_ENABLED) Log.d(TAG, message);
    }
}
