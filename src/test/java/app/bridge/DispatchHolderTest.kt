/*
 * Tests the dispatch holder in each role its constructor arguments select: key event forwarding,
 * regex group items, annotation payloads, camera opening, session callbacks, surface processor
 * requests, event streaming, sharing, status fan-out and VPN callbacks. Each test builds a holder
 * over fakes of the host or platform side and drives it. Where work is posted, it runs the main
 * looper, then checks what reached the fakes. The fields sent and answers collect, in order, what
 * the fakes receive within one test.
 */
package app.bridge

import android.content.Intent
import android.hardware.camera2.*
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper.getMainLooper
import android.util.Log
import android.view.*
import calls.MethodInvocation
import cameraexec.CameraExecutors
import channel.*
import com.follow.clash.service.VpnService
import com.google.android.gms.common.api.Status
import common.MessagePipe
import core.CallbackWrapper
import dualprocessing.DualSurfaceProcessor
import handlers.PendingCallback
import holders.ValueHolder
import jobs.SocketProtector
import listeners.CallbackSet
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import platform.*
import plugin.ShareHandler
import processing.*
import records.LabeledData
import refs.SharedReference
import sharing.ShareCallbackState
import tasks.CompletionSource
import text.CharacterCombiner
import vpnbridge.ProcessResolver
import java.net.InetSocketAddress
import java.util.concurrent.*
import java.util.regex.Pattern

@RunWith(RobolectricTestRunner::class)
class DispatchHolderTest {
    /**
     * The Robolectric application, used as context and for its system services and shadows.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Messages the fake key pipe receives, in order.
     */
    private val sent = ArrayList<Map<*, *>>()
    /**
     * Values the fake callbacks and results receive, in order.
     */
    private val answers = ArrayList<Any?>()

    /**
     * Runs the tasks posted to the main looper; posted work does not run before this call.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    // The framework's end of the key pipe, answering with the given "handled".
    private fun keys(handled: Boolean) = DispatchHolder(KeyEventSender(object : MessagePipe {
        override fun send(message: Any?, reply: CallbackWrapper) {
            sent.add(message as Map<*, *>)
            // The reply comes at once on the caller's thread, so the callback holds its value when
            // dispatch returns.
            reply.reply(mapOf("handled" to handled))
        }
    }))

    /**
     * A call result that records success values, error codes and "notImplemented" into answers.
     */
    private fun result() = object : CallResult {
        override fun success(value: Any?) { answers.add(value) }
        override fun error(code: String) { answers.add(code) }
        override fun notImplemented() { answers.add("notImplemented") }
    }

    @Test
    fun keyEventsReachTheFrameworkAndItsAnswerComesBack() {
        // Each action gets a fresh holder whose pipe answers the paired value, and the callback's
        // value is read right after dispatch; this local list hides the field of the same name.
        val answers = listOf(KeyEvent.ACTION_DOWN to true, KeyEvent.ACTION_UP to false, KeyEvent.ACTION_MULTIPLE to true)
            .map { (action, handled) -> PendingCallback().also { keys(handled).dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_A), it) }.value }
        // ACTION_MULTIPLE never reaches the pipe, yet its callback still gets false rather than
        // the pipe's true.
        assertEquals(listOf(true, false, false), answers)
        // Only the down and up events are sent, typed "keydown" and "keyup".
        assertEquals(listOf("keydown", "keyup"), sent.map { it["type"] })
        // The down message carries the character "a" for KEYCODE_A, and the up message carries the
        // key code.
        assertEquals(listOf("a", KeyEvent.KEYCODE_A), listOf(sent[0]["character"], sent[1]["keyCode"]))
    }

    @Test
    fun anAccentThenALetterGivesTheCombinedCharacter() {
        val combiner = CharacterCombiner()
        // The grave accent flagged as combining is left pending.
        combiner.combine(KeyCharacterMap.COMBINING_ACCENT or '`'.code)
        // The pending accent joins the first "e" into "è" and is then spent, so the next "e" stays
        // plain, and 0 maps to the zero character.
        assertEquals(listOf('è', 'e', 0.toChar()), listOf('e'.code, 'e'.code, 0).map(combiner::combine))
    }

    @Test
    fun itemsAreTheGroupValues() {
        // Group 2, the optional "x", takes no part in the match found in "zab".
        val matcher = Pattern.compile("(a)(x)?(b)").matcher("zab")
        matcher.find()
        // Four items, group 0 plus groupCount 3, with the unmatched group read as an empty string.
        assertEquals(listOf("ab", "a", "", "b"), DispatchHolder(matcher, "zab").getItems())
    }

    @Test
    fun payloadHoldsTheAnnotationsAddedBeforeIt() {
        val holder = DispatchHolder("name")
        // With no annotations added, the payload's properties are empty.
        assertEquals(emptyMap<Any, Any>(), holder.buildPayload().properties)
        val added = listOf(Deprecated("x"), Suppress("y"))
        added.forEach(holder::addAnnotation)
        val payload = holder.buildPayload()
        // Added after the payload was built, so it must not appear in it.
        holder.addAnnotation(JvmName("z"))
        // Properties key each annotation by its annotation class.
        assertEquals(LabeledData("name", added.associateBy { it.annotationClass.java }), payload)
    }

    @Test
    fun opensACameraOnTheExecutor() {
        val manager = app.getSystemService(CameraManager::class.java)
        // Registers camera "0" with default characteristics in the shadow manager.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val handler = Handler(getMainLooper())
        // The executor posts onto the main looper, so the open and its callback are expected only
        // once idle() runs.
        DispatchHolder({ manager }, CameraExecutors(lazy { Executor(handler::post) }, handler))
            .openCamera("0", object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) { answers.add(camera.id) }
                override fun onDisconnected(camera: CameraDevice) {}
                override fun onError(camera: CameraDevice, error: Int) {}
            })
        idle()
        // onOpened received the id of the camera that was opened.
        assertEquals(listOf("0"), answers)
    }

    @Test
    fun sessionCallbacksGetTheWrapper() {
        // The holder built from 9 exposes a nested holder as second, whose first is what callbacks
        // receive.
        val holder = DispatchHolder(9).second as DispatchHolder
        // With no callbacks set yet, this notification adds nothing to answers.
        holder.notifyConfigured("s")
        val callback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) { answers.add(session) }
            override fun onConfigureFailed(session: CameraCaptureSession) { answers.add(session) }
            override fun onClosed(session: CameraCaptureSession) { answers.add(session) }
        }
        (holder.second as CallbackSet).callbacks = listOf(callback, callback)
        // Each notification reaches both entries, which are the same callback twice, so three
        // calls give six answers.
        holder.notifyConfigured("s")
        holder.notifyConfigureFailed("s")
        holder.notifyClosed("s")
        // Every callback received the holder's first, never the "s" passed in.
        assertEquals(List(6) { holder.first }, answers)
    }

    @Test
    fun requestsReachAnOpenProcessorAndAreClosedOtherwise() {
        // Runs each task at once on the calling thread.
        val single = SurfaceProcessor(Runnable::run)
        val (open, refused, late) = List(3) { OutputSurface() }
        // The single processor, held in a ValueHolder, takes the request's surface into its
        // outputs.
        DispatchHolder(OutputConfig(1), ValueHolder(single), 10, false).handleRequest(open)
        // Every task given to this dual processor is refused.
        val dual = DualSurfaceProcessor { throw RejectedExecutionException() }
        val holder = DispatchHolder(OutputConfig(1), SharedReference(dual), 11, false)
        // The refused task's fallback closes this surface.
        holder.handleRequest(refused)
        // Once the processor is released, the late surface is also closed and never added.
        dual.released.set(true)
        holder.handleRequest(late)
        // Only the first surface reached a processor, and it stays open.
        assertEquals(listOf(open), single.outputs)
        assertTrue(refused.closed && late.closed && dual.outputs.isEmpty() && !open.closed)
    }

    @Test
    fun surfaceFailuresAreLogged() {
        // A cancellation from the downstream node is logged at debug level.
        DispatchHolder(OutputConfig(2), null, 10, false).onSurfaceFailure(CancellationException())
        // Any other failure is logged as a warning that names the targets.
        DispatchHolder(OutputConfig(5), null, 11, false).onSurfaceFailure(IllegalStateException())
        // Keeps only the logs whose tag ends with the processor node name.
        val logs = ShadowLog.getLogs().filter { it.tag.endsWith("SurfaceProcessorNode") }
        assertEquals(listOf(Log.DEBUG, Log.WARN), logs.map { it.type })
        assertEquals("DualSurfaceProcessorNode", logs[1].tag)
        // Targets 5 has bits 1 and 4 set, shown as PREVIEW|IMAGE_CAPTURE.
        assertEquals("Downstream node failed to provide Surface. Target: PREVIEW|IMAGE_CAPTURE", logs[1].msg)
    }

    @Test
    fun scannerEventsReachTheListeningEmitterOnTheMainLooper() {
        val listeners = HashMap<String, StreamListener>()
        // A fake messenger that records each listener under its stream name.
        val holder = DispatchHolder(object : Messenger {
            override fun register(name: String, listener: StreamListener) { listeners[name] = listener }
        })
        // Building the holder registers it as the listener of the scanner event stream.
        assertSame(holder, listeners["dev.steenbakker.mobile_scanner/scanner/event"])
        holder.setHandler(object : EventEmitter {
            override fun success(event: Any?) { answers.add(event) }
        })
        // Posted to the main looper, so it has not arrived before idle().
        holder.postOnMain(mapOf("a" to 1))
        assertTrue(answers.isEmpty())
        idle()
        // After cancel, later posts reach no emitter.
        holder.onCancel()
        holder.postOnMain(mapOf("b" to 2))
        idle()
        // Only the event posted while listening arrived.
        assertEquals(listOf(mapOf("a" to 1)), answers)
    }

    @Test
    fun shareStartsTheChooserAndAnswers() {
        // The application context records the activities started from it.
        val holder = DispatchHolder(ShareHandler(app), ShareCallbackState())
        // A share with both text and subject; the answer comes only once the posted work runs.
        holder.handleMethodCall(MethodInvocation("share", mapOf("text" to "hi", "subject" to "s")), result())
        idle()
        // The chooser carries the send intent in EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf("hi", "s"), listOf(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_SUBJECT)))
        // The call is answered exactly once, with an empty string.
        assertEquals(listOf(""), answers)
    }

    @Test
    fun aSecondShareErrorsTheStoredCallbackAndOtherCallsAreRefused() {
        val holder = DispatchHolder(ShareHandler(app), ShareCallbackState())
        holder.handleMethodCall(MethodInvocation("share", mapOf("text" to "1")), result())
        // The second share arrives while the first is still waiting.
        holder.handleMethodCall(MethodInvocation("share", mapOf("text" to "2")), result())
        idle()
        holder.handleMethodCall(MethodInvocation("other", emptyMap<Any, Any>()), result())
        // One share is refused at once with the unavailable code, the other is answered with ""
        // after idle(), and the unknown method gets notImplemented.
        assertEquals(listOf("dev.fluttercommunity.plus/share/unavailable", "", "notImplemented"), answers)
        // Arguments that are not a map throw instead of answering.
        val e = assertThrows(IllegalArgumentException::class.java) { holder.handleMethodCall(MethodInvocation("share", "text"), result()) }
        assertEquals("Map arguments expected", e.message)
    }

    @Test
    fun aStatusFailsTheSourcesThatItReachesAndTheyLeaveTheRegistry() {
        // The holder built from 3 keeps its sources as second, as a map from source to whether it
        // is enabled.
        val registry = DispatchHolder(3)
        val sources = registry.second as MutableMap<Any?, Any?>
        val (on, off) = listOf(true, false).map { enabled ->
            CompletionSource().also {
                sources[it] = enabled
                // Each source's task reports its completion back to the registry through this
                // listener.
                it.task.addListener(DispatchHolder(it, registry, 3, false))
            }
        }
        val status = Status(13)
        // With false, only the enabled source is failed and removed; the disabled one stays
        // without an error.
        registry.notifyListeners(false, status)
        assertNull(off.task.error)
        assertEquals(setOf(off), sources.keys)
        // With true, the remaining source is failed as well.
        registry.notifyListeners(true, status)
        // Each failed task holds a StatusException that wraps the very same status object.
        assertTrue(listOf(on, off).all { (it.task.error as apierrors.StatusException).status === status })
        assertTrue(sources.isEmpty())
        (registry.first as MutableMap<Any?, Any?>)["x"] = true
        // Once the registry's first map holds an entry, notifying throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { registry.notifyListeners(true, status) }
    }

    // The source port stands for the uid that owns the connection.
    @Implements(ConnectivityManager::class)
    class OwnerShadow {
        @Implementation
        fun getConnectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress) = local.port
    }

    /**
     * Replaces the internal network utility's protect call, recording each socket.
     */
    @Implements(className = "com.android.internal.net.NetworkUtilsInternal")
    class ProtectShadow {
        companion object {
            /**
             * Lives in the companion, so it persists across tests in this class.
             */
            val protected = ArrayList<Int>()

            @JvmStatic
            @Implementation
            fun protectFromVpn(socket: Int) = protected.add(socket)
        }
    }

    @Test
    @Config(shadows = [OwnerShadow::class, ProtectShadow::class])
    fun vpnCallbacksProtectAndNameTheProcess() {
        val service = Robolectric.setupService(VpnService::class.java)
        // Built from a protector and a resolver over the same service, the holder serves the
        // tunnel callbacks.
        val tun = DispatchHolder(SocketProtector(service), ProcessResolver(service), 0, false)
        // Protection goes through the VPN service down to the shadowed utility.
        tun.protect(7)
        assertEquals(listOf(7), ProtectShadow.protected)
        val packages = shadowOf(app.packageManager)
        packages.setPackagesForUid(1000, "first", "second")
        // Under OwnerShadow, local port 1000 becomes uid 1000, whose first package is the answer.
        assertEquals("first", tun.resolverProcess(6, "10.0.0.1:1000", "[::1]:443", 0))
        packages.setPackagesForUid(1000, "other")
        // The name is kept per uid, so a changed package list is not read again.
        assertEquals("first", tun.resolverProcess(6, "10.0.0.1:1000", "[::1]:443", 0))
        // Uid 1001 has no packages, which gives "", and that result is kept as well.
        assertEquals("", tun.resolverProcess(17, "10.0.0.1:1001", "1.1.1.1:53", 0))
        // The map holds one entry for each uid looked up.
        assertEquals(mapOf(1000 to "first", 1001 to ""), service.uidPackageNames)
    }
}
