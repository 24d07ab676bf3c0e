/*
 * A scope with a supervisor job on the main dispatcher, as MainScope gives.
 */
package scopes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class HandlerScope : CoroutineScope by MainScope()
