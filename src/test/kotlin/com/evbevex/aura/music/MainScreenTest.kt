package com.evbevex.aura.music

import androidx.recyclerview.widget.RecyclerView
import com.evbevex.aura.music.databinding.ItemSongBinding
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.ui.SongAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @After
    fun tearDown() = AuraHost.tearDown()

    @Test
    fun listsTheSongsOfTheMediaStore() {
        AuraHost.setUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerSongs)
        idleUntil { (list.adapter?.itemCount ?: 0) >= AuraHost.tracks.size }

        val songs = (list.adapter as SongAdapter).currentList
        assertEquals(AuraHost.tracks.map { it.title }.sorted(), songs.map { it.title })
        assertEquals(songs[0].title, ItemSongBinding.bind(list.getChildAt(0)).txtTitle.text.toString())
    }
}
