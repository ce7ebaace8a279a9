/*
 * Runs as a WorkManager job that scans the songs and checks each one for parseable cached lyrics.
 * For a song without them, it asks LyricsRepository for synced lyrics and stores any non-blank
 * result in LyricsCache. Retry state for each song sits in a private SharedPreferences file as a
 * failure count and a next-allowed time, under a SHA-256 key of id, title, artist and duration. A
 * cache hit or a successful fetch clears that state, and an empty result pushes the next attempt
 * later. A failed scan makes the whole job retry, while failures for single songs still end in
 * success.
 */
package com.evbevex.aura.music.lyrics

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evbevex.aura.music.audio.LyricLine
import com.evbevex.aura.music.data.MusicScanner
import java.security.MessageDigest
import kotlinx.coroutines.delay

/**
 * Fetches synced lyrics for every scanned song that has no cached `.lrc` yet. Failed songs are
 * retried with an exponential backoff, and a short delay follows each fetch attempt.
 */
class LyricsDownloadWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val songs = runCatching { MusicScanner.scan(applicationContext) }.getOrElse {
            return Result.retry()
        }
        songs.forEach { song ->
            val retryKey = retryKey(song.id, song.title, song.artist, song.duration)
            if (LyricsCache.get(applicationContext, song.id, song.title, song.artist, song.duration) != null) {
                clearRetry(retryKey)
                return@forEach
            }
            // Songs still waiting out their backoff skip the pause below, so MIN_DELAY_MS spaces
            // only real fetch attempts.
            if (!isDue(retryKey)) return@forEach
            val fetched = LyricsRepository.fetchSyncedLyrics(song.title, song.artist, song.duration)
            if (!fetched.isNullOrBlank()) {
                LyricsCache.put(applicationContext, song.id, song.title, song.artist, fetched, song.duration)
                clearRetry(retryKey)
            } else {
                recordFailure(retryKey)
            }
            delay(MIN_DELAY_MS)
        }
        return Result.success()
    }

    private fun retryPrefs() =
        applicationContext.getSharedPreferences("lyrics_download_retries", Context.MODE_PRIVATE)

    /**
     * A song with no stored time reads 0 here and is due at once.
     */
    private fun isDue(key: String): Boolean =
        retryPrefs().getLong("$key.next", 0L) <= System.currentTimeMillis()

    private fun recordFailure(key: String) {
        val prefs = retryPrefs()
        val failures = prefs.getInt("$key.failures", 0) + 1
        // The wait doubles with each failure, starting from 15 minutes: 1 failure gives 30 minutes
        // and 2 give 60. From the 8th failure on, the shift stays at 8, so the wait stays at 64
        // hours.
        val backoff = (INITIAL_BACKOFF_MS shl failures.coerceAtMost(8)).coerceAtMost(MAX_BACKOFF_MS)
        prefs.edit()
            .putInt("$key.failures", failures)
            .putLong("$key.next", System.currentTimeMillis() + backoff)
            .apply()
    }

    private fun clearRetry(key: String) {
        retryPrefs().edit().remove("$key.failures").remove("$key.next").apply()
    }

    private fun retryKey(songId: Long, title: String, artist: String, durationMs: Long): String {
        val input = "$songId|$title|$artist|$durationMs"
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }
    }

    companion object {
        private const val MIN_DELAY_MS = 150L
        private const val INITIAL_BACKOFF_MS = 15L * 60L * 1000L
        private const val MAX_BACKOFF_MS = 7L * 24L * 60L * 60L * 1000L

        /** Returns cached lyrics or fetches them. The song's duration keys the cache, as doWork stores it. */
        suspend fun fetchForDisplay(
            context: Context, songId: Long, title: String, artist: String, durationMs: Long
        ): List<LyricLine> = LyricsRepository.getOrFetch(context, songId, title, artist, durationMs)
    }
}
