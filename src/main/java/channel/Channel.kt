package channel

import calls.MethodInvocation
import platform.CallResult

// Handed in by the host.
interface Messenger {
    fun register(name: String, listener: StreamListener)
}

interface StreamListener {
    fun setHandler(handler: EventEmitter)

    fun onCancel()
}

// Handed in by the host when it listens.
interface EventEmitter {
    fun success(event: Any?)
}

interface CallHandler {
    fun handleMethodCall(call: MethodInvocation, result: CallResult)
}

interface MethodResult {
    fun success(value: Any?)
}
