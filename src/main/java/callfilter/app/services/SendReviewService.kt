/*
 * Sends a phone-number review to a remote endpoint as a scheduled background job. onStartJob reads
 * five string extras from the job parameters, substitutes defaults for any that are missing, and
 * URL-encodes them into a form body. It then posts that body on an IO coroutine and returns at
 * once. The job ends without retry on HTTP 200 or 406, and asks to be rescheduled on any other
 * status or exception.
 */
package callfilter.app.services

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class SendReviewService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        // Returning true below keeps the job running until this coroutine calls jobFinished.
        GlobalScope.launch(Dispatchers.IO) {
            val url = URL("https://api.reviews.example/secureReceiver2v1.php")
            // Missing extras default to "000" for the phone, "0" for type, category and who, and
            // an empty string for text.
            val phone = params?.extras?.getString("phone") ?: "000"
            val type = params?.extras?.getString("type") ?: "0"
            val category = params?.extras?.getString("category") ?: "0"
            val who = params?.extras?.getString("who") ?: "0"
            val text = params?.extras?.getString("text") ?: ""

            // This builds a form-encoded body such as
            // num=123&type=1&category=0&who=0&text=hello+world. URLEncoder turns spaces into '+'
            // and escapes '&' and '=', so user text cannot split the fields.
            val data = StringBuilder()
                .append(URLEncoder.encode("num", "UTF-8"))
                .append("=")
                .append(URLEncoder.encode(phone, "UTF-8"))
                .append("&")
                .append(URLEncoder.encode("type", "UTF-8"))
                .append("=")
                .append(URLEncoder.encode(type, "UTF-8"))
                .append("&")
                .append(URLEncoder.encode("category", "UTF-8"))
                .append("=")
                .append(URLEncoder.encode(category, "UTF-8"))
                .append("&")
                .append(URLEncoder.encode("who", "UTF-8"))
                .append("=")
                .append(URLEncoder.encode(who, "UTF-8"))
                .append("&")
                .append(URLEncoder.encode("text", "UTF-8"))
                .append("=")
                .append(URLEncoder.encode(text, "UTF-8")).toString()
            try {
                val httpClient = url.openConnection() as HttpURLConnection
                httpClient.requestMethod = "POST"
                httpClient.doOutput = true

                val wr = OutputStreamWriter(httpClient.outputStream)
                wr.write(data)
                wr.flush()
                wr.close()


                // A 406 is treated as final, like a 200, so that review is not retried.
                if (httpClient.responseCode == HttpURLConnection.HTTP_OK || httpClient.responseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    jobFinished(params, false)
                } else {
                    jobFinished(params, true)
                }

            } catch (e: Exception) {
                // Any failure to connect, write or read the status asks the scheduler to retry the
                // job.
                jobFinished(params, true)
            }
        }
        return true
    }

    /**
     * Returning true asks the system to reschedule if the job is stopped early. The launched
     * coroutine is not cancelled here.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }
}
