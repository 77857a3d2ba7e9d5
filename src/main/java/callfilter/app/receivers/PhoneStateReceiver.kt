/*
 * Declares a phone state broadcast receiver that ignores every broadcast.
 */
package callfilter.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PhoneStateReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

    }

}
