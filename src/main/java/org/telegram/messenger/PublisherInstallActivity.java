/*
 * Shows a progress screen while a prepared PackageInstaller session is committed, and reacts to
 * the status the installer sends back. On first creation it commits the session with a
 * PendingIntent that relaunches this activity with the STATUS action. The result arrives in
 * onNewIntent, or in onCreate if the activity was gone, and both pass it to handleStatus. A
 * pending user action opens the system confirmation screen and success or abort closes the screen.
 * Any other status shows a failure toast, and failures while committing or confirming also abandon
 * the session.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public final class PublisherInstallActivity extends Activity {
    private static final String STATUS = "org.telegram.messenger.PUBLISHER_INSTALL_STATUS";
    private static final String SESSION = "publisher_session";
    /**
     * Session id from the launching intent; -1 means none, which closes the activity at once.
     */
    private int sessionId = -1;

    static Intent intent(Context context, int session) {
        return new Intent(context, PublisherInstallActivity.class).putExtra(SESSION, session);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        sessionId = getIntent().getIntExtra(SESSION, -1);
        // A missing or negative session extra leaves nothing to install.
        if (sessionId < 0) {
            finish();
            return;
        }
        setTitle(org.tg.android.R.string.AppName);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(this));
        TextView text = new TextView(this);
        text.setText(R.string.PublisherUpdateInstalling);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, padding, 0, 0);
        layout.addView(text);
        setContentView(layout);
        if (STATUS.equals(getIntent().getAction())) {
            // A recreated activity must not relaunch the pending confirmation
            if (state != null && getIntent().getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                return;
            }
            handleStatus(getIntent());
            return;
        }
        // Commit only on first creation; after recreation the commit has already happened.
        if (state == null) {
            try {
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    Intent status = intent(this, sessionId)
                        .setAction(STATUS)
                        .setData(Uri.parse("tg-update://session/" + sessionId))
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Mutable on API 31 and later because the installer adds its status extras to
                    // the intent.
                    int flags = Build.VERSION.SDK_INT >= 31 ?
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                        PendingIntent.FLAG_UPDATE_CURRENT;
                    Bundle options = null;
                    // On API 35 and later the creator allows background activity starts, so the
                    // status intent can bring this activity back.
                    if (Build.VERSION.SDK_INT >= 35) {
                        ActivityOptions creatorOptions = ActivityOptions.makeBasic();
                        creatorOptions.setPendingIntentCreatorBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        );
                        options = creatorOptions.toBundle();
                    }
                    session.commit(
                        PendingIntent.getActivity(this, sessionId, status, flags, options).getIntentSender()
                    );
                }
            } catch (Exception error) {
                abandon();
                fail();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Status intents for another session, or without the STATUS action, are ignored.
        if (sessionId != intent.getIntExtra(SESSION, -1) || !STATUS.equals(intent.getAction())) {
            return;
        }
        // Stored so that a later recreation sees the newest status in onCreate.
        setIntent(intent);
        handleStatus(intent);
    }

    private void handleStatus(Intent intent) {
        // A missing status is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Log.i("tg-updater", "Install session " + sessionId + " status " + status);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                abandon();
                fail();
                return;
            }
            try {
                startActivity(confirm);
            } catch (Exception error) {
                abandon();
                fail();
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS || status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            finish();
        } else {
            fail();
        }
    }

    private void fail() {
        Toast.makeText(this, R.string.PublisherUpdateInstallFailed, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Errors are ignored because the session may already be gone or committed.
     */
    private void abandon() {
        try {
            getPackageManager().getPackageInstaller().abandonSession(sessionId);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with back abandons the session so it is not left open.
        abandon();
        super.onBackPressed();
    }
}
