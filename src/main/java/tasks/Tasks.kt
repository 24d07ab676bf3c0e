/*
 * A task that completes once, with an error, and then tells its listeners. A listener added before
 * completion is stored, while one added after is called at once. Only the first trySetError takes
 * effect, and it calls the stored listeners outside the lock.
 */
package tasks

interface CompletionListener {
    fun onComplete(ref: TaskHandle)
}

class TaskHandle {
    // Set once; the task is complete from then on.
    @JvmField
    var error: Exception? = null

    internal val listeners = ArrayList<CompletionListener>()

    fun addListener(listener: CompletionListener) {
        synchronized(this) {
            if (error == null) {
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
            if (task.error != null) return false
            task.error = e
        }
        task.listeners.forEach { it.onComplete(task) }
        return true
    }
}
