/*
 * Coroutine helpers. They launch a block with default context and start when none are given, check
 * for cancellation, and give a scope that passes its completion on to a caller's continuation.
 * Sockets are protected through a VPN service.
 */
package jobs

import android.net.VpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object Jobs {
    /**
     * A null context means the empty one and a null start means DEFAULT; the block receives the
     * new coroutine as its first argument and null as its second.
     */
    fun launchDefault(
        scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: suspend (Any?, Any?) -> Any?,
        defaults: Int
    ): Job = scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT) { block(this, null) }

    fun ensureActive(context: CoroutineContext) = context.ensureActive()
}

// The scope a combine runs in, with the caller's context; its end resumes the caller.
class ScopedCoroutine(override val context: CoroutineContext, private val continuation: Continuation<Any?>, kind: Int) :
    CoroutineScope, Continuation<Any?> {
    override val coroutineContext get() = context

    override fun resumeWith(result: Result<Any?>) = continuation.resumeWith(result)
}

class SocketProtector(private val service: VpnService) {
    fun protectSocket(socket: Int) = service.protect(socket)
}
