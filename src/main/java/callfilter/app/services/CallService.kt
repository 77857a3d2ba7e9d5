/*
 * Receives call events from the telecom framework and keeps CallManager's active call in step,
 * setting it when a call is added.
 */
package callfilter.app.services

import android.content.Intent
import android.os.IBinder
import android.telecom.Call
import android.telecom.InCallService

import app.telecom.CallManager

class CallService : InCallService() {
	override fun onCallAdded(call: Call) {
		CallManager.setActiveCall(call)
	}
	
	override fun onCallRemoved(call: Call) {
		// The stored call is cleared whichever call was removed.
		CallManager.setActiveCall(null)
	}

  override fun onBind(intent: Intent?): IBinder? {
        return super.onBind(intent)
   }
}
