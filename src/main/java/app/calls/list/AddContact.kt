/*
 * Turns a popup menu choice on a phone number into an action. It either adds the number to the
 * black or white list with a confirmation toast, or opens the system insert-contact screen or one
 * of the two review activities with the number in the "phone" extra. Each launch adds
 * FLAG_ACTIVITY_NEW_TASK, since the context given may not be an activity.
 */
package app.calls.list

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.widget.Toast
import app.storage.BwItem
import app.storage.BwListDatabase
import callfilter.app.R
import callfilter.app.addReview_negative
import callfilter.app.addReview_positive

/**
 * The recent row popup's actions on a number: the black and white lists,
 * the system's new-contact screen and the review screens.
 */
class AddContact(
    private val context: Context?,
    private val phone: String,
    private val typeData: String = "",
    private val position: Int = -1
) {

    fun addNumber(itemId: Int) {
        // A null context makes every choice a no-op, and addToList relies on this for its
        // context!!; an id not listed below also does nothing.
        if (context == null) return
        when (itemId) {
            R.id.full_action_add_b -> addToList(1, R.string.sRecentAddedBlack)
            R.id.add_unsafe -> addToList(2, R.string.sRecentAddedWhite)
            R.id.full_action_add_c -> start(
                Intent(ContactsContract.Intents.Insert.ACTION)
                    .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                    .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
            )
            R.id.full_action_check_u_0 -> start(Intent(context, addReview_negative::class.java).putExtra("phone", phone))
            R.id.full_action_check_u_1 -> start(Intent(context, addReview_positive::class.java).putExtra("phone", phone))
        }
    }

    private fun addToList(type: Int, message: Int) {
        // Type 1 is the black list and 2 the white list; the toast appears only when addEntry
        // returns true.
        if (BwListDatabase(context!!).addEntry(BwItem(phone, type, ""), context)) {
            Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun start(intent: Intent) {
        context?.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
