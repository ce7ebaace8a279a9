/*
 * Covers song management from the main screen: multi-select actions, playlist editing, row-menu
 * actions and favourites across a restart. Each test seeds the store through AuraHost, opens
 * MainActivity and captures the adapter's title-sorted list once, so later indexes into songs keep
 * naming the original rows even after deletes or renames. Results are read back from
 * PlaylistPrefs, PlaystorePrefs, the shown rows, dialogs, toasts, started intents and a test-owned
 * controller on the playback service. tearDown clears the host after every test.
 */
package com.evbevex.aura.music

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import androidx.media3.session.MediaController
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.lyrics.LyricsActivity
import com.evbevex.aura.music.prefs.PlaylistPrefs
import com.evbevex.aura.music.prefs.PlaystorePrefs
import com.evbevex.aura.music.ui.SongAdapter
import java.io.File
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ManageTest {

    @After
    fun tearDown() {
        AuraHost.tearDown()
    }

    /**
     * Every seeded title in sorted order, which is the list the screen shows when nothing is
     * filtered.
     */
    private val all = AuraHost.tracks.map { it.title }.sorted()

    /**
     * Resource id of the check icon in a row's view holder: a filled circle when the row is
     * selected, an outline otherwise.
     */
    private fun MainActivity.check(row: Int) =
        shadowOf((binding.recyclerSongs.getChildViewHolder(songRow(row)) as SongAdapter.Holder).binding.imgCheck.drawable).createdFromResId

    /** The test's own controller on the playback service, to read the queue. */
    private fun queue() = connectController()

    /**
     * Media ids of the controller's queue as longs, in queue order, so they compare directly with
     * song ids.
     */
    private val MediaController.ids get() = (0 until mediaItemCount).map { getMediaItemAt(it).mediaId.toLong() }

    /**
     * Polls until the latest toast shows the given string, because results arrive asynchronously.
     */
    private fun MainActivity.toast(id: Int) = assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == getString(id) })

    private fun ok() = lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun selectionPlaysFavouritesAddsAndDeletes() {
        AuraHost.setUp()
        val a = openMain().get()
        val b = a.binding
        val songs = a.songAdapter.currentList
        // A long click starts selection with row 0, and a plain click during selection adds row 2.
        a.songRow(0).performLongClick()
        a.songRow(2).performClick()
        uiIdle()
        assertEquals(View.VISIBLE, b.layoutSelection.visibility)
        assertEquals(a.getString(R.string.selected_count, 2), b.txtSelectionCount.text.toString())
        // Row 2 is selected, while row 1, which lies between the two picks, is not.
        assertEquals(listOf(R.drawable.ic_check_circle, R.drawable.ic_check_circle_outline), listOf(a.check(2), a.check(1)))
        b.btnSelFavorite.performClick()
        // Favouriting the selection stores both ids and closes selection mode.
        assertEquals(setOf(songs[0].id, songs[2].id), PlaylistPrefs.getFavoriteIds(a))
        assertEquals(View.GONE, b.layoutSelection.visibility)

        a.songRow(1).performLongClick()
        a.songRow(3).performClick()
        b.btnSelPlaylist.performClick()
        // Entry 0 of the playlist chooser leads to a name prompt, so it creates Mix with the two
        // selected songs in row order.
        lastDialog().choose(0)
        lastDialog().fillIn("Mix")
        assertEquals(listOf(songs[1].id, songs[3].id), PlaystorePrefs.getPlaylistSongIds(a, "Mix"))

        // Row 3 is Slow River; confirming the delete removes it from the shown list.
        a.songRow(3).performLongClick()
        b.btnSelDelete.performClick()
        assertTrue(lastDialog().textViews().any { it.text == a.getString(R.string.delete_songs_message) })
        ok()
        a.expectTitles(all - "Slow River")
        assertEquals(View.GONE, b.layoutSelection.visibility)

        // After the delete, row 3 is Winter Signal; clearing the selection hides the bar without
        // acting on it.
        a.songRow(3).performLongClick()
        b.btnSelClear.performClick()
        assertEquals(View.GONE, b.layoutSelection.visibility)
        a.songRow(2).performLongClick()
        a.songRow(3).performClick()
        // Rows 2 and 3 are now Paper Moon Drive and Winter Signal, which are songs[2] and songs[4]
        // of the original list, and Play queues exactly those two.
        b.btnSelPlay.performClick()
        val queue = queue()
        assertTrue(idleUntil { queue.ids == listOf(songs[2].id, songs[4].id) })
    }

    @Test
    fun playlistsKeepTheirOrderThroughMoveRenameAndDelete() {
        AuraHost.setUp()
        val a = openMain().get()
        val b = a.binding
        val title = b.txtBrowseTitle
        val songs = a.songAdapter.currentList
        for (row in 0..2) {
            a.rowMenu(row, R.string.add_to_playlist)
            // Row 0 creates Road through the name prompt; rows 1 and 2 pick entry 1, which by then
            // is Road.
            lastDialog().choose(if (row == 0) 0 else 1)
            if (row == 0) lastDialog().fillIn("Road")
        }
        b.btnTabPlaylists.performClick()
        // Choosing the first playlist opens it under its own name, with its songs in the order
        // they were added.
        lastDialog().choose(0)
        a.expectTitles(songs.take(3).map { it.title })
        assertEquals("Road", title.text.toString())

        // Moving row 2 up gives 0, 2, 1. Moving the top row up and the bottom row down are then
        // no-ops, so the order stays 0, 2, 1 both on screen and in the stored playlist.
        a.rowMenu(2, R.string.move_up)
        a.rowMenu(0, R.string.move_up)
        a.rowMenu(2, R.string.move_down)
        val moved = listOf(songs[0], songs[2], songs[1])
        a.expectTitles(moved.map { it.title })
        assertEquals(moved.map { it.id }, PlaystorePrefs.getPlaylistSongIds(a, "Road"))
        // Removing row 1 drops songs[2] and keeps the other two in order.
        a.rowMenu(1, R.string.remove_from_playlist)
        a.expectTitles(listOf(songs[0].title, songs[1].title))

        // The title opens the playlist menu, where entry 0 renames. The blank name is tried first,
        // so the final name must be Trip and the two songs must carry over under it.
        for (name in listOf(" ", "Trip")) {
            title.performClick()
            lastDialog().choose(0)
            lastDialog().fillIn(name)
        }
        assertEquals("Trip", title.text.toString())
        assertEquals(listOf("Trip"), PlaystorePrefs.getPlaylistNames(a))
        assertEquals(listOf(songs[0].id, songs[1].id), PlaystorePrefs.getPlaylistSongIds(a, "Trip"))

        title.performClick()
        // Entry 1 of the title's menu deletes the playlist, and the screen falls back to the full
        // song list.
        lastDialog().choose(1)
        a.expectTitles(all)
        assertEquals(emptyList<String>(), PlaystorePrefs.getPlaylistNames(a))
    }

    @Test
    fun rowMenuActionsAndRefusedEdits() {
        AuraHost.setUp()
        val a = openMain().get()
        val songs = a.songAdapter.currentList
        val queue = queue()
        // With nothing playing, Play next makes the row the whole queue; a second Play next places
        // its row after it.
        a.rowMenu(0, R.string.play_next)
        assertTrue(idleUntil { queue.ids == listOf(songs[0].id) })
        a.rowMenu(3, R.string.play_next)
        assertTrue(idleUntil { queue.ids == listOf(songs[0].id, songs[3].id) })

        val neon = songs[1]
        a.rowMenu(1, R.string.lyrics)
        // Lyrics starts LyricsActivity with the row's title, artist, id and duration as extras.
        shadowOf(a).nextStartedActivity.run {
            assertEquals(
                listOf(LyricsActivity::class.java.name, neon.title, neon.artist, neon.id, neon.duration),
                listOf(component!!.className, getStringExtra(LyricsActivity.EXTRA_TITLE), getStringExtra(LyricsActivity.EXTRA_ARTIST),
                    getLongExtra(LyricsActivity.EXTRA_SONG_ID, 0), getLongExtra(LyricsActivity.EXTRA_DURATION, 0)),
            )
        }
        a.rowMenu(1, R.string.details)
        // Details arrive asynchronously; the dialog must show both the title line and the
        // metadata-unavailable text.
        assertTrue(idleUntil { lastDialog().textViews().any { it.text.startsWith("Title: Neon Run") && it.text.contains(a.getString(R.string.metadata_unavailable)) } })
        lastDialog().dismiss()
        a.rowMenu(1, R.string.share_song)
        // Share starts a wrapper intent whose EXTRA_INTENT is an ACTION_SEND carrying the song's
        // content URI as EXTRA_STREAM.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to Uri.parse(neon.uriString), send.action to send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        a.rowMenu(1, R.string.edit_metadata)
        // Saving changes both the list and the file itself: the list re-sorts under the new title,
        // and the WAV read back with JAudioTagger carries that title.
        lastDialog().fillIn("Neon Run (Live)", "Kilo Static & Friends")
        a.expectTitles((all - "Neon Run" + "Neon Run (Live)").sorted())
        assertEquals("Kilo Static & Friends", a.songAdapter.currentList[1].artist)
        val wav = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Circuit Bloom/Kilo Static - Neon Run.wav")
        assertEquals("Neon Run (Live)", AudioFileIO.read(wav).tag.getFirst(FieldKey.TITLE))

        // Gone from the store since the scan: the edit is refused and so is the delete.
        a.contentResolver.delete(Uri.parse(songs[2].uriString), null, null)
        a.rowMenu(2, R.string.edit_metadata)
        lastDialog().fillIn("Paper Moon", "Nora")
        a.toast(R.string.metadata_save_failed)
        a.rowMenu(2, R.string.delete_song)
        ok()
        a.toast(R.string.failed_to_delete)

        // A single-row delete asks with its own confirmation string, distinct from the
        // multi-select message.
        a.rowMenu(0, R.string.delete_song)
        assertTrue(lastDialog().textViews().any { it.text == a.getString(R.string.delete_song_confirm) })
        ok()
        a.toast(R.string.song_deleted)
        // Amber Lights and the externally deleted Paper Moon Drive are both gone, which leaves
        // three titles.
        a.expectTitles(listOf("Neon Run (Live)", "Slow River", "Winter Signal"))
    }

    @Test
    fun favouritesSurviveARestart() {
        AuraHost.setUp()
        // The first activity is kept as a controller so it can be paused, stopped and destroyed
        // before the second one opens.
        val first = openMain()
        first.get().rowMenu(3, R.string.add_to_favorites)
        first.pause().stop().destroy()

        val a = openMain().get()
        val b = a.binding
        b.btnTabFavs.performClick()
        // After the restart the favourites tab lists only Slow River, which was read back from the
        // stored favourites.
        a.expectTitles(listOf("Slow River"))
        a.songRow(0).performClick()
        assertTrue(idleUntil { b.txtSongTitle.text == "Slow River" })
        assertEquals(R.drawable.ic_heart_filled, shadowOf(b.btnFavorite.drawable).createdFromResId)
        // Unfavouriting from the player also empties the favourites tab and the stored set.
        b.btnFavorite.performClick()
        a.expectTitles(emptyList())
        assertEquals(emptySet<Long>(), PlaylistPrefs.getFavoriteIds(a))
    }
}
