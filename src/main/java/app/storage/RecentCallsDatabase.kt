/*
 * Keeps a RecentCalls log with the phone, the insert time in Unix seconds, a hide flag and display
 * fields for each call. insertRecentCall adds one row per call. updateRecentCall rewrites the
 * display fields of every row for a phone, which BwListDatabase.addEntry does after adding an
 * entry. listRecentCalls returns the newest visible rows.
 */
package app.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

internal class RecentCallsDatabase(context: Context) :
    SQLiteOpenHelper(context, "RecentCalls", null, 4) {

    /**
     * The timestamp is taken at insert time, not from phoneData. isHide is stored as given, and
     * only rows with is_hide 0 are listed.
     */
    fun insertRecentCall(phoneData: PhoneData, isHide: Int) : Boolean {
        val db = this.writableDatabase
        val values = ContentValues()

        values.put("phone", phoneData.phone)
        values.put("timestamp", System.currentTimeMillis() / 1000)
        values.put("is_hide", isHide)
        values.put("date", phoneData.date)
        values.put("company", phoneData.company)
        values.put("type", phoneData.type)
        values.put("type_data", phoneData.typeData)

        db.insert("RecentCalls", null, values)

        values.clear()

        db.close()

        return true
    }

    /**
     * Updates every row with this exact phone and returns the number changed, which is 0 if the
     * phone has no rows. type and type_data are always overwritten, while an empty company keeps
     * each row's stored company.
     */
    fun updateRecentCall(phoneData: PhoneData): Int {
        val values = ContentValues()

        //Данные номера можно обновить

        if (phoneData.company != "") {
            values.put("company", phoneData.company)
        }
        values.put("type", phoneData.type)
        values.put("type_data", phoneData.typeData)

        val phoneArray = arrayOf(phoneData.phone)

        val db = writableDatabase

        return db.update("RecentCalls", values, "phone=?", phoneArray).also { db.close() }
    }


    /**
     * Returns at most 200 rows with is_hide 0, highest id first. A null company becomes an empty
     * string, and timestamp is read back as text.
     */
    fun listRecentCalls(): List<PhoneData> {
        val callData = ArrayList<PhoneData>()
        val selectQuery = "SELECT  * FROM RecentCalls WHERE is_hide = 0 ORDER BY id DESC LIMIT 200"
        val db = this.readableDatabase
        val c: Cursor

        try {
            c = db.rawQuery(selectQuery, null)
        } catch (e: SQLiteException) {
            db.execSQL(selectQuery)
            return ArrayList()
        }

        if (c.moveToFirst()) {
            do {
                c.getInt(c.getColumnIndex("id"))
                val phoneData = PhoneData(
                    c.getString(c.getColumnIndex("phone")),
                    c.getString(c.getColumnIndex("date")),
                    c.getString(c.getColumnIndex("company")) ?: "",
                    c.getString(c.getColumnIndex("type")),
                    c.getString(c.getColumnIndex("type_data")),
                    c.getString(c.getColumnIndex("timestamp"))
                )

                callData.add(phoneData)
            } while (c.moveToNext())
        }

        c.close()
        return callData
    }

    /**
     * id autoincrements, so newer calls get larger ids. listRecentCalls sorts on that id.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        val createTable =
            "CREATE TABLE RecentCalls(id INTEGER PRIMARY KEY AUTOINCREMENT,phone TEXT,timestamp INTEGER,is_hide INTEGER,date TEXT,company TEXT,type TEXT,type_data TEXT)"

        db?.execSQL(createTable)
    }

    /**
     * Every upgrade discards the whole call history.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS RecentCalls")

        onCreate(db)
    }
}
