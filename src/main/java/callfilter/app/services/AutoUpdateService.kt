/*
 * Runs as a scheduled job that downloads a zipped data archive into the cache directory under a
 * random name, unpacks it into the app's files directory, and records the result in the "Main"
 * preferences. A shared flag on CallFlags keeps runs from overlapping: it is set before the
 * download starts and cleared on a download error or after extraction. The download and extraction
 * finish on callbacks and coroutines, so onStartJob returns at once and each path reports
 * completion itself through jobFinished. After extraction, a count read from counter.dat is saved
 * as dbSize with a formatted timestamp; a count of zero or one that can't be read also posts a
 * notification that opens MainActivity.
 */
package callfilter.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import callfilter.app.MainActivity
import callfilter.app.R

import app.telecom.CallFlags
import app.telecom.ZipExtractor

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.Progress

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AutoUpdateService : JobService() {
    companion object {
        const val DEFAULT_STATE = 0
    }

    /**
     * This only applies when the service is started with startService; START_STICKY asks the
     * system to recreate it after it is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int
    {
        return Service.START_STICKY;
    }

    override fun onStartJob(params: JobParameters?): Boolean
    {
        Log.d("Callfilter", "AutoUpdate started!")
        // Only one update may run at a time
        if (!CallFlags.updating)
        {
            // The flag is set before any async work, so a job that starts during this run takes
            // the else branch and asks to be rescheduled.
            CallFlags.updating = true
            val context = this.applicationContext

            // The suffix is drawn from 0 to 10000 inclusive, giving a name such as "tempData4213";
            // the same cacheDir + tempName path is deleted after extraction.
            val tempName = "tempData" + (0..10000).random()
            // The trailing slash is needed because the directory is later joined directly with
            // tempName.
            val cacheDir = context?.cacheDir.toString() + "/"
            val url = "https://api.service.example/zzdata776.zip"

            GlobalScope.launch {
                val pctString = getString(R.string.sAutoUpdateLoading)
                val ofString = getString(R.string.sAutoUpdateOf)
                val kbytesString = getString(R.string.sAutoUpdateKbytes)

                var versionCode = 952
                // This builds a tag such as "en-US" from the default language and country.
                var locale = java.util.Locale.getDefault().language + "-" + java.util.Locale.getDefault().country
                if (locale == null) locale = "nn"

                var values = context.getSharedPreferences("Security", Context.MODE_PRIVATE)

                // A stored key "abc" gives "abc--en-US"; with no key saved the result is
                // "--en-US".
                var localizeId: String = (values?.getString("key", "") ?: "") + "--" + locale

                // The user agent takes a form such as "CallFilter 952 abc--en-US (Brand Model, API
                // 33)".
                PRDownloader.download(url, cacheDir, tempName)
                    .setUserAgent("CallFilter "+ versionCode + " " + localizeId + " "+ "(" + Build.BRAND + " " + Build.MODEL + ", API " + Build.VERSION.SDK_INT + ")")
                    .build()
                    .setOnStartOrResumeListener { }
                    .setOnPauseListener { }
                    .setOnProgressListener({
                        progress: Progress -> run {
                            // Integer math: 512000 of 1024000 bytes gives pct 50, cur 500 and
                            // total 1000 kilobytes.
                            val pct = progress.currentBytes * 100 / progress.totalBytes
                            val cur = progress.currentBytes / 1024
                            val total = progress.totalBytes / 1024
                        }
                    })
                    .start(object : OnDownloadListener {
                    override fun onError(error: com.downloader.Error?) {
                        // Clearing the flag lets the next job run; false tells the scheduler not
                        // to retry this one.
                        CallFlags.updating = false
                        jobFinished(params, false)
                    }

                    override fun onDownloadComplete() {
                        GlobalScope.launch {
                            val zipExtractor = ZipExtractor()

                            // The target directory must exist before unzip writes into it.
                            val apppath = File(context?.filesDir, "zzdata")
                            if (!apppath.exists()) {
                                apppath.mkdirs()
                            }

                            zipExtractor.unzip(
                                cacheDir,
                                tempName,
                                context?.filesDir.toString() + "/zzdata/"
                            )

                            // The archive is removed only after extraction, so the unzip step
                            // still has its source file.
                            var file = File(cacheDir + tempName)
                            if (file.exists()) file.delete()

                            var dbSize = 0
                            // Any failure leaves dbSize at 0, for example a missing file, text
                            // that isn't a number, or a trailing newline, since parseInt rejects
                            // "123\n".
                            try { dbSize = Integer.parseInt(File(context?.filesDir.toString() + "/zzdata/counter.dat").readText()) }catch (e:Exception) {}
                            if (dbSize == 0) {
                                // No database!
                                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                val notificationChannelId = "CallFilter_DbError"
                                // A fixed channel and notification id mean repeated errors replace
                                // one notification instead of stacking.
                                val notificationId = 44
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Create the notification channel, but only on API 26+ because
                                    // the NotificationChannel class is new and not in the support library
                                    val notificationChannel =
                                        NotificationChannel(notificationChannelId, notificationChannelId, NotificationManager.IMPORTANCE_DEFAULT)
                                    notificationChannel.setDescription("CallFilter db error")
                                    notificationManager.createNotificationChannel(notificationChannel)
                                }
                                val myIntent = Intent(context, MainActivity::class.java)
                                // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with
                                // request code 0 for this intent before a new one is made.
                                val pendingIntent = PendingIntent.getActivity(
                                    context,
                                    0 /* Request code */,
                                    myIntent,
                                    PendingIntent.FLAG_CANCEL_CURRENT
                                )
                                val notificationBuilder = NotificationCompat.Builder(context, notificationChannelId)
                                notificationBuilder.setSmallIcon(R.drawable.ic_information_outline)
                                notificationBuilder.setColor(Color.argb(255, 255, 0, 0))
                                notificationBuilder.setContentTitle(context.getString(R.string.sDbErrorTitle))
                                notificationBuilder.setContentText(context.getString(R.string.sDbErrorText))

                                // Auto-cancel removes the notification once the user taps it.
                                notificationBuilder.setAutoCancel(true)
                                notificationBuilder.setContentIntent(pendingIntent)
                                val notification = notificationBuilder.build()
                                notificationManager.notify(notificationId, notification)
                            }

                            // The flag is cleared only after the files are replaced and counted,
                            // so no other run can start while extraction is under way.
                            CallFlags.updating = false

                            val prefs = this@AutoUpdateService.applicationContext.getSharedPreferences("Main", Context.MODE_PRIVATE)
                            val editor = prefs?.edit()
                            // This is written even when it is 0, so the stored size reflects a
                            // failed count too.
                            editor?.putInt("dbSize", dbSize)
                            val sdf = SimpleDateFormat(this@AutoUpdateService.getString(R.string.dateTimeFormat), Locale.getDefault())
                            val currentDateandTime = sdf.format(Date())
                            editor?.putString("dbUpdateDate", currentDateandTime)
                            editor?.apply()

                            Log.d("Callfilter", "DB update complete!")
                            // Passing false means no reschedule, even after a zero count.
                            jobFinished(params, false)
                        }
                    }
                })
            }
        }
        else
            jobFinished(params, true)

        // True tells the system that work goes on after return; in the busy branch
        // jobFinished(params, true) has already asked for a retry.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean
    {
        // Returning false means a job stopped by the system is not retried; the download already
        // started is not cancelled here.
        return false
    }

}
