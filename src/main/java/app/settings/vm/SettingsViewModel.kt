/*
 * Exposes one fixed message string as LiveData for the settings screen to observe.
 */
package app.settings.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SettingsViewModel : ViewModel() {

    val text = MutableLiveData<String>().apply {
        value = "В этой версии приложения настроек пока нет :("
    }
}
