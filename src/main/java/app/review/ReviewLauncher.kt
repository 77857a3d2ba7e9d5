package app.review

import android.content.Intent
import android.util.Log
import callfilter.app.HelpUsActivity
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import com.google.android.play.core.review.ReviewInfo
import g.c.a.d.a.j.a
import g.c.a.d.a.j.f_2
import g.c.a.d.a.j.m_2
import g.c.a.d.a.j.p

internal class ReviewLauncher(
    private val activity: HelpUsActivity,
    private val reviewManager: g.c.a.d.a.g.a
) : a<ReviewInfo> {

    override fun a(request: p<ReviewInfo>) {
        if (request.g()) {
            val reviewInfo = request.f()

            // Opens the review dialog; its result completes the task below
            val intent = Intent(activity, PlayCoreDialogWrapperActivity::class.java)
            intent.putExtra("confirmation_intent", reviewInfo.a())
            intent.putExtra("window_flags", activity.window.decorView.windowSystemUiVisibility)
            val completion = m_2<Void>()
            intent.putExtra("result_receiver", com.google.android.play.core.review.b(reviewManager.b, completion))
            activity.startActivity(intent)

            val flow = completion.a
            val executor = g.c.a.d.a.j.d_2.a

            flow.b(executor, ReviewFailureLogger)
            flow.b.a(f_2(executor, ReviewCompleteLogger))
            flow.d()
        } else {
            // There was some problem, log or handle the error code.
            Log.d("Callfilter", "In-app review request failed (2), reason=${request.e()}")
        }
    }

}
