// Stand-ins for two CameraX quirk classes (CameraX is not served here); only their class literals are used.
package androidx.camera.core.internal.compat.quirk

class ImageCaptureFailedForSpecificCombinationQuirk

class PreviewGreenTintQuirk
