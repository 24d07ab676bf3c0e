/*
 * An action run when a flow completes, given the sink and the failure, or null.
 */
package completion

import flow.FlowSink

interface CompletionAction {
    suspend fun runAction(sink: FlowSink, cause: Throwable?)
}
