/*
 * Offers five positive categories for a phone number and forwards the choice to addReview_final
 * with type "5", mirroring the negative screen. Each button's PositiveChoiceListener maps its
 * index to a category and calls openFinalForm, which copies the phone extra forward.
 */
package callfilter.app

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class addReview_positive : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_review_positive)
        setSupportActionBar(findViewById(R.id.toolbar))
        val toolbarP: Toolbar = findViewById(R.id.toolbar)
        delegate.setSupportActionBar(toolbarP)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Add all listeners
        findViewById<Button>(R.id.button9).setOnClickListener(PositiveChoiceListener(0, this))
        findViewById<Button>(R.id.button10).setOnClickListener(PositiveChoiceListener(1, this))
        findViewById<Button>(R.id.button11).setOnClickListener(PositiveChoiceListener(2, this))
        findViewById<Button>(R.id.button12).setOnClickListener(PositiveChoiceListener(3, this))
        findViewById<Button>(R.id.button13).setOnClickListener(PositiveChoiceListener(4, this))

    }

    /**
     * Mapping: index 0 sends category 6, 1 sends 7, 2 sends 3, 3 sends 4 and 4 sends 8. Categories
     * 3, 4 and 8 also appear on the negative screen, and only the type, "5" here and "1" there,
     * separates them in typeData.
     */
    class PositiveChoiceListener(private val index: Int, private val owner: addReview_positive) : View.OnClickListener {
        override fun onClick(view: View) {
            when (index) {
                0 -> owner.openFinalForm(6)
                1 -> owner.openFinalForm(7)
                2 -> owner.openFinalForm(3)
                3 -> owner.openFinalForm(4)
                4 -> owner.openFinalForm(8)
                else -> throw NullPointerException()
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The phone is read from this activity's intent before the local intent shadows the name. A
     * missing phone travels on as null and becomes "0" in addReview_final.
     */
    fun openFinalForm(category: Int) {
        val phoneGet: String? = intent.getStringExtra("phone")
        val intent = Intent(this, addReview_final::class.java)
        intent.putExtra("category", category.toString())
        intent.putExtra("phone", phoneGet)
        intent.putExtra("type", "5")
        startActivity(intent)

    }

}
