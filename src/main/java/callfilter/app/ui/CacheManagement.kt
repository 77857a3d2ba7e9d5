/*
 * Shows up to the 200 newest phone numbers stored in the CallsCache table and lets the user empty
 * that table. onCreate sets up the toolbar with an up arrow, fills a TextView from getPhoneList
 * and wires a button to clear the cache. After clearing, the button refreshes the same TextView.
 * getPhoneList opens its own CallsCacheHelper for each call, reads the rows into PhoneData records
 * and closes the helper before joining the numbers.
 */
package callfilter.app.ui

import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.storage.CallsCacheHelper
import app.storage.PhoneData
import callfilter.app.R

class CacheManagement : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cache_management)
        setSupportActionBar(findViewById(R.id.toolbar))
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    delegate.setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

    var blockList = getPhoneList()
        val blockListTextView = findViewById<TextView>(R.id.cachePhoneList)
        blockListTextView.text = blockList
        val button = findViewById<Button>(R.id.button37)
        // A null where clause deletes every row. The database is closed before the list is
        // re-read, because getPhoneList opens a separate helper.
        button.setOnClickListener {
            val cacheHelper = CallsCacheHelper(this)
            val db = cacheHelper.writableDatabase
            db.delete("CallsCache", null, null)
            db.close()
            blockList = getPhoneList()
            val blockListTextView = findViewById<TextView>(R.id.cachePhoneList)
            blockListTextView.text = blockList
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes this screen.
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    // Returns the cached phone numbers, newest first, joined with ", "
    fun getPhoneList(): String {
        var result = ""
        val callsCacheHelper = CallsCacheHelper(this)
        var records = ArrayList<PhoneData>()

        val db = callsCacheHelper.readableDatabase
        var cursor: Cursor? = null
        var excError = false
        try {
            // Rows are sorted by id in descending order, so the newest are listed first, and the
            // list is capped at 200 entries.
            cursor = db.rawQuery("SELECT  * FROM CallsCache ORDER BY id DESC LIMIT 200", null)
        } catch (ex: SQLiteException) {
            db.execSQL("SELECT  * FROM CallsCache ORDER BY id DESC LIMIT 200")
            excError = true
        }
        // When the query threw, nothing is read and the method returns an empty string.
        if (!excError) {
            if (cursor != null) {
                if (cursor!!.moveToFirst()) {
                    do {
                        val id = cursor!!.getInt(cursor!!.getColumnIndex("id"))
                        val phone = cursor!!.getString(cursor!!.getColumnIndex("phone"))
                        val date = cursor!!.getString(cursor!!.getColumnIndex("date"))
                        var company = cursor!!.getString(cursor!!.getColumnIndex("company"))
                        // A null company is stored as "" so that PhoneData always gets a string.
                        if (company == null) company = ""
                        val type = cursor!!.getString(cursor!!.getColumnIndex("type"))
                        val typeData = cursor!!.getString(cursor!!.getColumnIndex("type_data"))
                        val timestamp = cursor!!.getString(cursor!!.getColumnIndex("timestamp"))
                        val phoneData = PhoneData(phone, date, company, type, typeData, timestamp)
                        records.add(phoneData)
                    } while (cursor!!.moveToNext())
                }
                cursor!!.close()
            }
        }
        // The helper is closed only after the cursor, so every row is read before the database
        // goes away.
        callsCacheHelper.close()

        for (phoneData in records) {
            // For example, phones "111" then "222" give "111, 222", and an empty table gives "".
            result = if (result == "") phoneData.phone else result + ", " + phoneData.phone
        }

        return result
    }


}
