/*
 * Runs one database update as the body of a coroutine. invoke only builds and starts a
 * PRDownloader request and then returns, so the work that follows happens in the progress and
 * completion callbacks. The completion callback unpacks the download, deletes the temporary file,
 * saves the record count and time, and refreshes statistics. Both the success and the error path
 * end in finish, the only code here that clears CallFlags.updating and re-enables the Refresh
 * button. Every view lookup goes through listener.fragment.view with null checks, because the
 * fragment may have lost its view before a callback runs.
 */
package callfilter.app.ui.status

import android.content.Context
import android.widget.Button
import android.widget.TextView
import app.telecom.CallFlags
import app.telecom.ZipExtractor
import callfilter.app.R
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The update RefreshClickListener launches: downloads the database zip, unzips it
 * into filesDir/zzdata/, stores its size and date in prefs "Main" and shows the result.
 */
class UpdateCoroutine(
    private val listener: RefreshClickListener,
    private val url: String,
    private val path: String,
    private val name: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val fragment = listener.fragment
        // The application context is captured here because the callbacks still need filesDir and
        // the prefs after the fragment has been detached, and requireContext would then throw.
        val context = fragment.requireContext().applicationContext

        PRDownloader.download(url, path, name)
            .build()
            .setOnProgressListener { progress ->
                showStatus(context.getString(R.string.sAutoUpdateLoading) + " " + progress.currentBytes * 100 / progress.totalBytes + " %")
            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    File(context.filesDir, "zzdata").mkdirs()
                    ZipExtractor().unzip(path, name, context.filesDir.toString() + "/zzdata/")
                    File(path + name).delete()

                    var dbSize = 0
                    // If counter.dat is missing or its text is not an integer, dbSize stays 0.
                    // That 0 is still written to the prefs, and the line below then reports the
                    // update as failed.
                    try { dbSize = File(context.filesDir, "zzdata/counter.dat").readText().toInt() } catch (e: Exception) {}
                    context.getSharedPreferences("Main", Context.MODE_PRIVATE).edit()
                        .putInt("dbSize", dbSize)
                        .putString("dbUpdateDate", SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date()))
                        .apply()

                    finish(if (dbSize != 0) R.string.sStatusUpdateCompleted else R.string.sStatusErrorWhileUpdatinf)
                    // Statistics are only refreshed while the fragment still has a view.
                    if (fragment.view != null) fragment.refreshStatistics()
                }

                override fun onError(error: Error?) {
                    finish(R.string.sStatusCouldNotConnect)
                }
            })
    }

    private fun showStatus(text: String) {
        listener.fragment.view?.findViewById<TextView>(R.id.textUpdateStatus)?.text = text
    }

    private fun finish(message: Int) {
        // The flag is cleared before any view is touched, so it is reset even when the fragment
        // has no context or view left.
        CallFlags.updating = false
        listener.fragment.context?.let { showStatus(it.getString(message)) }
        listener.fragment.view?.findViewById<Button>(R.id.buttonRefresh)?.isEnabled = true
        listener.fragment.view?.findViewById<Button>(R.id.buttonRefresh)?.isClickable = true
    }
}
