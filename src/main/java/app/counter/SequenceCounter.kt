package app.counter

import java.util.concurrent.atomic.AtomicLongFieldUpdater

class SequenceCounter {

    @Volatile
    private var number = 1L

    private companion object {
        init {
            // The updater is created once at class load; the instance itself is not kept
            AtomicLongFieldUpdater.newUpdater(SequenceCounter::class.java, "number")
        }
    }
}
