/*
 * Sends one report of a phone number and a time as a form POST, run as a scheduled job. The
 * number, the time and a saved key come from job extras and the "Security" preferences, with
 * defaults when they are absent. A 200 response ends the job; any other status or any exception
 * asks the scheduler to retry it.
 */
package callfilter.app.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.util.Log

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.IOException
import java.net.ConnectException
import java.net.URL
import java.net.UnknownHostException

class BlockNotifierService : JobService()
{
    override fun onStopJob(params: JobParameters?): Boolean
    {
        // False means no retry when the system stops the job; the running coroutine is not
        // cancelled.
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean
    {
        GlobalScope.launch {
            val url = URL("https://api.service.example/secureRecieverv1.php")

            var phone = "000"
            if (params != null && params.extras != null && params.extras.getString("phone") != null)
                // "000" is sent when params, its extras or the "phone" entry is missing.
                phone = params.extras.getString("phone")

            var timestamp = (System.currentTimeMillis()/1000).toInt()

            if (params != null && params.extras != null)
            {
                // Whenever extras exist this overrides the current-time default, and getInt
                // returns 0 if "timestamp" was not put.
                timestamp = params.extras.getInt("timestamp")
            }

            var values = this@BlockNotifierService.applicationContext.getSharedPreferences("Security", Context.MODE_PRIVATE)

            val formBody = FormBody.Builder()
                .add("num", phone)
                .add("time", timestamp.toString())
                .add("app", 952.toString())
                .add("app_id", values?.getString("key", "") ?: "")
                .build()

            val builder = Request.Builder()
                .url(url)
                .post(formBody)

            val request: Request = builder.build()

            val client = OkHttpClient()

            Log.d("CallFilter", "Trying...")

            try {
                val response = client.newCall(request).execute()
                // Only 200 counts as success; for example, 204 or 500 both lead to a retry.
                if (response.code == 200) {
                    Log.d("CallFilter", "OK!")
                    jobFinished(params, false)
                } else {
                    Log.d("CallFilter", "not OK! ")
                    jobFinished(params, true)
                }
            } catch (e: UnknownHostException) {
                Log.d("CallFilter", "not OK! ")
                // Every caught exception is handled the same way, with a log line and a retry
                // request.
                jobFinished(params, true)
            } catch (e: ConnectException) {
                Log.d("CallFilter", "not OK! ")
                jobFinished(params, true)
            } catch (e: IOException) {
                Log.d("CallFilter", "not OK! ")
                jobFinished(params, true)
            }catch (e: Exception) {
                Log.d("CallFilter", "not OK! ")
                jobFinished(params, true)
            }
        }

        // True because the request finishes on a coroutine, which calls jobFinished itself.
        return true
    }
}
