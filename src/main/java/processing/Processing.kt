/*
 * A surface processor runs work on its executor and holds the output surfaces it has been given.
 * The runnables add a surface to a processor, forward an event map to a holder's current emitter,
 * or close a surface. Surface closing is only a flag that the processing code can check.
 */
package processing

import app.bridge.DispatchHolder
import channel.EventEmitter
import dualprocessing.DualSurfaceProcessor
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class OutputSurface {
    @JvmField
    var closed = false

    fun close() {
        closed = true
    }
}

open class SurfaceProcessor(private val executor: Executor) {
    @JvmField
    val released = AtomicBoolean()

    @JvmField
    val outputs = ArrayList<OutputSurface>()

    /**
     * When the executor refuses the task, the fallback runs at once on the calling thread instead.
     */
    fun execute(task: Runnable, onFailure: Runnable) {
        try {
            executor.execute(task)
        } catch (e: RejectedExecutionException) {
            onFailure.run()
        }
    }
}

class ProcessorTask(private val first: Any?, private val second: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> (first as DualSurfaceProcessor).outputs.add(second as OutputSurface)
            // Sends the map to the holder's current emitter, if it has one.
            else -> ((first as DispatchHolder).first as EventEmitter?)?.success(second)
        }
    }
}

class SurfaceCloser(private val target: Any?, private val kind: Int) : Runnable {
    override fun run() = (target as OutputSurface).close()
}

class OutputConfig(@JvmField val targets: Int)
