package callfilter.app

import android.app.Activity
import android.app.job.JobScheduler
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import android.telecom.ParcelableCall
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import callfilter.app.services.ScreeningService
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// Small helpers the screen tests share
val app get() = RuntimeEnvironment.getApplication()!!
fun idle() = shadowOf(Looper.getMainLooper()).idle()
fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // runs the next layout pass too
fun toast(): String? = ShadowToast.getTextOfLatestToast()
/**
 * Takes the next started activity off the queue. With none started, the non-null return type makes
 * it throw.
 */
fun started(): Intent = shadowOf(app).nextStartedActivity
fun assertToast(id: Int) = assertEquals(app.getString(id), toast())
fun assertIntent(action: String, data: String) = started().let { assertEquals(action, it.action); assertEquals(data, it.dataString) }
fun assertStarted(cls: Class<*>): Intent = started().also { assertEquals(cls.name, it.component!!.className) }
fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
val jobs get() = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
fun prefs() = app.getSharedPreferences("Settings", Context.MODE_PRIVATE)
/**
 * setClass points the intent at c whatever it held before, so callers pass only extras.
 */
fun <T : Activity> open(c: Class<T>, i: Intent = Intent()): T = Robolectric.buildActivity(c, i.setClass(app, c)).setup().get()
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
@Suppress("UNCHECKED_CAST") // the holders of a list's rows, after a layout pass
fun <T> RecyclerView.rows() = frame().let { (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it) as T } }

/** MainActivity on the bottom navigation's tab [id]. */
fun mainTab(id: Int) = open(MainActivity::class.java).also { it.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id; idle() }

/** Clicks the item [id] in the list of the popup menu shown last, as a finger on it would. */
fun clickPopup(id: Int) {
    // Searches the popup's view tree depth first for its ListView.
    fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
    val l = list(shadowOf(app).latestPopupWindow.contentView)!!
    // performItemClick with the item's position runs the menu's item listener as a tap would. An
    // id not in the menu makes first throw.
    l.performItemClick(null, (0 until l.adapter.count).first { (l.adapter.getItem(it) as MenuItem).itemId == id }, 0)
    idle()
}

/** A ringing incoming call from [number] (null: hidden), as Telecom hands it over. */
fun ringingCall(number: String?): ParcelableCall = ParcelableCall.ParcelableCallBuilder().setId("c").setState(Call.STATE_RINGING).setChildCallIds(listOf())
        .setConferenceableCallIds(listOf()).setCannedSmsResponses(listOf())
        .setHandle(number?.let { Uri.fromParts("tel", it, null) })
        .setCallDirection(Call.Details.DIRECTION_INCOMING).createParcelableCall()

/** Hands an incoming call from [number] (null: hidden) to ScreeningService.onScreenCall; returns its answer. */
fun screenCall(number: String?): CallResponse {
    val call = ringingCall(number)
    val service = Robolectric.setupService(ScreeningService::class.java)
    service.onScreenCall(Call.Details.createFromParcelableCall(call))
    idle()
    // get throws if the service has not answered by the time the looper has idled.
    return shadowOf(service).lastRespondToCallInput.get().callResponse
}
