package app.review

import android.util.Log
import g.c.a.d.a.j.b

internal object ReviewFailureLogger : b {

    override fun a(exception: Exception) {
        Log.d("Callfilter", "In-app review request failed, reason=$exception")
    }

}
