/*
 * Runs one of several unrelated suspend bodies, chosen by the integer kind, and casts the captured
 * constructor value to whatever type that body needs. The bodies cover camera session teardown,
 * waiting on camera state flows, collecting service and tile event flows, backend shutdown, and
 * small await or cancel helpers. Bodies that change a shared object do so inside that object's own
 * lock and leave slow steps, such as awaiting or releasing, until after the lock is dropped.
 * Pairing a kind with a captured value of the wrong type fails at the cast with a
 * ClassCastException.
 */
package app.camera.task

import android.util.Log
import backends.CameraBackendRegistry
import camera.CameraCloser
import camera.CameraController
import camera.CameraHandle
import camera.CameraStateChange
import camera.CameraStateClosing
import camera.CameraStateError
import camera.CameraStateUnknown
import camera.DelayedRelease
import camera.OpenResult
import channel.MethodResult
import cleanup.CameraCleaner
import com.follow.clash.TileService
import common.LaunchBlock
import common.WrappedFlow
import errors.ErrorReporter
import events.EventSelector
import app.bridge.DispatchHolder
import futures.MetadataMapper
import futures.TaskRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import lifecycle.CameraInfoEntry
import lifecycle.LifecycleGuard
import observers.StateObserver
import request.RequestHandler
import resources.CloseablePair
import service.ServiceFlow
import service.ServiceFlowMapper
import service.ServiceState
import service.TileServiceHolder
import session.CameraSession
import session.SurfaceManagerState
import support.AppDispatchers
import support.LogGate
import support.TaskRunner
import throttle.ThrottleStrategy
import ticker.ThrottledFlow

// Merged suspend bodies under a single continuation holder; kind selects the body,
// captured is the value that body works on.
class SuspendFunction2(private val kind: Int, private var captured: Any?) : suspend (Any?) -> Any? {

  /**
   * Only kind 6 reads input, as the collector it emits into; every other kind ignores it.
   */
  override suspend fun invoke(input: Any?): Any? {
    return when (kind) {
      0 -> {
        // First result of the holder's flow, rethrowing a failure.
        val holder = captured as ResultHolder
        (WrappedFlow(holder.results, 2).first() as Result<*>).getOrThrow()
      }
      1 -> {
        val service = captured as TileService
        // prepare is called before events is read; collect then suspends until that flow ends,
        // passing each event to a collector bound to the service.
        ServiceEvents.prepare()
        ServiceEvents.events.collect(EventCollector(service, 0))
      }
      2 -> {
        val session = captured as CameraSession
        if (LogGate.enabled("CXCP")) Log.d("CXCP", "Closing $session")
        val resource = session.resource
        // The resource is acquired and closed only while its owner is still active.
        if (resource.owner.isActive()) {
          resource.acquire().close()
        }
        val manager = session.state.value as SurfaceManagerState
        // The stopping check and assignment share manager.lock, so concurrent closes share one
        // deferred: the first caller tears the manager down and later callers reuse the existing
        // job.
        val stopping = synchronized(manager.lock) {
          val existing = manager.stopping
          if (existing != null) {
            if (LogGate.isEnabled()) Log.w("CXCP", "UseCaseSurfaceManager is already stopping!")
            existing
          } else {
            // The teardown steps and the new stopping job are set together, and flushState runs
            // before the lock is released.
            manager.pending?.cancel()
            manager.cleaner.release()
            manager.current = null
            val job = CompletableDeferred<Unit>()
            manager.stopping = job
            manager.flushState()
            job
          }
        }
        // The await happens outside the lock, so the code that completes the job is never blocked
        // by this caller holding it.
        stopping.await()
        Unit
      }
      3 -> {
        val entries = captured as List<CameraInfoEntry>
        val futures = entries.map { MetadataMapper.wrap(it.toFuture()) }
        // Each entry is turned into a wrapped future, and the futures go to TaskRunner as a new
        // list with the app executor.
        TaskRunner.run(TaskRequest(ArrayList(futures), false, AppDispatchers.executor()))
      }
      4 -> {
        SettingsStore.load()
        (captured as MethodResult).success(true)
        Unit
      }
      5 -> {
        (captured as DispatchHolder).collect()
        Unit
      }
      6 -> {
        // Ticks once a second, forever.
        val collector = input as FlowCollector<Unit>
        while (true) {
          delay(1000L)
          collector.emit(Unit)
        }
      }
      7 -> {
        val holder = captured as TileServiceHolder
        // Service events start with a ServiceBlock and are combined with the one-second ticker and
        // ThrottleStrategy.updates through the mapper.
        val events = callbackFlow<Any?>(LaunchBlock(EventSelector(5), holder.service, null, 1))
        val updates = ServiceFlow(events)
        val started = updates.onStart(ServiceBlock(holder, null, 13))
        val ticker = ThrottledFlow(SuspendFunction2(6, null))
        val mapper = ServiceFlowMapper(4, null)
        val combined = DispatchHolder(arrayOf(ticker, ThrottleStrategy.updates, started), mapper, 20, false)
        // distinctUntilChanged passes only changed combined values, so a tick that yields the same
        // value is not collected again.
        WrappedFlow(combined, 2).distinctUntilChanged().collect(EventCollector(holder, 1))
        Unit
      }
      8 -> {
        val state = captured as ServiceState
        val events = callbackFlow<Any?>(LaunchBlock(EventSelector(6), state.service, null, 1))
        val mapped = DispatchHolder(events, state, 24, false)
        val started = mapped.onStart(ServiceBlock(state, null, 14))
        started.collect(EventCollector(state, 2))
        Unit
      }
      9 -> {
        val closer = captured as CameraCloser
        closer.camera.states.first(StatePredicate(2, null, 4))
        // onClosed fires only after a state matching the predicate arrives.
        closer.onClosed.fire()
        Unit
      }
      10 -> {
        val controller = captured as CameraController
        controller.stateUpdates.collect(StateObserver(controller, 2))
        Unit
      }
      11 -> {
        val release = captured as DelayedRelease
        release.pendingTask.await()
        // After the pending task completes, the body waits a further 2000 ms before returning.
        delay(2000L)
        Unit
      }
      12 -> {
        // Waits for a settled camera state and maps it to an open result.
        val camera = captured as CameraHandle
        // Every branch except CameraStateChange releases the camera, so only a successful result
        // keeps the handle, and an unknown state yields null after being reported.
        when (val state = camera.states.first(StatePredicate(2, null, 6))) {
          is CameraStateChange -> OpenResult(camera, null, 2)
          is CameraStateError -> { camera.release(); OpenResult(null, state.error, 1) }
          is CameraStateClosing -> { camera.release(); OpenResult(null, state.info, 1) }
          is CameraStateUnknown -> { camera.release(); ErrorReporter.report(state, "Unexpected CameraState: "); null }
        }
      }
      13 -> {
        CameraCleaner.run(captured as CameraCleaner)
        Unit
      }
      14 -> {
        val handler = captured as RequestHandler
        // coroutineScope returns only after every child started by the block has finished.
        coroutineScope(LaunchBlock(handler, null, 16))
        Unit
      }
      15 -> (captured as suspend () -> Any?)()
      // await returns the deferred's value or rethrows its failure.
      16 -> (captured as Deferred<*>).await()
      17 -> {
        delay(1000L)
        val guard = captured as LifecycleGuard
        synchronized(guard.lock) {
          // After the one-second wait, the body does nothing if the count was raised or the guard
          // was already closed; because closed is tested and set under the lock, this body
          // releases any given guard at most once.
          if (guard.closed || guard.count != 0) return Unit
          guard.handle = null
          guard.closed = true
        }
        guard.releasable.release()
        Unit
      }
      18 -> {
        val pair = captured as CloseablePair
        pair.first?.cancel()
        pair.second?.cancel()
        Unit
      }
      else -> {
        val registry = captured as CameraBackendRegistry
        Log.d("CXCP", "CameraBackends#shutdown")
        val backends = registry.backends
        val shutdowns = ArrayList<Deferred<*>>(backends.size)
        for (entry in backends.entries) {
          val backend = entry.value
          Log.d("CXCP", "Camera2Backend#shutdownAsync")
          // Each backend's scope is cancelled at once, and its shutdown block starts
          // asynchronously on the resource scope, so all shutdowns run side by side.
          backend.backend.scope.cancel()
          shutdowns.add(backend.resource.scope.async(block = LaunchBlock(backend, null, 13)))
        }
        // awaitAll waits for every shutdown and throws if one fails; with no backends it returns
        // immediately.
        shutdowns.awaitAll()
        Unit
      }
    }
  }
}
