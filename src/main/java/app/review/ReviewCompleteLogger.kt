/*
 * A single shared listener that logs whether a Play Core task with no result value finished
 * successfully, using the Callfilter log tag.
 */
package app.review

import android.util.Log
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

internal object ReviewCompleteLogger : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            Log.d("Callfilter", "In-app review request success")
        } else {
            Log.d("Callfilter", "In-app review request failed")
        }
    }

}
