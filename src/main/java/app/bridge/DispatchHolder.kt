/*
 * Bundles many unrelated callbacks into one class. The constructor sets the kind field, and kind
 * decides what the two untyped slots first and second hold and which branch of a shared override
 * runs. Constructors either fill the slots with per-kind defaults or take them from the caller.
 * Each method then casts the slots to the types it needs, so a method works only on an instance
 * built for it. The roles include key-event forwarding, camera session and surface callbacks,
 * opening cameras, tunnel socket protection and owner lookup, share method calls,
 * completion-listener maps and several flow-collection variants.
 */
package app.bridge

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.Trace
import android.util.LongSparseArray
import android.util.SparseIntArray
import android.view.KeyEvent
import androidx.camera.core.internal.compat.quirk.ImageCaptureFailedForSpecificCombinationQuirk
import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk
import apierrors.StatusException
import availability.ApiAvailability
import calls.MethodInvocation
import cameraapi.CameraConfig
import cameraapi.CameraOptions
import cameraapi.TraceNames
import cameraexec.CameraExecutors
import capture.CaptureSessionWrapper
import capture.CaptureState
import channel.CallHandler
import channel.EventEmitter
import channel.Messenger
import channel.StreamListener
import com.follow.clash.core.Core
import com.follow.clash.core.TunInterface
import com.google.android.gms.common.api.Status
import common.BoundRunnable
import completion.CompletionAction
import conditions.ItemCondition
import core.CallbackWrapper
import core.ErrorHandler
import core.ReplyForwarder
import core.SourceFlow
import core.SuspendTask
import defaults.EmptyEntries
import defaults.EmptyItems
import defaults.EmptyState
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import dualprocessing.DualSurfaceProcessor
import errors.Failures
import events.EventStream
import flow.ChainedFlow
import flow.CombineTransform
import flow.DataFlow
import flow.FlowOps
import flow.FlowSink
import flow.ForwardingSink
import flow.ThrowingSink
import flow.UpstreamFlow
import flowimpl.CollectionAbortedException
import flowimpl.CombineBlock
import flowimpl.ContextCheckingSink
import futures.FutureListener
import handlers.PendingCallback
import holders.ValueHolder
import inject.InstanceProvider
import jobs.Jobs
import jobs.ScopedCoroutine
import jobs.SocketProtector
import keys.KeyEventResponder
import listeners.CallbackSet
import platform.CallResult
import platform.KeyEventSender
import plugin.ShareHandler
import processing.OutputConfig
import processing.OutputSurface
import processing.ProcessorTask
import processing.SurfaceCloser
import processing.SurfaceProcessor
import quirks.QuirkRegistry
import records.LabeledData
import refs.SharedReference
import relay.Relay
import scopes.HandlerScope
import sharing.ShareCallbackState
import store.StoreBackend
import store.StoreListener
import support.CameraLog
import support.CoroutineStarts
import support.Holders
import support.TargetFormat
import tasks.CompletionListener
import tasks.CompletionSource
import tasks.TaskHandle
import text.CharacterCombiner
import transforms.Combiner
import transforms.Mapper
import vpnbridge.ProcessResolver
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.util.Collections
import java.util.PriorityQueue
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Matcher
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Because first and second are cast differently by each method, calling a method on an instance of
 * the wrong kind fails with a ClassCastException or NullPointerException rather than doing
 * nothing.
 */
class DispatchHolder : CompletionListener, TunInterface, FutureListener, CallHandler, StreamListener, DataFlow,
    StoreListener, KeyEventResponder {

    // Selects which of the shared behaviours below this instance performs.
    @JvmField
    val kind: Int

    /**
     * Primary slot whose type depends on kind; for example it is a CharacterCombiner's sender for
     * kind 28 and a CaptureSessionWrapper for kind 8.
     */
    @JvmField
    var first: Any? = null

    /**
     * Secondary slot, also kind-dependent; getItems and addAnnotation fill it lazily when it is
     * still null.
     */
    @JvmField
    var second: Any? = null

    /**
     * Builds default slot contents for the given kind; any kind not listed falls through to two
     * synchronized weak maps.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            4 -> {
                // Looks up both quirks once at construction, so later changes to the registry are
                // not seen by this instance.
                first = QuirkRegistry.quirks.get(ImageCaptureFailedForSpecificCombinationQuirk::class.java)
                second = QuirkRegistry.quirks.get(PreviewGreenTintQuirk::class.java)
            }

            5 -> {
                first = SparseIntArray()
                second = ApiAvailability.instance
            }

            8 -> {
                first = CaptureSessionWrapper()
                second = Holders.wrap(EmptyState.INSTANCE)
            }

            // Kind 9 nests a fresh kind-8 holder, so it also owns its own CaptureSessionWrapper
            // and empty-state holder.
            9 -> {
                val captureState = CaptureState()
                captureState.value = Holders.wrap(EmptyState.INSTANCE)
                first = captureState
                second = DispatchHolder(8)
            }

            13 -> {
                first = ReentrantLock()
                second = LinkedHashMap<Any?, Any?>()
            }

            23 -> {
                first = EmptyItems.INSTANCE
                second = EmptyEntries.INSTANCE
            }

            // Kind 27 leaves both slots null.
            27 -> {}

            29 -> {
                first = LongSparseArray<Any?>()
                second = PriorityQueue<Any?>()
            }

            else -> {
                // The maps are synchronized wrappers, and notifyListeners copies them while
                // holding their lock so iteration runs over a snapshot; weak keys let entries
                // disappear once nothing else references them.
                first = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                second = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }
        }
    }

    constructor(first: Any?, second: Any?, kind: Int, flag: Boolean) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Argument order differs from the constructor above: second comes before first.
     */
    constructor(second: Any?, first: Any?, kind: Int) {
        this.kind = kind
        this.second = second
        this.first = first
    }

    constructor(sharePlugin: ShareHandler, shareState: ShareCallbackState) {
        kind = 11
        first = sharePlugin
        second = shareState
    }

    /**
     * Registers itself as the stream's listener, so setHandler and onCancel below receive the
     * emitter lifecycle for this channel.
     */
    constructor(messenger: Messenger) {
        kind = 14
        val eventStream = EventStream(messenger, "dev.steenbakker.mobile_scanner/scanner/event")
        second = eventStream
        eventStream.setListener(this)
    }

    constructor(keySender: KeyEventSender) {
        kind = 28
        second = CharacterCombiner()
        first = keySender
    }

    /**
     * Pairs the backend with a kind-13 holder, whose lock and LinkedHashMap serve as the shared
     * registry that onComplete removes entries from.
     */
    constructor(backend: StoreBackend) {
        kind = 21
        first = backend
        second = DispatchHolder(13)
    }

    constructor(config: CameraConfig, options: CameraOptions) {
        kind = 26
        first = config
        second = options
    }

    constructor(provider: InstanceProvider, executors: CameraExecutors) {
        kind = 25
        first = provider
        second = executors
    }

    constructor(message: String?) {
        kind = 22
        second = null
        first = message
    }

    constructor(matcher: Matcher, transcript: String?) {
        kind = 0
        first = matcher
    }

    /**
     * Only ACTION_DOWN and ACTION_UP are forwarded; any other action, such as ACTION_MULTIPLE, is
     * reported as unhandled at once and never reaches the combiner.
     */
    override fun dispatchKeyEvent(event: KeyEvent, handledCallback: PendingCallback) {
        val action = event.action
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            handledCallback.complete(false)
            return
        }
        // The combiner is fed every down and up event in order, so it can keep state across keys;
        // its result becomes the "character" field.
        val output = (second as CharacterCombiner).combine(event.unicodeChar)
        val isKeyUp = action != KeyEvent.ACTION_DOWN
        (first as KeyEventSender).channel.send(HashMap<String, Any>().apply {
            this.put("type", if (isKeyUp) "keyup" else "keydown")
            this.put("keymap", "android")
            this.put("flags", event.flags)
            // getUnicodeChar(0) gives the code point with no meta keys applied, while codePoint
            // below reflects the event's actual meta state.
            this.put("plainCodePoint", event.getUnicodeChar(0))
            this.put("codePoint", event.unicodeChar)
            this.put("keyCode", event.keyCode)
            this.put("scanCode", event.scanCode)
            this.put("metaState", event.metaState)
            this.put("character", output.toString())
            this.put("source", event.source)
            this.put("deviceId", event.deviceId)
            this.put("repeatCount", event.repeatCount)
        }, CallbackWrapper(CallbackWrapper(handledCallback, 18), 7))
    }

    /**
     * Returns the message in first with a snapshot of the annotation map in second; a null map
     * becomes the empty map, and the copy keeps later addAnnotation calls from changing an already
     * built payload.
     */
    fun buildPayload(): LabeledData {
        val message = first as String?
        val data: Map<*, *> = (second as HashMap<*, *>?)?.let { Collections.unmodifiableMap(HashMap<Any?, Any?>(it)) }
            ?: Collections.EMPTY_MAP
        return LabeledData(message, data)
    }

    /**
     * Creates the list once and caches it in second, so repeated calls return the same instance.
     */
    fun getItems(): List<*> {
        if (second == null) {
            second = BackedList(this, 0)
        }
        return second as BackedList
    }

    /**
     * Forwards the close to every registered StateCallback, always passing the wrapper held in
     * first as the session.
     */
    fun notifyClosed(session: String) {
        val listeners = (second as CallbackSet).callbacks as List<CameraCaptureSession.StateCallback>
        for (callback in listeners) {
            callback.onClosed(first as CaptureSessionWrapper)
        }
    }

    /**
     * Kind 10 reads the processor from a ValueHolder and every other kind reads it from a
     * SharedReference; both branches behave the same otherwise.
     */
    override fun handleRequest(request: Any?) {
        when (kind) {
            10 -> {
                val output = request as OutputSurface
                val processor = (second as ValueHolder).value as SurfaceProcessor
                // A released processor can no longer take work, so the output surface is closed
                // here at once.
                if (processor.released.get()) {
                    output.close()
                } else {
                    // The task is handed over together with a SurfaceCloser for the same output.
                    processor.execute(BoundRunnable(processor, output, 29), SurfaceCloser(output, 12))
                }
            }

            else -> {
                val output = request as OutputSurface
                val processor = (second as SharedReference).value as DualSurfaceProcessor
                if (processor.released.get()) {
                    output.close()
                } else {
                    processor.execute(ProcessorTask(processor, output, 3), SurfaceCloser(output, 12))
                }
            }
        }
    }

    fun notifyConfigureFailed(session: String) {
        val listeners = (second as CallbackSet).callbacks as List<CameraCaptureSession.StateCallback>
        for (callback in listeners) {
            callback.onConfigureFailed(first as CaptureSessionWrapper)
        }
    }

    fun notifyConfigured(session: String) {
        val listeners = (second as CallbackSet).callbacks as List<CameraCaptureSession.StateCallback>
        for (callback in listeners) {
            callback.onConfigured(first as CaptureSessionWrapper)
        }
    }

    /**
     * Clears the pending callback's state before relaying, so the callback is already inactive
     * when the relay sees the result.
     */
    fun deliverResult(value: String?) {
        val pending = first as PendingCallback
        pending.active = false
        pending.value = null
        (second as Relay).onResult(value)
    }

    @Throws(CameraAccessException::class)
    fun openCamera(cameraId: String, callback: CameraDevice.StateCallback) {
        val executors = second as CameraExecutors
        val manager = (first as InstanceProvider).get() as CameraManager
        val sectionName = TraceNames.forCamera(cameraId) + "#openCamera"
        try {
            Trace.beginSection(sectionName)
            // Android P and later take an executor; older releases need the Handler overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                manager.openCamera(cameraId, executors.executor.value, callback)
            } else {
                manager.openCamera(cameraId, callback, executors.handler())
            }
        } finally {
            // Runs even when openCamera throws CameraAccessException, so the trace section is
            // always closed.
            Trace.endSection()
        }
    }

    override fun setHandler(handler: EventEmitter) {
        first = handler
    }

    /**
     * Posts to the main looper, so the task runs on the UI thread whatever thread calls this.
     */
    fun postOnMain(event: Map<*, *>) {
        Handler(Looper.getMainLooper()).post(ProcessorTask(this, event, 4))
    }

    /**
     * Keyed by the annotation's class, so a second annotation of the same type replaces the first.
     */
    fun addAnnotation(annotation: Annotation) {
        if (second == null) {
            second = HashMap<Any?, Any?>()
        }
        (second as HashMap<Any?, Any?>).put(annotation.annotationClass.java, annotation)
    }

    /**
     * Both maps are copied under their own locks before iteration, so concurrent changes cannot
     * cause a ConcurrentModificationException.
     */
    fun notifyListeners(isSuccessful: Boolean, status: Status) {
        val enabledListenersFreezeSafe = synchronized(first as Map<*, *>) {
            HashMap<Any?, Any?>(first as Map<*, *>)
        }
        val callbacksAvailabilityFreezeSafe = synchronized(second as Map<*, *>) {
            HashMap<Any?, Any?>(second as Map<*, *>)
        }
        for (entry in enabledListenersFreezeSafe.entries) {
            val isEnabled = entry.value as Boolean
            if (!isSuccessful && !isEnabled) {
                continue
            }
            Failures.fail()
            return
        }
        // With isSuccessful true every callback receives the error; with it false, only entries
        // whose value is true do.
        for (entry in callbacksAvailabilityFreezeSafe.entries) {
            val isEnabled = entry.value as Boolean
            if (!isSuccessful && !isEnabled) {
                continue
            }
            val callback = entry.key as CompletionSource
            callback.trySetError(StatusException(status))
        }
    }

    override fun onCancel() {
        first = null
    }

    /**
     * Expects second to be another holder whose second is a mutable map, like the kind-13 holder
     * from the StoreBackend constructor, and drops this listener's CompletionSource from it.
     */
    override fun onComplete(ref: TaskHandle) {
        ((second as DispatchHolder).second as MutableMap<Any?, Any?>).remove(first as CompletionSource)
    }

    override fun protect(socket: Int) {
        (first as SocketProtector).protectSocket(socket)
    }

    @Throws(URISyntaxException::class, UnknownHostException::class)
    override fun resolverProcess(protocol: Int, source: String, target: String, uid: Int): String {
        val resolver = second as ProcessResolver
        val sourceAddress = Core.parseAddress(source)
        val targetAddress = Core.parseAddress(target)
        var res = uid
        val vpnService = resolver.receiver
        // From Android Q the passed uid is ignored and the owner comes from ConnectivityManager;
        // if that service is null the uid becomes INVALID_UID and the result is "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val connectivity: ConnectivityManager? = vpnService.connectivity.value
            res = connectivity?.getConnectionOwnerUid(protocol, sourceAddress, targetAddress) ?: Process.INVALID_UID
        }
        var packageName = ""
        if (res != Process.INVALID_UID) {
            val packageCache = vpnService.uidPackageNames
            // Cache lookup by uid; a uid that has no packages is cached as "", so PackageManager
            // is queried at most once per uid.
            var value: Any? = packageCache[res]
            if (value == null) {
                val packagesForUid = vpnService.packageManager.getPackagesForUid(res)
                var firstPackage: String? = null
                if (packagesForUid != null && packagesForUid.isNotEmpty()) {
                    firstPackage = packagesForUid[0]
                }
                val resolved = firstPackage ?: ""
                // putIfAbsent keeps the first value stored by any thread; for example, if two
                // threads resolve uid 10123 together, both return whichever entry was stored
                // first.
                value = packageCache.putIfAbsent(res, resolved) ?: resolved
            }
            packageName = value as String
        }
        return packageName
    }

    /**
     * Only Map arguments are accepted; the reply state is updated before dispatching on the method
     * name.
     */
    override fun handleMethodCall(call: MethodInvocation, result: CallResult) {
        val arguments = call.arguments
        if (arguments is Map<*, *>) {
            (second as ShareCallbackState).let { shareResponse ->
                val waiting = shareResponse.waiting
                // When no reply was waiting, the flag is cleared and the new result is stored as
                // the callback.
                if (waiting.compareAndSet(true, false)) {
                    SharePlusPendingIntent.a = ""
                    waiting.set(false)
                    shareResponse.callback = result
                } else {
                    // Otherwise the previously stored callback receives an error before the new
                    // result replaces it.
                    shareResponse.callback?.error("dev.fluttercommunity.plus/share/unavailable")
                    SharePlusPendingIntent.a = ""
                    waiting.set(false)
                    shareResponse.callback = result
                }
            }
            when (call.method) {
                "share" -> {
                    (first as ShareHandler).let { sharePlugin ->
                        val forwarder = ReplyForwarder(this, result, 8)
                        // The share work runs in a coroutine on the plugin's scope, and its
                        // outcome reaches result through the forwarder.
                        Jobs.launchDefault(
                            sharePlugin.scope as HandlerScope, null, null,
                            SuspendTask(sharePlugin, forwarder, arguments, null, 5), 3
                        )
                    }
                }

                else -> result.notImplemented()
            }
        } else {
            Failures.rejectArgument("Map arguments expected")
        }
    }

    override fun onSurfaceFailure(tr: Throwable) {
        when (kind) {
            10 -> {
                val targets: Int = (first as OutputConfig).targets
                // When targets equals 2 and the failure is a cancellation, only a debug line is
                // logged; any other case logs a warning that includes the described target and the
                // throwable.
                if (targets == 2 && tr is CancellationException) {
                    CameraLog.debug("SurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
                } else {
                    CameraLog.warn("SurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: " + TargetFormat.describe(targets), tr)
                }
            }

            else -> {
                val targets: Int = (first as OutputConfig).targets
                if (targets == 2 && tr is CancellationException) {
                    CameraLog.debug("DualSurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
                } else {
                    CameraLog.warn("DualSurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: " + TargetFormat.describe(targets), tr)
                }
            }
        }
    }

    /**
     * Each kind wraps the collector differently before collecting from the upstream stored in
     * first.
     */
    override suspend fun collect(collector: FlowSink) {
        when (kind) {
            16 -> {
                val action = second as CompletionAction
                try {
                    (first as Relay).collect(collector)
                } catch (e: Throwable) {
                    // Runs the completion action with the failure before rethrowing it.
                    FlowOps.invokeSafely(ThrowingSink(e), action, e)
                    // Rethrowing after the action keeps the original failure visible to the
                    // caller.
                    throw e
                }
                // On normal completion the action receives a sink that checks the coroutine
                // context, and the finally block releases it even if the action throws.
                val safeCollector = ContextCheckingSink(collector, coroutineContext)
                try {
                    action.runAction(safeCollector, null)
                } finally {
                    safeCollector.release()
                }
            }

            17 -> {
                // catchErrors returns the upstream failure or null, so the handler runs only when
                // something was thrown.
                val cause = FlowOps.catchErrors(first as DispatchHolder, collector) as Throwable?
                if (cause != null) {
                    (second as ErrorHandler).handle(collector, cause)
                }
            }

            18 -> {
                val forwardingSink = ForwardingSink(second as ItemCondition, collector, 0)
                try {
                    (first as UpstreamFlow).collect(forwardingSink)
                } catch (e: CollectionAbortedException) {
                    // Only swallow the abort raised by this collection.
                    if (e.owner !== forwardingSink) {
                        // An abort raised by a different sink belongs to another collection and
                        // must keep propagating.
                        throw e
                    }
                    // After a local abort, collection still ends with a cancellation if the
                    // coroutine itself has been cancelled.
                    Jobs.ensureActive(coroutineContext)
                }
            }

            19 -> {
                (first as SourceFlow).collect(ForwardingSink(collector, second as SuspendTask, 2))
            }

            20 -> {
                // Kind 20 merges the array of flows, feeding their latest values through the
                // combiner to the collector.
                val flows = first as Array<DataFlow>
                val transform = CombineTransform(null, second as Combiner)
                val block = CombineBlock(flows, transform, collector, null)
                suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                    val scope = ScopedCoroutine(continuation.context, continuation, 1)
                    // Starts the combining coroutine undispatched in the caller's context, so it
                    // begins running before this call suspends.
                    CoroutineStarts.startUndispatched(scope, true, scope, block)
                }
            }

            else -> {
                (first as ChainedFlow).collect(ForwardingSink(collector, second as Mapper, 3))
            }
        }
    }

    companion object {
        /**
         * Process-wide slot; it stays null until something assigns it.
         */
        @JvmField
        var instance: DispatchHolder? = null
    }
}
