/*
 * One black- or white-list entry: number, list type, name, optional comment.
 */
package app.storage

data class BwItem(val phone: String, val type: Int, var name: String, val comment: String? = null)
