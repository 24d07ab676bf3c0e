package core

import app.bridge.DispatchHolder
import flow.DataFlow
import flow.FlowSink
import handlers.PendingCallback
import platform.CallResult
import plugin.ShareHandler
import sharing.ShareCallbackState

typealias SourceFlow = DataFlow

interface ErrorHandler {
    suspend fun handle(sink: FlowSink, cause: Throwable)
}

class CallbackWrapper(private val target: Any?, private val kind: Int) {
    fun reply(answer: Any?) {
        when (kind) {
            // The framework's reply: its "handled" goes on to the target.
            7 -> (target as CallbackWrapper).reply((answer as Map<*, *>)["handled"] as Boolean)
            else -> (target as PendingCallback).complete(answer as Boolean)
        }
    }
}

class ReplyForwarder(private val holder: Any?, private val result: Any?, private val kind: Int) {
    // Answers the call if it still waits; the state then waits for the next call.
    fun reply(outcome: Any?) {
        val state = (holder as DispatchHolder).second as ShareCallbackState
        if (state.callback !== result) return
        state.callback = null
        state.waiting.set(true)
        (result as CallResult).success(outcome)
    }
}

class SuspendTask(
    private val first: Any?, private val second: Any?, private val third: Any?, continuation: Any?,
    private val kind: Int
) : suspend (Any?, Any?) -> Any? {
    override suspend fun invoke(receiver: Any?, value: Any?): Any? = when (kind) {
        // Shares the call's arguments and hands the outcome to the forwarder.
        5 -> (second as ReplyForwarder).reply((first as ShareHandler).share(third as Map<*, *>))
        // A transform block, given the collector and the value.
        else -> (first as suspend (Any?, Any?) -> Any?)(receiver, value)
    }
}
