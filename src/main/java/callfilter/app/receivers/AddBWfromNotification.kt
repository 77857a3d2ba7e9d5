/*
 * Handles taps on notification actions, with the "action" extra picking the branch. For the
 * white-list action, the "phone" extra is added to the list database and a toast confirms it.
 * Whatever the action, the receiver then cancels notification 33 and closes system dialogs.
 */
package callfilter.app.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import callfilter.app.R
import app.storage.BwItem
import app.storage.BwListDatabase

class AddBWfromNotification : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.getStringExtra("action")

        when (action) {

            "addWhiteList" -> {

                val phone = intent.getStringExtra("phone")
                // If the phone extra is missing, nothing is saved and no toast appears, but the
                // notification is still cancelled below.
                if (phone != null) {
                    val item = BwItem(phone, 2, "")

                    BwListDatabase(context).addEntry(item, context)

                    val message = context.getString(R.string.sBwAddedWhiteToast)
                    val text = String.format(message, phone)

                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                }
            }

            "addBlackList" -> {
                // TODO: add an implementation
            }
        }

        (context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager).cancel(33)
        // Closing system dialogs collapses the notification shade that the tap came from.
        context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

}
