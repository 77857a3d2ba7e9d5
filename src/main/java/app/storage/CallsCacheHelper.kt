/*
 * Owns the CallsCache table of calls with a Unix-seconds timestamp, and deletes rows older than
 * ten days.
 */
package app.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class CallsCacheHelper(context: Context) :
    SQLiteOpenHelper(context, "CallsCache", null, 4) {

    fun deleteOldCalls(): Int {
        // 864000 seconds is 10 × 86400, which is ten days. A row stamped 864001 seconds ago is
        // deleted, but one stamped exactly 864000 seconds ago is kept.
        val tenDaysAgo = (System.currentTimeMillis() / 1000 - 864000).toString()
        val db = writableDatabase

        // Returns the number of rows deleted.
        return db.delete("CallsCache", "timestamp<?", arrayOf(tenDaysAgo))
    }

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("CREATE TABLE CallsCache(id INTEGER PRIMARY KEY AUTOINCREMENT,phone TEXT,timestamp INTEGER,date TEXT,company TEXT,type TEXT,type_data TEXT)")
    }

    /**
     * Every upgrade drops the cached calls.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS CallsCache")

        onCreate(db)
    }

}
