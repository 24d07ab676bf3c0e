/*
 * Flow building blocks over untyped values. There are sinks that forward, filter, map or throw, a
 * helper that runs a completion action while keeping the original failure, and one that separates
 * upstream failures from the sink's own. A forwarding sink either hands each value on or ends
 * collection with an abort exception that records itself as owner.
 */
package flow

import completion.CompletionAction
import conditions.ItemCondition
import core.SuspendTask
import flowimpl.CollectionAbortedException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import transforms.Combiner
import transforms.Mapper

typealias DataFlow = Flow<Any?>
typealias FlowSink = FlowCollector<Any?>
typealias UpstreamFlow = DataFlow
typealias ChainedFlow = DataFlow

/**
 * Fails on the first emit with the stored error, so the upstream stops at its first value.
 */
class ThrowingSink(private val error: Throwable) : FlowSink {
    override suspend fun emit(value: Any?) = throw error
}

object FlowOps {
    suspend fun invokeSafely(sink: FlowSink, action: CompletionAction, cause: Throwable?) {
        try {
            action.runAction(sink, cause)
        } catch (e: Throwable) {
            // The original cause is kept as suppressed on the new failure; nothing is added when
            // the action rethrows the cause itself, since a throwable cannot suppress itself.
            if (cause != null && cause !== e) e.addSuppressed(cause)
            throw e
        }
    }

    // Returns the upstream's failure; the sink's failures and cancellation are rethrown.
    suspend fun catchErrors(upstream: DataFlow, sink: FlowSink): Throwable? {
        var downstream: Throwable? = null
        try {
            upstream.collect { value ->
                try {
                    sink.emit(value)
                } catch (e: Throwable) {
                    // Recording the sink's own exception lets the outer catch tell it apart from
                    // an upstream one.
                    downstream = e
                    throw e
                }
            }
        } catch (e: Throwable) {
            // Also rethrown once the coroutine is no longer active, so a cancellation is never
            // returned as an upstream failure.
            if (e === downstream || !currentCoroutineContext().isActive) throw e
            return e
        }
        return null
    }
}

// Kind 0 takes values while the condition holds, 2 transforms them, 3 maps them.
class ForwardingSink(private val first: Any?, private val second: Any?, private val kind: Int) : FlowSink {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> if ((first as ItemCondition).test(value)) {
                (second as FlowSink).emit(value)
            } else {
                throw CollectionAbortedException(this)
            }

            2 -> (second as SuspendTask).invoke(first, value)
            else -> (first as FlowSink).emit((second as Mapper).map(value))
        }
    }
}

/**
 * Emits the combiner's result for each array of latest values, including a null result.
 */
class CombineTransform(continuation: Any?, private val combiner: Combiner) : suspend (FlowSink, Array<Any?>) -> Unit {
    override suspend fun invoke(sink: FlowSink, values: Array<Any?>) = sink.emit(combiner.combine(values))
}
