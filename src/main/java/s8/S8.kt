package s8

import flow.ChainedFlow
import flow.DataFlow
import flow.FlowSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onStart

object l0_2 {
    fun f(block: suspend (CoroutineScope) -> Any?): ChainedFlow = callbackFlow { block(this) }

    fun h(flow: DataFlow) = flow.distinctUntilChanged()
}

fun m_2(action: suspend (FlowSink) -> Unit, flow: DataFlow) = flow.onStart { action(this) }
