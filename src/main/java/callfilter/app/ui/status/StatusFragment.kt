/*
 * Shows whether call protection is active and lets the user refresh the number database.
 * onViewCreated checks status: below Android Q the app must be the default dialer, and from Q on
 * it must hold the call-screening role. It also shows a pause countdown from the "Settings"
 * preferences and fills the statistics through refreshStatistics. The refresh button downloads a
 * zip with PRDownloader, unpacks it into the zzdata folder, reads counter.dat as the database size
 * and stores that size with a timestamp in the "Main" preferences. The same preferences are then
 * shown again on the UI thread.
 */
package callfilter.app.ui.status

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.telecom.TelecomManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import callfilter.app.HelpDefaultApp10
import callfilter.app.HelpDefaultApp79
import callfilter.app.MainActivity
import callfilter.app.R
import app.status.vm.StatusViewModel
import app.telecom.CallFlags
import app.telecom.ZipExtractor
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.downloader.httpclient.DefaultHttpClient
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All view wiring happens in onViewCreated rather than onCreateView, because it relies on
 * requireView(), which only returns once onCreateView has handed back the inflated layout.
 */
class StatusFragment : Fragment() {

    private lateinit var statusViewModel: StatusViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        statusViewModel = ViewModelProvider(this).get(StatusViewModel::class.java)

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_status, container, false)


        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        var isAvailable = false

        //auf aktuelle statux prüfen
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {

            // The left side falls back to false when the activity or telecom service is missing,
            // and false never equals a package name, so status then counts as inactive.
            isAvailable = (activity?.applicationContext?.getSystemService(TelecomManager::class.java)?.defaultDialerPackage ?: false) == activity?.applicationContext?.packageName

        }
        else{

            val roleManager = activity?.applicationContext?.getSystemService(Context.ROLE_SERVICE) as RoleManager
            // From Q on, only the call-screening role decides the status; being the default dialer
            // plays no part here.
            isAvailable = roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)

        }

        // When active, both setup buttons are hidden and the green status image replaces the
        // disabled one; the inactive branch does the opposite.
        if(isAvailable) {

            requireView().findViewById<Button>(R.id.button21).visibility = View.INVISIBLE
            requireView().findViewById<Button>(R.id.button22).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.text_status).text = getString(R.string.sStatusSecOn)
            requireView().findViewById<ImageView>(R.id.imageStatus).visibility=View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imageStatusDisable).visibility=View.INVISIBLE
        }
        else
        {
            requireView().findViewById<Button>(R.id.button21).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.button22).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.imageStatus).visibility=View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.imageStatusDisable).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.text_status).text = getString(R.string.sStatusSecOff)
            // Only the inactive branch sets a text colour, so the active text keeps the colour
            // from the layout.
            requireView().findViewById<TextView>(R.id.text_status).setTextColor(Color.parseColor("#cf0000"))
        }

        //zurückstellen anzeigen
        val sharedPref = getContext()?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        // Holds a time in epoch milliseconds; with the default 0 it is always in the past, so the
        // countdown line is hidden.
        val disable = sharedPref?.getLong("disable", 0)


        if (disable != null) {

            if(disable>System.currentTimeMillis())
            {

                val diff =  disable - System.currentTimeMillis()

                // Worked example: diff = 5,400,000 ms gives 5400000/3600000 = 1 hour and
                // 5400000/60000 = 90, 90 % 60 = 30 minutes. The % 24 drops whole days, so 25 hours
                // left shows as 1 hour.
                val disableText =  getString(R.string.sStatusSecDisabledTimer) + " " + (diff/3600000 % 24) + " " + getString(R.string.sStatusHours) + " " + (diff/60000 % 60) + " " + getString(R.string.sStatusMins)

                requireView().findViewById<TextView>(R.id.textView12).text = disableText
                requireView().findViewById<TextView>(R.id.textView12).setTextColor(Color.RED)

            }

            else
            {

                // GONE also removes the line's space from the layout, not just its content.
                requireView().findViewById<TextView>(R.id.textView12).visibility = View.GONE

            }

        }

        // Needs the inflated view, so it runs here and again after each successful update.
        refreshStatistics()

        // Sets 20-second read and connect timeouts with the downloader's database turned off. It
        // is initialized on every view creation, before any refresh tap can start a download.
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(20000)
            .setConnectTimeout(20000)
            .setUserAgent("PRDownloader")
            .setHttpClient(DefaultHttpClient())
            .setDatabaseEnabled(false)
            .build()

        PRDownloader.initialize(getContext(), config)

        //Buttons
        requireView().findViewById<Button>(R.id.button21).setOnClickListener(){
            (activity as MainActivity).requestCallScreeningRole()
        }
        // Picks the help screen with the same Q split used by the status check, so the
        // instructions match the mechanism being checked.
        requireView().findViewById<Button>(R.id.button22).setOnClickListener(){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val intent = Intent(context, HelpDefaultApp79::class.java)
                startActivity(intent)

            } else {

                val intent = Intent(context, HelpDefaultApp10::class.java)
                startActivity(intent)

            }

        }
        // The button is disabled first so a second tap cannot start a parallel download. It is
        // enabled again only in the completion UI block or in onError.
        requireView().findViewById<Button>(R.id.buttonRefresh).setOnClickListener(){

            requireView().findViewById<Button>(R.id.buttonRefresh)?.setEnabled(false)
            requireView().findViewById<Button>(R.id.buttonRefresh)?.setClickable(false)

            requireView().findViewById<TextView>(R.id.textUpdateStatus)?.text = getString(R.string.sStatusSearchForUpdates)


            //Neue Version laden
            val zipUrl = ZipUrlHelper(context).getZipFile()
            val filename = ZipUrlHelper(context).getZipFileName()
            val dirPath = ZipUrlHelper(context).getDirPath()


            GlobalScope.launch {

                // These strings are read once, so the progress listener only has to concatenate
                // them on every update.
                val loadingText = getString(R.string.sAutoUpdateLoading)
                val ofText = getString(R.string.sAutoUpdateOf)
                val kbytesText = getString(R.string.sAutoUpdateKbytes)

                val version = 952


                val locale = Locale.getDefault().language + "-" + Locale.getDefault().country ?: "nn"

                val key = requireContext().getSharedPreferences("Security", Context.MODE_PRIVATE)?.getString("key","") ?: ""

                val localizeId = "$key--$locale"


                // For a German device in Germany this gives "CallFilter 952 K--de-DE", where K is
                // the stored "Security" key. Brand, model and API level are then appended in
                // parentheses.
                var userAgent = "CallFilter $version $localizeId"

                userAgent += " (" + android.os.Build.BRAND + " " + android.os.Build.MODEL + ", API " + android.os.Build.VERSION.SDK_INT + ")"

                val downloadId = PRDownloader.download(zipUrl, dirPath, filename)
                    .setUserAgent(userAgent)
                    .build()
                    .setOnStartOrResumeListener { }
                    .setOnPauseListener { }
                    .setOnProgressListener { progress ->

                        val progressPercent = progress.currentBytes * 100 / progress.totalBytes

                        // Worked example: 512,000 of 2,048,000 bytes gives 512000*100/2048000 =
                        // 25, shown as "25 % (500 of 2000 kB)" with the surrounding strings.
                        val txt = loadingText + " " + progressPercent + " % (" + (progress.currentBytes/1024) + " " + ofText + " " + (progress.totalBytes/1024) + " " + kbytesText + ")"

                        // getView() may be null if the user has left the screen mid-download, and
                        // then the update is silently skipped.
                        getView()?.findViewById<TextView>(R.id.textUpdateStatus)?.text = txt

                    }
                    .start(object : OnDownloadListener {


                        override fun onDownloadComplete() {

                            getView()?.findViewById<TextView>(R.id.textUpdateStatus)?.text = getString(R.string.sStatusDownloaded)

                            // Unzipping and file reads run in a new coroutine, off the callback.
                            // Every view change from it is posted back through runOnUiThread.
                            GlobalScope.launch {

                                var destinationPath = "" + context?.getFilesDir() +"/zzdata/"
                                var dir = File(context?.getFilesDir(), "zzdata")
                                // The target folder is created before unzipping, since extraction
                                // writes into it.
                                if (!dir.exists()) dir.mkdirs()

                                Log.d("Callfilter",dirPath + "/" + filename)
                                Log.d("Callfilter",destinationPath)
                                ZipExtractor().unzip(dirPath, filename, destinationPath)

                                // The downloaded archive is removed after extraction, only if a
                                // file exists at that path.
                                val downloadedFile = File(dirPath + filename)
                                if (downloadedFile.exists()) {
                                    downloadedFile.delete()
                                }


                                var dbSize = 0
                                try {
                                    // counter.dat must hold bare integer text. Any read or parse
                                    // failure, including trailing whitespace such as a newline,
                                    // leaves dbSize at 0 and shows the error text.
                                    dbSize = File("" + context?.getFilesDir()+"/zzdata/","counter.dat").readText(Charsets.UTF_8).toInt()
                                } catch (ex: Exception) {
                                    activity?.runOnUiThread {
                                        getView()?.findViewById<TextView>(R.id.textUpdateStatus)?.text = getString(R.string.sStatusErrorWhileUpdatinf)
                                    }
                                }

                                // The flag is cleared before the UI block runs, whether the size
                                // was read or not.
                                CallFlags.updating = false
                                activity?.runOnUiThread(java.lang.Runnable {
                                    // A size of 0 keeps the error message on screen. The 0 is
                                    // still saved below, so statistics then show the red
                                    // empty-database warning.
                                    if(dbSize!=0){
                                        getView()?.findViewById<TextView>(R.id.textUpdateStatus)?.text = getString(R.string.sStatusUpdateCompleted)
                                    }

                                    with (context?.getSharedPreferences("Main", Context.MODE_PRIVATE)?.edit()) {
                                        this?.putInt("dbSize", dbSize)
                                        // Stored as formatted text (day.month.year hours:minutes
                                        // in the default locale) and shown as is by
                                        // refreshStatistics.
                                        this?.putString("dbUpdateDate",SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date()))
                                        this?.apply()
                                    }

                                    //Anzeige aktualisieren
                                    if (getView() != null) refreshStatistics()

                                    //refresh button enable
                                    getView()?.findViewById<Button>(R.id.buttonRefresh)?.setEnabled(true)
                                    getView()?.findViewById<Button>(R.id.buttonRefresh)?.setClickable(true)
                                })
                            }

                        }

                        override fun onError(error: Error?) {

                            // On a failed download nothing is extracted or saved, so the stored
                            // size and date stay as they were.
                            CallFlags.updating = false

                            getView()?.findViewById<TextView>(R.id.textUpdateStatus)?.text = getString(R.string.sStatusCouldNotConnect)
                            getView()?.findViewById<Button>(R.id.buttonRefresh)?.setEnabled(true)
                            getView()?.findViewById<Button>(R.id.buttonRefresh)?.setClickable(true)

                        }


                    })

            }


        }


    }

    /**
     * Reads blockCounter, dbSize and dbUpdateDate from the "Main" preferences, each defaulting to
     * 0 or "0", and writes them into the statistics views. It is safe to call repeatedly.
     */
    fun refreshStatistics(){

        //Statistiken
        val mainPref = activity?.applicationContext?.getSharedPreferences("Main", Context.MODE_PRIVATE)

        val sBlocked = getString(R.string.callsBlocked) + " " + (mainPref?.getInt("blockCounter", 0) ?: 0)

        getView()?.findViewById<TextView>(R.id.blockedNums)?.text = sBlocked

        val dbSize = mainPref?.getInt("dbSize",0) ?:0
        val sDbSize = getString(R.string.dbSize) + " " + dbSize

        getView()?.findViewById<TextView>(R.id.dbSize)?.text=sDbSize

        //update Database view
        if(dbSize == 0){
            // An empty database turns the hint red. A nonzero size hides it with GONE, and nothing
            // in this class shows it again.
            requireView().findViewById<TextView>(R.id.textView13).setTextColor(Color.RED)
        }
        else
        {
            requireView().findViewById<TextView>(R.id.textView13).visibility = View.GONE
        }

        //Update date
        val sLastUpdate = getString(R.string.lastSync) + " " + (mainPref?.getString("dbUpdateDate","0") ?:0)

        getView()?.findViewById<TextView>(R.id.lastUpdate)?.text=sLastUpdate


    }

    companion object{

        const val DEFAULT_ZERO = 0

    }

}
