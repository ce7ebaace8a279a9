package com.evbevex.aura.music.audio

/**
 * Minimal LRC parser.
 *
 * Supports both standard and multi-timestamp lines, e.g.:
 *   [00:12.34]Line one
 *   [00:17.00][00:42.50]Repeated chorus line
 *
 * Metadata tags like [ar:Artist] / [ti:Title] are skipped because the tag must
 * begin with a digit.
 */
object LrcParser {

    /**
     * Minutes take 1–3 digits and seconds exactly two, and the fraction may follow '.' or ':'.
     * Seconds are not range-checked, so [00:75] gives 75000 ms.
     */
    private val timestampRegex = Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?]""")

    fun parse(input: String): List<LyricLine> = input
        .lineSequence()
        .flatMap { raw ->
            val matches = timestampRegex.findAll(raw).toList()
            if (matches.isEmpty()) return@flatMap emptySequence<LyricLine>()
            // Every timestamp on the line shares the text after the last one, and any text between
            // timestamps is dropped.
            val text = raw.substring(matches.last().range.last + 1).trim()
            if (text.isBlank()) return@flatMap emptySequence<LyricLine>()
            matches.asSequence().map { m ->
                val min = m.groupValues[1].toLong()
                val sec = m.groupValues[2].toLong()
                // Right-pad so ".5" → 500ms, ".50" → 500ms, ".500" → 500ms.
                val frac = m.groupValues[3].padEnd(3, '0').take(3).toLongOrNull() ?: 0L
                // Example: [01:02.5] gives 60000 + 2000 + 500 = 62500 ms. A missing fraction pads
                // to "000", which is 0.
                LyricLine(min * 60_000 + sec * 1_000 + frac, text)
            }
        }
        .filter { it.text.isNotBlank() }
        .sortedBy { it.timeMs }
        .toList()
}
