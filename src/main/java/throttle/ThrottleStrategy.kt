/*
 * A shared state flow of updates that starts at null and keeps only the latest value.
 */
package throttle

import kotlinx.coroutines.flow.MutableStateFlow

object ThrottleStrategy {
    @JvmField
    val updates = MutableStateFlow<Any?>(null)
}
