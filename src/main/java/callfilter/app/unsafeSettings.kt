/*
 * Shows four settings switches and a button that opens cache management. Each switch is saved to
 * the private "Settings" preferences. onCreate first sets every switch from the stored values and
 * only then attaches a SwitchListener, whose index picks a companion save function, so restoring
 * the state triggers no saves. The expect-contacts setting needs READ_CONTACTS. Turning it on
 * without that permission starts a request, and onRequestPermissionsResult either saves true or
 * turns the switch back off. All view lookups go through findCachedView.
 */
package callfilter.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import callfilter.app.ui.CacheManagement
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.HashMap

class unsafeSettings : AppCompatActivity() {

    companion object {
        fun saveUseMasks(context: unsafeSettings, use: Boolean) {
            val appPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            appPreferences?.putBoolean("useMasks", use)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later read sees the new value.
            appPreferences?.apply()
        }

        fun saveNotAsk(context: unsafeSettings, not: Boolean) {
            val appPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            appPreferences?.putBoolean("notAsk", not)
            appPreferences?.apply()
        }

        fun saveBlockHidden(context: unsafeSettings, block: Boolean) {
            val appPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
            appPreferences?.putBoolean("blockHiddenSet", block)
            appPreferences?.apply()
        }

        /**
         * Turning the setting off is saved at once. Turning it on is saved here only if
         * READ_CONTACTS is already granted. Otherwise a permission request is started and nothing
         * is saved until its result arrives.
         */
        fun setExpectContacts(context: unsafeSettings, expect: Boolean) {
            val appPreferences: SharedPreferences.Editor?

            if (!expect) {
                // The application context and the activity open the same app-wide "Settings" file.
                appPreferences = context.applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
                appPreferences?.putBoolean("expectContacts", expect)
                appPreferences?.apply()
            } else {
                if (ContextCompat.checkSelfPermission(context.applicationContext, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Both branches make the same request, so the rationale check does not change
                    // what happens.
                    if (context.shouldShowRequestPermissionRationale(
                            Manifest.permission.READ_CONTACTS)) {

                        // onRequestPermissionsResult does not check request code 62. It reads only
                        // the first grant result.
                        ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.READ_CONTACTS),
                            62
                        )

                    } else {

                        ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.READ_CONTACTS),
                            62
                        )

                    }

                } else {
                    appPreferences = context.applicationContext.getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()
                    appPreferences?.putBoolean("expectContacts", expect)
                    appPreferences?.apply()
                }
            }
        }
    }

    /**
     * findCachedView creates this map on first use. It maps a view id to the view found for it,
     * which may be null.
     */
    var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unsafe_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        delegate.setSupportActionBar(findViewById(R.id.toolbar))

        // With home-as-up enabled, the toolbar arrow sends android.R.id.home, which
        // onOptionsItemSelected handles.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val appPreferences: SharedPreferences? =
            applicationContext
                ?.getSharedPreferences("Settings", Context.MODE_PRIVATE)

        // A missing key reads as false, so on first launch every switch stays off. Only stored
        // true values change a switch.
        if (appPreferences?.getBoolean("useMasks", false) == true) {
            (findCachedView(R.id.switchUseMasks) as SwitchMaterial).isChecked = true
        }

        if (appPreferences?.getBoolean("expectContacts", false) == true) {
            (findCachedView(R.id.blockAllExpectContacts) as SwitchMaterial).isChecked = true
        }

        if (appPreferences?.getBoolean("blockHiddenSet", false) == true) {
            (findCachedView(R.id.blockHidden) as SwitchMaterial).isChecked = true
        }

        if (appPreferences?.getBoolean("notAsk", false) == true) {
            (findCachedView(R.id.notAskNotification) as SwitchMaterial).isChecked = true
        }

        (findCachedView(R.id.switchUseMasks) as SwitchMaterial)
            .setOnCheckedChangeListener(SwitchListener(0, this))

        (findCachedView(R.id.notAskNotification) as SwitchMaterial)
            .setOnCheckedChangeListener(SwitchListener(1, this))

        (findCachedView(R.id.blockHidden) as SwitchMaterial)
            .setOnCheckedChangeListener(SwitchListener(2, this))

        (findCachedView(R.id.blockAllExpectContacts) as SwitchMaterial)
            .setOnCheckedChangeListener(SwitchListener(3, this))

        (findCachedView(R.id.button36) as Button)
            .setOnClickListener(object : View.OnClickListener {

                // Opens CacheManagement on top of this screen, which stays on the back stack.
                override fun onClick(view: View) {
                    val intentCache = Intent(this@unsafeSettings, CacheManagement::class.java)
                    startActivity(intentCache)
                }

            })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // finish closes this screen. The result of super is still returned.
            android.R.id.home -> {finish()}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Handles the answer to the READ_CONTACTS request made by setExpectContacts. An empty
     * grantResults, as when the request is interrupted, counts as denied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // The permission is checked again before an editor is made. If it is not granted, the
            // editor is null and the safe calls below skip the save.
            val editor: SharedPreferences.Editor? =
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED)

                    getSharedPreferences("Settings", Context.MODE_PRIVATE)
                        ?.edit()

                else null

            editor?.putBoolean("expectContacts", true)
            editor?.apply()

        } else {
            Toast.makeText(
                this,
                getString(R.string.sAccessToContactsNotGranted),
                Toast.LENGTH_SHORT
            ).show()

            (findCachedView(R.id.blockAllExpectContacts) as SwitchMaterial).isChecked = false
        }
    }

    // Looks a view up once and keeps it for later calls
    fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()

        // A null entry, whether the id was never cached or the view was not found, leads to
        // another findViewById call. An id missing from the layout is therefore looked up on every
        // call.
        var view = viewCache!![id]

        if (view == null) {
            view = findViewById(id)

            viewCache!![id] = view
        }

        return view
    }

}
