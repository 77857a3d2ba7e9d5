package app.concurrent

/**
 * The system properties below are read once, when this object is first accessed.
 */
object SemaphoreConfig {
    @JvmField
    val DEFAULT_VALUE = 0

    init {
        // The looked-up values are not kept
        Integer.getInteger("kotlinx.coroutines.semaphore.maxSpinCycles", 100)
        Integer.getInteger("kotlinx.coroutines.semaphore.segmentSize", 16)
    }
}
