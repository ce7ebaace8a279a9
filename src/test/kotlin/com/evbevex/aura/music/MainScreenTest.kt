/*
 * Checks that the main screen fills its song list from the media store that AuraHost seeds, sorted
 * by title, and that the empty-state text follows each rescan. Each test seeds the store before it
 * builds MainActivity, then polls with idleUntil until loading has finished; tearDown clears the
 * host after every test.
 */
package com.evbevex.aura.music

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evbevex.aura.music.databinding.ItemSongBinding
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.ui.SongAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @After
    fun tearDown() = AuraHost.tearDown()

    @Test
    fun listsTheSongsOfTheMediaStore() {
        AuraHost.setUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerSongs)
        // Loading is asynchronous, so the test polls until the adapter holds at least as many rows
        // as there are seeded tracks; a missing adapter counts as zero rows.
        idleUntil { (list.adapter?.itemCount ?: 0) >= AuraHost.tracks.size }

        val songs = (list.adapter as SongAdapter).currentList
        // The adapter's list must equal the seeded titles in sorted order, so the screen sorts by
        // title whatever order the store returns.
        assertEquals(AuraHost.tracks.map { it.title }.sorted(), songs.map { it.title })
        assertEquals(songs[0].title, ItemSongBinding.bind(list.getChildAt(0)).txtTitle.text.toString())
    }

    @Test
    fun emptyLibraryShowsTheEmptyStateOnceLoaded() {
        val app = RuntimeEnvironment.getApplication()
        AuraHost.setUp(emptyList())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = activity.binding
        // A load counts as finished only when the spinner is gone and the row count matches; a
        // check on the count alone would already pass at zero before the first load ends.
        fun shows(count: Int) = idleUntil { b.progressLoading.visibility == View.GONE && b.recyclerSongs.adapter!!.itemCount == count }
        assertTrue(shows(0))
        assertEquals(View.VISIBLE, b.txtEmptyState.visibility)
        // A rescan that finds a song hides it; one that finds none again (as after deleting the last song) shows it.
        val uri = AuraHost.addTracks(app, AuraHost.tracks.take(1)).single()
        // The list is reloaded explicitly with loadSongs after each change to the store.
        activity.viewModel.loadSongs()
        assertTrue(shows(1))
        assertEquals(View.GONE, b.txtEmptyState.visibility)
        // Deleting through the content resolver removes the only row, so the next rescan finds an
        // empty library again.
        app.contentResolver.delete(uri, null, null)
        activity.viewModel.loadSongs()
        assertTrue(shows(0))
        assertEquals(View.VISIBLE, b.txtEmptyState.visibility)
    }
}
