/*
 * Robolectric tests that invoke SuspendFunction2 with a kind number and a captured object, then
 * check the effects on that object: camera sessions, handles and controllers, cleanup guards,
 * backend scopes, result holders, the quick-settings tile and broadcast-driven service flows. The
 * run helper blocks until the call ends. The start helper launches it undispatched in the test's
 * scope, so it runs up to its first suspension before start returns. A test can then inspect
 * intermediate state and later release the call. The closed list records cleaner and callback
 * activity.
 */
package app.camera.task

import android.content.Intent
import android.os.Looper.getMainLooper
import android.service.quicksettings.Tile
import app.bridge.DispatchHolder
import backends.CameraBackendRegistry
import camera.*
import channel.MethodResult
import cleanup.CameraCleaner
import com.follow.clash.TileService
import com.follow.clash.service.VpnService
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import lifecycle.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import request.RequestHandler
import resources.CloseablePair
import service.*
import session.*
import throttle.ThrottleStrategy
import transforms.Mapper
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class SuspendFunction2Test {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 creates a new instance for each test, so this list starts empty in every test.
     */
    private val closed = ArrayList<Any>()
    /**
     * Its single closeable appends "closed", so closed.size counts how often this cleaner has run.
     */
    private val cleaner = CameraCleaner(mutableListOf(AutoCloseable { closed.add("closed") }))

    private fun run(kind: Int, captured: Any?) = runBlocking { SuspendFunction2(kind, captured).invoke(null) }

    /**
     * UNDISPATCHED runs the body at once on the caller's thread until it first suspends, so
     * effects made before that point are visible as soon as start returns.
     */
    private fun CoroutineScope.start(kind: Int, captured: Any?) =
        async(start = CoroutineStart.UNDISPATCHED) { SuspendFunction2(kind, captured).invoke(null) }

    /**
     * Runs the tasks queued on Robolectric's main looper; posted work and broadcast delivery
     * happen only when this is called.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    @Test
    fun closingASessionStopsItOnce() = runBlocking {
        // A pending job, a current config and inUse = 1 keep the manager busy, so a close cannot
        // complete at once.
        val manager = SurfaceManagerState(cleaner).apply { pending = Job(); current = "config"; inUse = 1 }
        val session = CameraSession(SessionResource(ResourceOwner(Job())), MutableStateFlow(manager))
        val closes = listOf(start(2, session), start(2, session))
        // Although close was called twice, pending must be cancelled, current cleared and the
        // cleaner run exactly once.
        assertTrue(manager.pending!!.isCancelled && manager.current == null && closed.size == 1)
        assertTrue(ShadowLog.getLogsForTag("CXCP").any { it.msg == "UseCaseSurfaceManager is already stopping!" })
        // Both closes stay suspended while inUse is still 1.
        assertFalse(closes.any { it.isCompleted })
        manager.inUse = 0
        // Dropping inUse to 0 and flushing the state lets both suspended closes finish; without
        // this, awaitAll would never return.
        manager.flushState()
        closes.awaitAll()
        // Makes runBlocking yield Unit, because JUnit 4 accepts only test methods that return
        // void.
        Unit
    }

    @Test
    fun gathersEveryFutureInOrderWithNullForAFailure() {
        val failed = CompletableDeferred<Any?>().apply { completeExceptionally(IOException()) }
        // Results keep entry order, and the failed deferred gives null in its slot rather than
        // failing the whole call.
        assertEquals(listOf("a", null), run(3, listOf(CameraInfoEntry(CompletableDeferred("a")), CameraInfoEntry(failed))))
    }

    @Test
    fun cameraStatesAreFollowed() = runBlocking {
        val states = MutableStateFlow<CameraState>(CameraStateChange)
        val closer = CameraCloser(CameraHandle(states) {}, CloseSignal())
        val waiting = start(9, closer)
        // While the state is only CameraStateChange, the onClosed signal has not fired.
        assertFalse(closer.onClosed.fired.isCompleted)
        // An error state is expected to end the waiting call and fire onClosed.
        states.value = CameraStateError("gone")
        waiting.await()
        assertTrue(closer.onClosed.fired.isCompleted)
        val controller = CameraController(flowOf("opening", "open"))
        run(10, controller)
        // The controller is expected to hold the last state its flow emitted.
        assertEquals("open", controller.state)
    }

    @Test
    fun openResultFollowsTheSettledState() {
        // Each open gets a fresh handle whose release callback adds "released" to closed.
        fun open(vararg states: CameraState) = run(12, CameraHandle(states.asFlow()) { closed.add("released") }) as OpenResult
        assertEquals(2, open(CameraStateUnknown, CameraStateChange).kind)
        assertEquals(listOf("err", "info"), listOf(open(CameraStateError("err")).error, open(CameraStateClosing("info")).error))
        // Only two "released" markers appear across the three opens.
        assertEquals(listOf("released", "released"), closed)
    }

    @Test
    fun releasesWaitAndCleanUp() {
        val started = System.nanoTime()
        run(11, DelayedRelease(CompletableDeferred(Unit)))
        // The release must take at least two seconds (2_000_000_000 ns) of wall-clock time.
        assertTrue(System.nanoTime() - started >= 2_000_000_000)
        val guard = LifecycleGuard(cleaner).apply { count = 1; handle = "h" }
        run(17, guard)
        // With count 1 the guard neither cleans nor marks itself closed.
        assertTrue(closed.isEmpty() && !guard.closed)
        guard.count = 0
        run(17, guard)
        // With count 0 the guard cleans once, marks itself closed and clears its handle.
        assertTrue(closed.size == 1 && guard.closed && guard.handle == null)
        run(13, CameraCleaner(mutableListOf(AutoCloseable { closed.add("cleaned") })))
        val job = Job()
        run(18, CloseablePair(null, job))
        // Index 0 holds the guard's "closed", so "cleaned" from the second cleaner sits at index
        // 1; the pair's job must be cancelled.
        assertTrue(closed[1] == "cleaned" && job.isCancelled)
    }

    @Test
    fun shutsDownEveryBackend() = runBlocking {
        val backendScope = CoroutineScope(Job())
        val work = backendScope.launch { awaitCancellation() }
        val entry = CameraBackendEntry(ScopeHolder(backendScope), ScopeHolder(this))
        SuspendFunction2(99, CameraBackendRegistry(mapOf("a" to entry))).invoke(null)
        // The backend's own scope is cancelled and its work has fully completed.
        assertTrue(work.isCancelled && work.isCompleted)
        // An empty registry must complete without throwing.
        SuspendFunction2(99, CameraBackendRegistry(emptyMap<Any, CameraBackendEntry>())).invoke(null)
        Unit
    }

    @Test
    fun resultsRequestsAndFlows() = runBlocking {
        val holder = ResultHolder()
        val first = start(0, holder)
        // The started call is suspended until a result appears; setting success resumes it with 5.
        holder.results.value = Result.success(5)
        assertEquals(5, first.await())
        holder.results.value = Result.failure<Any>(IOException())
        // A failure result is rethrown to the caller as its IOException.
        assertTrue(runCatching { run(0, holder) }.exceptionOrNull() is IOException)
        val seen = ArrayList<Any?>()
        run(5, DispatchHolder(flowOf(1, 2), object : Mapper {
            override suspend fun map(value: Any?) = seen.add(value)
        }, 24, false))
        // The first request delays 10 ms, so 4 is added before 3, which shows the requests are not
        // run one after another in list order.
        run(14, RequestHandler(listOf({ delay(10); seen.add(3) }, { seen.add(4) })))
        // The contents of seen are read first, then 7 and 8 returned by the two runs are appended.
        assertEquals(listOf(1, 2, 4, 3, 7, 8), seen + run(15, suspend { 7 }) + run(16, CompletableDeferred(8)))
        // The call receives the flow's collector; take(2) cancels it after two Unit values, and
        // the 2500 ms timeout fails the test if fewer arrive.
        assertEquals(listOf(Unit, Unit), withTimeout(2500) { flow<Unit> { SuspendFunction2(6, this).invoke(this) }.take(2).toList() })
    }

    @Test
    fun tileFollowsTheServiceWhileListeningAndSettingsLoad() {
        val tile = Robolectric.setupService(TileService::class.java)
        tile.onStartListening()
        idle()
        // A freshly listening tile starts inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        ServiceEvents.events.value = true
        idle()
        tile.onStopListening()
        ServiceEvents.events.value = false
        idle()
        // The tile stays ACTIVE after false is set, because it stopped listening before the
        // change.
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // Commits mode = "rule" so the settings load can read it.
        SettingsStore.preferences = app.getSharedPreferences("settings", 0).apply { edit().putString("mode", "rule").commit() }
        run(4, object : MethodResult {
            override fun success(value: Any?) { closed.add(value to SettingsStore.values["mode"]) }
        })
        // success receives true, and the store already holds the loaded "rule" when it is called.
        assertEquals(listOf(true to "rule"), closed)
    }

    @Test
    fun serviceFlowsFollowBroadcastsUntilCancelled() = runBlocking {
        val service = Robolectric.setupService(VpnService::class.java)
        val state = ServiceState(service)
        val holder = TileServiceHolder(service)
        suspend fun send(vararg actions: String) {
            actions.forEach { app.sendBroadcast(Intent(it)) }
            idle()
            delay(50)
        }
        ThrottleStrategy.updates.value = "1 kB/s"
        val jobs = listOf(start(7, holder), start(8, state))
        // Waits more than a second before checking that both flows have taken their first values.
        delay(1200)
        assertEquals(listOf("1 kB/s", false), listOf(holder.current, state.current))
        send(Intent.ACTION_SCREEN_OFF, Intent.ACTION_POWER_CONNECTED)
        ThrottleStrategy.updates.value = "2 kB/s"
        delay(50)
        // After screen-off and power-connected broadcasts, the holder keeps "1 kB/s" despite the
        // update, while the service state turns true.
        assertEquals(listOf("1 kB/s", true), listOf(holder.current, state.current))
        send(Intent.ACTION_SCREEN_ON)
        // Turning the screen back on lets the held update through.
        assertEquals("2 kB/s", holder.current)
        jobs.forEach { it.cancelAndJoin() }
        // Cancelling both calls unregisters their broadcast receivers.
        assertFalse(listOf(Intent.ACTION_SCREEN_ON, Intent.ACTION_POWER_CONNECTED).any { shadowOf(app).hasReceiverForIntent(Intent(it)) })
    }
}
