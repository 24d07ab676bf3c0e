package session

import common.Releasable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.Closeable
import java.util.concurrent.locks.ReentrantLock

class CameraSession(@JvmField val resource: SessionResource, @JvmField val state: MutableStateFlow<Any?>)

class ResourceOwner(private val job: Job) {
    fun isActive() = job.isActive
}

class SessionResource(@JvmField val owner: ResourceOwner) {
    private val lock = ReentrantLock()

    // Waits until no one holds the resource; closing the token frees it again.
    fun acquire(): Closeable {
        lock.lock()
        return Closeable { lock.unlock() }
    }
}

class SurfaceManagerState(@JvmField val cleaner: Releasable) {
    @JvmField
    val lock = Any()

    @JvmField
    var stopping: CompletableDeferred<Unit>? = null

    @JvmField
    var pending: Job? = null

    @JvmField
    var current: Any? = null

    // The surfaces still in use.
    @JvmField
    var inUse = 0

    // Finishes the stop in progress once no surface is in use.
    fun flushState() {
        if (inUse == 0) stopping?.complete(Unit)
    }
}
