/*
 * Holds the camera backend entries, each under its own key.
 */
package backends

import camera.CameraBackendEntry

class CameraBackendRegistry(@JvmField val backends: Map<*, CameraBackendEntry>)
