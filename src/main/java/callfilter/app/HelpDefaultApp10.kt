/*
 * Shows a help layout chosen through the constructor, by default the Android 10 page, with the
 * toolbar as action bar and an up arrow that closes the screen; HelpUsActivity reuses it with its
 * own layout.
 */
package callfilter.app

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * Two-page help on making CallFilter the call-screening app (Android 10+).
 */
open class HelpDefaultApp10(private val layout: Int = R.layout.activity_help_default_app10) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
