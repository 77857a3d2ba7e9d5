/*
 * Starts the repeating update alarm through UpdateReceiver for every broadcast it receives.
 * Boot-completed and any other action lead to the same call.
 */
package callfilter.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootCompleteReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action.equals(Intent.ACTION_BOOT_COMPLETED, ignoreCase = false)) {
            true -> UpdateReceiver().scheduleRepeatingUpdate(context)
            false -> {
                UpdateReceiver().scheduleRepeatingUpdate(context)
                return
            }
        }
    }

}
