package futures

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

interface FutureListener {
    fun handleRequest(request: Any?)

    fun onSurfaceFailure(tr: Throwable)
}

object MetadataMapper {
    // A future of the same result that a cancel does not carry back to the source.
    fun wrap(future: CompletableFuture<*>): CompletableFuture<Any?> = future.thenApply { it }
}

class TaskRequest(
    @JvmField val futures: List<CompletableFuture<*>>, @JvmField val allMustSucceed: Boolean,
    @JvmField val executor: Executor
)
