/*
 * Types for an opened camera device and the states it reports. A handle pairs the device with its
 * flow of states, and the sealed state types describe what that flow emits, from not yet opened
 * through opened to error and closing. A close signal is a one-shot deferred that waiters can
 * await, and a closer pairs a handle with its signal. Open results and backend entries carry the
 * handle or error and the coroutine scopes that own the work.
 */
package camera

import flow.DataFlow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow

class CameraCloser(@JvmField val camera: CameraHandle, @JvmField val onClosed: CloseSignal)

class CloseSignal {
    @JvmField
    val fired = CompletableDeferred<Unit>()

    /**
     * Completing an already completed deferred does nothing, so only the first fire is seen by
     * waiters.
     */
    fun fire() {
        fired.complete(Unit)
    }
}

class CameraController(@JvmField val stateUpdates: DataFlow) {
    @JvmField
    var state: Any? = null
}

class DelayedRelease(@JvmField val pendingTask: Deferred<*>)

// An opened camera device and its states; release() closes the device.
class CameraHandle(@JvmField val states: Flow<CameraState>, private val device: AutoCloseable) {
    fun release() = device.close()
}

sealed class CameraState

// Not opened yet.
data object CameraStateUnknown : CameraState()

// Opened.
data object CameraStateChange : CameraState()

class CameraStateError(@JvmField val error: Any?) : CameraState()

class CameraStateClosing(@JvmField val info: Any?) : CameraState()

class OpenResult(@JvmField val camera: CameraHandle?, @JvmField val error: Any?, @JvmField val kind: Int)

class CameraBackendEntry(@JvmField val backend: ScopeHolder, @JvmField val resource: ScopeHolder)

class ScopeHolder(@JvmField val scope: CoroutineScope)
