/*
 * Turns key code points into characters, holding a dead accent until the next key decides whether
 * they combine.
 */
package text

import android.view.KeyCharacterMap

// Joins a dead (combining) accent with the character that follows it.
class CharacterCombiner {
    private var accent = 0

    fun combine(codePoint: Int): Char {
        var result = codePoint.toChar()
        if (codePoint and KeyCharacterMap.COMBINING_ACCENT != 0) {
            val plain = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
            // A second accent while one is pending merges with it through getDeadChar, which gives
            // 0 when the pair cannot combine.
            accent = if (accent != 0) KeyCharacterMap.getDeadChar(accent, plain) else plain
        } else if (accent != 0) {
            val combined = KeyCharacterMap.getDeadChar(accent, codePoint)
            // With no combined character the key keeps its own; either way the pending accent is
            // used up.
            if (combined > 0) result = combined.toChar()
            accent = 0
        }
        return result
    }
}
