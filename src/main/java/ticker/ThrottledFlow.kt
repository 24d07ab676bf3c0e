/*
 * A flow whose collection just runs the given body with the collector.
 */
package ticker

import flow.DataFlow
import flow.FlowSink

class ThrottledFlow(private val body: suspend (Any?) -> Any?) : DataFlow {
    override suspend fun collect(collector: FlowSink) {
        body(collector)
    }
}
