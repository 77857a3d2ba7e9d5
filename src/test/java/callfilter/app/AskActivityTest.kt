/*
 * Checks AskActivity, the screen that asks what an incoming call from N was, and the
 * AddBWfromNotification receiver. The first test clicks each button in turn and reads the intent
 * that button started. The second test calls the receiver directly. Both tests read the outcome
 * straight from the bwDB table through listed(). There, type 2 is the white list, as the toast
 * text in the first test shows.
 */
package callfilter.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.TextView
import callfilter.app.receivers.AddBWfromNotification
import callfilter.app.ui.bwlist.addBWActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AskActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val N = "+79001234567"

    /** The bwDB type of [N], or null when it is not listed. */
    private fun listed(): Int? =
        SQLiteDatabase.openDatabase(app.getDatabasePath("bwDB").path, null, 0).use { db ->
            db.rawQuery("SELECT type FROM bwDB WHERE phone = ?", arrayOf(N)).use { c -> if (c.moveToFirst()) c.getInt(0) else null }
        }

    @Test
    fun asksAboutTheNumberAndEachButtonAnswers() {
        val a = Robolectric.buildActivity(AskActivity::class.java,
            Intent(app, AskActivity::class.java).putExtra("phone", N)).setup().get()
        assertEquals("What kind of call was it from $N?", a.findViewById<TextView>(R.id.textViewQuestionText).text.toString())

        // Each pair is a button and the activity it must start. nextStartedActivity takes started
        // intents off the queue in order, so each turn of the loop checks the intent from its own
        // click.
        val screens = listOf(R.id.button16 to addReview_negative::class.java, R.id.button18 to addReview_positive::class.java,
            R.id.button19 to addBWActivity::class.java, R.id.button20 to MainActivity::class.java)
        for ((button, screen) in screens) {
            a.findViewById<View>(button).performClick()
            val started = shadowOf(a).nextStartedActivity
            assertEquals(screen.name, started.component?.className)
            assertEquals(N, started.getStringExtra("phone"))
            // Of these screens, only the add-to-list screen also gets a type, which is 1.
            if (screen == addBWActivity::class.java) assertEquals(1, started.getIntExtra("type", 0))
        }

        // This button starts no screen: it writes the number as type 2 and finishes the activity.
        a.findViewById<View>(R.id.button17).performClick()
        assertEquals(2, listed())
        assertEquals("The number has been added to the white list", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun addWhiteListFromNotificationListsTheNumberAndCancelsTheAsk() {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Notification 33 is posted first so that the assertNull below can show the receiver
        // cancels it.
        nm.notify(33, Notification.Builder(app, "CallFilter_ask").setSmallIcon(R.drawable.ic_help_circle).build())
        AddBWfromNotification().onReceive(app, Intent(app, AddBWfromNotification::class.java)
            .putExtra("action", "addWhiteList").putExtra("phone", N))
        assertEquals(2, listed())
        assertNull(shadowOf(nm).getNotification(33))
    }
}
