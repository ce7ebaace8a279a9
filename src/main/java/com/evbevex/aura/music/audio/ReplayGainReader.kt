package com.evbevex.aura.music.audio

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream

/**
 * Best-effort ReplayGain reader. Reads the first ~4 MiB of a track and searches
 * for a `REPLAYGAIN_TRACK_GAIN` tag in plain text. Tags stored in binary form
 * are not found this way.
 */
object ReplayGainReader {

    /**
     * Matches "track_gain" or "track gain" in any case, skips separators such as "=" or quotes,
     * and requires a "dB" unit.
     */
    private val gainRegex = Regex(
        """replaygain[_ ]track[_ ]gain[^-+0-9]*([-+]?\d+(?:\.\d+)?)\s*dB""",
        RegexOption.IGNORE_CASE,
    )

    fun readTrackGainDb(context: Context, uri: Uri): Float? {
        return try {
            val buf = ByteArray(4 shl 20) // 4 MiB — enough to find tags near the file start
            val read = context.contentResolver.openInputStream(uri)?.use {
                // A single read may fill less than the buffer, and it returns -1 for an empty
                // stream.
                BufferedInputStream(it).read(buf)
            } ?: return null
            // ISO-8859-1 maps each byte to one char, so binary data never fails to decode.
            val text = String(buf, 0, read.coerceAtLeast(0), Charsets.ISO_8859_1)
            val match = gainRegex.find(text) ?: return null
            match.groupValues.getOrNull(1)?.toFloatOrNull()
        } catch (e: Exception) {
            null
        }
    }
}
