/*
 * findEntry returns status 0 with an empty who when no entry matches; otherwise it holds the
 * stored type and name.
 */
package app.storage

data class BwAnswer(val status: Int, val who: String)
