/*
 * Two optional jobs kept together, either of which may be null.
 */
package resources

import kotlinx.coroutines.Job

class CloseablePair(@JvmField val first: Job?, @JvmField val second: Job?)
