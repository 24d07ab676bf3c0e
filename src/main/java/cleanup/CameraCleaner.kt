/*
 * Closes every held resource in list order, then empties the list, so a second release closes
 * nothing.
 */
package cleanup

import common.Releasable

class CameraCleaner(private val held: MutableList<AutoCloseable>) : Releasable {
    override fun release() {
        held.forEach { it.close() }
        held.clear()
    }

    companion object {
        fun run(cleaner: CameraCleaner) = cleaner.release()
    }
}
