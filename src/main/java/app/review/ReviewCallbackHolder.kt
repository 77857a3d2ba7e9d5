package app.review

import e.q.u.c_2
import j.l.a.a

internal class ReviewCallbackHolder(
    private val callback: a<*>
) : c_2.b
