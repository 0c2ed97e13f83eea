package org.telegram.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Self-update from the publisher: at start and then as {@link UpdateCheckPolicy} says, it reads the
 * update metadata from the publisher endpoint, and for a newer build of this package that was not
 * offered yet ({@link UpdatePromptPolicy}) downloads the APK into the update cache
 * ({@link UpdateFileStore}, resumable over {@link PublisherHttp}), stages it in an install session
 * and opens the install screen. The endpoint is the system property {@code tg.update.endpoint},
 * else the "mainconfig" preference {@code update_endpoint}; without one nothing is checked.
 */
public final class AppUpdater {
    private static AppUpdater instance;

    private final Context context;
    private final String endpoint;
    private final UpdateCheckPolicy policy = new UpdateCheckPolicy();
    private final UpdatePromptPolicy prompt = new UpdatePromptPolicy();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "tg-updater");
        thread.setDaemon(true);
        return thread;
    });

    private AppUpdater(Context context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
    }

    /** Starts the checks once per process when an endpoint is set. */
    public static synchronized void start(Context context) {
        if (instance != null || context == null) return;
        String endpoint = System.getProperty("tg.update.endpoint", "");
        if (endpoint.isEmpty()) endpoint = context.getSharedPreferences("mainconfig", Context.MODE_PRIVATE).getString("update_endpoint", "");
        if (TextUtils.isEmpty(endpoint)) return;
        instance = new AppUpdater(context.getApplicationContext(), endpoint);
        instance.schedule();
    }

    private void schedule() {
        worker.schedule(this::run, policy.delay(SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
    }

    private void run() {
        boolean successful = false;
        try {
            check();
            successful = true;
        } catch (Exception e) {
            FileLog.e(e);
        }
        policy.completed(SystemClock.elapsedRealtime(), successful);
        schedule();
    }

    /** One check: metadata, then for a new version download, staging and the install screen. */
    void check() throws Exception {
        PublisherHttp http = new PublisherHttp(endpoint);
        JSONObject update;
        try (UpdateFileStore.Response response = http.open(endpoint, 0, "", false)) {
            if (response.status != 200) throw new IOException("Update metadata HTTP " + response.status);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = response.body.read(buffer)) != -1) {
                if (out.size() + read > 64 * 1024) throw new IOException("Update metadata too large");
                out.write(buffer, 0, read);
            }
            update = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
        String packageName = context.getPackageName();
        int version = update.optInt("version_code");
        PackageInfo installed = context.getPackageManager().getPackageInfo(packageName, 0);
        boolean available = "android".equals(update.optString("platform")) && packageName.equals(update.optString("package_name"))
                && version > installed.versionCode;
        if (!prompt.shouldShow(version, true, available)) return;
        UpdateFileStore store = new UpdateFileStore(new File(context.getCacheDir(), "updates"));
        String url = update.getString("file_url");
        File apk = store.prepare(update, (offset, etag) -> http.open(url, offset, etag, true), file -> {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            if (info == null || !packageName.equals(info.packageName) || info.versionCode != update.getInt("version_code")) {
                throw new SecurityException("Unexpected update package");
            }
        }, progress -> {
        });
        int session = PublisherInstallSession.stage(context, apk, update.getString("sha256"));
        prompt.shown(version);
        AndroidUtilities.runOnUIThread(() -> context.startActivity(PublisherInstallActivity.intent(context, session).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    }
}
