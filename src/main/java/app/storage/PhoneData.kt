/*
 * Holds one call's display data. timestamp stays null unless the object is read back by
 * listRecentCalls.
 */
package app.storage

data class PhoneData(
    var phone: String,
    val date: String,
    var company: String,
    var type: String,
    var typeData: String,
    var timestamp: String? = null
)
