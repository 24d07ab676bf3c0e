package service

import android.app.Service
import android.content.Intent
import flow.DataFlow
import flow.FlowSink
import transforms.Combiner
import transforms.Mapper

class TileServiceHolder(@JvmField val service: Service) {
    @JvmField
    var current: Any? = null
}

// Maps each power broadcast to whether the service is charging.
class ServiceState(@JvmField val service: Service) : Mapper {
    @JvmField
    var current: Any? = null

    override suspend fun map(value: Any?) = (value as Intent).action == Intent.ACTION_POWER_CONNECTED
}

// Each screen broadcast as whether the screen is on.
class ServiceFlow(private val flow: DataFlow) : DataFlow {
    override suspend fun collect(collector: FlowSink) =
        flow.collect { collector.emit((it as Intent).action == Intent.ACTION_SCREEN_ON) }
}

// Of tick, update and screen state: the update while the screen is on.
class ServiceFlowMapper(arity: Int, continuation: Any?) : Combiner {
    override suspend fun combine(values: Array<Any?>) = if (values[2] == true) values[1] else null
}
