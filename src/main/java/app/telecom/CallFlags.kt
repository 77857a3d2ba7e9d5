/*
 * Holds a single global mutable flag, updating, which starts as false.
 */
package app.telecom

object CallFlags {
    var updating = false
}
