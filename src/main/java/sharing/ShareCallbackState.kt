/*
 * Holds the call that is waiting for a share answer, and whether the state is free to accept a new
 * one.
 */
package sharing

import platform.CallResult
import java.util.concurrent.atomic.AtomicBoolean

class ShareCallbackState {
    @JvmField
    val waiting = AtomicBoolean(true)

    @JvmField
    var callback: CallResult? = null
}
