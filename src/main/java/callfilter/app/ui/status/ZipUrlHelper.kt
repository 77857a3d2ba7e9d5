package callfilter.app.ui.status

import android.content.Context

/**
 * Where the database update comes from and where it is downloaded to.
 */
class ZipUrlHelper(private val context: Context?) {

    fun getZipFile(): String = "https://api.updates.example/zzdata776.zip"

    fun getZipFileName(): String = "tempData" + (0..10000).random()

    fun getDirPath(): String = context?.cacheDir.toString() + "/"
}
