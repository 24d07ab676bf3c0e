// Stand-in for the share plugin's SharePlusPendingIntent (not served here): it keeps the last share target.
package dev.fluttercommunity.plus.share

class SharePlusPendingIntent {
    companion object {
        @JvmField
        var a = ""
    }
}
