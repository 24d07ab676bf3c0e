/*
 * Exposes a deferred camera info as a CompletableFuture, and guards a releasable with a lock, a
 * closed flag, a user count and a handle.
 */
package lifecycle

import common.Releasable
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.future.asCompletableFuture

class CameraInfoEntry(private val info: Deferred<Any?>) {
    fun toFuture() = info.asCompletableFuture()
}

class LifecycleGuard(@JvmField val releasable: Releasable) {
    @JvmField
    val lock = Any()

    @JvmField
    var closed = false

    // The users that hold the guard.
    @JvmField
    var count = 0

    @JvmField
    var handle: Any? = null
}
