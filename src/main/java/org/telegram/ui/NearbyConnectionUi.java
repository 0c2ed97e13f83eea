/*
 * Turns nearby-mesh error codes into localized string resources, and shows a diagnostics dialog
 * with the app build, the mesh's diagnostics and, while a call is active, its video metrics. The
 * dialog text can be copied as shown.
 */
package org.telegram.ui;

import android.content.Context;

import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.nearby.NearbyMesh;
import org.telegram.messenger.nearby.NearbySession;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

abstract class NearbyConnectionUi {
    /**
     * Exact codes are checked first, then the "recovering:" and "storage" prefixes, so
     * "storage:full" maps to TgNearbyStorageError. Any other code, such as "timeout", falls back
     * to TgNearbyFailed. The error must not be null: the equals checks pass it by, but startsWith
     * would throw.
     */
    static int message(String error) {
        if ("radio:permissions".equals(error)) {
            return R.string.TgNearbyPermissions;
        }
        if ("radio:location".equals(error)) {
            return R.string.TgNearbyLocation;
        }
        if ("radio:radios".equals(error)) {
            return R.string.TgNearbyRadios;
        }
        if ("radio:unsupported".equals(error)) {
            return R.string.TgNearbyUnsupported;
        }
        if (error.startsWith("recovering:")) {
            return R.string.TgNearbyRecovering;
        }
        if (error.startsWith("storage")) {
            return R.string.TgNearbyStorageError;
        }
        if ("media download".equals(error)) {
            return R.string.TgNearbyMediaDownloadFailed;
        }
        if ("inactive".equals(error)) {
            return R.string.TgNearbyInactive;
        }
        if ("full".equals(error)) {
            return R.string.TgNearbyFull;
        }
        if ("rate".equals(error)) {
            return R.string.TgNearbyRate;
        }
        if ("economy".equals(error)) {
            return R.string.TgNearbyEconomyInfo;
        }
        return R.string.TgNearbyFailed;
    }

    static void diagnostics(BaseFragment fragment, NearbyMesh mesh) {
        // Stays 0 if the package lookup throws (for example, with no parent activity), so the
        // dialog then shows "(0)".
        int code = 0;
        try {
            Context context = fragment.getParentActivity();
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {}
        // existing() can return null, which the next line handles, so opening the dialog does not
        // depend on a running session.
        NearbySession session = NearbySession.existing();
        // The "Video:" line is added only when a session exists and its call is active.
        String text = "tg " + BuildVars.BUILD_VERSION_STRING + " (" + code + ")\n" + mesh.diagnostics()
                + (session != null && session.call.active() ? "\nVideo: " + session.call.videoMetrics() : "");
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
                .setTitle(LocaleController.getString(R.string.TgNearbyDiagnostics))
                .setMessage(text)
                .setPositiveButton(LocaleController.getString(R.string.OK), null)
                .setNeutralButton(LocaleController.getString(R.string.Copy), (dialog, which) -> NearbyMessageMenu.copy(text))
                .create());
    }
}
