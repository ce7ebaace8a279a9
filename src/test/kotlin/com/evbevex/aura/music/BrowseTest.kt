/*
 * Tests browsing in MainActivity against the media store that AuraHost prepares. The cases cover
 * the tab buttons, the genre and folder dialogs, and the album and artist grid in
 * ArtBrowserActivity. They also cover search and the alphabet strip, a refused permission, and a
 * sort order that persists across restarts. Each test sets up its own host and activity and checks
 * the list's titles through expectTitles. tearDown resets the host after every test.
 */
package com.evbevex.aura.music

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evbevex.aura.music.databinding.ItemAlbumTileBinding
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.prefs.PlaystorePrefs
import com.evbevex.aura.music.prefs.SortPrefs
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    @After
    fun tearDown() {
        // Runs after each test, failed or not, so no host state carries over into the next test.
        AuraHost.tearDown()
    }

    @Test
    fun tabsFilterTheListAndRecentKeepsPlayOrder() {
        AuraHost.setUp()
        val a = openMain().get()
        val b = a.binding
        // Maps titles to ids so recents can be recorded by name; getValue throws if a title is
        // missing from the list.
        val ids = a.songAdapter.currentList.associate { it.title to it.id }
        // Recorded in this order, so the Recent tab must show them reversed, with the last one
        // played first.
        listOf("Neon Run", "Winter Signal", "Amber Lights").forEach { PlaystorePrefs.addRecent(a, ids.getValue(it)) }
        b.btnTabRecent.performClick()
        a.expectTitles(listOf("Amber Lights", "Winter Signal", "Neon Run"))
        // The Recent tab is drawn as selected, and the letter strip is hidden.
        assertEquals(Color.BLACK, b.btnTabRecent.currentTextColor)
        assertEquals(View.GONE, b.alphabetIndex.visibility)

        b.btnTabGenres.performClick()
        // Genres are listed in sorted order; choose(2) picks the third one, Pop.
        assertEquals(listOf("Electronic", "Folk", "Pop", "Rock"), lastDialog().labels)
        lastDialog().choose(2)
        a.expectTitles(listOf("Amber Lights", "Paper Moon Drive"))
        assertEquals("Pop", b.txtBrowseTitle.text.toString())

        b.btnTabFolders.performClick()
        // Every track sits in the one Music folder, so picking it shows all titles, sorted.
        assertEquals(listOf("Music"), lastDialog().labels)
        lastDialog().choose(0)
        a.expectTitles(AuraHost.tracks.map { it.title }.sorted())
        assertEquals("Music", b.txtBrowseTitle.text.toString())

        b.btnTabPlaylists.performClick()
        // With no playlists, the tab answers with the no-playlists toast.
        assertEquals(a.getString(R.string.no_playlists), ShadowToast.getTextOfLatestToast())
        b.btnTabAll.performClick()
        a.expectTitles(AuraHost.tracks.map { it.title }.sorted())
        // Back on All, the browse title is hidden again.
        assertEquals(View.GONE, b.txtBrowseTitle.visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun albumsAndArtistsArePickedInTheArtBrowser() {
        // The media store is registered with no songs, so the art browser finishes at once with a
        // toast and RESULT_CANCELED.
        AuraHost.registerMediaStore()
        val empty = Robolectric.buildActivity(ArtBrowserActivity::class.java).setup().get()
        idleUntil { empty.isFinishing }
        assertEquals(empty.getString(R.string.no_songs_found), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).resultCode)

        AuraHost.setUp()
        val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        // Robolectric's native graphics set up their JNI constants on first use and abort when several
        // threads do so at once; a device has them from process start. One decode here does it first.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(File(music, "Harbour Nights/cover.png")))
        val a = openMain().get()
        val b = a.binding
        // Each case gives the tab to press, the tile to tap, and the titles the main list must
        // show afterwards.
        val cases = listOf(
            Triple(b.btnTabAlbums, "Harbour Nights", listOf("Amber Lights", "Paper Moon Drive")),
            Triple(b.btnTabArtists, "Kilo Static", listOf("Neon Run")),
        )
        for ((tab, name, titles) in cases) {
            tab.performClick()
            // The tab starts the browser for a result; the test builds that activity itself from
            // the captured intent.
            idleUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
            val request = shadowOf(a).nextStartedActivityForResult.intent
            val browser = Robolectric.buildActivity(ArtBrowserActivity::class.java, request).setup().get()
            val grid = browser.findViewById<RecyclerView>(R.id.recyclerGrid)
            // This library yields four tiles for both albums and artists.
            idleUntil { (grid.adapter?.itemCount ?: 0) == 4 }
            // Lets the freshly bound tiles lay out, so that their holders can be found by
            // position.
            uiIdle()
            val tiles = (0 until 4).map { ItemAlbumTileBinding.bind(grid.findViewHolderForAdapterPosition(it)!!.itemView) }
            // Each tile shows the cover of its album (an artist's: that of the artist's album), not the logo.
            for (tile in tiles) {
                val shown = tile.txtName.text.toString()
                // For an artist tile, the album is that of the artist's first track in
                // AuraHost.tracks.
                val album = if (tab == b.btnTabAlbums) shown else AuraHost.tracks.first { it.artist == shown }.album
                val cover = BitmapFactory.decodeFile(File(music, "$album/cover.png").path)
                // The centre pixel of the shown bitmap must equal the cover's top-left pixel;
                // idleUntil waits out the asynchronous load, and the album name labels a failure.
                assertTrue(album, idleUntil { (tile.imgAlbumArt.drawable as? BitmapDrawable)?.bitmap?.run { getPixel(width / 2, height / 2) } == cover.getPixel(0, 0) })
            }
            tiles.first { it.txtName.text == name }.root.performClick()
            // A tap on a tile finishes the browser at once.
            assertEquals(true, browser.isFinishing)
            // Hands the browser's result back to the main activity, as the system would.
            shadowOf(a).receiveResult(request, shadowOf(browser).resultCode, shadowOf(browser).resultIntent)
            a.expectTitles(titles)
            assertEquals(name, b.txtBrowseTitle.text.toString())
        }
    }

    @Test
    fun searchFiltersAndLettersScroll() {
        // Twenty-six tracks from "A side" to "Z side": Early Bird sings A to M and Late Owl sings
        // N to Z, so searching for an artist splits the alphabet.
        AuraHost.setUp(('A'..'Z').map { AuraHost.Track("$it side", if (it < 'N') "Early Bird" else "Late Owl", "Letters", "Pop", 1, 440) })
        val a = openMain(26).get()
        val b = a.binding
        val index = b.alphabetIndex
        assertEquals(View.VISIBLE, index.visibility)
        // The touch lands 19.5 slots down, in the middle of the twentieth slot, so the strip picks
        // 'T' and the list scrolls to index 19.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, index.height * 19.5f / 26, 0))
        uiIdle()
        assertEquals(19, (b.recyclerSongs.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())

        // The search matches the artist regardless of case, so "late" keeps N to Z.
        b.edtQueueSearch.setText("late")
        a.expectTitles(('N'..'Z').map { "$it side" })
        // The title matches regardless of case as well.
        b.edtQueueSearch.setText("Q SIDE")
        a.expectTitles(listOf("Q side"))
        // Sorting by duration leaves the one song shown, and the letters go.
        b.btnSortSide.performClick()
        // choose(4) is the duration sort, as the SortPrefs check in
        // sortIsSavedAndAppliedOnTheNextStart confirms.
        lastDialog().choose(4)
        assertEquals(View.GONE, index.visibility)
    }

    @Test
    fun refusedPermissionShowsTheEmptyStateWithoutLetters() {
        AuraHost.setUp()
        // The denial is in place before the activity starts, so the activity finds the permission
        // missing and requests it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(a).lastRequestedPermission
        // The denial is delivered by hand, because no system dialog answers the request here.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        uiIdle()
        assertEquals(View.VISIBLE, a.binding.txtEmptyState.visibility)
        assertEquals(View.GONE, a.binding.alphabetIndex.visibility)
    }

    @Test
    fun sortIsSavedAndAppliedOnTheNextStart() {
        AuraHost.setUp()
        val first = openMain()
        val a = first.get()
        // Titles in order of ascending duration, which choose(4) must produce.
        val byDuration = listOf("Winter Signal", "Paper Moon Drive", "Neon Run", "Amber Lights", "Slow River")
        a.binding.btnSortSide.performClick()
        lastDialog().choose(4)
        a.expectTitles(byDuration)
        assertEquals(View.GONE, a.binding.alphabetIndex.visibility)
        a.binding.btnSortSide.performClick()
        // The neutral button reverses the current order.
        lastDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        a.expectTitles(byDuration.reversed())
        // Both the sort key and the reversal were saved.
        assertEquals(SortPrefs.SortBy.DURATION to true, SortPrefs.getSortBy(a) to SortPrefs.isReversed(a))
        // The first activity is destroyed before a second one opens, so the order must come from
        // the saved preferences, not from memory.
        first.pause().stop().destroy()

        openMain().get().expectTitles(byDuration.reversed())
    }
}
