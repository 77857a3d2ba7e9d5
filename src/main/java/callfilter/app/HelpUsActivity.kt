package callfilter.app

import android.widget.Button
import android.os.Bundle
import app.review.ReviewLauncher
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * "Help us": two-page help and a button that asks Google Play for the in-app review.
 */
class HelpUsActivity : HelpDefaultApp10(R.layout.activity_help_us) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<Button>(R.id.buttonReview).setOnClickListener {
            val manager = ReviewManagerFactory.create(this)
            manager.requestReviewFlow().addOnCompleteListener(ReviewLauncher(this, manager))
        }
    }
}
