/*
 * Checks that boot sets an hourly RTC_WAKEUP alarm aimed at UpdateReceiver, and that
 * UpdateReceiver schedules the eight-hour job 89 only when none is pending. It also checks that
 * CallService mirrors the current call and its state into CallManager, whether calls arrive by
 * direct callbacks or through telecom's binder.
 */
package callfilter.app.receivers

import android.app.AlarmManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.InCallService
import android.telecom.Phone
import app.telecom.CallManager
import callfilter.app.idle
import callfilter.app.ringingCall
import callfilter.app.services.AutoUpdateService
import callfilter.app.services.CallService
import com.android.internal.telecom.IInCallService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class ReceiversAndCallServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bootSetsTheHourlyUpdateAlarm() {
        BootCompleteReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // single() fails unless exactly one alarm is set.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(3600_000L, alarm.interval)
        assertEquals(UpdateReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
    }

    @Test
    fun updateReceiverSchedulesJob89OnlyWhenNotPending() {
        val jobs = app.getSystemService(JobScheduler::class.java)
        UpdateReceiver().onReceive(app, Intent())
        assertEquals(28_800_000L, jobs.getPendingJob(89).intervalMillis)
        // After an hourly job 89 is put in place, the second broadcast must leave it alone, so the
        // interval stays 3,600,000 ms.
        jobs.schedule(JobInfo.Builder(89, ComponentName(app, AutoUpdateService::class.java)).setPeriodic(3600_000L).build())
        UpdateReceiver().onReceive(app, Intent())
        assertEquals(3600_000L, jobs.getPendingJob(89).intervalMillis)
    }

    @Test
    fun callServiceTracksTheCurrentCallAndItsState() {
        val service = Robolectric.buildService(CallService::class.java).create().get()
        // Call has no public constructor, so it is built by reflection in the ringing state, with
        // no phone or adapter.
        val call = ReflectionHelpers.callConstructor(Call::class.java, from(Phone::class.java, null),
            from(String::class.java, "c"), from(InCallAdapter::class.java, null), from(Int::class.java, Call.STATE_RINGING),
            from(String::class.java, app.packageName), from(Int::class.java, 35))

        service.onCallAdded(call)
        assertSame(call, CallManager.currentCall)
        assertEquals(Call.STATE_RINGING, CallManager.stateSubject.value)
        // idle() lets the state callback run before the subject is read.
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE); idle()
        assertEquals(Call.STATE_ACTIVE, CallManager.stateSubject.value)

        service.onCallRemoved(call)
        assertNull(CallManager.currentCall)
        // Once the call is removed, its later state changes must not reach the subject, which
        // keeps ACTIVE.
        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED); idle()
        assertEquals(Call.STATE_ACTIVE, CallManager.stateSubject.value)
    }

    @Test
    fun callServiceGetsTheCallsTelecomHandsToItsBinding() {
        val service = Robolectric.setupService(CallService::class.java)
        val telecom = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))
        // InCallService creates its Phone in setInCallAdapter, and addCall needs that Phone, so
        // this call comes first. Both arrive as handler messages, hence the idle().
        telecom.setInCallAdapter(null)
        telecom.addCall(ringingCall("+79001234567"))
        idle()
        assertEquals("+79001234567", CallManager.currentCall!!.details.handle.schemeSpecificPart)
    }
}
