package com.evbevex.aura.music

import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.playback.PlaybackService
import com.evbevex.aura.music.prefs.AppPrefs
import com.evbevex.aura.music.prefs.EqualizerPrefs
import com.evbevex.aura.music.prefs.PlaylistPrefs
import com.evbevex.aura.music.prefs.PlaystorePrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var ids: List<Long>

    @After
    fun tearDown() = AuraHost.tearDown()

    /** The host's part (store, permission, bound service) and a browser connected to the session. */
    private fun connect(): Pair<PlaybackService, MediaBrowser> {
        AuraHost.registerMediaStore()
        ids = AuraHost.addTracks(app, AuraHost.tracks).map(ContentUris::parseId)
        AuraHost.grantMediaPermission(app)
        val service = AuraHost.bindPlaybackService(app)
        val future = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        idleUntil { future.isDone }
        return service to future.get()
    }

    private fun MediaBrowser.load(item: MediaItem, title: String) {
        setMediaItem(item)
        prepare()
        assertTrue(idleUntil { currentMediaItem?.mediaMetadata?.title?.toString() == title })
    }

    private fun MediaBrowser.play(item: MediaItem) {
        setMediaItem(item)
        prepare()
        play()
        idleUntil { isPlaying }
    }

    private fun idOf(n: Int) = MediaItem.Builder().setMediaId(ids[n].toString()).build()

    @Test
    fun idOrSearchQueryPlaysTheLibraryQueue() {
        val (_, browser) = connect()
        browser.load(idOf(3), "Paper Moon Drive")
        assertEquals(5, browser.mediaItemCount)
        assertEquals(2, browser.currentMediaItemIndex)

        browser.load(MediaItem.Builder().setRequestMetadata(MediaItem.RequestMetadata.Builder().setSearchQuery("harlow").build()).build(), "Winter Signal")
        assertEquals(5, browser.mediaItemCount)
    }

    @Test
    fun browseTreeServesSongsAndPlaylistsInPages() {
        val (_, browser) = connect()
        PlaystorePrefs.createPlaylist(app, "Road")
        PlaystorePrefs.addSongToPlaylist(app, "Road", ids[4])
        PlaystorePrefs.addSongToPlaylist(app, "Road", ids[0])
        fun children(id: String, page: Int, size: Int): List<MediaItem> {
            val f = browser.getChildren(id, page, size, null)
            idleUntil { f.isDone }
            return f.get().value!!
        }
        val root = browser.getLibraryRoot(null).also { f -> idleUntil { f.isDone } }.get().value!!
        val (all, lists) = children(root.mediaId, 0, 10)
        assertEquals(listOf("Paper Moon Drive", "Slow River"), children(all.mediaId, 1, 2).map { it.mediaMetadata.title.toString() })
        assertEquals(listOf("Winter Signal"), children(all.mediaId, 2, 2).map { it.mediaMetadata.title.toString() })
        assertEquals(0, children(all.mediaId, 3, 2).size)
        val road = children(lists.mediaId, 0, 10).single()
        assertEquals("Road", road.mediaMetadata.title.toString())
        assertEquals(listOf("Amber Lights", "Winter Signal"), children(road.mediaId, 0, 10).map { it.mediaMetadata.title.toString() })
    }

    @Test
    fun favouriteCommandAndNotificationButtonToggleTheFavourite() {
        val (service, browser) = connect()
        browser.load(idOf(1), "Slow River")
        browser.sendCustomCommand(SessionCommand(PlaybackService.CMD_TOGGLE_FAVORITE, Bundle.EMPTY), Bundle.EMPTY)
        assertTrue(idleUntil { PlaylistPrefs.isFavorite(app, ids[1]) })

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        shadowOf(app).clearStartedServices()
        nm.allNotifications.single().actions.single { it.title == "Favorite" }.actionIntent.send()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertTrue(idleUntil { !PlaylistPrefs.isFavorite(app, ids[1]) })

        browser.sendCustomCommand(SessionCommand(PlaybackService.CMD_EQ_SET_BAND, Bundle.EMPTY), Bundle().apply { putInt("band", 2); putShort("level", 300) })
        assertTrue(idleUntil { EqualizerPrefs.get10BandLevels(app)[2] == 300.toShort() })
    }

    @Test
    fun crossfadeHandsTheNextSongOverFromTheStandbyPlayer() {
        AppPrefs.setCrossfadeDuration(app, 12)
        val (_, browser) = connect()
        browser.load(idOf(3), "Paper Moon Drive")
        browser.seekTo(86_000)
        // The host plays seconds per clock step; here the players' threads get one step per 100 ms.
        val players = ShadowLooper.getAllLoopers().filter { it.thread.name == "ExoPlayer:Playback" && it.thread.isAlive }
        players.forEach { shadowOf(it).pause() }
        try {
            browser.play()
            var faded = false
            assertTrue((1..300).any {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                players.forEach { p -> shadowOf(p).idle() }
                if (browser.currentMediaItemIndex == 2 && browser.volume < 0.5f) faded = true
                browser.currentMediaItemIndex == 3 && browser.isPlaying
            })
            // The main player fades out, then takes the next song over where the standby player had got to.
            assertTrue(faded)
            assertTrue(browser.currentPosition > 5_000)
        } finally {
            players.forEach { shadowOf(it).unPause() }
        }
    }

    @Test
    fun replayGainTagScalesTheVolume() {
        val (service, browser) = connect()
        AppPrefs.setReplayGainEnabled(app, true)
        val music = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC)
        java.io.File(music, "Static Hearts/June Harlow - Winter Signal.wav").appendText("REPLAYGAIN_TRACK_GAIN=-6.02 dB")
        browser.load(idOf(4), "Winter Signal")
        assertTrue(idleUntil { service.replayGainVolume < 1f })
        assertEquals(0.5f, service.replayGainVolume, 0.01f)
        assertTrue(idleUntil { browser.volume < 0.51f })
    }

    @Test
    fun shakeAndWaveSkipOncePerWindow() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        val prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also(sensors::addSensor)
        val (_, browser) = connect()
        browser.setMediaItem(idOf(0))
        browser.prepare()
        idleUntil { browser.mediaItemCount == 5 }
        fun send(sensor: Sensor, value: Float): Int {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value, 0f, 0f)).build())
            idleUntil(300) { false }
            return browser.currentMediaItemIndex
        }
        val g = SensorManager.GRAVITY_EARTH
        assertEquals(0, send(accel, 2.6f * g))
        assertEquals(1, send(accel, 2.8f * g))
        assertEquals(1, send(accel, 2.8f * g))
        assertEquals(2, send(prox, 0f))
        assertEquals(2, send(prox, 0f))
        Thread.sleep(1600)
        assertEquals(2, send(prox, 5f))
        AppPrefs.setShakeEnabled(app, false)
        assertEquals(2, send(accel, 2.8f * g))
        assertEquals(3, send(prox, 4.9f))
        AppPrefs.setShakeEnabled(app, true)
        assertEquals(4, send(accel, 2.8f * g))
    }

    @Test
    fun noisyOutputAndFadeOutPause() {
        val (service, browser) = connect()
        browser.play(idOf(1))
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertTrue(idleUntil { !browser.playWhenReady })
        browser.seekTo(0)
        browser.play()
        idleUntil { browser.isPlaying }
        service.onStartCommand(Intent(PlaybackService.ACTION_FADE_OUT), 0, 2)
        // It fades to silence, then pauses and restores the volume for the next play.
        var minVolume = 1f
        assertTrue(idleUntil { minVolume = minOf(minVolume, browser.volume); !browser.playWhenReady })
        assertEquals(0f, minVolume)
        assertTrue(idleUntil { browser.volume == 1f })
    }
}
