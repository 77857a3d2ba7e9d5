/*
 * Runs the app's server-facing work against a local StubServer over HTTPS. Updates can start from
 * the status screen, the refresh listener or the update job, and the block-notifier and review
 * jobs run too. Each test then polls until results appear in filesDir, the "Main" preferences, the
 * status text, notifications or the server's recorded posts. Jobs start by calling onStartJob
 * directly, and Robolectric's shadow reports whether they finished and asked to be rescheduled.
 */
package callfilter.app

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.os.PersistableBundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import app.telecom.CallFlags
import app.telecom.ZipExtractor
import callfilter.app.services.AutoUpdateService
import callfilter.app.services.BlockNotifierService
import callfilter.app.services.ScreeningService
import callfilter.app.services.SendReviewService
import callfilter.app.ui.status.RefreshClickListener
import callfilter.app.ui.status.StatusFragment
import callfilter.stubs.StubServer
import callfilter.stubs.StubServer.Post
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The jobs that talk to the servers, run against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A var so one test can swap in a server that reads the temporary folder; tearDown stops
     * whichever server is current.
     */
    private var server = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    private val main = app.getSharedPreferences("Main", 0)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * CallFlags.updating outlives a single test and some tests set it to true, so it is cleared
     * before each one.
     */
    @Before fun setUp() { CallFlags.updating = false; server.start() }
    @After fun tearDown() = server.stop()

    /**
     * Polls every 50 ms and calls idle() between checks, because the awaited work finishes
     * asynchronously. After 20 s it throws IllegalStateException "timed out" rather than hanging
     * the run.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
            idle()
        }
    }

    /**
     * A test that later destroys the activity passes its own controller. The cast expects the
     * status screen to be the nav host's first child fragment.
     */
    private fun statusScreen(screen: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()): StatusFragment {
        val activity = screen.get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.childFragmentManager.fragments[0] as StatusFragment
    }
    private fun StatusFragment.button() = requireView().findViewById<Button>(R.id.buttonRefresh)
    private fun StatusFragment.text(id: Int = R.id.textUpdateStatus) =
        requireView().findViewById<TextView>(id).text.toString()

    /**
     * Calls onStartJob directly with job id 1, the given extras and null, zero or false for every
     * other argument, so no JobScheduler is involved.
     */
    private fun <T : JobService> startJob(type: Class<T>, extras: PersistableBundle = PersistableBundle()) =
        Robolectric.setupService(type).apply {
            onStartJob(JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null))
        }
    /** Waits for the job to finish; true if it asked to be rescheduled. */
    private fun rescheduled(job: JobService): Boolean {
        waitFor { shadowOf(job).isJobFinished }
        return shadowOf(job).isRescheduleNeeded
    }
    /**
     * The !! throws NullPointerException if no job with that id is pending.
     */
    private fun pendingExtras(id: Int) = app.getSystemService(JobScheduler::class.java).getPendingJob(id)!!.extras

    /** Runs the update job; it must end only once the update is stored. */
    private fun autoUpdate() = startJob(AutoUpdateService::class.java).also { assertFalse(rescheduled(it)) }

    /**
     * StubServer writes counter.dat as the count of number lines it read, so "10" and dbSize 10
     * expect ten such lines in the default numbers file. db790.zdata holds the numbers whose first
     * three characters are 790, and no tempData file may remain in the cache.
     */
    private fun assertUpdated() {
        assertEquals("10", File(app.filesDir, "zzdata/counter.dat").readText())
        assertTrue(File(app.filesDir, "zzdata/db790.zdata").isFile)
        assertTrue(app.cacheDir.list()!!.none { it.startsWith("tempData") })
        assertEquals(10, main.getInt("dbSize", 0))
        assertTrue(main.getString("dbUpdateDate", "")!!.matches(Regex("""\d\d\.\d\d\.\d{4} \d\d:\d\d""")))
    }

    @Test fun statusRefreshDownloadsTheDatabase() {
        val status = statusScreen()
        status.button().performClick()
        waitFor { status.text() == app.getString(R.string.sStatusUpdateCompleted) }
        assertUpdated()
        assertEquals("Database size: 10", status.text(R.id.dbSize))
    }

    /**
     * The refused connection must store no size and must re-enable the button.
     */
    @Test fun statusRefreshWithoutServerCannotConnect() {
        server.stop()
        val status = statusScreen()
        status.button().performClick()
        waitFor { status.text() == app.getString(R.string.sStatusCouldNotConnect) }
        assertFalse(main.contains("dbSize"))
        assertTrue(status.button().isEnabled) // the user can try again
    }

    /**
     * The download must still store its size after the status view is gone, which is why the wait
     * is on the preference and not on the text.
     */
    @Test fun statusRefreshStoresTheDatabaseAfterTheUserLeftTheScreen() {
        val status = statusScreen()
        status.button().performClick()
        status.findNavController().navigate(R.id.navigation_recent)
        status.parentFragmentManager.executePendingTransactions() // the view is gone before the download ends
        waitFor { main.contains("dbSize") }
        assertEquals(10, main.getInt("dbSize", 0))
    }

    /**
     * Besides storing the update, a freshly installed listener must re-enable the button and clear
     * CallFlags.updating.
     */
    @Test fun refreshClickListenerDownloadsTheDatabase() {
        val status = statusScreen()
        status.button().setOnClickListener(RefreshClickListener(status))
        status.button().performClick()
        waitFor { status.text() == app.getString(R.string.sStatusUpdateCompleted) }
        assertUpdated()
        assertEquals("Database size: 10", status.text(R.id.dbSize))
        assertTrue(status.button().isEnabled && !CallFlags.updating)
    }

    /**
     * Once the activity is destroyed, only CallFlags.updating dropping back to false signals that
     * the update ended.
     */
    @Test fun refreshClickListenerStoresTheDatabaseAfterTheScreenClosed() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val status = statusScreen(screen)
        RefreshClickListener(status).onClick(status.button())
        screen.pause().stop().destroy()
        waitFor { !CallFlags.updating }
        assertEquals(10, main.getInt("dbSize", 0))
    }

    @Test fun unzipMakesTheFoldersOfItsEntries() {
        // Writes one entry in a subfolder holding the single byte 7; unzip must create out/sub
        // itself.
        ZipOutputStream(File(tmp.root, "db.zip").outputStream()).use { it.putNextEntry(ZipEntry("sub/db790.zdata")); it.write(7) }
        assertTrue(ZipExtractor().unzip(tmp.root.path + "/", "db.zip", tmp.root.path + "/out/"))
        assertEquals(7, File(tmp.root, "out/sub/db790.zdata").readBytes().single().toInt())
    }

    /**
     * The text is checked at once, without waiting, because a click during an update only reports
     * it.
     */
    @Test fun refreshClickListenerWhileUpdatingOnlySaysSo() {
        val status = statusScreen()
        CallFlags.updating = true
        RefreshClickListener(status).onClick(status.button())
        assertEquals(app.getString(R.string.sStatusAlreadyUpdating), status.text())
        assertTrue(status.button().isEnabled)
    }

    @Test fun autoUpdateStoresTheDatabase() {
        autoUpdate()
        assertUpdated()
        // Id 44 is the notification that carries the database error text in the empty-database
        // test.
        assertNull(notifications.getNotification(44))
    }

    @Test fun autoUpdateOfAnEmptyDatabasePostsTheError() {
        // The default server must stop first because the new one binds the same port. The new one
        // reads an empty numbers.txt and loads server.jks from its own folder, hence the copy. Its
        // zip then holds only counter.dat with the value 0.
        server.stop()
        File(tmp.root, "numbers.txt").writeText("")
        File("stubs/server/server.jks").copyTo(File(tmp.root, "server.jks"))
        server = StubServer(tmp.root).apply { start() }
        autoUpdate()
        assertEquals(0, main.getInt("dbSize", -1))
        assertEquals(app.getString(R.string.sDbErrorText),
            notifications.getNotification(44).extras.getString(Notification.EXTRA_TEXT))
    }

    /**
     * This is read without waiting, so the service must ask for a reschedule before onStartJob
     * returns.
     */
    @Test fun autoUpdateWhileUpdatingIsRescheduled() {
        CallFlags.updating = true
        assertTrue(shadowOf(startJob(AutoUpdateService::class.java)).isRescheduleNeeded)
    }

    @Test fun screeningLooksUpTheUpdatedDatabase() {
        autoUpdate()
        assertTrue(screenCall("+79001234567").rejectCall)
        assertEquals("Blocked: Collectors (+79001234567)",
            notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        assertFalse(screenCall("+79005550000").disallowCall)
        assertNull(notifications.getNotification(33))
    }

    @Test fun blockNotifierReportsTheBlockedCall() {
        // The key stored under Security is expected back as app_id. scheduleBlockNotifier leaves
        // pending job 1766, and the job runs with its extras. The form must carry the number
        // without its plus sign and the timestamp from those extras.
        app.getSharedPreferences("Security", 0).edit().putString("key", "k7").commit()
        Robolectric.setupService(ScreeningService::class.java).scheduleBlockNotifier("+79001234567")
        val extras = pendingExtras(1766)
        assertFalse(rescheduled(startJob(BlockNotifierService::class.java, extras)))
        val form = mapOf("num" to "79001234567", "time" to extras.getInt("timestamp").toString(), "app" to "952", "app_id" to "k7")
        assertEquals(listOf(Post("/secureRecieverv1.php", form)), server.posts)
    }

    @Test fun blockNotifierWithoutServerIsRescheduled() {
        server.stop()
        assertTrue(rescheduled(startJob(BlockNotifierService::class.java)))
    }

    @Test fun sendReviewPostsTheReview() {
        val intent = Intent(app, addReview_final::class.java)
            .putExtra("phone", "79001234567").putExtra("type", "1").putExtra("category", "3")
        val review = Robolectric.buildActivity(addReview_final::class.java, intent).setup().get()
        // The ampersand, equals and percent signs test the form encoding. StubServer.parseForm
        // URL-decodes each field, so the text comes back whole only if the app encoded it.
        review.findViewById<EditText>(R.id.editText).setText("Debt & more = 100%")
        review.findViewById<Button>(R.id.button8).performClick()
        // Clicking button8 is expected to have scheduled job 1133.
        assertFalse(rescheduled(startJob(SendReviewService::class.java, pendingExtras(1133))))
        val form = mapOf("num" to "79001234567", "type" to "1", "category" to "3", "who" to "2", "text" to "Debt & more = 100%")
        assertEquals(listOf(Post("/secureReceiver2v1.php", form)), server.posts)
    }

    @Test fun sendReviewWithoutServerIsRescheduled() {
        server.stop()
        assertTrue(rescheduled(startJob(SendReviewService::class.java)))
    }
}
