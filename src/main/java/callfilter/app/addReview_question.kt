/*
 * First choice in the review flow: two buttons send the user to the negative or the positive
 * category screen and pass the phone extra along unchanged. Both buttons use
 * QuestionChoiceListener, which tells them apart by the index given at setup.
 */
package callfilter.app

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class addReview_question : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_review_question)
        setSupportActionBar(findViewById(R.id.toolbar))
        val toolbarP: Toolbar = findViewById(R.id.toolbar)
        delegate.setSupportActionBar(toolbarP)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<Button>(R.id.button14).setOnClickListener(QuestionChoiceListener(0, this))
        findViewById<Button>(R.id.button15).setOnClickListener(QuestionChoiceListener(1, this))
    }

    /**
     * Index 0 (button14) opens addReview_negative and index 1 (button15) opens addReview_positive.
     * The phone is read from the owner's intent at click time, so a null phone is forwarded as
     * null.
     */
    class QuestionChoiceListener(val index: Int, private val owner: addReview_question) : View.OnClickListener {
        override fun onClick(view: View) {
            val phoneGet: String? = owner.intent.getStringExtra("phone")
            when (index) {
                0 -> {
                    val intent = Intent(owner, addReview_negative::class.java)
                    intent.putExtra("phone", phoneGet)
                    owner.startActivity(intent)
                }
                1 -> {
                    val intent = Intent(owner, addReview_positive::class.java)
                    intent.putExtra("phone", phoneGet)
                    owner.startActivity(intent)
                }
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

}
