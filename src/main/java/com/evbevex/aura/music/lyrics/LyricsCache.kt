/*
 * Keeps lyrics as files in a "lyrics" folder under the app's files directory: one `.lrc` text file
 * per song and an optional `.duration` file of per-line durations. put and putLines write LRC
 * text, which get parses back through LrcParser. The durations file uses plain index=value lines
 * and is always keyed with duration 0, so a song has one such file whatever durationMs its lyrics
 * use. Callers must pass the same durationMs to get, put and clear to reach the same `.lrc` file.
 */
package com.evbevex.aura.music.lyrics

import android.content.Context
import com.evbevex.aura.music.audio.LrcParser
import com.evbevex.aura.music.audio.LyricLine
import java.io.File
import java.security.MessageDigest

object LyricsCache {

    private const val DIRECTORY = "lyrics"

    /** Returns parsed lyric lines if a cache file exists, null otherwise. */
    fun get(
        context: Context,
        songId: Long,
        title: String,
        artist: String,
        durationMs: Long = 0L
    ): List<LyricLine>? {
        // A missing file and a file that LrcParser throws on both give null, so callers cannot
        // tell them apart.
        val file = file(context, songId, title, artist, durationMs)
        if (!file.exists()) return null
        return runCatching { LrcParser.parse(file.readText()) }.getOrNull()
    }

    fun put(
        context: Context,
        songId: Long,
        title: String,
        artist: String,
        lyrics: String,
        durationMs: Long = 0L
    ) {
        // writeText does not create parent folders, so the directory is made first; mkdirs does no
        // harm if the directory already exists.
        File(context.filesDir, DIRECTORY).mkdirs()
        file(context, songId, title, artist, durationMs).writeText(lyrics)
    }

    fun putLines(
        context: Context,
        songId: Long,
        title: String,
        artist: String,
        lines: List<LyricLine>,
        durationMs: Long = 0L
    ) {
        // Each line gets an LRC tag built from centiseconds. For example, timeMs 83456 gives cs
        // 8345, minutes 8345/6000 = 1, seconds 83 % 60 = 23 and hundredths 45, so the line becomes
        // "[01:23.45]text". Negative times clamp to zero.
        put(
            context = context,
            songId = songId,
            title = title,
            artist = artist,
            lyrics = lines.joinToString(separator = "\n") { line ->
                val cs = line.timeMs.coerceAtLeast(0L) / 10L
                "[%02d:%02d.%02d]%s".format(
                    cs / 6000L,
                    (cs / 100L) % 60L,
                    cs % 100L,
                    line.text
                )
            },
            durationMs = durationMs
        )
    }

    fun putDurations(
        context: Context,
        songId: Long,
        title: String,
        artist: String,
        durations: Map<Int, Long>
    ) {
        // An empty map returns early and leaves any earlier durations file in place.
        if (durations.isEmpty()) return
        val file = File(File(context.filesDir, DIRECTORY), "${cacheKey(songId, title, artist, 0L)}.duration")
        file.parentFile?.mkdirs()
        file.writeText(
            durations.entries.joinToString(separator = "\n") { (index, duration) ->
                "$index=${duration.coerceAtLeast(0L)}"
            }
        )
    }

    fun getDurations(
        context: Context,
        songId: Long,
        title: String,
        artist: String
    ): Map<Int, Long> {
        val file = File(File(context.filesDir, DIRECTORY), "${cacheKey(songId, title, artist, 0L)}.duration")
        if (!file.isFile) return emptyMap()
        return runCatching {
            // Lines without '=' or with a non-numeric side are skipped, and negative durations
            // become 0. If an index repeats, toMap keeps the later line.
            file.readLines().mapNotNull { line ->
                val parts = line.split('=', limit = 2)
                if (parts.size != 2) return@mapNotNull null
                val index = parts[0].toIntOrNull() ?: return@mapNotNull null
                val duration = parts[1].toLongOrNull() ?: return@mapNotNull null
                index to duration.coerceAtLeast(0L)
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    fun clear(context: Context, songId: Long, title: String, artist: String, durationMs: Long = 0L) {
        val dir = File(context.filesDir, DIRECTORY)
        File(dir, "${cacheKey(songId, title, artist, durationMs)}.lrc").delete()
        File(dir, "${cacheKey(songId, title, artist, 0L)}.duration").delete()
    }

    private fun file(context: Context, songId: Long, title: String, artist: String, durationMs: Long) =
        File(File(context.filesDir, DIRECTORY), "${cacheKey(songId, title, artist, durationMs)}.lrc")

    // Hex SHA-256 of the song identity, with title and artist trimmed.
    private fun cacheKey(songId: Long, title: String, artist: String, durationMs: Long): String {
        val input = "$songId|${title.trim()}|${artist.trim()}|$durationMs"
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }
    }
}
