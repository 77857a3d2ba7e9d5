package app.storage

internal data class BwItemClass(val phone: String, val type: Int, var name: String, val comment: String? = null)
