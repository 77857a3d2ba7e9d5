/*
 * Opens the review, help-us and help screens with Robolectric and follows each button through the
 * intent it starts. For the final review screen, the test checks the JobScheduler job it leaves
 * pending and the updates to the recent-calls and cache tables. The in-app review is checked two
 * ways: the real manager's bind to the store's service, and ReviewLauncher driven by
 * FakeReviewManager. pages() walks a help activity's NavHostFragment forward and back.
 */
package callfilter.app

import android.app.Activity
import android.content.Intent
import android.database.DatabaseUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import app.review.ReviewLauncher
import app.storage.CallsCacheHelper
import app.storage.PhoneData
import app.storage.RecentCallsDatabase
import callfilter.app.services.SendReviewService
import callfilter.app.ui.First17Fragment
import callfilter.app.ui.Second17Fragment
import callfilter.app.ui.bwlist.First5Fragment
import callfilter.app.ui.bwlist.Second5Fragment
import com.google.android.play.core.review.testing.FakeReviewManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Reviews (question → negative / positive → final), "Help us" with the in-app review, and the two-page help screens. */
@RunWith(RobolectricTestRunner::class)
class ReviewsHelpTest {
    private val phone = "+79001110000"
    /**
     * This member open with one argument takes precedence over the top-level helper, so
     * single-argument calls here always pass the phone. Calls with two arguments still reach the
     * top-level open.
     */
    private fun <T : Activity> open(c: Class<T>) = open(c, Intent().putExtra("phone", phone))
    /**
     * It returns the started intent so that callers can check more extras.
     */
    private fun assertReview(cls: Class<*>) = assertStarted(cls).also { assertEquals(phone, it.getStringExtra("phone")) }

    @Test fun questionOpensNegativeOrPositive() {
        val q = open(addReview_question::class.java)
        // The same question screen is reused. Each click queues one start, and assertReview takes
        // them off in order.
        q.click(R.id.button14)
        assertReview(addReview_negative::class.java)
        q.click(R.id.button15)
        assertReview(addReview_positive::class.java)
    }

    @Test fun eachChoiceOpensFinalWithItsCategory() {
        // The negative screen has six buttons, each sending type "1". The positive screen has
        // five, each sending "5".
        listOf(Triple(addReview_negative::class.java, listOf(R.id.button2, R.id.button3, R.id.button5, R.id.button6, R.id.button7, R.id.button4), "1"),
            Triple(addReview_positive::class.java, listOf(R.id.button9, R.id.button10, R.id.button11, R.id.button12, R.id.button13), "5")
        ).forEach { (screen, buttons, type) ->
            val a = open(screen)
            buttons.forEach {
                val b = a.findViewById<Button>(it)
                b.performClick()
                val f = assertReview(addReview_final::class.java)
                assertEquals(type, f.getStringExtra("type"))
                // The category extra names the string resource "sCat_" plus the category. Category
                // "2", for example, looks up sCat_2.
                val category = a.resources.getIdentifier("sCat_" + f.getStringExtra("category"), "string", a.packageName)
                assertEquals(b.text, a.getString(category)) // the button's label is the category sent
            }
        }
    }

    @Test fun finalSchedulesReviewAndUpdatesRecentAndCache() {
        RecentCallsDatabase(app).insertRecentCall(PhoneData(phone, "", "", "0", "0"), 0)
        val f = open(addReview_final::class.java, Intent().putExtra("phone", phone).putExtra("type", "1").putExtra("category", "2"))
        f.findViewById<EditText>(R.id.editText).setText("Loans again")
        // Turning the switch on makes the "who" extra "1".
        f.click(R.id.switchIsHuman)
        f.click(R.id.button8)
        // The job is looked up by the fixed id 1133, and !! fails the test if none is pending.
        val job = jobs.getPendingJob(1133)!!
        assertEquals(SendReviewService::class.java.name, job.service.className)
        assertEquals(listOf(phone, "1", "2", "1", "Loans again"), listOf("phone", "type", "category", "who", "text").map { job.extras.getString(it) })
        // With type "1", category "2" and the switch on, the recent call becomes type "1" with
        // typeData "1121".
        RecentCallsDatabase(app).listRecentCalls()[0].let { assertEquals(listOf("1", "1121"), listOf(it.type, it.typeData)) }
        // Exactly one cache row has to hold the number with that type_data.
        assertEquals(1L, DatabaseUtils.queryNumEntries(CallsCacheHelper(app).readableDatabase, "CallsCache", "phone = ? AND type_data = '1121'", arrayOf(phone)))
        assertTrue(f.isFinishing)
    }

    @Test fun secondReviewKeepsTheFirstPending() {
        for (p in listOf(phone, "+79002220000")) open(addReview_final::class.java, Intent().putExtra("phone", p)).click(R.id.button8)
        // Both jobs stay pending, so the second review did not replace the first. Sorting by id
        // puts the first number's job first.
        assertEquals(listOf(phone, "+79002220000"), jobs.allPendingJobs.sortedBy { it.id }.map { it.extras.getString("phone") })
    }

    @Test fun helpUsButtonRequestsReview() {
        open(HelpUsActivity::class.java).click(R.id.buttonReview)
        var bind: Intent? = null // Play Core binds to the store's service from its own thread
        // This polls up to 100 times, 50 ms apart, for about 5 seconds in all, and stops at the
        // first started service.
        for (i in 1..100) { bind = shadowOf(app).nextStartedService; if (bind != null) break; Thread.sleep(50) }
        assertEquals("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE", bind!!.action)
        assertEquals("com.android.vending", bind.`package`)
    }

    @Test fun reviewLauncherRunsFlowAndLogsSuccess() {
        val a = open(HelpUsActivity::class.java)
        val manager = FakeReviewManager(a)
        // FakeReviewManager answers without the store. idle() then lets ReviewLauncher run the
        // flow and write its log line.
        manager.requestReviewFlow().addOnCompleteListener(ReviewLauncher(a, manager))
        idle()
        assertTrue(ShadowLog.getLogsForTag("Callfilter").any { it.msg == "In-app review request success" })
    }

    private fun pages(screen: Class<out FragmentActivity>, first: Class<out Fragment>, second: Class<out Fragment>) {
        val host = open(screen).supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_help) as NavHostFragment
        // The primary navigation fragment of the host is the page currently shown.
        fun page() = host.childFragmentManager.primaryNavigationFragment!!
        assertEquals(first, page().javaClass)
        // button_first leads to the second page and button_second leads back. Each idle() runs the
        // navigation before the page is checked.
        page().requireView().findViewById<View>(R.id.button_first).performClick()
        idle()
        assertEquals(second, page().javaClass)
        page().requireView().findViewById<View>(R.id.button_second).performClick()
        idle()
        assertEquals(first, page().javaClass)
    }

    @Test fun helpDefaultApp10Pages() = pages(HelpDefaultApp10::class.java, First17Fragment::class.java, Second17Fragment::class.java)
    /**
     * HelpDefaultApp79 only swaps the layout of HelpDefaultApp10, and that layout's graph holds
     * the First5 and Second5 pages.
     */
    @Test fun helpDefaultApp79Pages() = pages(HelpDefaultApp79::class.java, First5Fragment::class.java, Second5Fragment::class.java)
    @Test fun helpUsPages() = pages(HelpUsActivity::class.java, First9Fragment::class.java, Second9Fragment::class.java)
}
