/*
 * Adds a phone number with an optional name to the list chosen by the type extra, or edits an
 * existing entry when the edit extra is set. onCreate reads the extras, sets titles and labels,
 * and adds watchers that enable the button only for a valid number. The click handler checks the
 * name again, then either inserts a BwItem through BwListDatabase.addEntry or updates the bwDB and
 * RecentCalls rows, and then closes the activity.
 */
package callfilter.app.ui.bwlist

import android.annotation.SuppressLint
import android.content.ContentValues
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.storage.BwItem
import app.storage.BwListDatabase
import app.storage.RecentCallsDatabase
import callfilter.app.R

class addBWActivity : AppCompatActivity() {
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_b_w)
        val toolbar: androidx.appcompat.widget.Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        // When the extras are missing, type is 1, edit mode is off and the phone is empty. Later,
        // type 1 selects the black-list title and any other value selects the white-list title.
        val b = intent.extras
        val type: Int = b?.getInt("type") ?: 1
        val edit: Boolean = b?.getBoolean("edit") ?: false
        var phone: String = b?.getString("phone") ?: ""
        var name = ""
        var editMode = false
        // In edit mode the button is enabled before any text change. phone keeps the original
        // number, which later selects the bwDB row to update.
        if(edit) {
            editMode = true
            findViewById<Button>(R.id.buttonAdd).isEnabled = true
            findViewById<Button>(R.id.buttonAdd).text = getString(R.string.sBwEdit)
            phone = b?.getString("phone").toString()
            name = b?.getString("name").toString()
        }
        // A prefilled number enables the button at once, without the watcher's length and pattern
        // checks.
        if (phone != ""){
            findViewById<EditText>(R.id.editTextPhone).setText(phone)
            findViewById<Button>(R.id.buttonAdd).isEnabled = true
        }
        if (editMode) {
            toolbar.title = getString(R.string.sBwEditTitle)
            findViewById<EditText>(R.id.editTextName).setText(name)
            findViewById<EditText>(R.id.editTextPhone).setText(phone)
        } else {
            if (type == 1)
                toolbar.title = getString(R.string.sBwAddBlackTitle)
            else
                toolbar.title = getString(R.string.sBwAddWhiteTitle)
        }
        // This runs after the edit-mode label is set, so for type 2 the button shows the
        // white-list add text in both modes.
        if (type == 2) {
            findViewById<Button>(R.id.buttonAdd).text = getString(R.string.sBwAddWhiteButton)
        }
        setSupportActionBar(toolbar)
        findViewById<EditText>(R.id.editTextPhone).addTextChangedListener(object: app.telecom.TextViewWatcher(findViewById(R.id.editTextPhone)) {
            override fun onTextValueChanged(tv: TextView, text: String) {
                // Fewer than two characters disable the button without an error. Longer input must
                // be an optional leading plus, at least one digit, then any number of asterisks.
                // For example, "+123*" enables the button, while "12a" disables it and sets the
                // error.
                if (findViewById<EditText>(R.id.editTextPhone).length()<2) {
                    findViewById<Button>(R.id.buttonAdd).isEnabled = false
                    return
                }
                val regex1 = Regex("\\+?[0-9]+\\**")
                if (regex1.matches(findViewById<EditText>(R.id.editTextPhone).text))
                    findViewById<Button>(R.id.buttonAdd).isEnabled = true
                else {
                    findViewById<Button>(R.id.buttonAdd).isEnabled = false
                    findViewById<EditText>(R.id.editTextPhone).error = getString(R.string.sBwNumberError)
                }
            }
        })
        findViewById<EditText>(R.id.editTextName).addTextChangedListener(object: app.telecom.TextViewWatcher(findViewById(R.id.editTextName)) {
            override fun onTextValueChanged(tv: TextView, text: String) {
                // The pattern accepts dots, Latin and Cyrillic letters, digits, commas, !, ? and
                // spaces, so an empty name passes. A mismatch only sets the error and leaves the
                // button as the phone watcher set it.
                val regex2: Regex = Regex("[\\.a-zA-Zа-яА-Я0-9,!? ]*")
                if (!regex2.matches(findViewById<EditText>(R.id.editTextName).text))
                    findViewById<EditText>(R.id.editTextName).error = getString(R.string.sBwNameError)
            }
        })
        findViewById<Button>(R.id.buttonAdd).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                val regex2 = Regex("[\\.a-zA-Zа-яА-Я0-9,!? ]*")
                // The name is checked again here because its watcher never disables the button. An
                // invalid name shows the error toast and keeps the activity open.
                if (regex2.matches(findViewById<EditText>(R.id.editTextName).text)) {
                    val bw = BwItem(
                        phone = findViewById<EditText>(R.id.editTextPhone).text.toString(),
                        name = findViewById<EditText>(R.id.editTextName).text.toString(),
                        type = type
                    )
                    val e = BwListDatabase(applicationContext)
                    if(editMode) {
                        val cv: ContentValues = ContentValues().apply {
                            this.put("phone", bw.phone)
                            this.put("name", bw.name)
                        }
                        // The RecentCalls company is matched on the number as now typed, while the
                        // bwDB row is matched on the original number, so an edited number replaces
                        // the stored one.
                        RecentCallsDatabase(applicationContext).use { it
                            .writableDatabase
                            .update("RecentCalls", ContentValues().apply {
                                put("company", bw.name)
                            }, "phone=?", arrayOf(bw.phone)) }
                        e.writableDatabase.update("bwDB", cv, "phone=?", arrayOf(phone))
                        e.close()
                        Toast.makeText(applicationContext, getString(R.string.sBwSavedToast), Toast.LENGTH_SHORT).show()

                    } else
                        if(e.addEntry(bw, applicationContext))
                            Toast.makeText(applicationContext, getString(R.string.sBwAddedToast), Toast.LENGTH_SHORT).show()
                    // This is reached in both modes once the name passes, even when addEntry
                    // returns false and no toast is shown.
                    finish()
                } else
                    Toast.makeText(applicationContext, getString(R.string.sBwErrorToast), Toast.LENGTH_SHORT).show()

            }
        })
    }
    /**
     * The toolbar's up arrow closes the activity, and the call still returns the superclass
     * result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
