/*
 * A scheduled job that closes the activity held in MainActivity.mainInstance, if one is set, then
 * reports itself done.
 */
package com.evletro.beaverbrowser.helper;

import android.app.Activity;
import android.app.job.JobParameters;
import android.app.job.JobService;

import com.evletro.beaverbrowser.MainActivity;

public class KillAppJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Close the running main activity and remove it from recents
        Activity activity = MainActivity.mainInstance;
        if (activity != null) {
            activity.finishAndRemoveTask();
        }
        // Passing false tells the scheduler not to retry this job.
        jobFinished(jobParameters, false);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a job stopped early is not rescheduled.
        return false;
    }
}
