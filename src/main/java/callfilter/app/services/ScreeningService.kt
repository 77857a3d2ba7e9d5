/*
 * Decides for each call Android hands to this CallScreeningService whether to reject or allow it,
 * and records what it decided. onScreenCall first keeps the update jobs scheduled and honours a
 * timed disable setting. It then normalises the caller number and looks up a classification in the
 * calls cache, then in a per-prefix binary data file under filesDir/zzdata, and finally in the
 * black/white list, whose entry overrides the earlier result. Contact settings and a 240-second
 * repeat-call window then choose the outcome, while the helper methods write recent-call rows,
 * notifications, the block counter and a follow-up job. Most paths end by passing one of two
 * prebuilt responses to respondToCall.
 */
package callfilter.app.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.PhoneNumberUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import callfilter.app.AskActivity
import callfilter.app.R
import callfilter.app.addReview_negative
import callfilter.app.receivers.AddBWfromNotification
import callfilter.app.receivers.UpdateReceiver

import app.storage.BwListDatabase
import app.storage.CallsCacheHelper
import app.storage.PhoneData
import app.storage.PhoneStreamReader
import app.storage.RecentCallsDatabase
import app.notify.NotificationHelper
import app.job.JobHelper

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InvalidObjectException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Android invokes onScreenCall for each call it asks this service to screen; every other method
 * here is a helper called from that callback.
 */
class ScreeningService : CallScreeningService() {

    /**
     * Read-modify-write of "blockCounter" in the "Main" preferences: an absent value counts as 0,
     * so the first block stores 1, and apply() commits the new value in the background.
     */
    fun incrementBlockCounter() {
        val mainSettings = applicationContext.getSharedPreferences("Main", Context.MODE_PRIVATE)
        val mainEditor = mainSettings.edit()
        mainEditor.putInt("blockCounter", mainSettings.getInt("blockCounter", 0) + 1)
        mainEditor.apply()
    }

    /**
     * Posts a blocked-call notification unless the "notifyIfBlocking" setting is off (it defaults
     * to on). The category text is chosen by the third character of typeData: "1091" gives '9' and
     * the black-list string, the hidden-number data "1000" gives '0' and the hidden-number string,
     * and any other character gives an empty category.
     */
    fun showBlockNotification(info: PhoneData) {
        val settings = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)

        if (settings != null && settings.getBoolean("notifyIfBlocking", true)) {
            val typeData = info.typeData[2].toString()
            val category = when(typeData) {
                "0" -> getString(R.string.hiddenNum)
                "1" -> getString(R.string.sCat_1)
                "2" -> getString(R.string.sCat_2)
                "3" -> getString(R.string.sCat_3)
                "4" -> getString(R.string.sCat_4)
                "5" -> getString(R.string.sCat_5)
                "6" -> getString(R.string.sCat_6)
                "7" -> getString(R.string.sCat_7)
                "8" -> getString(R.string.sCat_8)
                "9" -> getString(R.string.sScreenBlackList)
                else -> ""
            }

            // A company of "0" or "" means none, so the text is the category alone; otherwise it
            // becomes "<category>, <company>".
            val hasCompany = info.company != "0"
            val text = if (info.company == "" || !hasCompany) {
                category
            } else {
                category + ", " + info.company
            }

            NotificationHelper(applicationContext).showBlockedNotification(info.phone, text)
        }
    }

    /**
     * Store the call in recent calls and ask the user about numbers
     * that are neither blocked nor allowed.
     */

    fun recordCallAndAsk(info: PhoneData, type: Int) {
        // Both branches insert a recent-call row stamped with the current local time in the
        // pattern dd.MM.yyyy H:mm, so the hour has no leading zero.
        val dbr = RecentCallsDatabase(this)
        val tz = TimeZone.getDefault()
        val df = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault())
        df.timeZone = tz
        val now = df.format(Date())

        // The stored copy keeps phone, company, type and typeData but puts the formatted time into
        // the second field.
        val phoneData = PhoneData(
                        info.phone,
                        now,
                        info.company,
                        info.type,
                        info.typeData
                    )

        // Types "1" and "5" are already decided, so they are stored without asking; every other
        // type, including the "0" default for unknown numbers, can raise the ask notification
        // first.
        if (info.type == "1" || info.type == "5") {
            dbr.insertRecentCall(phoneData, type)
        } else {
            val callerNumberEditable = info.phone
            val settings = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            // "notAsk" defaults to false, so asking stays on unless the user turned it off; the
            // row is inserted at the end either way.
            val doNotAsk = settings != null && settings.getBoolean("notAsk", false)

            if (!doNotAsk) {

                /**
                 * Ask the user whether to block this number.
                 */

                val mchannel: NotificationChannel
                val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                val importance = android.app.NotificationManager.IMPORTANCE_DEFAULT
                val NOTIFICATION_CHANNEL_ID = "CallFilter_ask"
                val builder: NotificationCompat.Builder

                // Notification channels exist only from API 26, so the channel is created there
                // before posting; creating the same id on later calls keeps a single channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    mchannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, importance)
                    mchannel.description = "CallFilter ask blocking"
                    mNotificationManager.createNotificationChannel(mchannel)

                }

                // Three PendingIntents carry the number in the "phone" extra: tapping the body or
                // the third action opens AskActivity, the first action opens addReview_negative,
                // and the second sends a broadcast to AddBWfromNotification with action
                // "addWhiteList".
                val notifyIntent = Intent(applicationContext, AskActivity::class.java)
                notifyIntent.putExtra("phone", callerNumberEditable)
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same target, so
                // the extra holds the latest caller rather than a stale one.
                val askPending = PendingIntent.getActivity(applicationContext, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT)


                val blockIntent = Intent(applicationContext, addReview_negative::class.java)
                blockIntent.putExtra("phone", callerNumberEditable)
                val blockPending = PendingIntent.getActivity(applicationContext, 0, blockIntent, PendingIntent.FLAG_CANCEL_CURRENT)


                val allowIntent = Intent(applicationContext, AddBWfromNotification::class.java)
                allowIntent.putExtra("action", "addWhiteList")
                allowIntent.putExtra("phone", callerNumberEditable)
                // The broadcast uses request code 1 with FLAG_UPDATE_CURRENT, which keeps one
                // PendingIntent and overwrites its "phone" extra with the newest number.
                val allowPending = PendingIntent.getBroadcast(applicationContext, 1, allowIntent, PendingIntent.FLAG_UPDATE_CURRENT)



                val titleFormat: String = getString(R.string.sAskActionTitle)
                // sAskActionTitle is a format string whose placeholder receives the number.
                val title = String.format(titleFormat, callerNumberEditable)

                builder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_help_circle)
                        .setColor(Color.argb(255, 255, 0, 0))
                        .setContentTitle(title)
                        .setContentText(getString(R.string.sAskActionText))
                        .setLargeIcon(BitmapFactory.decodeResource(applicationContext.resources, R.drawable.ic_question))
                        .setAutoCancel(true)
                        .setContentIntent(askPending)
                        .addAction(R.drawable.ic_negative, applicationContext.getString(R.string.sAskActionBlockButton), blockPending)
                        .addAction(R.drawable.ic_positive, applicationContext.getString(R.string.sAskActionNotBlockButton), allowPending)
                        .addAction(R.drawable.ic_question, applicationContext.getString(R.string.sAskActionMoreButton), askPending)

                val notification = builder.build()
                // The fixed id 33 makes each new ask notification replace the previous one instead
                // of stacking.
                mNotificationManager.notify(33, notification)

            }
            dbr.insertRecentCall(phoneData, type)
        }


    }




    /**
     * Writes a recent-call row for calls handled by the contacts-only mode: type 1 stores type "2"
     * with typeData "209", and any other value, such as the 5 passed for contacts, stores "4" with
     * "409". The company is always empty and the insert always passes 0, whatever type was given.
     */
    fun logBlockedCall(info: PhoneData, type: Int) {
        val dbr = RecentCallsDatabase(this)
        val tz = TimeZone.getDefault()
        val df = SimpleDateFormat("dd.MM.yyyy H:mm", Locale.getDefault())
        df.timeZone = tz
        val now = df.format(Date())

        var phoneData = PhoneData(
                info.phone,
                now,
                "",
                "2",
                "209"
        )

        if (type != 1) {
            phoneData = PhoneData(
                    info.phone,
                    now,
                    "",
                    "4",
                    "409"
            )
        }

        dbr.insertRecentCall(phoneData, 0)

    }

    /**
     * Rejects the call outright and keeps it out of the call log and the system call notification.
     */
    fun buildRejectResponse(): CallResponse =
            CallResponse.Builder()
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSkipCallLog(true)
                    .setSkipNotification(true)
                    .build()

    /**
     * Lets the call ring normally, with the usual call log entry and notification.
     */
    fun buildAllowResponse(): CallResponse =
            CallResponse.Builder()
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .setSkipCallLog(false)
                    .setSkipNotification(false)
                    .build()

    /**
     * Check phone number in user Contacts.
     */

    fun isInContacts(
            context: Context, number_string: String
    ): Boolean {
        // The number is URI-encoded, so a leading "+" survives as %2B, and appended to
        // PhoneLookup's filter URI, which returns the contacts whose numbers match it.
        val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number_string)
        )
        val projection = arrayOf(
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME
        )

        // A null cursor or an empty result both give false; any returned row means the number is a
        // contact.
        val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
        try {
            if (cursor!=null && cursor.moveToFirst()) {
                cursor.close()
                return true
            }
        }finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Returns true if the number called within the last 240 seconds.
     */

    fun wasRecentlyCalled(number: String) : Boolean{
        // Reads only the newest timestamp stored for the number in RecentCalls and compares it in
        // seconds against the current clock.
        val dbh = RecentCallsDatabase(this)
        val db = dbh.readableDatabase
        val sql: String = "SELECT timestamp FROM RecentCalls WHERE phone = ?" +
                " ORDER BY timestamp DESC" +
                " LIMIT 1"

        // lastCallTime starts at 1, so when no row exists or the query throws SQLiteException the
        // difference to now is huge and the result is false.
        var isCalled = true
        var lastCallTime = 1

        try {
            val c: Cursor = db.rawQuery(sql, arrayOf(number))
            if (c.count == 1) {
                c.moveToFirst()
                lastCallTime = c.getInt(c.getColumnIndex("timestamp"))
            }
            c.close()

            db.close()

        } catch (e: SQLiteException) {

        }

        val timestamp = (System.currentTimeMillis() / 1000).toInt()

        // Example: a stored timestamp t and a new call at t+100 gives 100 < 240, so true; at t+240
        // or later the result is false.
        isCalled = timestamp - lastCallTime < 240

        return isCalled
    }

    /**
     * Queues BlockNotifierService with the number (leading "+" removed) and the current time in
     * seconds as extras, to run once any network is available. The fixed job id 1766 means a new
     * schedule replaces a still-pending job for an earlier number.
     */
    fun scheduleBlockNotifier(number: String) {
        val timestamp = (System.currentTimeMillis() / 1000).toInt()
        val phone = number.removePrefix("+")

        val extras = PersistableBundle()
        extras.putString("phone", phone)
        extras.putInt("timestamp", timestamp)

        val jobScheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val jobService = ComponentName(this.packageName, BlockNotifierService::class.java.name)

        val jobInfo = JobInfo.Builder(1766, jobService)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build()

        jobScheduler.schedule(jobInfo)
    }


    /**
     * Call screening: checks the cache, the local db files and the black/white list,
     * then allows or rejects the call.
     */

    override fun onScreenCall(callDetails: Call.Details) {

        val jobHelper = JobHelper()

        // Runs on every screened call before any check: the auto-update job is scheduled with 8 *
        // 60 * 60 * 1000 = 28,800,000 ms only if JobHelper reports none, while the repeating
        // update alarm is set again each time.
        if (!jobHelper.isJobScheduled(this)) {
            jobHelper.scheduleAutoUpdate(this, 8 * 60 * 60 * 1000L)
        }

        val alarm = UpdateReceiver()
        alarm.scheduleRepeatingUpdate(applicationContext)

        val settings = applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // "disable" holds an epoch time in milliseconds until which screening is off; while it
        // lies in the future every call is allowed with no lookups or records. The default 0 is
        // always in the past.
        if (settings.getLong("disable", 0) > System.currentTimeMillis()) {
            respondToCall(callDetails, buildAllowResponse())
            return
        }

        val phoneNumberEditable: String


        var rawNumber: String

        // A call without a handle, or whose handle access throws IllegalStateException, is treated
        // as a hidden number.
        try{
            val number = callDetails.handle
            rawNumber = number.schemeSpecificPart
        } catch (e: NullPointerException) {
            rawNumber = "hidden"
        } catch (e: IllegalStateException) {
            rawNumber = "hidden"
        }

        if (rawNumber == "hidden") {

            // With "blockHiddenSet" on, the hidden caller gets type "1" and typeData "1000", whose
            // third character '0' selects the hidden-number text; recordCallAndAsk stores it
            // without asking because the type is "1". Otherwise type "5" is stored and the call
            // allowed. No lookups run for hidden callers.
            if (settings != null && settings.getBoolean("blockHiddenSet", false)) {
                val hiddenNum = getString(R.string.hiddenNum)
                val hiddenTypeData = "1000"
                val hiddenInfo = PhoneData(hiddenNum, "", "", "1", hiddenTypeData)
                showBlockNotification(hiddenInfo)
                recordCallAndAsk(hiddenInfo, 0)
                respondToCall(callDetails, buildRejectResponse())
            } else {
                val hiddenNum = getString(R.string.hiddenNum)
                val hiddenTypeData = "5000"
                val hiddenInfo = PhoneData(hiddenNum, "", "", "5", hiddenTypeData)
                recordCallAndAsk(hiddenInfo, 0)
                respondToCall(callDetails, buildAllowResponse())
            }
            return
        }


        // formatNumberToE164 returns null when the number cannot be formatted for the country ISO
        // from resources; the fallback keeps only digits, so "(555) 12-34" becomes "5551234" with
        // no leading "+".
        val phoneNumberE164 = PhoneNumberUtils.formatNumberToE164(rawNumber
                , getString(R.string.defaultCountryIso))
        if (phoneNumberE164 != null) {
            phoneNumberEditable = phoneNumberE164
        } else {
            val builder = java.lang.StringBuilder()
            for (char in rawNumber.toCharArray()) {
                if (Character.isDigit(char)) {
                    builder.append(char)
                }
            }
            phoneNumberEditable = builder.toString()
        }

        // Numbers shorter than two characters, such as a raw value with no digits that ends up as
        // "", are allowed without lookup; this also keeps the [0] access below in range.
        if (phoneNumberEditable.length < 2) {
            respondToCall(callDetails, buildAllowResponse())
            return
        }

        Log.d("Callfilter", "Starting bblock!")

        // info starts with type "0" and typeData "0", meaning unknown; the cache, the data file or
        // the black/white list may replace them.
        var info = PhoneData(phoneNumberEditable, "", "", "0", "0")

        Log.d("Callfilter", "Phone is " + phoneNumberEditable)

        Log.d("Callfilter", "Checking cache")
        val dbCache = CallsCacheHelper(applicationContext)
        // deleteOldCalls runs before the lookup, so rows it removes cannot be returned; only the
        // newest row for the number is read.
        dbCache.deleteOldCalls()

        val db = dbCache.readableDatabase
        val sqlCache: String = "SELECT * FROM CallsCache" +
                " WHERE phone = ?" +
                " ORDER BY timestamp DESC LIMIT 1"

        var c: Cursor? = null;
        try {
            c = db.rawQuery(sqlCache, arrayOf(phoneNumberEditable))
        } catch (e: SQLiteException) {

        }

        // A failed query leaves c null; both that and a miss produce a PhoneData with type "0",
        // which the check below treats as not cached. A hit copies the row's type and type_data
        // columns.
        val dbCacheData: PhoneData = if (c == null) {
            PhoneData(phoneNumberEditable, "0", "0", "0", "0", "0")
        } else {
            if (c.count == 1) {
                c.moveToFirst()
                PhoneData(
                        phoneNumberEditable,
                        "0",
                        "",
                        c.getString(c.getColumnIndex("type")),
                        c.getString(c.getColumnIndex("type_data")),
                        "0"
                )
            } else {
                PhoneData(phoneNumberEditable, "0", "0", "0", "0", "0")
            }
        }
        c?.close()
        db.close()

        // On a cache hit the data file is skipped and only type and typeData change; the company
        // stays empty.
        if (dbCacheData.type != "0") {
            info.type = dbCacheData.type
            info.typeData = dbCacheData.typeData
            Log.d("Callfilter", "Return data from cache: " + info)
        } else {

            Log.d("Callfilter", "No cache data, continue...")

            // Number without the leading "+", used only for the db file lookup
            var localNumber = phoneNumberEditable
            // Example: "+12345678901" becomes "12345678901"; the digit-only fallback form has no
            // "+" and is used as is.
            if (phoneNumberEditable[0].toString() == "+") {
                localNumber = phoneNumberEditable.substring(1)
                Log.d("Callfilter", "Plus cutted, phone is " + localNumber)
            }

            // Seven or more characters are needed, and the first three pick the file, so
            // "12345678901" reads filesDir/zzdata/db123.zdata. A missing file leaves stream null
            // and the number stays unknown.
            if (localNumber.length > 6) {
                Log.d("Callfilter", "Number is not invalid, fire!!!")
                val filesPath = applicationContext.filesDir.toString()
                val prefix = localNumber.substring(0, 3)
                val dbFile = filesPath + "/zzdata/db" + prefix + ".zdata"
                Log.d("Callfilter", "Filename is: " + dbFile)

                var stream: BufferedInputStream? = null

                try {
                    stream = BufferedInputStream(FileInputStream(dbFile), 1024)
                } catch (e: FileNotFoundException) {
                    Log.d("Callfilter", "File not found, call allowed")
                }

                if (stream != null) {

                    var typeData: String = "0";
                    val reader = PhoneStreamReader(localNumber, stream)

                    // The search key drops the first three characters of the reader's phone, the
                    // same count used for the file prefix, and is parsed as a Long.
                    val shortPhone = reader.phone.substring(3)
                    val longPhone = shortPhone.toLong()



                    Log.d("Callfilter", "Short phone is: " + longPhone)

                    /**
                     * Search the given number in the db file.
                     */

                    try {
                        val start = System.currentTimeMillis()
                        // File layout as read here: two header characters that must start with
                        // "ZI", an int record count, one further byte that is only printed, then
                        // count records of an int number and a one-byte data value, scanned
                        // linearly until the key matches.
                        val magicHeader = reader.readString(reader.stream, 2)
                        if (!magicHeader.startsWith("ZI", false)) {
                            throw InvalidObjectException("Invalid header!")
                        }
                        val count = reader.readInt(reader.stream)
                        Log.d("Callfilter", "Count: " + count)
                        val infinity = reader.readByte(reader.stream)
                        println(infinity)
                        // left stays above zero after a break, so the not-found log runs only when
                        // every record was read; a count of 0 skips the loop and logs not found.
                        var left = count
                        while (left > 0L) {
                            val theNumber = reader.readInt(reader.stream)
                            val theData = reader.readByte(reader.stream)
                            if (theNumber.toLong() == longPhone) {
                                Log.d("Callfilter", "Catch it! Data for number is: " + theData.toInt())
                                typeData = theData.toString()
                                Log.d("Callfilter", "Data found, execution time is " + (System.currentTimeMillis() - start) + "ms")
                                break
                            }
                            left--
                        }
                        if (left <= 0L) {
                            Log.d("Callfilter", "Data not found, execution time is " + (System.currentTimeMillis() - start) + "ms")
                        }
                    } catch (e: Exception) {
                        // Any failure while reading, including a bad header, is treated as not
                        // found.
                        Log.d("Callfilter", "Error while db is loading!")
                        typeData = "0"
                    }
                    stream.close()

                    // The found byte is kept as its decimal text: a first character "1" gives type
                    // "1", anything else type "5". typeData gets "0" inserted after the first
                    // character, so byte 37 gives "37", type "5" and typeData "307", whose third
                    // character '7' later selects sCat_7.
                    if (typeData != "0") {
                        var dbType: String = typeData[0].toString()

                        when (dbType) {
                            "1" -> dbType = "1"
                            else -> dbType = "5"
                        }

                        info = PhoneData(phoneNumberEditable, "", "", dbType, typeData[0].toString() + "0" + typeData[1], "")
                        Log.d("Callfilter", "isBlock return: " + info)

                    }

                }

            }
        }

        Log.d("Callfilter", "bw " + phoneNumberEditable)

        // The black/white list runs after the cache and the file, and a positive status overrides
        // their result: status 1 always rejects and any other positive status always allows. On a
        // first call within 240 seconds the entry's who becomes the company and type/typeData
        // become "1"/"1091" or "5"/"5091"; a repeat keeps the earlier info and records with 1.
        val dbblack = BwListDatabase(applicationContext)
        val cInfo = dbblack.findEntry(phoneNumberEditable, applicationContext, true)

        var proceed: Boolean

        if (cInfo.status > 0) {

            if (cInfo.status == 1) {

                if (!wasRecentlyCalled(phoneNumberEditable)) {
                    info.company = cInfo.who
                    info.type = "1"
                    info.typeData = "1091"

                    showBlockNotification(info)
                    recordCallAndAsk(info, 0)
                } else {
                    recordCallAndAsk(info, 1)
                }

                respondToCall(callDetails, buildRejectResponse())

            } else {

                if (!wasRecentlyCalled(phoneNumberEditable)) {
                    info.company = cInfo.who
                    info.type = "5"
                    info.typeData = "5091"

                    recordCallAndAsk(info, 0)
                } else {
                    recordCallAndAsk(info, 1)
                }

                respondToCall(callDetails, buildAllowResponse())
            }

        } else {

            // Status 0 or below falls through to the contact settings and then to the cache or
            // file result.
            val ignoreContacts = settings?.getBoolean("ignoreContacts", false) ?: false
            proceed = true

            // "expectContacts" applies only when contacts permission is granted: a contact is
            // logged through logBlockedCall(info, 5) and allowed at the end, while anyone else
            // gets a block notification, a log row and a counter increment and is rejected at
            // once.
            if (settings != null && settings.getBoolean("expectContacts", false) &&
                    ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                if (isInContacts(applicationContext, info.phone)) {
                    logBlockedCall(info, 5)
                } else {
                    val nhelper: NotificationHelper = NotificationHelper(applicationContext)
                    nhelper.showBlockedNotification(info.phone, getString(R.string.sBlockAllExpectContacts))

                    logBlockedCall(info, 1)

                    incrementBlockCounter()

                    respondToCall(callDetails, buildRejectResponse())
                    return
                }

                proceed = false
            } else if (ignoreContacts) {
                if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    if (isInContacts(applicationContext, info.phone)) {
                        proceed = false
                    }
                }
            }

            if (proceed) {

                // callDirection exists from API 29, so there only incoming calls go through the
                // classification below; older versions handle every call the same way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (callDetails.callDirection == Call.Details.DIRECTION_INCOMING) {
                        // First screened call within 240 seconds: it is recorded, possibly raising
                        // the ask notification, and type "1" is rejected with a
                        // BlockNotifierService job, a counter increment and a block notification;
                        // any other type is allowed.
                        if (!wasRecentlyCalled(phoneNumberEditable)) {
                            recordCallAndAsk(info, 0)

                            if (info.type == "1") {
                                scheduleBlockNotifier(phoneNumberEditable)
                                incrementBlockCounter()
                                showBlockNotification(info)

                                respondToCall(callDetails, buildRejectResponse())
                            } else {
                                respondToCall(callDetails, buildAllowResponse())
                            }
                        } else {
                            // Repeat within the window: it is recorded with 1, type "1" is
                            // rejected without another notification or counter increment, and
                            // other types are allowed after a 2-second pause on this thread.
                            recordCallAndAsk(info, 1)
                            if (info.type == "1") {
                                respondToCall(callDetails, buildRejectResponse())
                            } else {
                                Thread.sleep(2000)
                                respondToCall(callDetails, buildAllowResponse())
                            }
                        }
                    }
                } else {

                    // Same decision as the API 29+ branch, applied without a direction check.
                    if (!wasRecentlyCalled(phoneNumberEditable)) {
                        recordCallAndAsk(info, 0)
                        if (info.type == "1") {
                            scheduleBlockNotifier(phoneNumberEditable)
                            incrementBlockCounter()
                            showBlockNotification(info)

                            respondToCall(callDetails, buildRejectResponse())
                        } else {
                            respondToCall(callDetails, buildAllowResponse())
                        }
                    } else {
                        recordCallAndAsk(info, 1)
                        if (info.type == "1") {
                            respondToCall(callDetails, buildRejectResponse())
                        } else {
                            Thread.sleep(2000)
                            respondToCall(callDetails, buildAllowResponse())
                        }
                    }

                }

            } else {
                // proceed is false for contacts under either contact setting, so they are allowed
                // whatever the cache or file type says.
                respondToCall(callDetails, buildAllowResponse())
            }
        }
    }
}
