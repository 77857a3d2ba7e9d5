/*
 * A single-method callback that takes no argument and returns nothing.
 */
package app.concurrent

fun interface VoidCallback {
    fun run()
}
