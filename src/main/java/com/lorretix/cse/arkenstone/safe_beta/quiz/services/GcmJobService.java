/*
 * Gives the job-queue library's GCM scheduler service the application's shared JobManager, so jobs
 * it wakes run on that one queue.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz.services;

import com.lorretix.cse.arkenstone.safe_beta.base.SafeApplication;

import com.birbit.android.jobqueue.JobManager;

public class GcmJobService extends com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService {

    @Override
    protected JobManager getJobManager() {
        return SafeApplication.getJobManager();
    }
}
