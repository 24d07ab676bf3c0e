/*
 * Holds a lazily made executor and the handler that handler() returns.
 */
package cameraexec

import android.os.Handler
import java.util.concurrent.Executor

class CameraExecutors(@JvmField val executor: Lazy<Executor>, private val handler: Handler) {
    fun handler() = handler
}
