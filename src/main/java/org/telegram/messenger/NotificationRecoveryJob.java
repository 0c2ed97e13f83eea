/*
 * Keeps a periodic background job and an on-demand job that wake the app's accounts so missed
 * updates are fetched while the UI is paused. schedule and cloudWake both check eligible over
 * account slots 0 to 49. They enqueue a job under ID or CLOUD_ID only when at least one account
 * qualifies and no job with that id is already pending. When either job starts, onStartJob marks
 * each eligible account in pending, resumes its network, requests a difference and then listens
 * for connection-state notifications. Each account that reports connected, is not fetching a
 * difference and has a positive stored pts is cleared; the job finishes once none remain, or when
 * the 30 second deadline fires and asks for a reschedule.
 */
package org.telegram.messenger;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

import org.telegram.owpengram.OwpengramServers;
import org.telegram.tgnet.ConnectionsManager;

public final class NotificationRecoveryJob extends JobService implements NotificationCenter.NotificationCenterDelegate {

    public static final int ID = 5523282;
    public static final int CLOUD_ID = 5523283;
    /**
     * One flag per account slot, true while that account is still waiting to catch up; its size
     * matches the 50-slot loops in schedule and cloudWake.
     */
    private final boolean[] pending = new boolean[UserConfig.MAX_ACCOUNT_COUNT];
    /**
     * Posted on the UI thread for 30 seconds; if it fires, finish(true) ends the job and asks
     * JobScheduler to retry it with backoff.
     */
    private final Runnable deadline = () -> finish(true);
    /**
     * Parameters of the job now in progress, or null when idle; onStartJob refuses a second start
     * while this is set.
     */
    private JobParameters running;

    /**
     * Returns false for accounts that are not activated or for which serverIsOfficialTelegram is
     * true. Otherwise a per-account pushConnection setting, when present, overrides the main
     * backgroundConnection setting, and both default to true.
     */
    public static boolean eligible(int account) {
        if (!UserConfig.getInstance(account).isClientActivated() ||
            OwpengramServers.serverIsOfficialTelegram(account)) {
            return false;
        }
        SharedPreferences scoped = MessagesController.getNotificationsSettings(account);
        if (scoped.contains("pushConnection")) {
            return scoped.getBoolean("pushConnection", true);
        }
        return MessagesController.getMainSettings(account).getBoolean("backgroundConnection", true);
    }

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        boolean keep = false;
        // One eligible account is enough to keep the job, but |= still evaluates every slot.
        for (int i = 0; i < UserConfig.MAX_ACCOUNT_COUNT; ++i) {
            keep |= eligible(i);
        }
        if (!keep) {
            // No account needs recovery, so both the periodic and the on-demand job are cancelled.
            scheduler.cancel(ID);
            scheduler.cancel(CLOUD_ID);
            return;
        }
        // An already pending periodic job is left alone so its timing is not reset.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == ID) {
                return;
            }
        }
        JobInfo.Builder builder = new JobInfo.Builder(ID, new ComponentName(context, NotificationRecoveryJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        // The period is 15 minutes (900000 ms); on API 24 and later a 5 minute flex window lets
        // the system run it in the last third of each period.
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setPeriodic(15 * 60_000, 5 * 60_000);
        } else {
            builder.setPeriodic(15 * 60_000);
        }
        scheduler.schedule(builder.build());
    }

    /**
     * True only when the payload's tgru_wake value is exactly "1" and account is a non-empty
     * string equal to owner; a null account or an absent key gives false.
     */
    public static boolean isOwnWake(Map<String, String> data, String account, String owner) {
        return "1".equals(data.get("tgru_wake")) &&
            account != null &&
            !account.isEmpty() &&
            account.equals(owner);
    }

    public static void cloudWake(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        boolean keep = false;
        for (int i = 0; i < UserConfig.MAX_ACCOUNT_COUNT; ++i) {
            keep |= eligible(i);
        }
        // Unlike schedule, nothing is cancelled here when no account qualifies.
        if (!keep) {
            return;
        }
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == CLOUD_ID) {
                return;
            }
        }
        JobInfo.Builder builder = new JobInfo.Builder(CLOUD_ID, new ComponentName(context, NotificationRecoveryJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // API 31 and later request an expedited job; older releases ask for an immediate run
        // through a zero override deadline.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setExpedited(true);
        } else {
            builder.setOverrideDeadline(0);
        }
        // Expedited jobs can be refused; retry as a regular immediate job
        if (scheduler.schedule(builder.build()) == JobScheduler.RESULT_FAILURE && Build.VERSION.SDK_INT >= 31) {
            scheduler.schedule(builder.setExpedited(false).setOverrideDeadline(0).build());
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells JobScheduler there is no work to continue for this start.
        if (running != null) {
            return false;
        }
        // Runs application setup before any account singleton is used.
        ApplicationLoader.postInitApplication();
        // Work happens only while the main interface is paused; with the UI in front the job
        // returns false and does nothing.
        if (!ApplicationLoader.mainInterfacePaused) {
            return false;
        }
        running = params;
        boolean active = false;
        for (int i = 0; i < pending.length; ++i) {
            pending[i] = eligible(i);
            active |= pending[i];
        }
        // The observer is registered before resumeNetworkMaybe and getDifference, so a state
        // change they cause reaches didReceivedNotification.
        for (int i = 0; i < pending.length; ++i) {
            if (!pending[i]) {
                continue;
            }
            NotificationCenter.getInstance(i).addObserver(this, NotificationCenter.didUpdateConnectionState);
            ConnectionsManager.getInstance(i).resumeNetworkMaybe();
            MessagesController.getInstance(i).getDifference();
        }
        // Nothing was pending, so no observer was added and clearing running is enough.
        if (!active) {
            running = null;
            return false;
        }
        // Returning true keeps the job alive until finish calls jobFinished.
        AndroidUtilities.runOnUIThread(deadline, 30_000);
        return true;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Ignores notifications while idle and for accounts already settled. It also waits until
        // the account is connected, not fetching a difference and has a stored pts above zero; a
        // later state notification repeats the check.
        if (running == null ||
            !pending[account] ||
            MessagesController.getInstance(account).gettingDifference ||
            ConnectionsManager.getInstance(account).getConnectionState() != ConnectionsManager.ConnectionStateConnected ||
            MessagesStorage.getInstance(account).getLastPtsValue() <= 0) {
            return;
        }
        pending[account] = false;
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.didUpdateConnectionState);
        // Finishing waits for every account; any flag still true keeps the job running.
        for (boolean b : pending) {
            if (b) {
                return;
            }
        }
        // All accounts have caught up, so the job completes without asking for a reschedule.
        finish(false);
    }

    /**
     * Cancels the deadline and removes the observer from every account still pending, leaving all
     * flags false so a later start begins fresh.
     */
    private void clear() {
        AndroidUtilities.cancelRunOnUIThread(deadline);
        for (int i = 0; i < pending.length; ++i) {
            if (pending[i]) {
                NotificationCenter.getInstance(i).removeObserver(this, NotificationCenter.didUpdateConnectionState);
            }
            pending[i] = false;
        }
    }

    private void finish(boolean reschedule) {
        // running is cleared before jobFinished, so a notification arriving afterward is ignored
        // and a second finish does nothing.
        JobParameters params = running;
        running = null;
        clear();
        if (params != null) {
            jobFinished(params, reschedule);
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the interrupted job.
        running = null;
        clear();
        return true;
    }

    @Override
    public void onDestroy() {
        // Dropping the observers here keeps NotificationCenter from holding a destroyed service.
        running = null;
        clear();
        super.onDestroy();
    }
}
