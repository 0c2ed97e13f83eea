package org.telegram.messenger;

/**
 * Build-wide switches and the version shown to the user.
 */
public class BuildVars {
    public static boolean DEBUG_VERSION = false;
    public static boolean LOGS_ENABLED = DEBUG_VERSION;
    public static String BUILD_VERSION_STRING = "1.0";
    /** The app's API id and hash sent with auth.sendCode; the project's own servers accept any. */
    public static int APP_ID = 0;
    public static String APP_HASH = "";
}
