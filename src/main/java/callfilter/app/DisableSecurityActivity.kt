/*
 * Lets the user switch protection off for 1, 4 or 12 hours by storing an end time under "disable"
 * in the "Settings" preferences, then closes the screen.
 */
package callfilter.app

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class DisableSecurityActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disable_security)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.buttonDisable1).setOnClickListener { disableFor(1) }
        findViewById<Button>(R.id.buttonDisable2).setOnClickListener { disableFor(4) }
        findViewById<Button>(R.id.buttonDisable3).setOnClickListener { disableFor(12) }
    }

    // Protection stays off until now + the chosen hours
    fun disableFor(hours: Int) {
        // The Long literal makes the product a Long in milliseconds: disableFor(4) stores now +
        // 14,400,000 ms, and apply writes it asynchronously.
        getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
            .putLong("disable", System.currentTimeMillis() + hours * 3600000L)
            .apply()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow closes this screen and returns to whichever screen opened it.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
