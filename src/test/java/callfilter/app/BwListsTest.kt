/*
 * Before each test, BwListDatabase gets two type-1 entries, one of them the wildcard "+7900222*",
 * and one type-2 entry. BlackList is opened with extra "type" so that it shows one list. Rows are
 * read through the RecyclerView's view holders after a layout pass. add() opens addBWActivity with
 * the given extras, fills in the phone and name, and presses Add. The tests then check the
 * activity's state, the stored BwItems and the latest toast.
 */
package callfilter.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.storage.BwItem
import app.storage.BwListDatabase
import app.storage.PhoneData
import app.storage.RecentCallsDatabase
import app.ui.bwlist.BwViewHolder
import callfilter.app.ui.bwlist.addBWActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The black / white list screen (BlackList, opened with extra "type" as Settings does) and addBWActivity. */
@RunWith(RobolectricTestRunner::class)
class BwListsTest {
    /**
     * This is a getter, so each use creates a new database helper on the current application.
     */
    private val bw get() = BwListDatabase(app)

    @Before fun seed() {
        bw.addEntry(BwItem("+79001110000", 1, "Spammer"), app)
        // The wildcard entry has an empty name, which the list shows as "No name".
        bw.addEntry(BwItem("+7900222*", 1, ""), app)
        bw.addEntry(BwItem("+79003330000", 2, "Mom"), app)
    }

    private fun list(type: Int) = open(BlackList::class.java, Intent().putExtra("type", type))
    private fun rows(a: BlackList) = a.findViewById<RecyclerView>(R.id.viewBW).rows<BwViewHolder>()
    private fun texts(a: BlackList) = rows(a).map { "${it.phoneText.text} ${it.nameText.text}" }
    private fun add(extras: Intent, phone: String, name: String) = open(addBWActivity::class.java, extras).apply {
        findViewById<EditText>(R.id.editTextPhone).setText(phone)
        findViewById<EditText>(R.id.editTextName).setText(name)
        click(R.id.buttonAdd)
    }

    @Test fun listShowsEntriesOfItsType() {
        // Of the two type-1 entries, the one added later, the wildcard, is expected first.
        assertEquals(listOf("+7900222* No name", "+79001110000 Spammer"), texts(list(1)))
        assertEquals(listOf("+79003330000 Mom"), texts(list(2)))
    }

    @Test fun emptyListShowsEmptyText() {
        // The type-2 rows are deleted in SQL before the screen opens, so the screen starts with an
        // empty list.
        bw.writableDatabase.delete("bwDB", "type = 2", null)
        val a = list(2)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.textEmptyBList).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.viewBW).visibility)
    }

    @Test fun popupDeleteRemovesEntry() {
        val a = list(1)
        // Row 1 is the Spammer entry, given the order checked above. texts(a) then reads the same
        // activity again, so the deletion has to show without reopening the screen.
        rows(a)[1].menuButton.performClick()
        clickPopup(R.id.deleteButton)
        assertEquals(listOf("+7900222* No name"), texts(a))
    }

    @Test fun popupEditOpensAddBWInEditMode() {
        // A click on the row itself, not only on its menu button, shows a popup that has the edit
        // item.
        rows(list(1))[1].itemView.performClick()
        clickPopup(R.id.editButton)
        val i = assertStarted(addBWActivity::class.java)
        assertTrue(i.getBooleanExtra("edit", false))
        // The edit intent carries the row's own phone, name and type, so the edit screen can start
        // with them.
        assertEquals(listOf("+79001110000", "Spammer", 1), listOf(i.getStringExtra("phone"), i.getStringExtra("name"), i.getIntExtra("type", 0)))
    }

    @Test fun longClickCopiesNumber() {
        rows(list(2))[0].itemView.performLongClick()
        assertEquals("+79003330000", clip())
        assertToast(R.string.sBwNumCopied)
    }

    @Test fun fabOpensAddBWWithType() {
        val a = list(2)
        a.click(R.id.fab)
        val r = shadowOf(a).nextStartedActivityForResult
        assertEquals(addBWActivity::class.java.name, r.intent.component!!.className)
        assertEquals(2, r.intent.getIntExtra("type", 0))
        // The FAB waits for a result, so the intent is read from the result queue. The request
        // code is checked exactly as shown.
        assertEquals(86, r.requestCode)
    }

    @Test fun addingSavesNumberNameAndType() {
        // The add() helper returns the activity, and isFinishing shows that it closed itself after
        // saving.
        assertTrue(add(Intent().putExtra("type", 2), "+79005550000", "Work").isFinishing)
        assertEquals(BwItem("+79005550000", 2, "Work"), bw.listByType(2)[0])
        assertToast(R.string.sBwAddedToast)
    }

    @Test fun addingListedNumberGivesError() {
        // This number is already on list 1. Adding it to list 2 is refused, and list 2 keeps only
        // its seeded entry.
        add(Intent().putExtra("type", 2), "+79001110000", "Other")
        assertToast(R.string.sErrorAddToList)
        assertEquals(listOf(BwItem("+79003330000", 2, "Mom")), bw.listByType(2))
    }

    @Test fun editingUpdatesListAndRecentCompany() {
        // A recent call for the same number is stored first, so the new name can be seen there
        // after the edit.
        RecentCallsDatabase(app).insertRecentCall(PhoneData("+79001110000", "", "Spammer", "1", "1091"), 0)
        // The extras hold the entry as it was. The text fields supply the new name, "Scam Inc".
        add(Intent().putExtra("edit", true).putExtra("phone", "+79001110000").putExtra("name", "Spammer").putExtra("type", 1), "+79001110000", "Scam Inc")
        assertEquals("Scam Inc", bw.findEntry("+79001110000", app, false).who)
        assertEquals("Scam Inc", RecentCallsDatabase(app).listRecentCalls()[0].company)
        assertToast(R.string.sBwSavedToast)
    }

    @Test fun shortOrLetteredPhoneDisablesButton() {
        val a = open(addBWActivity::class.java)
        val phone = a.findViewById<EditText>(R.id.editTextPhone)
        val button = a.findViewById<Button>(R.id.buttonAdd)
        // "12", two digits, leaves the button enabled.
        phone.setText("12")
        assertTrue(button.isEnabled)
        // A single character disables it.
        phone.setText("1")
        assertFalse(button.isEnabled)
        // A letter disables it too and sets the error text on the field.
        phone.setText("12a")
        assertFalse(button.isEnabled)
        assertEquals(a.getString(R.string.sBwNumberError), phone.error)
    }
}
