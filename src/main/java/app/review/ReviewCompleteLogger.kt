package app.review

import android.util.Log
import g.c.a.d.a.j.a
import g.c.a.d.a.j.p

internal object ReviewCompleteLogger : a<Void> {

    override fun a(task: p<Void>) {
        if (task.g()) {
            Log.d("Callfilter", "In-app review request success")
        } else {
            Log.d("Callfilter", "In-app review request failed")
        }
    }

}
