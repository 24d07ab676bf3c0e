/*
 * A sink that stores each emitted value as the camera controller's current state, replacing the
 * previous one.
 */
package observers

import camera.CameraController
import flow.FlowSink

class StateObserver(private val target: Any?, private val kind: Int) : FlowSink {
    override suspend fun emit(value: Any?) {
        (target as CameraController).state = value
    }
}
