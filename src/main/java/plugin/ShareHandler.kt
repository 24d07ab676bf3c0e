/*
 * Starts the system share chooser for plain text with an optional subject, and keeps a
 * main-dispatcher scope for this handler's work.
 */
package plugin

import android.content.Context
import android.content.Intent
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import scopes.HandlerScope

class ShareHandler(private val context: Context) {
    @JvmField
    val scope = HandlerScope()

    // Gives the last share target.
    fun share(arguments: Map<*, *>): String {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arguments["text"] as String?)
        (arguments["subject"] as String?)?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
        // Starting an activity from a context that is not an activity requires the new-task flag.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return SharePlusPendingIntent.a
    }
}
