/*
 * Screens calls via screenCall with black and white lists, masks, hidden numbers, paused
 * protection, a contacts provider and the calls cache. Each case is set up through the "Settings"
 * preferences or the app's databases. Each test checks the four answer flags, the notifications
 * posted and the rows written to the RecentCalls database.
 */
package callfilter.app.services

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import app.storage.BwItem
import app.storage.BwListDatabase
import app.storage.CallsCacheHelper
import callfilter.app.screenCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ScreeningServiceTest {
    /** Contacts provider whose only contact is [CONTACT]. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns a cursor with the projection that was asked for. MatrixCursor.addRow throws
         * unless the row has one value per column, so the code under test must ask for three
         * columns.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { if (uri.lastPathSegment == CONTACT) addRow(arrayOf(1, CONTACT, "Friend")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object { const val CONTACT = "+79005550000" }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences("Settings", 0)
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val REJECT = listOf(true, true, true, true)
    private val ALLOW = listOf(false, false, false, false)
    private val N = "+79001234567"

    /**
     * commit() writes synchronously, so the next screening sees the value.
     */
    private fun set(key: String, on: Boolean) = settings.edit().putBoolean(key, on).commit()

    /**
     * In the tests below, type 1 entries are rejected and type 2 entries are allowed.
     */
    private fun bw(phone: String, type: Int, name: String) = BwListDatabase(app).addEntry(BwItem(phone, type, name), app)

    /** The answer to a call from [number] (null: hidden) as [disallow, reject, skip call log, skip notification]. */
    private fun screen(number: String?) =
        screenCall(number).run { listOf(disallowCall, rejectCall, skipCallLog, skipNotification) }

    /** RecentCalls rows as [phone, type, type_data, company, is_hide]. */
    private fun recent(): List<List<String?>> =
        SQLiteDatabase.openDatabase(app.getDatabasePath("RecentCalls").path, null, 0).use { db ->
            db.rawQuery("SELECT phone, type, type_data, company, is_hide FROM RecentCalls ORDER BY id", null).use { c ->
                generateSequence { if (c.moveToNext()) (0..4).map(c::getString) else null }.toList()
            }
        }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the large icons as the device does
    fun blackListRejectsAndNotifiesWhileNotifyIfBlockingIsOn() {
        // With notifyIfBlocking off, the first rejection posts nothing under id 1. With it on, the
        // next rejection names the list and the entry, writes type 1 and 1091, and carries a large
        // icon.
        bw("+79001112233", 1, "Quiet")
        bw(N, 1, "Spam Co")
        set("notifyIfBlocking", false)
        assertEquals(REJECT, screen("+79001112233"))
        assertNull(nm.getNotification(1))
        set("notifyIfBlocking", true)
        assertEquals(REJECT, screen(N))
        assertEquals("Blocked: Your black list, Spam Co ($N)", nm.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf(N, "1", "1091", "Spam Co", "0"), recent().last())
        assertNotNull(nm.getNotification(1).getLargeIcon()) // ic_negative decodes as a bitmap
    }

    @Test
    fun whiteListAllows() {
        bw(N, 2, "Friend")
        assertEquals(ALLOW, screen(N))
        assertEquals(listOf(N, "5", "5091", "Friend", "0"), recent().last())
    }

    @Test
    fun masksMatchOnlyWithUseMasksOn() {
        // The mask is ignored until useMasks is on; after that, another number with the same
        // prefix is rejected.
        bw("+7900*", 1, "Mask")
        assertEquals(ALLOW, screen("+79001234567"))
        set("useMasks", true)
        assertEquals(REJECT, screen("+79007654321"))
        assertEquals(listOf("1", "1091", "Mask"), recent().last().subList(1, 4))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the large icons as the device does
    fun unknownNumberIsAllowedAndAskedUnlessNotAsk() {
        set("notAsk", true)
        // notAsk suppresses notification 33. Without it, an unknown number is allowed, logged with
        // type 0 and asked about with three actions.
        assertEquals(ALLOW, screen("+79007654321"))
        assertNull(nm.getNotification(33))
        set("notAsk", false)
        assertEquals(ALLOW, screen(N))
        assertEquals(listOf(N, "0", "0", "", "0"), recent().last())
        val ask = nm.getNotification(33)
        assertEquals("Unknown number $N", ask.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(3, ask.actions.size)
        assertNotNull(ask.getLargeIcon()) // ic_question decodes as a bitmap
    }

    @Test
    fun hiddenNumberFollowsBlockHiddenSet() {
        // A hidden number is let through unless blockHiddenSet is on.
        assertEquals(ALLOW, screen(null))
        assertNull(nm.getNotification(1)) // no "blocked" notice for a call let through
        set("blockHiddenSet", true)
        assertEquals(REJECT, screen(null))
    }

    @Test
    fun disabledProtectionAllowsBeforeAnyLookup() {
        // With protection paused an hour ahead, even a black-listed number is allowed and no
        // RecentCalls row is written.
        bw(N, 1, "Spam Co")
        settings.edit().putLong("disable", System.currentTimeMillis() + 3600_000).commit()
        assertEquals(ALLOW, screen(N))
        assertEquals(0, recent().size)
    }

    @Test
    fun expectContactsRejectsStrangersOnlyAndAllowsContacts() {
        // The provider serves the contacts authority. A stranger is rejected, logged as type 2 and
        // counted in blockCounter of the "Main" preferences, while the contact is allowed as type
        // 4.
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        set("expectContacts", true)
        assertEquals(REJECT, screen(N))
        assertEquals(listOf(N, "2", "209"), recent().last().take(3))
        assertEquals(1, app.getSharedPreferences("Main", 0).getInt("blockCounter", 0))
        assertEquals(ALLOW, screen(CONTACT))
        assertEquals(listOf(CONTACT, "4", "409"), recent().last().take(3))
    }

    @Test
    fun callsCacheDecidesTypeAfterOldRowsAreDeleted() {
        // Timestamps are in seconds. The second row is 11 days old, 950,400 s, and is expected to
        // be deleted before lookup, which leaves that number unknown. The fresh row rejects N with
        // its cached type.
        val now = System.currentTimeMillis() / 1000
        CallsCacheHelper(app).writableDatabase.use { db ->
            for ((phone, ts) in listOf(N to now, "+79007654321" to now - 11 * 86400))
                db.insert("CallsCache", null, ContentValues().apply {
                    put("phone", phone); put("timestamp", ts); put("type", "1"); put("type_data", "1021")
                })
        }
        assertEquals(ALLOW, screen("+79007654321"))
        assertEquals(listOf("+79007654321", "0", "0"), recent().last().take(3))
        assertEquals(REJECT, screen(N))
        assertEquals(listOf(N, "1", "1021"), recent().last().take(3))
    }

    @Test
    fun secondCallWithin240SecondsIsRecordedHidden() {
        // Two calls in a row: only the second is stored with is_hide 1.
        screen(N)
        screen(N)
        assertEquals(listOf("0", "1"), recent().map { it[4] })
    }
}
