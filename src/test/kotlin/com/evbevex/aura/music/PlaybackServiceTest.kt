/*
 * Exercises PlaybackService directly through media3 clients: either a MediaBrowser built by
 * connect against the service's SessionToken, or a controller from connectController. The tests
 * check queue resolution, the paged browse tree, custom commands, notification and widget buttons,
 * crossfade, ReplayGain, sensor skips and pausing. connect seeds the store and fills ids and
 * service, so it must run before idOf or any use of service. Robolectric records started services
 * without running them, so deliver hands the recorded intent to onStartCommand. Preferences that
 * shape playback are set before connect or before an item loads.
 */
package com.evbevex.aura.music

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Environment
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.playback.PlaybackService
import com.evbevex.aura.music.prefs.AppPrefs
import com.evbevex.aura.music.prefs.PlaylistPrefs
import com.evbevex.aura.music.prefs.PlaystorePrefs
import com.evbevex.aura.music.widget.AuraWidgetProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Store ids in AuraHost.tracks order: 0 Amber Lights, 1 Slow River, 2 Neon Run, 3 Paper Moon
     * Drive, 4 Winter Signal.
     */
    private lateinit var ids: List<Long>
    private lateinit var service: PlaybackService

    @After
    fun tearDown() = AuraHost.tearDown()

    /** The host's part (store, permission, bound service) and a browser connected to the session. */
    private fun connect(): MediaBrowser {
        ids = AuraHost.setUp().map(ContentUris::parseId)
        service = AuraHost.playbackService
        val future = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        // The test idles the loopers until the future is done, so get never has to wait.
        idleUntil { future.isDone }
        return future.get()
    }

    private fun MediaBrowser.load(item: MediaItem, title: String) {
        setMediaItem(item)
        prepare()
        // Waiting for the resolved title shows that the service has turned the bare request into a
        // full library item.
        assertTrue(idleUntil { currentMediaItem?.mediaMetadata?.title?.toString() == title })
    }

    /**
     * A request item that carries only the media id, so all of its metadata has to come from the
     * service.
     */
    private fun idOf(n: Int) = MediaItem.Builder().setMediaId(ids[n].toString()).build()

    /** Hands the service the intent that [send] started, as the system would. */
    private fun deliver(send: () -> Unit) {
        // Clearing first makes nextStartedService the intent that send started; it is then passed
        // to onStartCommand by hand.
        shadowOf(app).clearStartedServices()
        send()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    }

    @Test
    fun idOrSearchQueryResolvesIntoTheLibraryQueue() {
        val browser = connect()
        browser.load(idOf(3), "Paper Moon Drive")
        // A single requested id expands to the whole five-song library, with Paper Moon Drive at
        // its sorted index 2.
        assertEquals(5, browser.mediaItemCount)
        assertEquals(2, browser.currentMediaItemIndex)
        // No title contains the query text, so the match to Winter Signal comes from another
        // field, and the queue is again the whole library.
        browser.load(MediaItem.Builder().setRequestMetadata(MediaItem.RequestMetadata.Builder().setSearchQuery("harlow").build()).build(), "Winter Signal")
        assertEquals(5, browser.mediaItemCount)
    }

    @Test
    fun browseTreeServesSongsAndPlaylistsInPages() {
        val browser = connect()
        PlaystorePrefs.createPlaylist(app, "Road")
        PlaystorePrefs.addSongToPlaylist(app, "Road", ids[4])
        PlaystorePrefs.addSongToPlaylist(app, "Road", ids[0])
        fun children(id: String, page: Int, size: Int = 10): List<MediaItem> =
            browser.getChildren(id, page, size, null).also { f -> idleUntil { f.isDone } }.get().value!!
        fun titles(id: String, page: Int, size: Int = 10) = children(id, page, size).map { it.mediaMetadata.title.toString() }
        val root = browser.getLibraryRoot(null).also { f -> idleUntil { f.isDone } }.get().value!!
        // The root's first two children are the all-songs node and the playlists node.
        val (all, lists) = children(root.mediaId, 0)
        // Pages are zero-based with size 2: page 1 holds items 2 and 3 of the sorted list, and
        // page 2 holds only the fifth. Page 3 lies past the end and comes back empty rather than
        // failing.
        assertEquals(listOf("Paper Moon Drive", "Slow River"), titles(all.mediaId, 1, 2))
        assertEquals(listOf("Winter Signal"), titles(all.mediaId, 2, 2))
        assertEquals(emptyList<String>(), titles(all.mediaId, 3, 2))
        val road = children(lists.mediaId, 0).single()
        assertEquals("Road", road.mediaMetadata.title.toString())
        // The expected order puts Amber Lights first, although its id was added second.
        assertEquals(listOf("Amber Lights", "Winter Signal"), titles(road.mediaId, 0))
    }

    @Test
    fun favouriteCommandAndNotificationButtonToggleTheFavourite() {
        val browser = connect()
        browser.load(idOf(1), "Slow River")
        // The custom command toggles the favourite of the current item, Slow River.
        browser.sendCustomCommand(SessionCommand(PlaybackService.CMD_TOGGLE_FAVORITE, Bundle.EMPTY), Bundle.EMPTY)
        assertTrue(idleUntil { PlaylistPrefs.isFavorite(app, ids[1]) })
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's Favorite action is the second toggle, so it must undo the first.
        deliver { notification.actions.single { it.title == "Favorite" }.actionIntent.send() }
        assertTrue(idleUntil { !PlaylistPrefs.isFavorite(app, ids[1]) })
    }

    @Test
    fun widgetShowsTheSongAndItsButtonsCommandTheService() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(AuraWidgetProvider::class.java, R.layout.widget_aura)
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
        fun image(view: Int) = widgets.getViewFor(id).findViewById<ImageView>(view).drawable
        fun click(view: Int) = deliver { widgets.getViewFor(id).findViewById<ImageView>(view).performClick() }
        // Before any session plays, the widget shows its default title and subtitle strings.
        assertEquals(app.getString(R.string.widget_title), text(R.id.widgetTitle))
        assertEquals(app.getString(R.string.widget_subtitle), text(R.id.widgetArtist))

        val browser = connect()
        browser.load(idOf(3), "Paper Moon Drive")
        assertTrue(idleUntil { text(R.id.widgetTitle) == "Paper Moon Drive" })
        assertEquals("Nora Vale", text(R.id.widgetArtist))
        // The album art reaches the widget as a bitmap 96 pixels wide.
        assertEquals(96, (image(R.id.widgetAlbumArt) as BitmapDrawable).bitmap.width)
        // Each widget button goes through deliver, so its intent reaches the service's
        // onStartCommand.
        click(R.id.widgetBtnPlayPause)
        assertTrue(idleUntil { browser.isPlaying && shadowOf(image(R.id.widgetBtnPlayPause)).createdFromResId == R.drawable.ic_pause_white })
        click(R.id.widgetBtnPlayPause)
        assertTrue(idleUntil { !browser.isPlaying && shadowOf(image(R.id.widgetBtnPlayPause)).createdFromResId == R.drawable.ic_play_white })
        click(R.id.widgetBtnNext)
        // From Paper Moon Drive at index 2, next goes to 3 and previous goes back to 2.
        assertTrue(idleUntil { browser.currentMediaItemIndex == 3 })
        click(R.id.widgetBtnPrev)
        assertTrue(idleUntil { browser.currentMediaItemIndex == 2 })
    }

    @Test
    fun crossfadeHandsTheNextSongOverFromTheStandbyPlayer() {
        // Both preferences are set before connect, so the service starts with crossfade 12 and
        // ReplayGain on.
        AppPrefs.setCrossfadeDuration(app, 12)
        AppPrefs.setReplayGainEnabled(app, true)
        // A snapshot of the existing loopers, so the player loopers created during connect can be
        // told apart below.
        val before = ShadowLooper.getAllLoopers().toSet()
        val browser = connect()
        // Seed index 1 is Slow River, which follows Paper Moon Drive in the sorted queue; the tag
        // gives the incoming song a gain of about 0.5.
        AuraHost.tracks[1].run { File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "$album/$artist - $title.wav") }
            .appendText("REPLAYGAIN_TRACK_GAIN=-6.02 dB")
        browser.load(idOf(3), "Paper Moon Drive")
        browser.seekTo(80_000)
        // A never-true predicate makes idleUntil run out its whole bound, which lets the load and
        // the seek settle before the loopers are paused.
        idleUntil(1_000) { false }
        // The host plays seconds per clock step; here the players' threads get one step per 50 ms. Their
        // loading and codec threads run in real time, so the wait is bounded by real time, not by steps.
        val players = ShadowLooper.getAllLoopers().filter { it !in before && it.thread.name == "ExoPlayer:Playback" }
        // These loopers are paused so they cannot run on their own; the poll below idles each of
        // them once per step.
        players.forEach { shadowOf(it).pause() }
        try {
            browser.play()
            var faded = false
            var nextGained = false
            assertTrue(idleUntil(30_000) {
                players.forEach { p -> shadowOf(p).idle() }
                // faded records that, at some step, the outgoing song at index 2 played below half
                // volume.
                if (browser.currentMediaItemIndex == 2 && browser.volume < 0.5f) faded = true
                // The range 0.49 to 0.51 is -6.02 dB as a linear gain: 10^(-6.02/20) ≈ 0.50.
                if (service.crossfadeReplayGainVolume in 0.49f..0.51f) nextGained = true
                browser.currentMediaItemIndex == 3
            })
            // The main player fades out, then takes the next song over where the standby player had got to.
            // Checked as the hand-over shows: the standby's own start burst may have reached the song's end.
            assertTrue(faded)
            // The standby player fades in at the next song's own ReplayGain level.
            assertTrue(nextGained)
            // After the hand-over the main player is still playing and is already past 5 s into
            // the next song, so it did not restart that song from zero.
            assertTrue(browser.playWhenReady && browser.currentPosition > 5_000)
        } finally {
            // The loopers are unpaused in finally, so a failed assertion does not leave them
            // stopped for tearDown.
            players.forEach { shadowOf(it).unPause() }
        }
    }

    @Test
    fun withoutGaplessTheQueuePlaysOnAfterEachSong() {
        // Gapless is turned off before the service starts; the queue must still advance past each
        // song's end.
        AppPrefs.setGaplessEnabled(app, false)
        ids = AuraHost.setUp(AuraHost.tracks.map { it.copy(seconds = 2) }).map(ContentUris::parseId)
        val player = connectController()
        player.setMediaItem(idOf(0))
        player.play()
        assertTrue(idleUntil { player.playbackState == Player.STATE_ENDED })
        // One requested item expands to the whole library, so Amber Lights at index 0 has four
        // songs after it; ending at index 4 means the queue ran through all of them.
        assertEquals(4, player.currentMediaItemIndex)
    }

    @Test
    fun replayGainTagScalesTheVolume() {
        val browser = connect()
        AppPrefs.setReplayGainEnabled(app, true)
        // Winter Signal's file gets the tag before it loads, so the gain is read when the item is
        // prepared.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Static Hearts/June Harlow - Winter Signal.wav")
            .appendText("REPLAYGAIN_TRACK_GAIN=-6.02 dB")
        browser.load(idOf(4), "Winter Signal")
        // -6.02 dB is half the amplitude, for the player too.
        assertTrue(idleUntil { service.replayGainVolume in 0.49f..0.51f && browser.volume in 0.49f..0.51f })
    }

    @Test
    fun shakeAndWaveSkipOncePerWindow() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val shake = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        val wave = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also(sensors::addSensor)
        val browser = connect()
        browser.load(idOf(0), "Amber Lights")
        // Each reading is followed by a fixed 300 idle so the service can act; the current index
        // then shows whether it skipped.
        fun send(sensor: Sensor, value: Float): Int {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value, 0f, 0f)).build())
            idleUntil(300) { false }
            return browser.currentMediaItemIndex
        }
        val g = SensorManager.GRAVITY_EARTH
        // A 2.6 g shake leaves index 0 and a 2.8 g shake skips to 1, so the threshold lies between
        // them; the next 2.8 g falls in the same window and does nothing. A wave reading of 0 then
        // skips to 2, and a second wave right after it does not.
        assertEquals(listOf(0, 1, 1, 2, 2), listOf(send(shake, 2.6f * g), send(shake, 2.8f * g), send(shake, 2.8f * g), send(wave, 0f), send(wave, 0f)))
        // This 1.6 s wait is real time, not an idle step.
        Thread.sleep(1600)
        // A proximity reading of 5 does not count as a wave, while 4.9 further down does.
        assertEquals(2, send(wave, 5f))
        // Turning shake off stops only shake skips: the next shake leaves index 2, while a wave
        // still skips to 3.
        AppPrefs.setShakeEnabled(app, false)
        assertEquals(listOf(2, 3), listOf(send(shake, 2.8f * g), send(wave, 4.9f)))
        AppPrefs.setShakeEnabled(app, true)
        // Once re-enabled, shake skips again at once on the same connection.
        assertEquals(4, send(shake, 2.8f * g))
    }

    @Test
    fun noisyOutputAndFadeOutPause() {
        val browser = connect()
        browser.load(idOf(1), "Slow River")
        browser.play()
        assertTrue(idleUntil { browser.isPlaying })
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // The noisy broadcast must pause by clearing playWhenReady.
        assertTrue(idleUntil { !browser.playWhenReady })
        browser.seekTo(0)
        browser.play()
        idleUntil { browser.isPlaying }
        // The fade-out request is handed straight to onStartCommand, as deliver does for recorded
        // intents.
        service.onStartCommand(Intent(PlaybackService.ACTION_FADE_OUT), 0, 2)
        // It fades to silence, then pauses and restores the volume for the next play.
        var minVolume = 1f
        // minVolume keeps the lowest volume seen while waiting for the pause, so the test can show
        // the fade reached 0 before pausing.
        assertTrue(idleUntil { minVolume = minOf(minVolume, browser.volume); !browser.playWhenReady })
        assertEquals(0f, minVolume)
        assertTrue(idleUntil { browser.volume == 1f })
    }
}
