package platform

import channel.MethodResult
import common.MessagePipe

class KeyEventSender(@JvmField val channel: MessagePipe)

// Handed in by the host.
interface CallResult : MethodResult {
    fun error(code: String)

    fun notImplemented()
}
