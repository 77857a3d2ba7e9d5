/*
 * A stateless singleton that logs the exception of a failed Play Core task, using the Callfilter
 * tag.
 */
package app.review

import android.util.Log
import com.google.android.play.core.tasks.OnFailureListener

internal object ReviewFailureLogger : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Log.d("Callfilter", "In-app review request failed, reason=$exception")
    }

}
