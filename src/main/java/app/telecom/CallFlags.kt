package app.telecom

object CallFlags {
    var enabled = false
}
