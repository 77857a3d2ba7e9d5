/*
 * Shows and edits the app's call-filter settings, all kept in the private "Settings" shared
 * preferences. onViewCreated reads the stored flags into the switches, then wires each control.
 * Switches write through the companion helpers, list buttons open BlackList with a type code, and
 * the security button toggles the "disable" timestamp that isSecurityDisabled reads. The cache
 * button cancels and reschedules the periodic AutoUpdateService job under one fixed job id.
 */
package callfilter.app.ui.settings

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import callfilter.app.BlackList
import callfilter.app.DisableSecurityActivity
import callfilter.app.HelpUsActivity
import callfilter.app.R
import callfilter.app.services.AutoUpdateService
import callfilter.app.unsafeSettings

import com.google.android.material.switchmaterial.SwitchMaterial

import app.settings.vm.SettingsViewModel

class SettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val viewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The switches are set from stored values before their listeners are attached, so filling them
     * in does not write the same values back to preferences.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val settings: SharedPreferences? = activity?.applicationContext?.getSharedPreferences(
            "Settings",
            Context.MODE_PRIVATE
        )
        // A missing key counts as on (default true), but if the activity or its preferences are
        // unavailable the result is false and the switch stays off.
        val notifIfBlock: Boolean = settings?.getBoolean("notifyIfBlocking", true) ?: false
        if (notifIfBlock) {
            requireView().findViewById<SwitchMaterial>(R.id.switchNotifyIfBlock).isChecked = true
        }

        if (settings?.getBoolean("ignoreContacts", false) == true) {
            requireView().findViewById<SwitchMaterial>(R.id.switchIgnoreContacts).isChecked = true
        }

        // Both buttons open the same list screen; only the type code differs, 1 for the black list
        // and 2 for the white list.
        requireView().findViewById<Button>(R.id.blackListButton).setOnClickListener { openList(this, 1) }
        requireView().findViewById<Button>(R.id.whiteListButton).setOnClickListener { openList(this, 2) }
        // The label starts as the layout's text and becomes the turn-on text only while a disable
        // time in the future is stored.
        if(isSecurityDisabled()) {
            requireView().findViewById<Button>(R.id.button26).text = getString(R.string.sSettingsTurnOnSec)
        }
        requireView().findViewById<TextView>(R.id.textView14).text = "0.95.2"
        // The button is disabled on tap and nothing here enables it again, so it stays off for the
        // life of this view.
        requireView().findViewById<Button>(R.id.buttonCache)?.setOnClickListener {
            requireView().findViewById<Button>(R.id.buttonCache).isEnabled = false
            (requireContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(89)
            var jobInfo = JobInfo.Builder(
                89,
                ComponentName(requireContext(), AutoUpdateService::class.java)
            )
            with(jobInfo) {
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                // 8 * 3600 * 1000 = 28,800,000 ms between runs.
                setPeriodic(8*3600*1000L) //8 часов
                // The estimated-bytes setter exists only from API 28 and the battery-not-low
                // constraint only from API 26, so each is guarded by an SDK check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    setEstimatedNetworkBytes(2409600L, 1L)
                }
                setPersisted(true)
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setRequiresBatteryNotLow(true)
                }

            }
            val jobScheduler = (requireContext().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)
            jobScheduler.schedule(jobInfo.build())
            Toast.makeText(requireContext(), getString(R.string.sSettingsCacheCleared), Toast.LENGTH_SHORT).show()
        }
        requireView().findViewById<Button>(R.id.button26).setOnClickListener {
            // The button toggles. If security is currently disabled it is turned back on here;
            // otherwise the disabling happens in a separate activity.
            if(isSecurityDisabled()) {
                context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()?.apply {
                    // Writing 0 makes isSecurityDisabled false at once, because the current time
                    // is always greater than 0.
                    putLong("disable", 0)
                    apply()
                }
                requireView().findViewById<Button>(R.id.button26).text = getString(R.string.sSettingsDisableSec)
                Toast.makeText(context, getString(R.string.sSettingsSecEnabledToast), Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Intent(context, DisableSecurityActivity::class.java))
            }
        }
        requireView().findViewById<Button>(R.id.button32).setOnClickListener {
            val intent = Intent(context, unsafeSettings::class.java)
            startActivity(intent)
        }

        requireView().findViewById<SwitchMaterial>(R.id.switchNotifyIfBlock).setOnCheckedChangeListener {
            _, isChecked ->
            setNotifyIfBlocking(this, isChecked)
        }

        requireView().findViewById<SwitchMaterial>(R.id.switchIgnoreContacts).setOnCheckedChangeListener {
                _, isChecked ->
            setIgnoreContacts(this, isChecked)
        }
        requireView().findViewById<TextView>(R.id.to4pda).setOnClickListener{
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.sSettingsSupportUrl))))
        }
        requireView().findViewById<Button>(R.id.button33).setOnClickListener {
            startActivity(Intent(context, HelpUsActivity::class.java))
        }
        requireView().findViewById<ImageButton>(R.id.imageButton3).setOnClickListener {
           try {
               startActivity(
                   Intent(
                       Intent.ACTION_VIEW,
                       Uri.parse("https://t.me/example_channel")
                   )
               )
           } catch (_: Exception) {
               Toast.makeText(requireContext(), getString(R.string.sSettingsTelegramNotFoundToast), Toast.LENGTH_SHORT).show()
           }
        }
    }

    /**
     * "disable" holds an epoch time in milliseconds until which security is off. For example, a
     * stored value of now + 60,000 reads as disabled for one minute and as enabled after that. A
     * missing key reads as 0, which means enabled.
     */
    fun isSecurityDisabled() : Boolean {
        val settings = context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
        val disableTime = settings?.getLong("disable", 0)
        // A null context yields a null value here, and that case reports security as enabled.
        return disableTime != null && disableTime > System.currentTimeMillis()
    }

    companion object {
        const val DEFAULT_VALUE = 0

        /**
         * The type code goes into the extras under "type" for BlackList to read.
         */
        fun openList(frgm: SettingsFragment, type: Int){
            val intent = Intent(frgm.context, BlackList::class.java)
            val bundle = Bundle()
            bundle.putInt("type", type)
            intent.putExtras(bundle)
            frgm.startActivity(intent)
        }

        /**
         * apply() saves asynchronously, so the switch state is stored without blocking the UI
         * thread.
         */
        fun setNotifyIfBlocking(frgm: SettingsFragment, value: Boolean) {
            val settings = frgm.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
            settings?.edit()?.apply {
                putBoolean("notifyIfBlocking", value)
                apply()
            }
        }

        /**
         * Turning the option off always saves false. Turning it on saves true only if
         * READ_CONTACTS is already granted.
         */
        fun setIgnoreContacts(frgm: SettingsFragment, value: Boolean) {
            if(value) {
                // Without the permission, both branches ask for it with request code 61 and store
                // nothing, so the switch shows on while the stored value is unchanged.
                if(ContextCompat.checkSelfPermission(frgm.requireContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    if (frgm.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                        //TODO: сказать что нужно разрешение
                        ActivityCompat.requestPermissions(frgm.requireActivity(), arrayOf(Manifest.permission.READ_CONTACTS), 61)
                    }
                    else {
                        ActivityCompat.requestPermissions(frgm.requireActivity(), arrayOf(Manifest.permission.READ_CONTACTS), 61)
                    }
                }
                else {
                    val settings = frgm.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                    settings?.edit()?.apply {
                        putBoolean("ignoreContacts", value)
                        apply()
                    }
                }
            } else {
                val settings = frgm.context?.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                settings?.edit()?.apply {
                    putBoolean("ignoreContacts", value)
                    apply()
                }
            }
        }

    }
}
