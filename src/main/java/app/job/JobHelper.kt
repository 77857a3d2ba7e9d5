/*
 * Schedules AutoUpdateService as a persisted periodic job with id 89, and checks whether a job
 * with that id is pending. Both methods must use the same id, or the check would never find the
 * scheduled job.
 */
package app.job

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import callfilter.app.services.AutoUpdateService

class JobHelper {

    fun isJobScheduled(context: Context): Boolean {
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Only the id is compared, so any pending job of this app that uses 89 counts as
        // scheduled.
        for (jobInfo in jobScheduler.allPendingJobs) if (jobInfo.id == 89) return true
        return false
    }


    fun scheduleAutoUpdate (context: Context, interval: Long): Unit {
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val componentName = ComponentName(context, AutoUpdateService::class.java)
        val jobInfo = JobInfo.Builder(89, componentName)
        jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        // The interval is in milliseconds and goes straight to setPeriodic. Scheduling again with
        // the same id replaces the existing job.
        jobInfo.setPeriodic(interval)
        // The network-size estimate and the battery requirement are set only on API levels where
        // the Builder provides them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) jobInfo.setEstimatedNetworkBytes(
            2409600L
            ,1
        )
        // A persisted job is kept across device reboots.
        jobInfo.setPersisted(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) jobInfo.setRequiresBatteryNotLow(true)
        jobScheduler.schedule(jobInfo.build())
    }

}
