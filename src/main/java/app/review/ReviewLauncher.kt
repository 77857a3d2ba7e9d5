/*
 * Receives the result of a review-info request. On success it starts the in-app review flow in the
 * given activity and attaches the shared failure and completion loggers to the flow's task. On
 * failure it only logs the request's exception.
 */
package app.review

import android.util.Log
import callfilter.app.HelpUsActivity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.google.android.play.core.tasks.TaskExecutors

internal class ReviewLauncher(
    private val activity: HelpUsActivity,
    private val reviewManager: ReviewManager
) : OnCompleteListener<ReviewInfo> {

    override fun onComplete(request: Task<ReviewInfo>) {
        if (request.isSuccessful) {
            // The result is read only after the isSuccessful check, because the failed branch has
            // no ReviewInfo to use.
            val reviewInfo = request.result

            // Opens the review dialog; its result completes the task below
            val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
            // Both listeners run on the main thread. A failed flow is logged twice, once with its
            // reason by ReviewFailureLogger and once as failed by ReviewCompleteLogger.
            val executor = TaskExecutors.MAIN_THREAD

            flow.addOnFailureListener(executor, ReviewFailureLogger)
            flow.addOnCompleteListener(executor, ReviewCompleteLogger)
        } else {
            // There was some problem, log or handle the error code.
            Log.d("Callfilter", "In-app review request failed (2), reason=${request.exception}")
        }
    }

}
