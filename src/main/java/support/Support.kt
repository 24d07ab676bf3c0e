/*
 * Logging, formatting and coroutine helpers for the camera code: log gates by tag and level, a
 * target bitmask shown as names, an undispatched coroutine start, an executor for the default
 * dispatcher, and a runner that waits on a set of futures and gathers their results.
 */
package support

import android.util.Log
import futures.TaskRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.future.await
import listeners.CallbackSet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

object CameraLog {
    fun debug(tag: String, msg: String) = Log.d(tag, msg)

    fun warn(tag: String, msg: String, tr: Throwable) = Log.w(tag, msg, tr)
}

object LogGate {
    fun enabled(tag: String) = Log.isLoggable(tag, Log.DEBUG)

    fun isEnabled() = Log.isLoggable("CXCP", Log.WARN)
}

object Holders {
    fun wrap(callbacks: List<*>) = CallbackSet(callbacks)
}

object TargetFormat {
    private val names = mapOf(1 to "PREVIEW", 2 to "VIDEO_CAPTURE", 4 to "IMAGE_CAPTURE")

    /**
     * Names come in map order for each bit that is set; for example, 5 gives
     * "PREVIEW|IMAGE_CAPTURE", and bits with no name are dropped.
     */
    fun describe(targets: Int) = names.filterKeys { targets and it != 0 }.values.joinToString("|")
}

object CoroutineStarts {
    // Gives the block's result, or COROUTINE_SUSPENDED.
    fun startUndispatched(completion: Continuation<Any?>, flag: Boolean, receiver: CoroutineScope,
                          block: suspend CoroutineScope.() -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(receiver, completion)
}

object AppDispatchers {
    fun executor(): Executor = Dispatchers.Default.asExecutor()
}

object TaskRunner {
    suspend fun run(request: TaskRequest): List<Any?> {
        val futures = request.futures
        // allOf completes once every future has finished; a failed future then becomes null unless
        // all must succeed, in which case join rethrows its failure.
        return CompletableFuture.allOf(*futures.toTypedArray()).handleAsync({ _, _ ->
            futures.map { if (it.isCompletedExceptionally && !request.allMustSucceed) null else it.join() }
        }, request.executor).await()
    }
}
