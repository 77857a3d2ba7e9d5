/*
 * Exposes one fixed text string as LiveData for observers.
 */
package app.calls.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class RecentViewModel : ViewModel() {

    val text = MutableLiveData<String>().apply {
        value = "Recent text"
    }
}
