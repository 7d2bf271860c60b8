/*
 * Runs a one-off JobScheduler job that prunes diagnostic exports more than fifteen minutes old
 * from the log-share cache folder; LogShare schedules it when building and when offering an
 * archive.
 */
package com.valravo.resot;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Deletes temporary diagnostic archives older than {@link #EXPIRY}.
 */
public final class LogShareCleanupService extends JobService {
    private static final int JOB_ID = 5_393_479;
    private static final long EXPIRY = 15 * 60 * 1000L;

    /**
     * Runs no sooner than 15 minutes and no later than 30 minutes after scheduling; the fixed
     * JOB_ID means a new call replaces any pending job.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, LogShareCleanupService.class))
                    .setMinimumLatency(EXPIRY)
                    .setOverrideDeadline(2 * EXPIRY)
                    .build());
        }
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Returning false reports that all work finished within this call.
        LogShare.expireExports(this, System.currentTimeMillis() - EXPIRY);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning true asks the scheduler to run the job again if it is stopped early.
        return true;
    }
}
