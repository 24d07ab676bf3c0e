package tasks

interface CompletionListener {
    fun onComplete(ref: TaskHandle)
}

class TaskHandle {
    @JvmField
    var error: Exception? = null

    @JvmField
    var complete = false

    internal val listeners = ArrayList<CompletionListener>()

    fun addListener(listener: CompletionListener) {
        synchronized(this) {
            if (!complete) {
                listeners.add(listener)
                return
            }
        }
        listener.onComplete(this)
    }
}

class CompletionSource {
    @JvmField
    val task = TaskHandle()

    fun trySetError(e: Exception): Boolean {
        synchronized(task) {
            if (task.complete) return false
            task.error = e
            task.complete = true
        }
        task.listeners.forEach { it.onComplete(task) }
        return true
    }
}
