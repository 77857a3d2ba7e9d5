/*
 * Lets the user pick one of six negative categories for a phone number and forwards the choice to
 * addReview_final with type "1". Each button gets its own NegativeChoiceListener, which holds a
 * button index and this activity. On click, the listener maps the index to a category number and
 * calls openFinalForm, which copies the incoming phone extra into the new intent.
 */
package callfilter.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class addReview_negative : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_review_negative)
        setSupportActionBar(findViewById(R.id.toolbar))
        val toolbarP: Toolbar = findViewById(R.id.toolbar)
        delegate.setSupportActionBar(toolbarP)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        
        val notificationManager = (this.getSystemService(
                Context.NOTIFICATION_SERVICE
        ) as NotificationManager)
        // Opening this screen removes any notification with id 33 from the status bar.
        notificationManager.cancel(33)


        // Add all listeners
        findViewById<Button>(R.id.button2).setOnClickListener(NegativeChoiceListener(0, this))
        findViewById<Button>(R.id.button3).setOnClickListener(NegativeChoiceListener(1, this))
        findViewById<Button>(R.id.button5).setOnClickListener(NegativeChoiceListener(2, this))
        findViewById<Button>(R.id.button6).setOnClickListener(NegativeChoiceListener(3, this))
        findViewById<Button>(R.id.button7).setOnClickListener(NegativeChoiceListener(4, this))
        findViewById<Button>(R.id.button4).setOnClickListener(NegativeChoiceListener(5, this))
    }

    /**
     * Button order and category numbers differ: index 0 sends category 2, 1 sends 1, 2 sends 5, 3
     * sends 4, 4 sends 3 and 5 sends 8.
     */
    class NegativeChoiceListener(private val index: Int, private val owner: addReview_negative) : View.OnClickListener {
        override fun onClick(view: View) {
            when (index) {
                0 -> owner.openFinalForm(2)
                1 -> owner.openFinalForm(1)
                2 -> owner.openFinalForm(5)
                3 -> owner.openFinalForm(4)
                4 -> owner.openFinalForm(3)
                5 -> owner.openFinalForm(8)
                else -> throw NullPointerException()
            }
        }

    }

    /**
     * The Up arrow closes only this screen, and the superclass result is still returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The phone is read from this activity's own intent before the local val shadows that name. If
     * it is absent, null is passed on and addReview_final substitutes "0".
     */
    fun openFinalForm(category: Int) {
        val phoneGet: String? = intent.getStringExtra("phone")
        val intent = Intent(this, addReview_final::class.java)
        intent.putExtra("category", category.toString())
        intent.putExtra("phone", phoneGet)
        intent.putExtra("type", "1")
        startActivity(intent)

    }

}
