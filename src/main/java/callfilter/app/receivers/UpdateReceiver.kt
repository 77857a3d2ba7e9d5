/*
 * Keeps an auto-update job scheduled. An hourly wake-up alarm targets this receiver, and each time
 * it fires, JobHelper schedules the job if none is pending. Some caller, such as the boot
 * receiver, must call scheduleRepeatingUpdate to start the alarm cycle.
 */
package callfilter.app.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.job.JobHelper

class UpdateReceiver : BroadcastReceiver() {

    fun scheduleRepeatingUpdate(context: Context) {
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The fixed request code 6633 and the same intent give the same PendingIntent, so calling
        // this again replaces the alarm instead of adding another one.
        val alarmIntent = PendingIntent.getBroadcast(context,
            6633,
            Intent(context, UpdateReceiver::class.java),
            0)
        // The alarm first fires right away, then every 3600 * 1000 = 3,600,000 ms, which is one
        // hour. RTC_WAKEUP wakes the device for it.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3600 * 1000L,
            alarmIntent)
    }

    override fun onReceive(context: Context?, intent: Intent) {
        Log.d("Callfilter","UpdateReceiver fired!")

        if (context != null) {
            Log.d("Callfilter","UpdateReceiver context is not null!")
            val jobHelper = JobHelper()
            if (!jobHelper.isJobScheduled(context))
                // 28800000 ms is 8 hours. This is passed only when no job is already scheduled, so
                // hourly alarms do not stack jobs.
                jobHelper.scheduleAutoUpdate(context, 28800000L)
        }
    }

}
