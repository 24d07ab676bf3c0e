/*
 * Runs three library calls under Robolectric and prints each outcome. A key event goes through a
 * MessagePipe whose fake framework answers handled = true into a PendingCallback. A share method
 * call reports back through printing result callbacks, and the activity it starts is read after
 * the main looper is run. Two flows are merged by a Combiner that sums the Ints it is handed.
 */
package example

import android.os.Looper
import android.view.KeyEvent
import app.bridge.DispatchHolder
import calls.MethodInvocation
import common.MessagePipe
import core.CallbackWrapper
import flow.DataFlow
import handlers.PendingCallback
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import platform.*
import plugin.ShareHandler
import sharing.ShareCallbackState
import transforms.Combiner

// A caller of the library: it plays the framework's part, drives a few jobs and prints what came back.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val pending = PendingCallback()
        DispatchHolder(KeyEventSender(object : MessagePipe {
            override fun send(message: Any?, reply: CallbackWrapper) {
                println("framework got: $message")
                // This reply is what fills pending, which is read and printed right after the
                // dispatch.
                reply.reply(mapOf("handled" to true))
            }
        })).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H), pending)
        println("key handled: ${pending.value}")

        val app = RuntimeEnvironment.getApplication()
        DispatchHolder(ShareHandler(app), ShareCallbackState()).handleMethodCall(
            MethodInvocation("share", mapOf("text" to "hello")), object : CallResult {
                override fun success(value: Any?) = println("share answered: '$value'")
                override fun error(code: String) = println("share error: $code")
                override fun notImplemented() = println("not implemented")
            })
        // Runs queued main-looper work so that the activity started by the share call is recorded
        // before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        println("started: ${Shadows.shadowOf(app).nextStartedActivity}")

        val sum = object : Combiner {
            // Casts every value to Int, so a non-Int value would throw ClassCastException.
            override suspend fun combine(values: Array<Any?>) = values.sumOf { it as Int }
        }
        val flows = arrayOf<DataFlow>(flowOf(1), flowOf(10, 20))
        println("combined: " + runBlocking { DispatchHolder(flows, sum, 20, false).toList() })
    }
}
