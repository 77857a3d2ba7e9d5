/*
 * Hosts the main screen: a navigation host whose controller drives both the action bar title and
 * the bottom navigation bar across the status, recent and settings destinations. It can ask the
 * system for the call-screening role, or on older versions to become the default dialer. It also
 * receives the contacts permission result, storing ignoreContacts when it is granted and unticking
 * the switch when it is not.
 */
package callfilter.app

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telecom.TelecomManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.switchmaterial.SwitchMaterial

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHost.navController
        // These three destinations are top-level, so none of them shows an up arrow in the action
        // bar.
        val appBarConfiguration = AppBarConfiguration(
            setOf(R.id.navigation_status, R.id.navigation_recent, R.id.navigation_settings)
        )
        setupActionBarWithNavController(navController, appBarConfiguration)
        findViewById<BottomNavigationView>(R.id.nav_view).setupWithNavController(navController)
    }

    fun requestCallScreeningRole() {
        // RoleManager exists only from API 29; below that the app asks to become the default
        // dialer instead, and both requests use request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(RoleManager::class.java)
            startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 1)
        } else {
            val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, packageName)
            startActivityForResult(intent, 1)
        }
    }

    // The answer to SettingsFragment.setIgnoreContacts' request (61), as unsafeSettings answers its own
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // requestCode is not checked, and only the first grant result counts; an empty array, as
        // when the request is cancelled, takes the denial branch.
        if (grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            getSharedPreferences("Settings", Context.MODE_PRIVATE)?.edit()?.apply {
                putBoolean("ignoreContacts", true)
                apply()
            }

        } else {
            Toast.makeText(
                this,
                getString(R.string.sAccessToContactsNotGranted),
                Toast.LENGTH_SHORT
            ).show()

            findViewById<SwitchMaterial>(R.id.switchIgnoreContacts).isChecked = false
        }
    }
}
