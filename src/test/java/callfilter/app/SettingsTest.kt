/*
 * Checks the Settings tab of MainActivity, the advanced settings screen, pausing protection and
 * the cache screen through clicks. Results are read back from preferences, started intents, toasts
 * and the job scheduler. Opening a screen a second time shows that a switch's state was stored and
 * restored, not only shown.
 */
package callfilter.app

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.job.JobHelper
import app.storage.BwItem
import app.storage.BwListDatabase
import app.storage.CallsCacheHelper
import callfilter.app.services.AutoUpdateService
import callfilter.app.ui.CacheManagement
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings (MainActivity's Settings tab), pausing protection, advanced settings and the cache screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Each call opens a new activity, so a second call reads the stored state afresh.
     */
    private fun settings() = mainTab(R.id.navigation_settings)
    private fun switch(a: Activity, id: Int) = a.findViewById<SwitchMaterial>(id)

    /**
     * READ_CONTACTS is granted first, so turning on ignore-contacts needs no permission request.
     */
    @Test fun switchesKeepNotifyAndIgnoreContacts() {
        shadowOf(app).grantPermissions(READ_CONTACTS)
        val a = settings()
        a.click(R.id.switchNotifyIfBlock)
        a.click(R.id.switchIgnoreContacts)
        assertFalse(prefs().getBoolean("notifyIfBlocking", true))
        assertTrue(prefs().getBoolean("ignoreContacts", false))
        val b = settings()
        assertFalse(switch(b, R.id.switchNotifyIfBlock).isChecked)
        assertTrue(switch(b, R.id.switchIgnoreContacts).isChecked)
    }

    /**
     * Without the permission, the click asks with request code 61 and the preference stays false
     * until the answer arrives. The second screen opens with the switch already on, so it takes
     * two clicks to ask again. A denial must then show a toast, uncheck the switch and store
     * false.
     */
    @Test fun ignoreContactsFollowsTheAnswerToRequest61() {
        val a = settings()
        a.click(R.id.switchIgnoreContacts)
        assertEquals(61, shadowOf(a).lastRequestedPermission.requestCode)
        assertFalse(prefs().getBoolean("ignoreContacts", false))
        shadowOf(app).grantPermissions(READ_CONTACTS)
        a.onRequestPermissionsResult(61, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(prefs().getBoolean("ignoreContacts", false))
        val b = settings()
        shadowOf(app).denyPermissions(READ_CONTACTS)
        b.click(R.id.switchIgnoreContacts) // off
        b.click(R.id.switchIgnoreContacts) // on again, asks again
        b.onRequestPermissionsResult(61, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertToast(R.string.sAccessToContactsNotGranted)
        assertFalse(switch(b, R.id.switchIgnoreContacts).isChecked)
        assertFalse(prefs().getBoolean("ignoreContacts", true))
    }

    @Test fun buttonsOpenListsAdvancedAndHelpUs() {
        val a = settings()
        a.click(R.id.blackListButton)
        // The list screen learns black or white from the extra type, 1 or 2.
        assertEquals(1, assertStarted(BlackList::class.java).getIntExtra("type", 0))
        a.click(R.id.whiteListButton)
        assertEquals(2, assertStarted(BlackList::class.java).getIntExtra("type", 0))
        a.click(R.id.button32)
        assertStarted(unsafeSettings::class.java)
        a.click(R.id.button33)
        assertStarted(HelpUsActivity::class.java)
    }

    @Test fun supportLinkAndTelegramOpenViewIntents() {
        val a = settings()
        a.click(R.id.to4pda)
        assertIntent(Intent.ACTION_VIEW, "https://support.example/callfilter")
        a.click(R.id.imageButton3)
        assertIntent(Intent.ACTION_VIEW, "https://t.me/example_channel")
    }

    /**
     * Job 89 is first scheduled hourly. The cache button must replace it with the
     * AutoUpdateService job every eight hours, 28,800,000 ms, and then disable itself.
     */
    @Test fun buttonCacheReschedulesUpdateJob() {
        JobHelper().scheduleAutoUpdate(app, 3600000L)
        val a = settings()
        a.click(R.id.buttonCache)
        val job = jobs.getPendingJob(89)!!
        assertEquals(AutoUpdateService::class.java.name, job.service.className)
        assertEquals(8 * 3600000L, job.intervalMillis)
        assertFalse(a.findViewById<View>(R.id.buttonCache).isEnabled)
        assertToast(R.string.sSettingsCacheCleared)
    }

    @Test fun button26OpensDisableSecurity() {
        settings().click(R.id.button26)
        assertStarted(DisableSecurityActivity::class.java)
    }

    /**
     * A disable time one hour ahead turns button26 into a turn-on button. Clicking it must store
     * 0, restore the label and start no activity.
     */
    @Test fun button26EnablesProtectionWhileDisabled() {
        prefs().edit().putLong("disable", System.currentTimeMillis() + 3600000L).commit()
        val b = settings().findViewById<Button>(R.id.button26)
        assertEquals(app.getString(R.string.sSettingsTurnOnSec), b.text)
        b.performClick()
        assertEquals(0L, prefs().getLong("disable", -1))
        assertEquals(app.getString(R.string.sSettingsDisableSec), b.text)
        assertToast(R.string.sSettingsSecEnabledToast)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun disablingPausesProtectionOnStatusAndInScreening() {
        val d = open(DisableSecurityActivity::class.java)
        d.click(R.id.buttonDisable2)
        assertTrue(d.isFinishing)
        // buttonDisable2 pauses protection for four hours, checked to within a minute. The status
        // text may read 3 h 59 min or 4 h 0 min, depending on the time that has passed.
        assertEquals(System.currentTimeMillis() + 4 * 3600000.0, prefs().getLong("disable", 0).toDouble(), 60000.0)
        val status = open(MainActivity::class.java).findViewById<TextView>(R.id.textView12).text.toString()
        assertTrue(status, Regex("Protection is paused for (3 h 59|4 h 0) min").matches(status))
        BwListDatabase(app).addEntry(BwItem("+79001110000", 1, ""), app) // rejected while protection is on
        assertFalse(screenCall("+79001110000").disallowCall)
    }

    @Test fun advancedSwitchesKeepTheirKeys() {
        shadowOf(app).grantPermissions(READ_CONTACTS)
        val keys = mapOf(R.id.switchUseMasks to "useMasks", R.id.notAskNotification to "notAsk",
            R.id.blockHidden to "blockHiddenSet", R.id.blockAllExpectContacts to "expectContacts")
        val a = open(unsafeSettings::class.java)
        // Each click must store true under the key paired with that switch id.
        keys.forEach { (id, key) -> a.click(id); assertTrue(key, prefs().getBoolean(key, false)) }
        val b = open(unsafeSettings::class.java)
        keys.keys.forEach { assertTrue(switch(b, it).isChecked) }
    }

    /**
     * The block-all-except-contacts switch asks with request code 62 and sets its preference only
     * once the permission is granted.
     */
    @Test fun expectContactsWaitsForPermission() {
        val a = open(unsafeSettings::class.java)
        a.click(R.id.blockAllExpectContacts)
        assertEquals(62, shadowOf(a).lastRequestedPermission.requestCode)
        assertFalse(prefs().getBoolean("expectContacts", false))
        shadowOf(app).grantPermissions(READ_CONTACTS)
        a.onRequestPermissionsResult(62, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(prefs().getBoolean("expectContacts", false))
    }

    @Test fun refusedContactsGiveToastAndSwitchOff() {
        val a = open(unsafeSettings::class.java)
        a.click(R.id.blockAllExpectContacts)
        a.onRequestPermissionsResult(62, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertToast(R.string.sAccessToContactsNotGranted)
        assertFalse(switch(a, R.id.blockAllExpectContacts).isChecked)
        assertFalse(prefs().getBoolean("expectContacts", false))
    }

    /**
     * Both rows are inserted directly with timestamp 0, and button36 on the advanced screen starts
     * CacheManagement, which is opened here with the started intent. The list is expected in
     * reverse insertion order, joined by commas, and button37 must empty it.
     */
    @Test fun cacheScreenListsAndClearsCachedNumbers() {
        CallsCacheHelper(app).writableDatabase.execSQL("INSERT INTO CallsCache(phone, timestamp, date, company, type, type_data) " +
            "VALUES ('+79001110000', 0, '', '', '1', '1121'), ('+79002220000', 0, '', '', '1', '1121')")
        open(unsafeSettings::class.java).click(R.id.button36)
        val c = open(CacheManagement::class.java, assertStarted(CacheManagement::class.java))
        val text = c.findViewById<TextView>(R.id.cachePhoneList)
        assertEquals("+79002220000, +79001110000", text.text.toString())
        c.click(R.id.button37)
        assertEquals("", text.text.toString())
    }
}
