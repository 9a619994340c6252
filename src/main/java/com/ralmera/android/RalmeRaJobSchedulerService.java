/*
 * Registers itself with JobScheduler to run once a day, and each run sends the active-user ping
 * through RalmeRaStatsReceiver.
 */
package com.ralmera.android;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.ralmera.analytics.RalmeRaStatsReceiver;

/**
 * A daily job that sends the active-user ping.
 */
public class RalmeRaJobSchedulerService extends JobService {

    public static void scheduleJob(Context context, int jobId) {
        // Scheduling again with the same jobId replaces the pending job rather than adding a
        // second one.
        JobInfo job = new JobInfo.Builder(jobId, new ComponentName(context, RalmeRaJobSchedulerService.class))
                .setPeriodic(AlarmManager.INTERVAL_DAY)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        RalmeRaStatsReceiver.sendActiveUserPing(this);
        // false tells the system the work finished within this call, so no jobFinished call
        // follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means an interrupted run is not retried; the periodic schedule runs the job again
        // in its next period.
        return false;
    }
}
