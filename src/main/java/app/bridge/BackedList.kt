package app.bridge

import java.util.regex.Matcher

// A group that took no part reads "".
class BackedList(private val holder: DispatchHolder, private val kind: Int) : AbstractList<String>() {
    override val size get() = (holder.first as Matcher).groupCount() + 1

    override fun get(index: Int): String = (holder.first as Matcher).group(index) ?: ""
}
