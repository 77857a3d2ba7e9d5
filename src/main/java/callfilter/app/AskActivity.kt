/*
 * Shows a question about the phone number passed in the "phone" extra and wires five buttons to
 * AnswerClickListener with action codes 0 to 4. Opening the screen also cancels notification 33.
 * openActivityWithPhone forwards the same phone extra to whatever activity class the listener
 * chooses.
 */
package callfilter.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class AskActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Clearing the notification here means it goes away once the user has reached this screen.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(33)

        val callFrom = intent.getStringExtra("phone")
        // Without a phone extra the question text keeps its layout default, and the buttons are
        // still wired.
        if (callFrom != null) {
            val question =
                String.format(getString(R.string.sAskQuestion), callFrom)
            val txt = findViewById<TextView>(R.id.textViewQuestionText)
            txt.text = question
        }

        // Button order maps to action codes: 16 to 0, 17 to 1, 18 to 2, 19 to 3 and 20 to 4.
        val btn1 = findViewById<Button>(R.id.button16)
        btn1.setOnClickListener(AnswerClickListener(0, this))
        val btn2 = findViewById<Button>(R.id.button17)
        btn2.setOnClickListener(AnswerClickListener(1, this))
        val btn3 = findViewById<Button>(R.id.button18)
        btn3.setOnClickListener(AnswerClickListener(2, this))
        val btn4 = findViewById<Button>(R.id.button19)
        btn4.setOnClickListener(AnswerClickListener(3, this))
        val btn5 = findViewById<Button>(R.id.button20)
        btn5.setOnClickListener(AnswerClickListener(4, this))
    }

    /**
     * Only the runtime class of appActivity is used to build the intent. The instance itself is
     * never started or kept.
     */
    fun openActivityWithPhone(appActivity: AppCompatActivity) {
        // The local intent below shadows the activity's own intent, so the phone is read first.
        val callFrom = intent.getStringExtra("phone")
        val intent = Intent(this@AskActivity, appActivity::class.java)
        intent.putExtra("phone", callFrom)

        startActivity(intent)

    }
}
