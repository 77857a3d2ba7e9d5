package app.review

import h.a.f.c_2
import j.l.a.l_2

class FunctionConsumer(
    private val function: l_2
) : c_2 {

    override fun d(value: Any?) {
        function.t(value)
    }

}
