/*
 * Registers stream listeners by name with the host messenger, and builds the intent filters for
 * the screen and power broadcasts that a receiver listens to.
 */
package events

import android.content.Intent
import android.content.IntentFilter
import channel.Messenger
import channel.StreamListener

class EventStream(private val messenger: Messenger, private val name: String) {
    fun setListener(listener: StreamListener) = messenger.register(name, listener)
}

/** Kind 5 names the screen-on and screen-off broadcasts, 6 power connected and disconnected. */
class EventSelector(private val kind: Int) {
    fun filter() = when (kind) {
        5 -> IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        else -> IntentFilter(Intent.ACTION_POWER_CONNECTED).apply { addAction(Intent.ACTION_POWER_DISCONNECTED) }
    }
}
