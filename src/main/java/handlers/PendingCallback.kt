package handlers

// One awaited answer: the first complete() gives it and ends the wait.
class PendingCallback {
    @JvmField
    var active = true

    @JvmField
    var value: Any? = null

    fun complete(answer: Boolean) {
        if (!active) return
        active = false
        value = answer
    }
}
