package app.concurrent

import g.c.a.c.b.b

object SemaphoreConfig {
    @JvmField
    val DEFAULT_VALUE = 0

    init {
        // The looked-up values are not kept
        b.z1("kotlinx.coroutines.semaphore.maxSpinCycles", 100, 0, 0, 12, null)
        b.z1("kotlinx.coroutines.semaphore.segmentSize", 16, 0, 0, 12, null)
    }
}
