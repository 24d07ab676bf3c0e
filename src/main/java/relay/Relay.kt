/*
 * Collectors wait for the first value given to onResult and emit it; later values are ignored.
 */
package relay

import flow.FlowSink
import kotlinx.coroutines.CompletableDeferred

class Relay {
    private val result = CompletableDeferred<Any?>()

    fun onResult(value: Any?) {
        result.complete(value)
    }

    suspend fun collect(sink: FlowSink) = sink.emit(result.await())
}
