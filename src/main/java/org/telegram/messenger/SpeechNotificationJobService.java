/*
 * Runs one speech-notification pass as a scheduled job: it waits for CarSpeechMode.check, then
 * SpeechNotifications.run, and reports jobFinished when that completes. The parameters field marks
 * the job that is still active, so callbacks from a stopped or replaced job never finish it.
 */
package org.telegram.messenger;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class SpeechNotificationJobService extends JobService {
    private JobParameters parameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        ApplicationLoader.postInitApplication();
        parameters = params;
        CarSpeechMode.check(() -> {
            if (parameters == params) {
                SpeechNotifications.run(() -> {
                    if (parameters == params) {
                        parameters = null;
                        jobFinished(params, false);
                    }
                });
            }
        });
        // True tells the system the work continues asynchronously until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (parameters != params) {
            // Not the active job, so nothing to pause and no reschedule is requested.
            return false;
        }
        parameters = null;
        SpeechNotifications.pause();
        // Returning true asks the system to reschedule the interrupted job.
        return true;
    }
}
