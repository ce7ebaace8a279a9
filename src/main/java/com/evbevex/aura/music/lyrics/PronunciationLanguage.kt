package com.evbevex.aura.music.lyrics

import android.icu.text.Transliterator
import android.os.Build

/**
 * Languages the user can spell lyrics out in phonetically.
 */
enum class PronunciationLanguage(
    val code: String,
    val label: String,
    /** ICU script transliteration id. Null → romanize non-Latin text to plain Latin. */
    private val targetScript: String?,
) {
    ORIGINAL("original", "Original lyrics", null),
    ENGLISH("en", "English", null),
    MANDARIN("zh", "Mandarin Chinese", "Han-Latin"),
    HINDI("hi", "Hindi", "Latin-Devanagari"),
    SPANISH("es", "Spanish", null),
    FRENCH("fr", "French", null),
    ARABIC("ar", "Arabic", "Latin-Arabic"),
    BENGALI("bn", "Bengali", "Latin-Bengali"),
    PORTUGUESE("pt", "Portuguese", null),
    RUSSIAN("ru", "Russian", "Latin-Cyrillic"),
    URDU("ur", "Urdu", "Latin-Arabic"),
    ;

    fun transliterate(text: String): String {
        // Blank text and ORIGINAL are returned unchanged, so ORIGINAL never goes through ICU.
        if (text.isBlank() || this == ORIGINAL) return text
        // Fast path: no target script and no characters at or above U+0370 (Greek and beyond)
        val needsTransform = targetScript != null ||
            text.any { it.code >= 0x0370 } // any non-Latin codepoint
        if (!needsTransform) return text
        // android.icu.text.Transliterator only exists from API 29, so older devices get the text
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return text

        // getInstance throws for an unknown id. Any failure drops to the fallback below.
        return runCatching {
            when {
                // Non-Latin target: e.g. Urdu (Perso-Arabic → "Latin-Arabic"),
                // Hindi, Bengali, Russian; Mandarin spells Han characters out in pinyin
                targetScript != null -> {
                    // Hindi uses "Any-Devanagari" so that any source script is converted, not only
                    // Latin input.
                    val effective = if (code == "hi") "Any-Devanagari" else targetScript
                    Transliterator.getInstance(effective).transliterate(text)
                        ?: Transliterator.getInstance("Any-Latin").transliterate(text)
                }

                // Latin-family languages (en/es/fr/pt): romanize any script
                // to plain Latin letters.
                else -> Transliterator.getInstance("Any-Latin").transliterate(text)
            }
        }.getOrElse {
            // Safe fallback chain
            runCatching {
                val latin = Transliterator.getInstance("Any-Latin").transliterate(text)
                // The fallback romanizes first, then applies the target script. If that also
                // fails, the original text is returned.
                targetScript?.let { Transliterator.getInstance(it).transliterate(latin) } ?: latin
            }.getOrElse { text }
        }
    }
}
