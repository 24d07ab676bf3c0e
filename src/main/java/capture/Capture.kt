/*
 * Provides a capture session that can be handed out before the real session exists, plus a holder
 * for one untyped capture value. The wrapper needs its target assigned first; after that, each
 * call and property read goes straight to it.
 */
package capture

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.view.Surface

// Hands each member on to the session set later.
class CaptureSessionWrapper : CameraCaptureSession() {
    /**
     * Must be set before any forwarded member is used; until then every member throws.
     */
    @JvmField
    var session: CameraCaptureSession? = null

    /**
     * The !! makes each call fail with a NullPointerException while no session is set, rather than
     * doing nothing.
     */
    private val s get() = session!!

    override fun getDevice() = s.device
    override fun prepare(surface: Surface) = s.prepare(surface)
    override fun prepare(maxCount: Int, surface: Surface) = s.prepare(maxCount, surface)
    override fun tearDown(surface: Surface) = s.tearDown(surface)
    override fun finalizeOutputConfigurations(configs: List<OutputConfiguration>) = s.finalizeOutputConfigurations(configs)
    override fun capture(r: CaptureRequest, c: CaptureCallback?, h: Handler?) = s.capture(r, c, h)
    override fun captureBurst(r: List<CaptureRequest>, c: CaptureCallback?, h: Handler?) = s.captureBurst(r, c, h)
    override fun setRepeatingRequest(r: CaptureRequest, c: CaptureCallback?, h: Handler?) = s.setRepeatingRequest(r, c, h)
    override fun setRepeatingBurst(r: List<CaptureRequest>, c: CaptureCallback?, h: Handler?) = s.setRepeatingBurst(r, c, h)
    override fun stopRepeating() = s.stopRepeating()
    override fun abortCaptures() = s.abortCaptures()
    override fun isReprocessable() = s.isReprocessable
    override fun getInputSurface() = s.inputSurface
    override fun close() = s.close()
}

/**
 * Holds one value of any type, null until set.
 */
class CaptureState {
    @JvmField
    var value: Any? = null
}
