package org.telegram.messenger.max;

import org.telegram.messenger.FileLog;

/** Error bookkeeping for Max: failures with a numeric code go to the log; page codes are checked. */
public final class MaxErrors {
    private MaxErrors() {
    }

    /** Logs a failure, e.g. 80 photo, 82 voice or 87 file upload, with its step detail. */
    public static void record(int code, String detail) {
        FileLog.e("max error " + code + ": " + detail);
    }

    /** A code made only of letters, digits, dots, underscores and dashes, else "captcha_failed". */
    public static String safe(String code) {
        return code != null && code.matches("[A-Za-z0-9._-]{1,64}") ? code : "captcha_failed";
    }
}
