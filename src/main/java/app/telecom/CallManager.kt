/*
 * Tracks the one current telecom Call and forwards its state changes into a BehaviorSubject, so
 * new subscribers get the latest state at once. setActiveCall detaches the callback from the
 * previous call before attaching it to the new one. Passing null clears the call without emitting
 * anything.
 */
package app.telecom

import android.telecom.Call
import io.reactivex.subjects.BehaviorSubject

object CallManager {
  var currentCall: Call? = null
  val stateSubject: BehaviorSubject<Int> = BehaviorSubject.create()

  private val callback = object: Call.Callback() {
    override fun onStateChanged(call: Call, state: Int) {
      stateSubject.onNext(state)
    }
  }

  fun setActiveCall(call: Call?) {
	currentCall?.unregisterCallback(callback)
    call?.let {
      call.registerCallback(callback)
      stateSubject.onNext(it.state)
    }
    currentCall = call
  }
}
