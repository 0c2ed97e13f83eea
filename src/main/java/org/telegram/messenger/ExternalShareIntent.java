/*
 * Rewrites a clear-task share intent (ACTION_SEND or ACTION_SEND_MULTIPLE) that carries no stream,
 * text, subject, clip data or data URI into a plain launcher intent.
 */
package org.telegram.messenger;

import android.content.Intent;
import android.util.Log;

public final class ExternalShareIntent {
    private ExternalShareIntent() {}

    /**
     * Returns true only when the intent was rewritten.
     */
    public static boolean normalizeTaskRelaunch(Intent intent) {
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0 || !(Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) return false;
        try {
            if (intent.hasExtra(Intent.EXTRA_STREAM) || intent.hasExtra(Intent.EXTRA_TEXT) || intent.hasExtra(Intent.EXTRA_SUBJECT) || intent.getClipData() != null || intent.getData() != null) return false;
        } catch (RuntimeException ignored) {
            return false;
        }
        intent.setAction(Intent.ACTION_MAIN);
        intent.setDataAndType(null, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Log.i("tg-launch", "Restored payload-free share task as launcher");
        return true;
    }
}
