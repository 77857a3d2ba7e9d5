/*
 * Keeps phone numbers in one bwDB table, each with a numeric type, a name and a comment. addEntry
 * calls findEntry first to refuse a number that already has an exact row. It then inserts the row
 * and rewrites the matching recent-call rows with the new name and a type derived from the list
 * type. findEntry looks for an exact phone match. When the caller asks and the setting allows, it
 * falls back to mask entries whose phone ends in '*'. listByType returns the entries of one type,
 * newest first.
 */
package app.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import android.widget.Toast
import callfilter.app.R

/**
 * This is version 2 of the bwDB file. Raising the version runs onUpgrade, which drops every stored
 * entry.
 */
internal class BwListDatabase(context: Context) :
    SQLiteOpenHelper(context, "bwDB", null, 2) {

    fun addEntry(bw: BwItem, context: Context): Boolean {
        // Only an exact lookup is made here (masks false), so a number already covered by a mask
        // can still be added.
        val (status) = findEntry(bw.phone, context, false)

        // Status 0 means no exact row exists. Any other status rejects the add with a toast and a
        // false result.
        if(status == 0){
            val db = this.writableDatabase
            val values = ContentValues()

            values.put("phone", bw.phone)
            values.put("type", bw.type)
            values.put("name", bw.name)
            values.put("comment", bw.comment)

            db.insert("bwDB", null, values)
            // The helper's database is closed after the insert. Later calls reopen it through
            // writableDatabase or readableDatabase.
            db.close()

            val recentCalls = RecentCallsDatabase(context)

            // updateRecentCall reads only phone, company, type and typeData, so the other fields
            // can stay empty.
            val phoneData = PhoneData(bw.phone, "", "", "", "")

            // An empty name leaves the recent-call company as it is, because updateRecentCall
            // skips an empty company.
            phoneData.company = bw.name

            // Type 1 maps to "1" and "1091". Every other type, for example 2, maps to "5" and
            // "5091".
            phoneData.type = if (bw.type == 1) "1" else "5"
            phoneData.typeData = if (bw.type == 1) "1091" else "5091"

            recentCalls.updateRecentCall(phoneData) //Заменяем данные

            return true
        } else{
            Toast.makeText(
                context,
                context.getString(R.string.sErrorAddToList),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
    }

    /**
     * Returns the type and name of a row whose phone equals the argument exactly. If the exact
     * query throws, it returns status 0 and an empty name, and the database stays open.
     */
    fun findEntry(phone: String, context: Context, masks: Boolean): BwAnswer {
        var name: String //Имя из базы
        var status: Int //Статус из базы

        // Выбираем запись из базы
        val selectQuery = "SELECT * FROM bwDB WHERE phone = ? LIMIT 1"
        val db = this.readableDatabase
        val c: Cursor
        try {
            c = db.rawQuery(selectQuery, arrayOf(phone))
        } catch (e: SQLiteException) {
            return BwAnswer(0, "")
        }

        // Only the first row the query returns is used, even if the phone was stored more than
        // once.
        if (c != null && c.moveToFirst()) {
            status = c.getInt(c.getColumnIndex("type"))
            name = c.getString(c.getColumnIndex("name"))
        } else {
            status = 0
            name = ""
        }

        // Masks are checked only when the caller asks for them and no exact row was found.
        if (masks) {
            //Проверим записи с * в конце
            if (status == 0) {


                //Проверяем настройки
                val prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)

                // The useMasks flag in the private Settings preferences defaults to false, so
                // masks stay off until that flag is set.
                if (prefs?.getBoolean("useMasks", false) == true) {
                    Log.d("Callfilter", "BM st")

                    var bwItems: MutableList<BwItem> = ArrayList()

                    // LIKE '%*' selects entries whose phone ends in '*'. Up to 1000 masks are
                    // scanned in the order SQLite returns them, and the first one that matches
                    // wins.
                    val masksQuery = "SELECT  * FROM bwDB WHERE phone LIKE '%*' LIMIT 1000"

                    var c1: Cursor? = null
                    try {
                        c1 = db.rawQuery(masksQuery, null)
                    } catch (e: SQLiteException) {
                        db.execSQL(masksQuery)
                        return BwAnswer(status, name)
                    }

                    //Если записи подобраны
                    if (c1!!.moveToFirst()) {
                        do {
                            val maskPhone = c1.getString(c1.getColumnIndex("phone"))

                            //Префикс маски до *
                            var maskPrefix: String = maskPhone.substringBefore("*")

                            //Выберем из текущего номера часть по длине maskPrefix

                            if (phone.length >= maskPrefix.length) {
                                // With mask "12*", the prefix is "12". A phone "12345" then
                                // returns that mask's type and name, while a phone shorter than
                                // the prefix is skipped. A bare "*" mask gives an empty prefix,
                                // which matches every number.
                                val phonePrefix = phone.substring(0, maskPrefix.length)

                                //Если maskPrefix содержится в phone
                                if (maskPrefix == phonePrefix) {

                                    status = c1.getInt(c1.getColumnIndex("type"))
                                    name = c1.getString(c1.getColumnIndex("name"))


                                    // A mask match returns early, so all three resources are
                                    // closed here rather than at the end of the method.
                                    c1.close()
                                    c.close()
                                    db.close()

                                    return BwAnswer(status, name)
                                }
                            }
                        } while (c1.moveToNext())
                    }
                    c1.close()
                }
            }
        }

        // This is reached when no mask matched or masks were not checked. The mask cursor, if one
        // was opened, was already closed above.
        c.close()
        db.close()

        return BwAnswer(status, name)
    }

    /**
     * Returns up to 1000 entries of the given type, highest id first. The comment column is not
     * read into the items.
     */
    fun listByType(type: Int): List<BwItem> {
        val bwList = ArrayList<BwItem>()

        // type is an Int, so interpolating it into the SQL can only insert a number.
        val selectQuery = "SELECT  * FROM bwDB WHERE type = $type ORDER BY id DESC LIMIT 1000"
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
                val item = BwItem(
                    phone = c.getString(c.getColumnIndex("phone")),
                    type = c.getInt(c.getColumnIndex("type")),
                    name = c.getString(c.getColumnIndex("name"))
                )

                bwList.add(item)

            } while (c.moveToNext())
        }

        c.close()
        return bwList
    }

    /**
     * id autoincrements, so later entries get larger ids. listByType sorts on that id.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        val createTable =
            "CREATE TABLE bwDB(id INTEGER PRIMARY KEY AUTOINCREMENT,phone TEXT,type INTEGER,name TEXT,comment TEXT)"

        db?.execSQL(createTable)
    }

    /**
     * Every upgrade discards all list entries and recreates an empty table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS bwDB")

        onCreate(db)
    }
}
