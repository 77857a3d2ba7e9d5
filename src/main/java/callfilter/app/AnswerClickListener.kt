/*
 * Handles the buttons of the call question screen, with one listener per button whose action code
 * picks the reaction. Codes 0, 2 and 4 hand an activity instance to
 * AskActivity.openActivityWithPhone, which uses only its class. Code 1 stores the number directly,
 * and code 3 opens the add-to-list screen. The activity is held as Any and cast to AskActivity on
 * each click, so any other object fails on the cast.
 */
package callfilter.app

import android.content.Intent
import android.view.View
import android.widget.Toast

import callfilter.app.ui.bwlist.addBWActivity

import app.storage.BwItem
import app.storage.BwListDatabase

class AnswerClickListener(
    private val action: Int, private val activity: Any
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Codes outside 0 to 4 match no branch, so the click does nothing.
        when (action) {
            // negative review
            0 -> {
                (activity as AskActivity).openActivityWithPhone(addReview_negative())
            }
            // store the number in the list and close
            1 -> {
                var askAct: AskActivity = activity as AskActivity
                var blDB = BwListDatabase(askAct.applicationContext)
                // A missing phone extra is stored as an empty string rather than skipped.
                val callFrom =  askAct.intent?.getStringExtra("phone") ?: ""
                val bwItem = BwItem(callFrom, 2, "")
                blDB.addEntry(bwItem, askAct.applicationContext)
                Toast.makeText(askAct.applicationContext,
                    askAct.getString(R.string.sAskAddedBwToast), Toast.LENGTH_SHORT).show()
                // Finishing closes the question screen once the entry is saved and the toast is
                // shown.
                askAct.finish()
            }
            // positive review
            2 -> {
                (activity as AskActivity).openActivityWithPhone(addReview_positive())
            }
            // open the add-to-list screen with this number
            3 -> {
                var askAct: AskActivity = activity as AskActivity
                // The phone may be null here, and null is then forwarded unchanged.
                val callFrom = askAct.intent.getStringExtra("phone")
                val intent = Intent(askAct, addBWActivity::class.java)
                intent.putExtra("phone", callFrom)
                // Type 1 is the value BlackList treats as its first list kind when choosing its
                // toolbar title.
                intent.putExtra("type", 1)
                askAct.startActivity(intent)
            }
            // open main activity
            4 -> {
                (activity as AskActivity).openActivityWithPhone(MainActivity())
            }
        }
    }
}
