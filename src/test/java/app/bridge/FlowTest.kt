/*
 * Tests DispatchHolder as a flow operator: each test builds a holder from an upstream DataFlow or
 * Relay, an action object and a kind number, collects it, and checks the values emitted, which
 * failures reach the caller and what the action was given. The two helpers capture a thrown
 * exception and build a threshold condition, so each assertion fits on one line.
 */
package app.bridge

import completion.CompletionAction
import conditions.ItemCondition
import core.*
import flow.*
import handlers.PendingCallback
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import relay.Relay
import transforms.*
import java.io.IOException

class FlowTest {
    /**
     * Runs the block to its end on a blocking coroutine and returns what it threw, or null if it
     * finished normally, so tests can check the exact exception object with assertSame.
     */
    private fun failure(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull() }

    /**
     * Passes while the Int value is strictly below limit; any non-Int value fails the cast with
     * ClassCastException.
     */
    private fun below(limit: Int) = object : ItemCondition {
        override suspend fun test(value: Any?) = (value as Int) < limit
    }

    @Test
    fun onCompletionRunsAfterTheRelayedResultOrWithTheFailure() = runBlocking {
        val relay = Relay()
        val pending = PendingCallback()
        // Delivering "v" through the callback holder puts it into the relay, and the next
        // assertion expects the callback to be inactive afterwards.
        DispatchHolder(pending, relay, 0, false).deliverResult("v")
        assertFalse(pending.active)
        val causes = ArrayList<Any?>()
        val action = object : CompletionAction {
            override suspend fun runAction(sink: FlowSink, cause: Throwable?) {
                causes.add(cause)
                sink.emit("done")
            }
        }
        // On normal completion the action runs after the relayed "v" with a null cause, and its
        // own "done" is emitted after it.
        assertEquals(listOf("v", "done"), DispatchHolder(relay, action, 16, false).toList())
        val boom = IllegalStateException()
        // The collector throws on "v"; the same object must reach the caller and also be passed to
        // the action as cause, so causes ends as [null, boom].
        assertSame(boom, failure { DispatchHolder(relay, action, 16, false).collect { if (it == "v") throw boom } })
        assertEquals(listOf(null, boom), causes)
        val elsewhere = object : CompletionAction {
            override suspend fun runAction(sink: FlowSink, cause: Throwable?) = withContext(Dispatchers.Default) { sink.emit(1) }
        }
        // The test expects emitting from inside withContext(Dispatchers.Default) to fail with
        // IllegalStateException.
        assertTrue(failure { DispatchHolder(relay, elsewhere, 16, false).collect {} } is IllegalStateException)
    }

    @Test
    fun catchHandsUpstreamFailuresToTheHandlerOnly() = runBlocking {
        // Upstream maps 1 to 10, then fails with IOException after that first emission.
        val upstream = DispatchHolder(flow { emit(1); throw IOException() }, object : Mapper {
            override suspend fun map(value: Any?) = (value as Int) * 10
        }, 24, false)
        val handler = object : ErrorHandler {
            override suspend fun handle(sink: FlowSink, cause: Throwable) = sink.emit(cause.javaClass.simpleName)
        }
        // The handler turns the upstream IOException into its simple class name, so 10 is followed
        // by "IOException".
        assertEquals(listOf(10, "IOException"), DispatchHolder(upstream, handler, 17, false).toList())
        val down = IllegalStateException()
        // A failure thrown by the downstream collector bypasses the handler and reaches the caller
        // unchanged.
        assertSame(down, failure { DispatchHolder(upstream, handler, 17, false).collect { throw down } })
    }

    @Test
    fun takeWhileEndsAtTheFirstValueThatFails() = runBlocking {
        // With limit 3 the value 3 fails, so collection stops; the trailing 1 is never seen even
        // though it would pass.
        assertEquals(listOf(1, 2), DispatchHolder(flowOf(1, 2, 3, 1), below(3), 18, false).toList())
        // The outer abort passes through the inner takeWhile.
        val inner = DispatchHolder(flowOf(1, 2, 3), below(3), 18, false)
        // Inner yields 1 and 2; the outer limit of 2 rejects 2, so only [1] arrives.
        assertEquals(listOf(1), DispatchHolder(inner, below(2), 18, false).toList())
    }

    @Test
    fun transformAndCombine() = runBlocking {
        // Casts the first argument to FlowSink and emits each value twice, so 1, 2 becomes 1, 1,
        // 2, 2.
        val twice: suspend (Any?, Any?) -> Any? = { sink, value -> (sink as FlowSink).emit(value); sink.emit(value) }
        assertEquals(listOf(1, 1, 2, 2), DispatchHolder(flowOf(1, 2), SuspendTask(twice, null, null, null, 0), 19, false).toList())
        val join = object : Combiner {
            override suspend fun combine(values: Array<Any?>) = values.joinToString("")
        }
        // The second flow emits only after a 1 ms delay; one combined value, "a1", is expected.
        val flows = arrayOf<DataFlow>(flowOf("a"), flow { delay(1); emit(1) })
        assertEquals(listOf("a1"), DispatchHolder(flows, join, 20, false).toList())
    }
}
