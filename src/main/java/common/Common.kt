package common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import camera.CameraBackendEntry
import core.CallbackWrapper
import events.EventSelector
import flow.DataFlow
import flow.FlowSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import processing.OutputSurface
import processing.SurfaceProcessor
import request.RequestHandler

interface Releasable {
    fun release()
}

// The channel to the framework, handed in by the host.
interface MessagePipe {
    fun send(message: Any?, reply: CallbackWrapper)
}

class BoundRunnable(private val first: Any?, private val second: Any?, private val kind: Int) : Runnable {
    override fun run() {
        (first as SurfaceProcessor).outputs.add(second as OutputSurface)
    }
}

// The non-null values of the flow.
class WrappedFlow(private val flow: DataFlow, private val kind: Int) : DataFlow {
    override suspend fun collect(collector: FlowSink) = flow.collect { if (it != null) collector.emit(it) }
}

class LaunchBlock(private val first: Any?, private val second: Any?, continuation: Any?, private val kind: Int) :
    suspend (CoroutineScope) -> Unit {
    constructor(first: Any?, continuation: Any?, kind: Int) : this(first, null, continuation, kind)

    override suspend fun invoke(scope: CoroutineScope) = when (kind) {
        // The broadcasts that the selector names, until the flow ends.
        1 -> {
            val producer = scope as ProducerScope<Any?>
            val context = second as Context
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    producer.trySend(intent)
                }
            }
            context.registerReceiver(receiver, (first as EventSelector).filter(), Context.RECEIVER_NOT_EXPORTED)
            producer.awaitClose { context.unregisterReceiver(receiver) }
        }

        // A backend's shutdown: waits for its cancelled scope's work to end.
        13 -> (first as CameraBackendEntry).backend.scope.coroutineContext.job.join()
        // Runs each request of the handler as a child of the scope.
        else -> (first as RequestHandler).requests.forEach { scope.launch { it() } }
    }
}
