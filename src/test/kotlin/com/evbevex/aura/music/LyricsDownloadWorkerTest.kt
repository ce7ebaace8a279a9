/*
 * Runs the background lyrics worker against the host's lyrics server. Between runs it inspects the
 * per-song retry state the worker keeps in shared preferences, a ".failures" count and a ".next"
 * due time per key, together with the lyrics cache. Each run depends on the state the previous one
 * left, so the steps must stay in order.
 */
package com.evbevex.aura.music

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.evbevex.aura.music.data.MusicScanner
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.lyrics.LyricsCache
import com.evbevex.aura.music.lyrics.LyricsDownloadWorker
import com.evbevex.aura.music.lyrics.LyricsRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LyricsDownloadWorkerTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AuraHost.tearDown()

    @Test
    fun cachesMissingLyricsAndBacksOffAfterFailures() = runBlocking {
        AuraHost.setUp()
        // Scans the host songs to get the ids, artists and durations that the cache keys use.
        val songs = MusicScanner.scan(app).associateBy { it.title }
        fun cached(title: String) = songs.getValue(title).let { LyricsCache.get(app, it.id, it.title, it.artist, it.duration) }
        val retries = app.getSharedPreferences("lyrics_download_retries", Context.MODE_PRIVATE)
        /** Runs the worker; returns each failing song's (failures, minutes until its next try). */
        fun run(): List<Pair<Int, Long>> {
            assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<LyricsDownloadWorker>(app).build().doWork() })
            val now = System.currentTimeMillis()
            // Turns each due time into minutes, rounded to the nearest by adding half a minute;
            // for example, a due time 1_800_000 ms ahead gives (1_800_000 + 30_000) / 60_000 = 30.
            return retries.all.keys.filter { it.endsWith(".failures") }.map { key ->
                retries.getInt(key, 0) to (retries.getLong(key.replace(".failures", ".next"), 0) - now + 30_000) / 60_000
            }
        }

        // Synced lyrics are cached; the plain-only song and the two without lyrics wait 30 minutes.
        assertEquals(List(3) { 1 to 30L }, run())
        assertEquals(AuraHost.tracks[0].lyrics, cached("Amber Lights")!!.map { it.text })
        assertNotNull(cached("Neon Run"))
        assertNull(cached("Slow River"))

        // Lyrics appear on the server, but the song is not due yet.
        val track = AuraHost.tracks.first { it.title == "Paper Moon Drive" }.copy(lyrics = listOf("Paper moon", "Drive me home"))
        // Rewrites the served lyrics files so the host now has lyrics for this song.
        AuraHost.writeLyrics(RuntimeEnvironment.getTempDirectory().createIfNotExists("lyrics").toFile(), listOf(track))
        assertEquals(List(3) { 1 to 30L }, run())
        assertNull(cached("Paper Moon Drive"))

        // Once due, it is fetched and its retry state dropped; the others fail again and wait twice as long.
        retries.edit().apply { retries.all.keys.filter { it.endsWith(".next") }.forEach { putLong(it, 0L) } }.commit()
        // The two songs that still lack lyrics go to 2 failures, and their wait doubles from 30 to
        // 60 minutes.
        assertEquals(List(2) { 2 to 60L }, run())
        assertEquals(track.lyrics, cached("Paper Moon Drive")!!.map { it.text })
        // Four entries: a ".failures" and a ".next" key for each of the two songs still failing.
        assertEquals(4, retries.all.size)

        // The lyrics screen's lookup finds what the worker cached, with no fetch.
        LyricsRepository.lrclibBaseUrl += "/gone"
        val amber = songs.getValue("Amber Lights")
        assertEquals(AuraHost.tracks[0].lyrics, LyricsDownloadWorker.fetchForDisplay(app, amber.id, amber.title, amber.artist, amber.duration).map { it.text })
    }
}
