/*
 * Finds timed lyrics for a song by checking LyricsCache first, then a .lrc file next to the audio
 * file, then the LRCLIB get and search endpoints. It also offers a separate plain-text fallback
 * that tries lyrics.ovh and then LRCLIB's plainLyrics field. Titles and artists are normalized to
 * lowercase words made only of letters and digits before any query or comparison. Remote
 * candidates are scored by word overlap and edit distance, and durations are checked when known.
 * All network calls block the calling thread and share the two mutable base URLs.
 */
package com.evbevex.aura.music.lyrics

import android.content.Context
import android.provider.MediaStore
import com.evbevex.aura.music.audio.LrcParser
import com.evbevex.aura.music.audio.LyricLine
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object LyricsRepository {

    /**
     * Both base URLs are read on every request, so changing them redirects all later calls;
     * request prefixes lrclibBaseUrl, and only the plain fallback uses lyricsOvhBaseUrl.
     */
    var lrclibBaseUrl = "https://lrclib.net"
    var lyricsOvhBaseUrl = "https://api.lyrics.ovh"

    fun getOrFetch(
        context: Context,
        songId: Long,
        title: String,
        artist: String,
        durationMs: Long = 0L,
        forceRefresh: Boolean = false
    ): List<LyricLine> {
        // With forceRefresh set, both the cache and the local file are skipped, and a successful
        // fetch overwrites the cache entry.
        if (!forceRefresh) {
            // An empty cached list falls through instead of returning, so it does not block a
            // fresh lookup.
            LyricsCache.get(context, songId, title, artist, durationMs)?.let { cached ->
                if (cached.isNotEmpty()) return cached
            }

            findLocalLyrics(context, songId, title)?.let { localLyrics ->
                val parsed = LrcParser.parse(localLyrics)
                // A local file counts only if it parses to at least two lines, the same floor
                // isValidLrc uses; otherwise the network is tried.
                if (parsed.size >= 2) {
                    LyricsCache.put(context, songId, title, artist, localLyrics, durationMs)
                    return parsed
                }
            }
        }

        // A failed or unmatched fetch returns an empty list, and nothing is cached for it.
        val fetched = fetchSyncedLyrics(title, artist, durationMs) ?: return emptyList()
        val parsed = LrcParser.parse(fetched)
        if (parsed.isNotEmpty()) {
            LyricsCache.put(context, songId, title, artist, fetched, durationMs)
        }
        return parsed
    }

    fun fetchSyncedLyrics(title: String, artist: String, durationMs: Long = 0L): String? {
        val cleanTitle = normalizeTitle(title)
        val cleanArtist = normalizeArtist(artist)
        if (cleanTitle.isBlank()) return null

        val get = requestObject(
            "/api/get?artist_name=${encode(cleanArtist)}&track_name=${encode(cleanTitle)}"
        )
        if (get != null) {
            val lyrics = get.optString("syncedLyrics")
                .takeIf { candidateMatches(get, cleanTitle, cleanArtist, durationMs) && isValidLrc(it, durationMs) }
            if (lyrics != null) return lyrics
        }

        // The variants are kept in insertion order with duplicates and blanks dropped, so the
        // normalized title is always searched first.
        val cleanTitleVariants = linkedSetOf(
            cleanTitle,
            cleanTitle.replace(Regex("""\s*[-–—]\s*(remix|live|version|edit|mix|acoustic|cover).*$""", RegexOption.IGNORE_CASE), "").trim(),
            cleanTitle.replace(Regex("""\s*\((remix|live|version|edit|mix|acoustic|cover).*?\)\s*$""", RegexOption.IGNORE_CASE), "").trim()
        ).filter { it.isNotBlank() }

        // When the artist is known, each variant yields an artist-prefixed query followed by a
        // title-only query; for example, artist "queen" and title "bohemian rhapsody" give "queen
        // bohemian rhapsody" and then "bohemian rhapsody".
        val searchQueries = cleanTitleVariants.flatMap { variant ->
            listOfNotNull(
                "$cleanArtist $variant".takeIf { cleanArtist.isNotBlank() },
                variant
            )
        }.distinct()

        var bestLyrics: String? = null
        var bestScore = 0.0

        for (query in searchQueries) {
            // Queries without the artist prefix go to candidateMatches as title-only, which raises
            // the title floor to 0.78 and lowers the artist floor to 0.20. When the artist is
            // blank, every query counts as title-only.
            val titleOnlyQuery = !query.startsWith("$cleanArtist ")
            val results = requestArray("/api/search?q=${encode(query)}") ?: continue
            for (i in 0 until results.length()) {
                val result = results.optJSONObject(i) ?: continue
                val lyrics = result.optString("syncedLyrics")
                if (!isValidLrc(lyrics, durationMs)) continue

                val resultTitle = normalizeTitle(result.optString("trackName"))
                val resultArtist = normalizeArtist(result.optString("artistName"))
                val titleMatch = cleanTitleVariants.any { variant ->
                    resultTitle.equals(variant, ignoreCase = true) ||
                        resultTitle.contains(variant, ignoreCase = true) ||
                        variant.contains(resultTitle, ignoreCase = true)
                }
                val artistMatch = cleanArtist.isBlank() ||
                    resultArtist.equals(cleanArtist, ignoreCase = true) ||
                    resultArtist.contains(cleanArtist, ignoreCase = true) ||
                    cleanArtist.contains(resultArtist, ignoreCase = true)

                // A blank artist, which the match rules allow, leaves nothing to compare, so it
                // takes no points off.
                val score = titleSimilarity(cleanTitle, resultTitle) * 0.60 +
                    (if (cleanArtist.isBlank()) 1.0 else artistSimilarity(cleanArtist, resultArtist)) * 0.40
                // For example, a title score of 0.85 and an artist score of 1.0 give 0.51 + 0.40 =
                // 0.91. A candidate must strictly beat the best so far, so ties keep the earliest
                // result across all queries.
                if (candidateMatches(result, cleanTitle, cleanArtist, durationMs, titleOnlyQuery) && score > bestScore) {
                    bestScore = score
                    bestLyrics = lyrics
                }
            }
        }

        // A candidate can pass candidateMatches at the minimums (title 0.60, artist 0.45) yet
        // score only 0.36 + 0.18 = 0.54, so this final 0.62 floor rejects it.
        return bestLyrics?.takeIf { bestScore >= 0.62 }
    }

    /**
     * Both title and artist are required here. Each source must return at least two non-blank
     * lines to be used.
     */
    fun fetchFallbackPlainLyrics(title: String, artist: String): String? {
        val cleanTitle = normalizeTitle(title)
        val cleanArtist = normalizeArtist(artist)
        if (cleanTitle.isBlank() || cleanArtist.isBlank()) return null

        val lyricsOvh = requestJson(
            "$lyricsOvhBaseUrl/v1/${encodePath(cleanArtist)}/${encodePath(cleanTitle)}"
        )?.optString("lyrics")?.takeIf { isUsablePlainLyrics(it) }
        if (lyricsOvh != null) return lyricsOvh

        return requestObject("/api/get?artist_name=${encode(cleanArtist)}&track_name=${encode(cleanTitle)}")
            ?.optString("plainLyrics")
            ?.takeIf { isUsablePlainLyrics(it) }
    }

    private fun requestObject(path: String): JSONObject? {
        val body = request(path) ?: return null
        // A body that is malformed or is not a JSON object becomes null instead of throwing.
        return runCatching { JSONObject(body) }.getOrNull()
    }

    private fun requestJson(url: String): JSONObject? {
        val body = requestUrl(url) ?: return null
        return runCatching { JSONObject(body) }.getOrNull()
    }

    private fun requestArray(path: String): JSONArray? {
        val body = request(path) ?: return null
        return runCatching { JSONArray(body) }.getOrNull()
    }

    private fun request(path: String): String? = requestUrl("$lrclibBaseUrl$path")

    /**
     * Any non-2xx status, bad URL, timeout or I/O error yields null. Connect and read each get 10
     * seconds.
     */
    private fun requestUrl(url: String): String? {
        return try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "AuraMusicPlayer/1.0")
            }
            val code = connection.responseCode
            if (code !in 200..299) return null
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The song's file path comes from the MediaStore DATA column looked up by ID. The code then
     * tries a .lrc file with the audio's base name, and then one named after the sanitized title.
     * Only the first readable candidate is read, so if that read fails the second file is not
     * tried.
     */
    private fun findLocalLyrics(context: Context, songId: Long, title: String): String? {
        val audioPath = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Media.DATA),
            "${MediaStore.Audio.Media._ID}=?",
            arrayOf(songId.toString()),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: return null

        val audioFile = File(audioPath)
        val folder = audioFile.parentFile ?: return null
        val candidates = listOf(
            File(folder, audioFile.nameWithoutExtension + ".lrc"),
            File(folder, normalizeFileName(title) + ".lrc")
        )

        return candidates.firstOrNull { it.isFile && it.canRead() }
            ?.let { runCatching { it.readText() }.getOrNull() }
    }

    private fun isValidLrc(text: String?, durationMs: Long = 0L): Boolean {
        if (text.isNullOrBlank()) return false
        val parsed = LrcParser.parse(text)
        if (parsed.size < 2) return false
        // One line outside 0 to duration + 5 s rejects the whole text; for example, with a 180000
        // ms song, a line at 186000 ms fails.
        if (durationMs > 0L && parsed.any { it.timeMs !in 0..(durationMs + 5_000L) }) return false
        return true
    }

    private fun candidateMatches(
        candidate: JSONObject,
        title: String,
        artist: String,
        durationMs: Long,
        titleOnlyQuery: Boolean = false
    ): Boolean {
        val candidateTitle = normalizeTitle(candidate.optString("trackName"))
        val candidateArtist = normalizeArtist(candidate.optString("artistName"))
        val titleScore = titleSimilarity(title, candidateTitle)
        val artistScore = artistSimilarity(artist, candidateArtist)

        // The duration arrives in seconds and is converted to milliseconds; for example, 212.4
        // becomes 212400, which is within 5000 of a 210000 ms song. A missing duration becomes 0,
        // which disables the check.
        val candidateDuration = (candidate.optDouble("duration", 0.0) * 1_000.0).toLong()
        val durationOk = durationMs <= 0L || candidateDuration <= 0L ||
            abs(candidateDuration - durationMs) <= 5_000L

        val minTitle = if (titleOnlyQuery) 0.78 else 0.60
        val minArtist = if (titleOnlyQuery) 0.20 else 0.45
        // The artist check is skipped entirely when the queried artist is blank.
        return titleScore >= minTitle &&
            (artist.isBlank() || artistScore >= minArtist) &&
            durationOk
    }

    private fun titleSimilarity(left: String, right: String): Double {
        return tokenSimilarity(left, right)
    }

    private fun artistSimilarity(left: String, right: String): Double {
        return tokenSimilarity(left, right)
    }

    /**
     * Equal strings score 1.0, and any substring match scores 0.85 whatever the lengths. Otherwise
     * the result is the larger of word Jaccard and normalized edit similarity. For example, "let
     * it be" vs "let it go" gives Jaccard 2/4 = 0.5 and edit 1 − 2/9 ≈ 0.78, so the score is 0.78.
     */
    private fun tokenSimilarity(left: String, right: String): Double {
        if (left.isBlank() || right.isBlank()) return 0.0
        if (left == right) return 1.0
        if (left.contains(right) || right.contains(left)) return 0.85
        val leftTokens = left.split(" ").filter { it.isNotBlank() }.toSet()
        val rightTokens = right.split(" ").filter { it.isNotBlank() }.toSet()
        val tokenScore = leftTokens.intersect(rightTokens).size.toDouble() /
            leftTokens.union(rightTokens).size.coerceAtLeast(1)
        val editScore = 1.0 - levenshtein(left, right).toDouble() / maxOf(left.length, right.length).coerceAtLeast(1)
        return maxOf(tokenScore, editScore)
    }

    /**
     * A single-row dynamic program: costs[j] holds the distance from the processed prefix of left
     * to the first j characters of right, and previous carries the diagonal cell from the prior
     * row.
     */
    private fun levenshtein(left: String, right: String): Int {
        val costs = IntArray(right.length + 1) { it }
        for (i in left.indices) {
            var previous = costs[0]
            costs[0] = i + 1
            for (j in right.indices) {
                val existing = costs[j + 1]
                costs[j + 1] = if (left[i] == right[j]) {
                    previous
                } else {
                    minOf(previous, costs[j], existing) + 1
                }
                previous = existing
            }
        }
        return costs[right.length]
    }

    private fun isUsablePlainLyrics(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        // Text with a single non-blank line is rejected, however long it is.
        return text.lineSequence().count { it.isNotBlank() } >= 2
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * URLEncoder uses form encoding, which writes spaces as "+"; in a path segment that would be a
     * literal plus, so it becomes %20. Query parameters use encode and keep the "+".
     */
    private fun encodePath(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * For example, "Song (Live at X) feat. Y.mp3" loses ".mp3", then " feat. Y", then the
     * bracketed live tag, leaving "song". Featured-artist tails are removed before bracketed tags.
     */
    private fun normalizeTitle(value: String): String {
        return value
            .replace(Regex("""\.(mp3|m4a|flac|wav|ogg|opus)$""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""\s*[\[(](official\s+video|lyrics|hd|audio|visualizer|topic).*?[\])]\s*""", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("""\s*-\s*topic\b""", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("""\s+(ft\.?|feat\.?|featuring)\s+.*$""", RegexOption.IGNORE_CASE), " ")
            .replace(
                Regex("""\s*[\[(].*?(remix|live|version|edit|mix|acoustic|cover).*?[\])]\s*""", RegexOption.IGNORE_CASE),
                " "
            )
            .replace(
                Regex("""\s*[-–—]\s*(remix|live|version|edit|mix|acoustic|cover)\b.*$""", RegexOption.IGNORE_CASE),
                " "
            )
            .replace(Regex("""[^\p{L}\p{N}]+"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .lowercase(Locale.ROOT)
    }

    /**
     * Replaces characters that are reserved in file names with underscores; for example, "AC/DC:
     * Live" becomes "AC_DC_ Live". Case is kept, so whether the file matches depends on the file
     * system.
     */
    private fun normalizeFileName(value: String): String {
        return value.replace(Regex("""[\\/:*?"<>|]"""), "_").trim()
    }

    /**
     * Everything after feat, ft, featuring or " & " is dropped, so "A & B" becomes "a". Other
     * separators such as commas are kept as spaces.
     */
    private fun normalizeArtist(value: String): String {
        return value
            .replace(Regex("""\s+(feat\.?|ft\.?|featuring)\s+.*$""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""\s+&\s+.*$"""), "")
            .replace(Regex("""[^\p{L}\p{N}]+"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .lowercase(Locale.ROOT)
    }
}
