/*
 * Exposes one fixed placeholder string as LiveData for observers.
 */
package app.status.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class StatusViewModel : ViewModel() {

    val text = MutableLiveData<String>().apply {
        value = "TODO: Status log here"
    }
}
