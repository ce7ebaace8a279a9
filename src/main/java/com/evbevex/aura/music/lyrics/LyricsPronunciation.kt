/*
 * Returns copies of the lines whose text is transliterated by the given language, with their
 * timing kept.
 */
package com.evbevex.aura.music.lyrics

import com.evbevex.aura.music.audio.LyricLine

object LyricsPronunciation {
    fun render(lines: List<LyricLine>, language: PronunciationLanguage): List<LyricLine> =
        lines.map { it.copy(text = language.transliterate(it.text)) }
}
