/*
 * Covers the lyrics feature under Robolectric. It exercises LyricsActivity opened from the song
 * menu or by intent, a second media controller that sets the playing song and position, manual
 * sync and its saved timings, and the wrong-lyrics dot with its fallbacks. It also covers the
 * web-search paste flow, pronunciation rendering, line highlighting, and the trial paywall. Two
 * tests call LyricsRepository, LyricsCache and LrcParser directly. setUp maps host titles to media
 * store ids, and tearDown clears the DataStore so trial state does not leak between tests.
 */
package com.evbevex.aura.music

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.datastore.preferences.core.edit
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.recyclerview.widget.RecyclerView
import com.evbevex.aura.music.audio.LrcParser
import com.evbevex.aura.music.audio.LyricLine
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.iap.TrialManager
import com.evbevex.aura.music.iap.dataStore
import com.evbevex.aura.music.lyrics.KaraokeLineView
import com.evbevex.aura.music.lyrics.LyricsActivity
import com.evbevex.aura.music.lyrics.LyricsCache
import com.evbevex.aura.music.lyrics.LyricsRepository
import com.evbevex.aura.music.lyrics.PronunciationLanguage
import com.evbevex.aura.music.prefs.AppPrefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LyricsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled fresh by each setUp, because the host assigns the media store ids.
     */
    private lateinit var ids: Map<String, Long>
    private val amber = AuraHost.tracks[0]
    private val slow = AuraHost.tracks[1]

    @Before
    fun setUp() {
        ids = AuraHost.setUp().mapIndexed { i, uri -> AuraHost.tracks[i].title to ContentUris.parseId(uri) }.toMap()
    }

    @After
    fun tearDown() {
        // Clears the DataStore first, so trial dates written by trialStartedDaysAgo do not carry
        // over to the next test.
        runBlocking { app.dataStore.edit { it.clear() } }
        AuraHost.tearDown()
    }

    private fun open(title: String): ActivityController<LyricsActivity> {
        val t = AuraHost.tracks.first { it.title == title }
        // Passes the song the same way the app does, through the title, artist, id and duration
        // extras, with the duration in ms from the track's seconds.
        return Robolectric.buildActivity(
            LyricsActivity::class.java,
            Intent(app, LyricsActivity::class.java).putExtra(LyricsActivity.EXTRA_TITLE, t.title)
                .putExtra(LyricsActivity.EXTRA_ARTIST, t.artist).putExtra(LyricsActivity.EXTRA_SONG_ID, ids.getValue(title))
                .putExtra(LyricsActivity.EXTRA_DURATION, t.seconds * 1000L),
        ).setup()
    }

    /** A second controller on the service, holding [title] paused at [positionMs]. */
    private fun player(title: String, positionMs: Long): MediaController {
        return connectController().apply {
            // Replaces the queue with this one song by media id; the wait below shows the service
            // still expands it to the whole library.
            setMediaItem(MediaItem.Builder().setMediaId(ids.getValue(title).toString()).build())
            prepare() // an unprepared item is not seekable
            idleUntil { mediaItemCount == AuraHost.tracks.size && playbackState == Player.STATE_READY }
            // Seeks only once the player is ready, so the position sticks; the player stays paused
            // there.
            seekTo(positionMs)
        }
    }

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun LyricsActivity.status() = findViewById<TextView>(R.id.txtLyricsStatus).text.toString()
    /**
     * Collects only the rows the RecyclerView has laid out, as KaraokeLineView items.
     */
    private fun LyricsActivity.rows() = findViewById<RecyclerView>(R.id.recyclerLyrics).let { list ->
        (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView as KaraokeLineView? }
    }
    /**
     * The active lyric line is the only row given a background; -1 means none is active.
     */
    private fun LyricsActivity.active() = rows().indexOfFirst { it.background != null }
    /**
     * Reads the private lineText field, so checks see the text as rendered, which the
     * pronunciation test relies on.
     */
    private fun KaraokeLineView.text() = KaraokeLineView::class.java.getDeclaredField("lineText").apply { isAccessible = true }.get(this)
    /**
     * A touch at (5, 5) inside the view, used to time manual sync by press and release.
     */
    private fun View.touch(action: Int) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))
    /**
     * Finds the first EditText anywhere in a view tree, depth first.
     */
    private fun View.editText(): EditText? = this as? EditText ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.editText() }
    private fun LyricsActivity.dot() = findViewById<View>(R.id.lyricsCorrectnessDot)

    @Test
    fun songMenuOpensServedSyncedLyricsInKaraokeRows() {
        val main = openMain().get()
        main.rowMenu(0, R.string.lyrics)

        // Starts the intent the menu fired, so the extras are the ones MainActivity built.
        val activity = Robolectric.buildActivity(LyricsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(idleUntil { activity.rows().size == 4 })
        assertEquals(amber.title, activity.findViewById<TextView>(R.id.txtLyricsTitle).text.toString())
        assertEquals(amber.lyrics, activity.rows().map { it.text() })
        // The timings come from the served synced lyrics, one entry per row.
        assertEquals(listOf(37_000L, 74_000L, 111_000L, 148_000L), activity.lines.map { it.timeMs })
        assertEquals(str(R.string.lyrics_tap_to_seek), activity.status())
    }

    @Test
    fun activeLineFollowsTrackChangeAndPositionAndTapSeeks() {
        // Marks Amber Lights wrong before the screen opens; the dot must show that once the player
        // moves to this song.
        AppPrefs.setLyricsMarkedWrong(app, ids.getValue(amber.title), true)
        val activity = open(slow.title).get()
        // Slow River has no synced lyrics, so the screen starts on the not-found status.
        assertTrue(idleUntil { activity.controller != null && activity.status() == str(R.string.lyrics_not_found) })

        val player = player(amber.title, 80_000)
        // At 80_000 ms, with lines at 37_000, 74_000, 111_000 and 148_000, the last line started
        // is index 1.
        assertTrue(idleUntil { activity.rows().size == 4 && activity.active() == 1 })
        assertEquals(amber.title, activity.findViewById<TextView>(R.id.txtMiniTitle).text.toString())
        assertEquals(str(R.string.lyrics_correctness_wrong), activity.dot().contentDescription)

        activity.rows()[2].performClick()
        // A tap on row 2 seeks to 110_000, one second before its 111_000 start, and that row
        // becomes active.
        assertTrue(idleUntil { player.currentPosition == 110_000L && activity.active() == 2 })
    }

    @Test
    fun manualSyncTimesPressAndReleaseAndSaveIsReadBack() {
        // The player sits paused at 5_000 ms before the screen opens, so manual sync reads from a
        // known position.
        player(amber.title, 5_000)
        val first = open(amber.title)
        val activity = first.get()
        assertTrue(idleUntil { activity.rows().size == 4 && activity.controller != null })
        val save = activity.findViewById<Button>(R.id.btnLyricsSaveSync)
        activity.findViewById<Button>(R.id.btnLyricsManualSync).performClick()
        assertTrue(idleUntil { save.visibility == View.VISIBLE })

        val row = activity.rows()[0]
        row.touch(MotionEvent.ACTION_DOWN)
        activity.controller!!.seekTo(9_000)
        row.touch(MotionEvent.ACTION_UP)
        save.performClick()
        assertEquals(str(R.string.lyrics_sync_saved), activity.status())
        // Destroys the screen so the reopened one reads the timings back from storage, not from
        // memory.
        first.pause().stop().destroy()

        val again = open(amber.title).get()
        assertTrue(idleUntil { again.rows().size == 4 })
        assertEquals(listOf(6_000L, 74_000L, 111_000L, 148_000L), again.lines.map { it.timeMs })
        assertEquals(mapOf(0 to 4_000L), LyricsCache.getDurations(app, ids.getValue(amber.title), amber.title, amber.artist))
    }

    @Test
    fun wrongLyricsDotMarksTheSongAndFetchesPlainFallback() {
        val activity = open(slow.title).get()
        assertTrue(idleUntil { activity.status() == str(R.string.lyrics_not_found) })
        val dot = activity.dot()
        assertEquals(str(R.string.lyrics_correctness_correct), dot.contentDescription)
        // Each tap flips the mark at once, without waiting on any fetch.
        dot.performClick()
        assertEquals(str(R.string.lyrics_correctness_wrong), dot.contentDescription)

        // Plain lines from the lyrics.ovh path, spread over the 212 s song, ready to sync.
        assertTrue(idleUntil { activity.rows().size == 4 })
        assertEquals(slow.lyrics, activity.rows().map { it.text() })
        // Four plain lines spread evenly over 212_000 ms, 53_000 apart: 0, 53_000, 106_000 and
        // 159_000.
        assertEquals(listOf(0L, 53_000L, 106_000L, 159_000L), activity.lines.map { it.timeMs })
        val save = activity.findViewById<Button>(R.id.btnLyricsSaveSync)
        assertEquals(View.VISIBLE, save.visibility)
        // Clearing the wrong mark drops the plain lines' sync mode and hides the save button.
        dot.performClick()
        assertEquals(View.GONE, save.visibility)

        // The mark is kept per song id, so marking Slow River leaves Amber Lights unmarked.
        assertFalse(AppPrefs.isLyricsMarkedWrong(app, ids.getValue(amber.title)))
        val again = open(slow.title).get()
        assertEquals(str(R.string.lyrics_correctness_wrong), again.dot().contentDescription)
    }

    @Test
    fun textCopiedDuringTheWebSearchOpensInTheEditor() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // One case pastes LRC text and one pastes plain text, each with the line times it should
        // produce.
        for ((title, pasted, times) in listOf(
            Triple("Paper Moon Drive", "[00:10.00]First line\n[00:20.50]Second line", listOf(10_000L, 20_500L)),
            Triple("Winter Signal", "One\n\nTwo\nThree", listOf(0L, 21_333L, 42_666L)),
        )) {
            val controller = open(title)
            val activity = controller.get()
            assertTrue(idleUntil { activity.status() == str(R.string.lyrics_not_found) })
            activity.dot().performClick()
            // With the song marked wrong and no source holding lyrics, the screen opens a web
            // search for them.
            assertTrue(idleUntil { activity.status() == str(R.string.lyrics_sources_not_found) })
            val search = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, search.action)
            // The title appears in the search URL with its spaces encoded as %20.
            assertTrue(search.dataString!!.contains(title.replace(" ", "%20")))

            clipboard.setPrimaryClip(ClipData.newPlainText("lyrics", pasted))
            // Pausing and resuming brings the screen back to the foreground, where it reads the
            // clipboard and opens the editor with the copied text.
            controller.pause().resume()
            val editor = lastDialog()
            assertEquals(pasted, editor.window!!.decorView.editText()!!.text.toString())
            editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // LRC stamps are kept as given: 10.00 gives 10_000 and 20.50 gives 20_500. Plain text
            // loses its blank line, and its three lines are spaced 21_333 ms apart.
            assertTrue(idleUntil { activity.lines.map { it.timeMs } == times })
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnLyricsSaveSync).visibility)
        }
    }

    @Test
    fun pronunciationPickerRendersLinesAndIsSaved() {
        val activity = open(amber.title).get()
        assertTrue(idleUntil { activity.rows().size == 4 })
        activity.findViewById<View>(R.id.btnLyricsPronunciation).performClick()
        // Picker items follow the enum order, so the ordinal selects RUSSIAN.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(PronunciationLanguage.RUSSIAN.ordinal)
        // Every row must contain a Cyrillic letter in the range 'А' to 'я'.
        val cyrillic = { a: LyricsActivity -> a.rows().size == 4 && a.rows().all { (it.text() as String).any { c -> c in 'А'..'я' } } }
        assertTrue(idleUntil { cyrillic(activity) })
        // Only the rendering changes; the stored lines keep their original text.
        assertEquals(amber.lyrics, activity.lines.map { it.text })
        assertEquals(str(R.string.lyrics_pronunciation_saved, PronunciationLanguage.RUSSIAN.label), activity.status())

        val again = open(amber.title).get()
        // The choice was saved, so a newly opened screen renders in Cyrillic without being asked.
        assertTrue(idleUntil { cyrillic(again) })
        // Mandarin spells Chinese lyrics out in pinyin.
        assertEquals("nǐ hǎo", PronunciationLanguage.MANDARIN.transliterate("你好"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun activeLineTakesTheHighlightUpToItsProgress() {
        // An active row with progress 0.25, meaning a quarter of the line has been sung.
        val row = KaraokeLineView(app).apply { bind(amber.lyrics[0], true, 0.25f) }
        // Exact 1000 px width and unconstrained height, so the row takes its natural text height.
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        row.layout(0, 0, 1000, row.measuredHeight)
        val shot = Bitmap.createBitmap(1000, row.height, Bitmap.Config.ARGB_8888).also { row.draw(Canvas(it)) }
        fun columns(inked: (Int) -> Boolean) = (0 until shot.width).filter { x -> (0 until shot.height).any { inked(shot.getPixel(x, it)) } }
        // Columns holding any opaque pixel mark the horizontal span of the drawn text.
        val text = columns { Color.alpha(it) > 200 }
        // Sung columns are the opaque ones in the greenish highlight, with low red and high green.
        val sung = columns { Color.alpha(it) > 200 && Color.red(it) < 100 && Color.green(it) > 180 }
        // The first quarter of the words is in the highlight colour, the rest stays white.
        assertTrue(sung.isNotEmpty() && sung.max() < text.min() + (text.max() - text.min()) * 0.3)
    }

    @Test
    fun afterTheTrialThePaywallShowsAndAWrongKeyIsRefused() {
        val activity = open(amber.title).get()
        assertTrue(idleUntil { activity.rows().size == 4 })
        val manualSync = activity.findViewById<Button>(R.id.btnLyricsManualSync)

        trialStartedDaysAgo(12) // extension days: the ad-unlock offer instead of sync
        manualSync.performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The offer button shows a count of ads watched out of 5, starting at 0.
        assertEquals("Watch Ad (0/5)", lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        lastDialog().dismiss()

        trialStartedDaysAgo(20)
        manualSync.performClick()
        // The paywall is known by its key input field, which the ad-unlock dialog lacks.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.window?.decorView?.editText() != null })
        val paywall = lastDialog()
        // The light theme's dialog is white: the message takes its dark text colour.
        assertTrue(Color.luminance(paywall.textViews().first { it.text.startsWith("Unlock permanently") }.currentTextColor) < 0.5f)
        paywall.window!!.decorView.editText()!!.setText("AURA-1234-5678-9ABC-DEF0")
        paywall.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // A key that fails validation gives only a toast and grants nothing.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Invalid license key" })
        assertFalse(runBlocking { TrialManager(app).isPremiumActive() })
        // Without premium, the manual sync press never turned sync mode on.
        assertFalse(activity.manualSyncMode)
    }

    @Test
    fun repositoryTakesCacheThenLocalLrcThenMatchingServedLyrics() {
        val id = ids.getValue(amber.title)
        val ms = amber.seconds * 1000L
        fun lines(force: Boolean = false) = LyricsRepository.getOrFetch(app, id, amber.title, amber.artist, ms, force).map { it.text }
        fun synced(title: String, artist: String, ms: Long) = LyricsRepository.fetchSyncedLyrics(title, artist, ms)?.let { LrcParser.parse(it).size }
        // A sidecar .lrc file under the public Music folder, at album/artist - title.lrc, which
        // the repository reads as local lyrics.
        val local = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "${amber.album}/${amber.artist} - ${amber.title}.lrc")
        local.writeText("[00:01.00]Local one\n[00:02.00]Local two")
        assertEquals(listOf("Local one", "Local two"), lines())
        local.writeText("[00:01.00]Changed\n[00:02.00]Again")
        // The first result was cached, so the changed file is not read again.
        assertEquals("Local one", lines()[0])
        // A forced refresh skips the cache and takes the served synced lyrics over the local file.
        assertEquals(amber.lyrics, lines(force = true))
        assertEquals(amber.lyrics, lines()) // the refresh overwrote the cache
        // Nothing found is not cached.
        assertTrue(LyricsRepository.getOrFetch(app, 99, "Paper Moon Drive", "Nora Vale").isEmpty())
        assertNull(LyricsCache.get(app, 99, "Paper Moon Drive", "Nora Vale"))

        // Matching: decorations dropped; a weak artist passes only the title-only search; length and plain-only refused.
        assertEquals(4, synced("Amber Lights (Live)", "Nora Vale feat. Guest", ms))
        assertEquals(4, synced(amber.title, "June Harlow", ms))
        assertNull(synced(amber.title, "Kilo Static", ms))
        // A 120_000 ms duration does not match the served song's length, so the result is refused.
        assertNull(synced(amber.title, amber.artist, 120_000))
        // Slow River is served with plain lyrics only, so there is no synced result.
        assertNull(synced(slow.title, slow.artist, slow.seconds * 1000L))
        assertEquals(4, synced(amber.title, "", ms)) // no artist tag: the title alone decides

        // Plain fallback: lyrics.ovh first, then lrclib's plain text.
        val plain = slow.lyrics.joinToString("\n")
        assertEquals(plain, LyricsRepository.fetchFallbackPlainLyrics(slow.title, slow.artist))
        // With the lyrics.ovh base pointing at a missing path, the plain text comes from lrclib
        // instead.
        LyricsRepository.lyricsOvhBaseUrl = LyricsRepository.lrclibBaseUrl + "/gone"
        assertEquals(plain, LyricsRepository.fetchFallbackPlainLyrics(slow.title, slow.artist))
        // With no artist, neither plain source returns a result.
        assertNull(LyricsRepository.fetchFallbackPlainLyrics(slow.title, ""))
    }

    @Test
    fun cacheKeysAndLrcParsing() {
        LyricsCache.putLines(app, 7, " Song ", "Artist", listOf(LyricLine(62_345, "A"), LyricLine(5, "B")), 90_000)
        // The title is trimmed for the key. Times are floored to 10 ms, so 62_345 becomes 62_340
        // and 5 becomes 0, and lines come back sorted by time.
        assertEquals(listOf(LyricLine(0, "B"), LyricLine(62_340, "A")), LyricsCache.get(app, 7, "Song", "Artist", 90_000))
        // The duration is part of the key, so a lookup without 90_000 misses.
        assertNull(LyricsCache.get(app, 7, "Song", "Artist"))
        LyricsCache.putDurations(app, 7, "Song", "Artist", mapOf(1 to 1_500L, 2 to -4L))
        LyricsCache.putDurations(app, 7, "Song", "Artist", emptyMap())
        // A negative duration is stored as 0, and putting an empty map does not erase the
        // durations already stored.
        assertEquals(mapOf(1 to 1_500L, 2 to 0L), LyricsCache.getDurations(app, 7, "Song", "Artist"))

        // Parsing skips the [ar:X] tag and the blank-text line. One digit of fraction counts as
        // tenths, so 01:02.5 is 62_500, and two stamps on one line give two entries, sorted by
        // time.
        assertEquals(
            listOf(LyricLine(17_000, "Chorus"), LyricLine(42_500, "Chorus"), LyricLine(62_500, "Late")),
            LrcParser.parse("[ar:X]\n[01:02.5]Late\n[00:17.00][00:42.50]Chorus\n[00:30.00]   "),
        )
    }
}
