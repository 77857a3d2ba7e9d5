/*
 * Last step of the review flow: it collects the review text and the switchIsHuman switch, then on
 * submit queues the review for upload as a persisted JobScheduler job that runs SendReviewService.
 * Phone, type and category arrive as intent extras from the negative or positive choice screens.
 * The same values go into the recent-calls database and into a new row of the CallsCache table,
 * and then the activity finishes.
 */
package callfilter.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentValues
import android.os.Bundle
import android.os.PersistableBundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import callfilter.app.services.SendReviewService
import com.google.android.material.switchmaterial.SwitchMaterial
import app.storage.CallsCacheHelper
import app.storage.PhoneData
import app.storage.RecentCallsDatabase

class addReview_final : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_review_final)
        setSupportActionBar(findViewById(R.id.toolbar))
        val toolbarP:Toolbar = findViewById(R.id.toolbar)
        delegate.setSupportActionBar(toolbarP)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Focus goes to the text field at once, so the user can type without tapping it first.
        findViewById<EditText>(R.id.editText).requestFocus()
        findViewById<Button>(R.id.button8).setOnClickListener {
            val data = PersistableBundle()
            // Absent extras fall back to defaults: a null phone forwarded by an earlier screen
            // becomes "0" here, and type and category default to "1".
            val phoneGet: String = intent.getStringExtra("phone") ?: "0"
            val typeGet: String = intent.getStringExtra("type") ?: "1"
            val categoryGet: String = intent.getStringExtra("category") ?: "1"
            // Encoded as a one-character string, "1" when the switch is on and "2" when it is off.
            // It feeds both the job extras and typeData.
            val who: String = if (findViewById<SwitchMaterial>(R.id.switchIsHuman).isChecked) {"1"} else {"2"}
            data.putString("phone", phoneGet)
            data.putString("category", categoryGet)
            data.putString("type", typeGet)
            data.putString("who", who)
            data.putString("text", findViewById<EditText>(R.id.editText).text.toString())

            // The job runs SendReviewService from this package and receives the PersistableBundle
            // built above as its extras.
            val jobName = ComponentName(this.packageName, SendReviewService::class.java.name)
            val jobScheduler: JobScheduler = this.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
            var jobId = 1133 // a pending review keeps its job: the next one takes the next free id
            while (jobScheduler.getPendingJob(jobId) != null) jobId++
            val jobInfo: JobInfo = JobInfo.Builder(jobId, jobName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(data)
                    .setBackoffCriteria(1800000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true)
                    .build()
            // The built job waits for any network, backs off exponentially from 1,800,000 ms (30
            // minutes) between retries, and is persisted so it outlives a reboot.
            jobScheduler.schedule(jobInfo)

            Toast.makeText(this, this.getString(R.string.sAddRewiewSuccessToast), Toast.LENGTH_SHORT).show()
            // Add this review to database too
            val db = RecentCallsDatabase(this)
            val callsCacheHelper = CallsCacheHelper(this)
            // typeData joins type, who and category and then appends "1". For example, type "1",
            // who "2" and category "5" give "1251". The choice screens shown here send only
            // single-digit categories.
            val tmpRecentCall: PhoneData = PhoneData(
                    phone=phoneGet,
                    company="",
                    date="",
                    type=typeGet,
                    typeData="$typeGet$who$categoryGet" + "1"
            )
            db.updateRecentCall(tmpRecentCall)
            val pCallsCacheDB = callsCacheHelper.writableDatabase
            val cachedCallsValuesCV = ContentValues()
            cachedCallsValuesCV.put("phone", tmpRecentCall.phone)
            // The timestamp is stored in whole seconds, so 12,345 ms becomes 12.
            cachedCallsValuesCV.put("timestamp", System.currentTimeMillis() / 1000)
            cachedCallsValuesCV.put("date", tmpRecentCall.date)
            cachedCallsValuesCV.put("company", tmpRecentCall.company)
            cachedCallsValuesCV.put("type", tmpRecentCall.type)
            cachedCallsValuesCV.put("type_data", tmpRecentCall.typeData)
            pCallsCacheDB.insert("CallsCache", null, cachedCallsValuesCV)
            // The row is inserted and the handle closed before deleteOldCalls runs, so that call
            // sees the new row.
            cachedCallsValuesCV.clear()
            pCallsCacheDB.close()
            callsCacheHelper.deleteOldCalls()


            // Only this activity closes here. The screen that started it is not finished by this
            // code.
            finish()
        }


    }

    /**
     * The toolbar Up arrow closes this screen, and the superclass handler's result is still
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
