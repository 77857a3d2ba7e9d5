/*
 * Handles a tap on StatusFragment's refresh button. The button is disabled first. If the shared
 * CallFlags.updating flag shows an update is already running, the status text says so and the
 * button is re-enabled. Otherwise the flag is set, a random temp file name in the fragment's cache
 * directory is chosen, and UpdateCoroutine is launched with this listener, the download URL and
 * the file location.
 */
package callfilter.app.ui.status

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.telecom.CallFlags
import callfilter.app.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RefreshClickListener(
    val fragment: StatusFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Disabling the button at once blocks repeated taps while the check below runs.
        fragment.requireView().findViewById<Button>(R.id.buttonRefresh).isEnabled = false
        fragment.requireView().findViewById<Button>(R.id.buttonRefresh).isClickable = false

        if(CallFlags.updating){
            fragment.requireView().findViewById<TextView>(R.id.textUpdateStatus)?.text =
                fragment.getString(R.string.sStatusAlreadyUpdating)
            fragment.requireView().findViewById<Button>(R.id.buttonRefresh)?.isEnabled = true
            fragment.requireView().findViewById<Button>(R.id.buttonRefresh)?.isClickable = true
        } else {
            // The flag is set before launching, so a later tap takes the already-updating branch.
            CallFlags.updating = true

            // (0..10000).random() includes both ends, so names run from tempData0 to
            // tempData10000.
            val fileName = "tempData" + (0..10000).random().toString() //сгенерировать случайное имя

            val filePath = fragment.context?.cacheDir.toString() + "/"

            fragment.requireView().findViewById<TextView>(R.id.textUpdateStatus)?.text =
                fragment.getString(R.string.sStatusConecting)
            // GlobalScope is bound to no lifecycle, so this work keeps running after the fragment
            // is destroyed.
            GlobalScope.launch(
                block = UpdateCoroutine(
                    this,
                    "https://api.updates.example/zzdata776.zip",
                    filePath,
                    fileName
                )
            )
        }

    }
}
