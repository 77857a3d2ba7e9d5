/*
 * Before each test, three recent calls are inserted 3, 1 and 0 days back, and MainActivity is
 * opened on the Recent tab. Rows come newest first, so row 0 is the unknown number, row 1 Acme and
 * row 2 the Services number. Tests drive two menus on a row: popup() uses the row's menu button
 * and menu() clicks the row itself. They check started intents, the clipboard, toasts and
 * BwListDatabase status, where 1 means black list and 2 white list. The screen height gives every
 * row a holder.
 */
package callfilter.app

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.ContactsContract.Intents.Insert
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.calls.list.RecentViewHolder
import app.storage.BwListDatabase
import app.storage.PhoneData
import app.storage.RecentCallsDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Date

/** Recent calls (MainActivity's Recent tab): rows, refresh, clear all, the row's popup, click menu and long clicks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // room for every row
class RecentCallsTest {
    /**
     * This getter creates a new RecentCallsDatabase helper on each use.
     */
    private val db get() = RecentCallsDatabase(app)
    private lateinit var a: MainActivity
    private lateinit var list: RecyclerView

    /**
     * The date shown is now minus days times 86400000 ms. day(3, "dd.MM.yyyy ") gives the date
     * from three days ago with a trailing space, the way the row's date text starts.
     */
    private fun day(days: Int, f: String = "dd.MM.yyyy HH:mm") = SimpleDateFormat(f).format(Date(System.currentTimeMillis() - days * 86400000L))
    private fun add(phone: String, days: Int, company: String, type: String, typeData: String) {
        db.insertRecentCall(PhoneData(phone, day(days), company, type, typeData), 0)
        // The stored timestamp is moved back by days times 86400, for example 86400 for one day,
        // so that the Today and Yesterday labels and the row order follow days. The UPDATE matches
        // on the phone, so every row for that phone is shifted.
        db.writableDatabase.execSQL("UPDATE RecentCalls SET timestamp = timestamp - ${days * 86400} WHERE phone = '$phone'")
    }

    @Before fun open() {
        add("+79003330000", 3, "", "5", "5061") // allowed by the database: Services
        add("+79002220000", 1, "Acme", "1", "1021") // blocked by the database: Advertising
        add("+79001110000", 0, "", "0", "0") // unknown: the user is asked
        a = mainTab(R.id.navigation_recent)
        list = a.findViewById(R.id.recentList)
    }

    private fun row(i: Int) = list.rows<RecentViewHolder>()[i]
    private fun phones() = list.rows<RecentViewHolder>().map { it.phoneText.text.toString() }
    private fun popup(i: Int, id: Int) { row(i).menuButton.performClick(); clickPopup(id) }
    private fun menu(i: Int, id: Int) { row(i).itemView.performClick(); clickPopup(id) }
    private fun assertReview(cls: Class<*>, phone: String, edit: Boolean = false) = assertStarted(cls).let {
        assertEquals(phone, it.getStringExtra("phone"))
        assertEquals(edit, it.getBooleanExtra("edit", false))
    }
    private fun listed(phone: String) = BwListDatabase(app).findEntry(phone, app, false).status
    private fun text(id: Int) = a.getString(id)

    @Test fun rowsShowNumberDateCategoryAndIcon() {
        listOf(listOf("+79001110000", "Today, ", text(R.string.sResentActionReq), R.drawable.ic_question),
            listOf("+79002220000", "Yesterday, ", "Advertising, Acme", R.drawable.ic_negative),
            listOf("+79003330000", day(3, "dd.MM.yyyy "), "Services", R.drawable.ic_positive)
        ).forEachIndexed { i, w ->
            val r = row(i)
            assertEquals(w[0], r.phoneText.text.toString())
            // Only the prefix is compared: "Today, ", "Yesterday, " or the date. The time that
            // follows is not checked.
            assertEquals(w[1], r.dateText.text.substring(0, (w[1] as String).length))
            // A blocked row shows its category, then a comma and the company. With no company it
            // shows only the category, and an unknown number shows the action-required text.
            assertEquals(w[2], r.typeText.text.toString())
            // The icon is identified by the drawable resource it was created from.
            assertEquals(w[3], shadowOf(r.statusImage.drawable).createdFromResId)
        }
    }

    @Test fun pullToRefreshReloads() {
        // This call is added after the screen has loaded, so it can only show up through a
        // refresh.
        add("+79004440000", 0, "", "0", "0")
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The new call and +79001110000 are both zero days old. The new one has the later
        // timestamp, so it comes first.
        assertEquals(listOf("+79004440000", "+79001110000", "+79002220000", "+79003330000"), phones())
    }

    @Test fun clearAllEmptiesListAfterOk() {
        a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.clearAll, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work the dialog's OK button posted, before the list is checked.
        idle()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.textEmptyList).visibility)
        assertToast(R.string.recentHaveBeenDeleted)
    }

    @Test fun popupCallAndSmsStartDialerAndMessaging() {
        popup(0, R.id.full_action_phone)
        // The dial intent carries row 0's number, which Call reads from the clipboard.
        assertIntent(Intent.ACTION_DIAL, "tel:+79001110000")
        popup(1, R.id.full_action_chat)
        assertIntent(Intent.ACTION_SENDTO, "smsto:+79002220000")
    }

    @Test fun popupCopyPutsNumberOnClipboard() {
        popup(1, R.id.full_action_copy)
        assertEquals("+79002220000", clip())
        assertToast(R.string.sCopyToClipboard)
    }

    @Test fun popupAddsToListsAndContacts() {
        popup(0, R.id.full_action_add_b)
        assertEquals(1, listed("+79001110000"))
        assertToast(R.string.sRecentAddedBlack)
        // The item add_unsafe puts the number on list 2.
        popup(1, R.id.add_unsafe)
        assertEquals(2, listed("+79002220000"))
        assertToast(R.string.sRecentAddedWhite)
        popup(2, R.id.full_action_add_c)
        // Adding to contacts starts an insert intent with the phone in Insert.PHONE.
        started().let { assertEquals(Insert.ACTION, it.action); assertEquals("+79003330000", it.getStringExtra(Insert.PHONE)) }
    }

    @Test fun popupRateOpensNegativeAndPositiveReview() {
        popup(0, R.id.full_action_check_u_0)
        assertReview(addReview_negative::class.java, "+79001110000")
        popup(0, R.id.full_action_check_u_1)
        assertReview(addReview_positive::class.java, "+79001110000")
    }

    @Test fun longClickOpensAndMarksRowThenClosesIt() {
        val r = row(1)
        r.itemView.performLongClick()
        // The first long click opens the row's button block to 120 px and greys the row. The
        // second restores both.
        assertEquals(120, r.visibleButtonsBlock.layoutParams.height)
        assertEquals(Color.LTGRAY, (r.itemView.background as ColorDrawable).color)
        r.itemView.performLongClick()
        assertEquals(0, r.visibleButtonsBlock.layoutParams.height)
        assertEquals(Color.TRANSPARENT, (r.itemView.background as ColorDrawable).color)
    }

    @Test fun clickMenuAddsToWhiteAndBlackListAndReloads() {
        menu(0, R.id.whiteList)
        assertEquals(2, listed("+79001110000"))
        assertToast(R.string.sRecentAddedWhite)
        // The row's type text changes to the list label, which shows the list was reloaded. Row 0
        // stays first because the order is by time.
        assertEquals(text(R.string.sRecentWhiteList), row(0).typeText.text.toString())
        menu(2, R.id.blackList)
        assertEquals(1, listed("+79003330000"))
        assertToast(R.string.sRecentAddedBlack)
        assertEquals(text(R.string.sRecentBlackList), row(2).typeText.text.toString())
    }

    @Test fun allowedRowWithShortTypeDataStaysAllowed() {
        // The typeData "5" is shorter than the others, for example "5061". The row still has to
        // get the menu for an allowed number, and blackList from that menu has to work.
        add("+79004440000", 0, "", "5", "5")
        a = mainTab(R.id.navigation_recent)
        list = a.findViewById(R.id.recentList)
        menu(0, R.id.blackList) // the menu of an allowed number
        assertEquals(1, listed("+79004440000"))
    }

    @Test fun clickMenuOpensWebPage() {
        menu(1, R.id.goToSite)
        assertIntent(Intent.ACTION_VIEW, "https://numbers.example/79002220000")
    }

    @Test fun clickMenuDeletesRow() {
        menu(1, R.id.deleteButton)
        // Only the deleted Acme row goes, and the other two keep their order.
        assertEquals(listOf("+79001110000", "+79003330000"), phones())
    }

    @Test fun clickMenuOpensReviewScreens() {
        // The unknown row opens the question screen. The rated rows open the opposite review with
        // edit set to true: the blocked row 1 gets positive, and the allowed row 2 gets negative.
        menu(0, R.id.questionButton)
        assertReview(addReview_question::class.java, "+79001110000")
        menu(1, R.id.whiteButton)
        assertReview(addReview_positive::class.java, "+79002220000", true)
        menu(2, R.id.blockButton)
        assertReview(addReview_negative::class.java, "+79003330000", true)
    }

    @Test fun phoneLongClickCopiesNumber() {
        // A long click on the number text alone also copies it.
        row(2).phoneText.performLongClick()
        assertEquals("+79003330000", clip())
        assertToast(R.string.sBwNumCopied)
    }
}
