/*
 * Pieces for combining flows and guarding emissions. These are an abort exception that records
 * which sink ended collection, a sink that refuses emissions from another job or after release,
 * and a block that runs a combine transform over several flows into one sink.
 */
package flowimpl

import flow.CombineTransform
import flow.DataFlow
import flow.FlowSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.combineTransform
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * As a CancellationException it ends collection without counting as a failure, and the owner lets
 * the thrower recognise its own abort.
 */
class CollectionAbortedException(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")

// Refuses values emitted from another coroutine, or after release.
class ContextCheckingSink(private val sink: FlowSink, private val context: CoroutineContext) : FlowSink {
    private var released = false

    override suspend fun emit(value: Any?) {
        // Job identity is compared, so an emission from a child coroutine fails too, even on the
        // same thread.
        check(!released && currentCoroutineContext()[Job] === context[Job]) {
            "Flow invariant is violated: emission from another coroutine is detected"
        }
        sink.emit(value)
    }

    fun release() {
        released = true
    }
}

class CombineBlock(
    private val flows: Array<DataFlow>, private val transform: CombineTransform, private val sink: FlowSink,
    continuation: Any?
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        combineTransform<Any?, Any?>(flows.asList()) { transform(this, it) }.collect(sink)
}
