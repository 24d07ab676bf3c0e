/*
 * Builds the trace label for a camera id; for example, "0" gives "CameraId-0".
 */
package cameraapi

object TraceNames {
    fun forCamera(id: String) = "CameraId-$id"
}

class CameraConfig

class CameraOptions
