package org.telegram.messenger;

/**
 * Build-wide switches and the version shown to the user.
 */
public class BuildVars {
    public static boolean DEBUG_VERSION = false;
    public static boolean LOGS_ENABLED = DEBUG_VERSION;
    public static String BUILD_VERSION_STRING = "1.0";
}
