/*
 * Drives the main screen's player controls through MainActivity and checks each result both on
 * screen and through the MediaController that launch connects. Each test seeds the store through
 * AuraHost and may save a queue and position into SessionPrefs before launch, so the service
 * restores them. It then taps views and waits with await, which wraps idleUntil in an assertion
 * named after the step. The controller is released and the host is torn down after every test.
 */
package com.evbevex.aura.music

import android.appwidget.AppWidgetManager
import android.content.ContentUris
import android.media.AudioManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.evbevex.aura.music.databinding.ItemSongBinding
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.playback.PlaybackService
import com.evbevex.aura.music.prefs.PlaylistPrefs
import com.evbevex.aura.music.prefs.PlaystorePrefs
import com.evbevex.aura.music.prefs.SessionPrefs
import com.evbevex.aura.music.util.formatDurationMs
import com.evbevex.aura.music.widget.AuraWidgetProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The player part of the main screen. A second MediaController on PlaybackService reads what the
 * service plays. Under Robolectric a started song runs on by minutes within the first idle, so the
 * tap test holds the song with repeat one and the other tests work on a restored, paused queue.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackControlsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Media store ids in the order AuraHost.tracks seeds them; sorted by title, the list reads ids
     * 0, 2, 3, 1, 4.
     */
    private lateinit var ids: List<Long>
    private lateinit var activity: MainActivity
    private lateinit var player: MediaController

    @After
    fun tearDown() {
        // The controller exists only once launch has run, so a test that fails before launch must
        // not touch it here.
        if (::player.isInitialized) player.release()
        AuraHost.tearDown()
    }

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        player = connectController()
        // Waits until the first rows are laid out, because the song list loads asynchronously
        // after setup.
        assertTrue(idleUntil { activity.binding.recyclerSongs.childCount > 0 })
    }

    /**
     * Resource id that the view's drawable was created from, so icons compare by resource and not
     * by drawable instance.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * Clicks a row of the latest list dialog with performItemClick, which runs the dialog's item
     * listener as a tap would.
     */
    private fun dialogPick(index: Int) {
        val list = lastDialog().listView
        list.performItemClick(list.getChildAt(index), index, 0)
    }

    private fun await(what: String, done: () -> Boolean) = assertTrue(what, idleUntil(done = done))

    /** Queue [Winter Signal, (gone id), Amber Lights, Paper Moon Drive] saved at Amber Lights 0:30, paused. */
    private fun launchRestored() {
        ids = AuraHost.setUp().map(ContentUris::parseId)
        // The id 999_999 matches no seeded song, so the restore has to drop it.
        SessionPrefs.saveQueue(app, listOf(ids[4], 999_999L, ids[0], ids[3]))
        // Index 2 refers to the saved list, where it is Amber Lights. Once the unknown id is
        // dropped, that song sits at index 1 of three.
        SessionPrefs.saveState(app, 2, 30_000L, false)
        launch()
        // 3:05 is the total time of the restored current song, Amber Lights, so this shows that
        // the player reached the saved song.
        await("restored") { player.mediaItemCount == 3 && activity.binding.txtTotalTime.text == "3:05" }
    }

    @Test
    fun tappedSongPlaysWithTheListAsQueue() {
        ids = AuraHost.setUp().map(ContentUris::parseId)
        // The widget is created before the first play, so the test can later check that playback
        // pushes the current title into it.
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AuraWidgetProvider::class.java, R.layout.widget_aura)
        launch()
        val b = activity.binding
        // The disc starts unrotated; the later wait for a non-zero rotation shows that playing
        // turns it.
        assertEquals(0f, b.discFront.rotation, 0f)
        assertEquals("Repeat", b.btnPlaybackMode.contentDescription.toString())
        // Off -> repeat all -> repeat one -> shuffle -> off, then on to repeat one, which keeps the tapped song.
        for ((repeat, shuffle, label) in listOf(
            Triple(Player.REPEAT_MODE_ALL, false, R.string.cd_repeat), Triple(Player.REPEAT_MODE_ONE, false, R.string.cd_repeat_one),
            Triple(Player.REPEAT_MODE_OFF, true, R.string.cd_shuffle), Triple(Player.REPEAT_MODE_OFF, false, R.string.cd_repeat),
            Triple(Player.REPEAT_MODE_ALL, false, R.string.cd_repeat), Triple(Player.REPEAT_MODE_ONE, false, R.string.cd_repeat_one),
        )) {
            // Each click moves on by one mode. The wait needs the player state and the button's
            // description to agree, since both follow the click asynchronously.
            b.btnPlaybackMode.performClick()
            await("mode $repeat $shuffle") {
                player.repeatMode == repeat && player.shuffleModeEnabled == shuffle && b.btnPlaybackMode.contentDescription == activity.getString(label)
            }
        }

        // Position 1 is the second title in sorted order; tapping it must start that song with the
        // whole list as the queue.
        val row = ItemSongBinding.bind(b.recyclerSongs.findViewHolderForAdapterPosition(1)!!.itemView)
        assertEquals(listOf("Neon Run", "Kilo Static", "2:23"), listOf(row.txtTitle, row.txtArtist, row.txtDuration).map { it.text.toString() })
        row.root.performClick()
        await("playing") { b.txtSongTitle.text == "Neon Run" && icon(b.btnPlayPause) == R.drawable.ic_pause_circle }
        // Five items at index 1 mean the queue is the whole list in shown order and playback
        // starts at the tapped row; the queue is not cut down to that row.
        assertEquals(5, player.mediaItemCount)
        assertEquals(1, player.currentMediaItemIndex)
        fun titleColor(i: Int) = ItemSongBinding.bind(b.recyclerSongs.findViewHolderForAdapterPosition(i)!!.itemView).txtTitle.currentTextColor
        // Only the playing row takes the adapter's accent colour; row 0 keeps its normal colour.
        assertEquals(activity.songAdapter.accentColor, titleColor(1))
        assertNotEquals(activity.songAdapter.accentColor, titleColor(0))
        assertEquals("Paper Moon Drive • Nora Vale", b.txtNextSongMarquee.text.toString())
        // The tap counts as a play: Neon Run's id, ids[2], becomes the most recent entry and its
        // play count rises.
        assertEquals(ids[2], PlaystorePrefs.getRecent(app).first())
        assertTrue(PlaystorePrefs.getPlayCount(app, ids[2]) >= 1)
        // The queue is saved in list order, which is seed indices 0, 2, 3, 1, 4.
        assertEquals(listOf(0, 2, 3, 1, 4).map(ids::get), SessionPrefs.getQueue(app))
        val shown = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
        assertEquals("Neon Run", shown.findViewById<TextView>(R.id.widgetTitle).text.toString())
        // The disc turns from 0 while playing (Robolectric runs an endless animator for one repeat only).
        await("disc turns") { b.discFront.rotation != 0f }

        // The search box narrows the queue dialog: pick Paper Moon Drive and play it, then remove Amber Lights.
        b.edtQueueSearch.setText("Nora")
        // The search text keeps two songs, Amber Lights and then Paper Moon Drive. The first pick
        // chooses item 1, and the second pick acts on the dialog that the first one opens; here
        // item 0 plays the song.
        b.btnQueue.performClick()
        dialogPick(1)
        dialogPick(0)
        await("picked") { player.currentMediaItemIndex == 2 && b.txtSongTitle.text == "Paper Moon Drive" }
        b.btnQueue.performClick()
        dialogPick(0)
        dialogPick(1)
        // Removing Amber Lights from index 0 moves the playing Paper Moon Drive from index 2 to 1
        // and leaves four items.
        await("removed") { player.mediaItemCount == 4 && player.currentMediaItemIndex == 1 }

        b.btnPlayPause.performClick()
        await("paused") { !player.isPlaying && icon(b.btnPlayPause) == R.drawable.ic_play_circle }
        // The rotation is sampled after the pause. The clock then runs 500 with a predicate that
        // never holds, so the disc must not have moved at all.
        val still = b.discFront.rotation
        idleUntil(500) { false }
        assertEquals(still, b.discFront.rotation, 0f)

        // Play All and Shuffle take the list as shown (narrowed to the two songs by Nora Vale).
        b.btnPlayAll.performClick()
        // Play All replaces the queue with the two shown rows in shown order, so playback starts
        // at Amber Lights.
        await("play all") { player.mediaItemCount == 2 && player.isPlaying && b.txtSongTitle.text == "Amber Lights" }
        assertFalse(player.shuffleModeEnabled)
        // Shuffle keeps the same two songs but turns shuffle on, and the mode button switches to
        // its shuffle description.
        b.btnShuffle.performClick()
        await("shuffle") { player.shuffleModeEnabled && player.isPlaying && player.mediaItemCount == 2 }
        assertEquals(activity.getString(R.string.cd_shuffle), b.btnPlaybackMode.contentDescription)
    }

    @Test
    fun restoreBringsBackTheSavedQueueWithoutPlaying() {
        launchRestored()
        val b = activity.binding
        // The saved ids come back in saved order, minus the unknown one.
        assertEquals(listOf(ids[4], ids[0], ids[3]).map(Long::toString), (0 until 3).map { player.getMediaItemAt(it).mediaId })
        assertEquals(1, player.currentMediaItemIndex)
        // The saved 30_000 ms position is restored exactly, because nothing plays to move it on.
        assertEquals(30_000L, player.currentPosition)
        assertFalse(player.playWhenReady)
        assertEquals("Amber Lights", b.txtSongTitle.text.toString())
        assertEquals("0:30", b.txtCurrentTime.text.toString())
        assertEquals(R.drawable.ic_play_circle, icon(b.btnPlayPause))
        // Moving to the saved song without playing it is no play.
        assertEquals(0, PlaystorePrefs.getPlayCount(app, ids[0]))
        // The recent list stays empty for the same reason.
        assertEquals(emptyList<Long>(), PlaystorePrefs.getRecent(app))
        // Album art loads after the restore, so the wait ends once the disc shows any drawable
        // other than aura_logo.
        await("disc art") { b.imgAlbumArtDisc.drawable?.let(::shadowOf)?.createdFromResId.let { it != null && it != R.drawable.aura_logo } }
    }

    @Test
    fun shufflePlaysEverySongOnce() {
        // Two-second copies of every track let the whole shuffled queue end within the polling
        // bound.
        ids = AuraHost.setUp(AuraHost.tracks.map { it.copy(seconds = 2) }).map(ContentUris::parseId)
        launch()
        val played = mutableListOf<String>()
        // The listener sits on the service's own player, so it records every transition as it
        // happens; polling the controller could miss some between steps.
        AuraHost.playbackService.sessions.single().player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                mediaItem?.let { played += it.mediaId }
            }
        })
        activity.binding.btnShuffle.performClick()
        // STATE_ENDED comes only after the last queued item, so by then every shuffled item has
        // been started.
        await("ended") { player.playbackState == Player.STATE_ENDED }
        assertTrue(player.shuffleModeEnabled)
        // Sorted equality means each id appears exactly once: a repeated or skipped song would
        // change the list.
        assertEquals(ids.map(Long::toString).sorted(), played.sorted())
    }

    @Test
    fun nextAndPreviousChangeTheCurrentSong() {
        launchRestored()
        val b = activity.binding
        // The queue is restored at Amber Lights, index 1, so the marquee names Paper Moon Drive as
        // next.
        assertEquals("Paper Moon Drive • Nora Vale", b.txtNextSongMarquee.text.toString())
        b.btnNext.performClick()
        await("next") { b.txtSongTitle.text == "Paper Moon Drive" && player.currentMediaItemIndex == 2 }
        // Paper Moon Drive is the last of the three restored items, so nothing follows it.
        assertEquals(activity.getString(R.string.no_upcoming_track), b.txtNextSongMarquee.text.toString())
        b.btnPrevious.performClick()
        await("previous") { b.txtSongTitle.text == "Amber Lights" && player.currentMediaItemIndex == 1 }
    }

    @Test
    fun seekSpeedVolumeAndFavouriteActOnTheCurrentSong() {
        launchRestored()
        val b = activity.binding
        // From the restored 0:30, +10 s gives 0:40, and two -10 s steps then give 0:20.
        b.btnSkipForward.performClick()
        await("+10 s") { player.currentPosition == 40_000L && b.txtCurrentTime.text == "0:40" }
        b.btnSkipBack.performClick()
        b.btnSkipBack.performClick()
        await("-20 s") { player.currentPosition == 20_000L && b.txtCurrentTime.text == "0:20" }
        // A tap at three quarters of the seek bar seeks there when the touch ends.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            b.seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, b.seekBar.width * 0.75f, b.seekBar.height / 2f, 0))
        }
        // The bar's progress is in milliseconds. Three quarters of Amber Lights' 185 s is about
        // 138.75 s, and the 120 to 160 s range leaves room for the bar's padding.
        val target = b.seekBar.progress.toLong()
        assertTrue(target in 120_000L..160_000L)
        await("seek bar") { player.currentPosition == target && b.txtCurrentTime.text == formatDurationMs(target) }

        b.btnSpeed.performClick()
        val speeds = lastDialog().listView
        // Item 4 of the speed list is 1.5x. The label is checked before the pick, so a reordered
        // list fails here and not at the speed check.
        assertEquals(activity.getString(R.string.speed_format, 1.5f), speeds.adapter.getItem(4).toString())
        dialogPick(4)
        await("speed") { player.playbackParameters.speed == 1.5f }

        val audio = app.getSystemService(AudioManager::class.java)
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        b.btnVolume.performClick()
        // The volume dialog's SeekBar is the first child of the AppCompat dialog's custom frame.
        val bar = ShadowDialog.getLatestDialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom).getChildAt(0) as SeekBar
        // The bar starts at the current music stream volume, and one DPAD_RIGHT step must change
        // both the bar and the stream.
        assertEquals(volume, bar.progress)
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(bar.progress, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertNotEquals(volume, bar.progress)

        b.btnFavorite.performClick()
        await("favourite") { icon(b.btnFavorite) == R.drawable.ic_heart_filled }
        // The heart acts on the current song, Amber Lights, which is ids[0].
        assertTrue(PlaylistPrefs.isFavorite(app, ids[0]))
        b.btnFavorite.performClick()
        await("unfavourite") { icon(b.btnFavorite) == R.drawable.ic_heart_outline }
        assertFalse(PlaylistPrefs.isFavorite(app, ids[0]))
    }
}
