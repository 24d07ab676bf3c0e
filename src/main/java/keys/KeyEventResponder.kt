/*
 * Takes a key event and the callback that later receives whether the event was handled.
 */
package keys

import android.view.KeyEvent
import handlers.PendingCallback

interface KeyEventResponder {
    fun dispatchKeyEvent(event: KeyEvent, handledCallback: PendingCallback)
}
