package com.evbevex.aura.music.data

import android.content.ContentValues
import android.provider.MediaStore.Audio.Media
import com.evbevex.aura.music.host.AuraHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MusicScannerTest {

    @Test
    fun readsGenresAndFolders() {
        val app = RuntimeEnvironment.getApplication()
        // The provider has to be registered before anything is inserted, because addTracks writes
        // through the content resolver.
        AuraHost.registerMediaStore()
        AuraHost.addTracks(app, AuraHost.tracks.take(3))
        // A song with no genre row, in another top-level folder.
        app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.TITLE, "Bootleg")
            put(Media.ARTIST, "Nobody")
            put(Media.DURATION, 1000L)
            put(Media.RELATIVE_PATH, "Download/Live Sets/")
            put(Media.MIME_TYPE, "audio/mpeg")
        })

        val songs = MusicScanner.scan(app).associateBy { it.title }

        assertEquals(4, songs.size)
        for (track in AuraHost.tracks.take(3)) {
            assertEquals(track.genre, songs.getValue(track.title).genre)
            assertEquals("Music", songs.getValue(track.title).folder)
        }
        assertEquals(MusicScanner.UNKNOWN_GENRE, songs.getValue("Bootleg").genre)
        assertEquals("Download", songs.getValue("Bootleg").folder)
    }
}
