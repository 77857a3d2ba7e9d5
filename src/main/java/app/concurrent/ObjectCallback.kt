/*
 * A single-method callback that receives one value of any type, possibly null.
 */
package app.concurrent

fun interface ObjectCallback {
    fun accept(value: Any?)
}
