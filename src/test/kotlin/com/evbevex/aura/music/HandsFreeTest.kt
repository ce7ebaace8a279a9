/*
 * Drives the hands-free screen end to end under Robolectric. The host library is set up,
 * microphone permission is granted and a recognition service is registered. Voice commands are
 * then fed through the shadow of the platform recognizer, and the on-screen buttons are clicked,
 * with each effect read back on the test's own media controller. Every check waits through
 * idleUntil because the session and service answer asynchronously. The steps run in order: each
 * command relies on the track and state the previous one left, and tearDown resets the host after
 * the test.
 */
package com.evbevex.aura.music

import android.Manifest
import android.content.ComponentName
import android.content.ContentUris
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.prefs.PlaylistPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HandsFreeTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AuraHost.tearDown()

    @Test
    fun voiceAndButtonsControlPlaybackWithoutASpeechModel() {
        // Keeps the media store ids of the host tracks in host order, so ids[1] is the second
        // track, "Slow River".
        val ids = AuraHost.setUp().map(ContentUris::parseId)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognition = ComponentName("com.example.speech", "com.example.speech.Recognition")
        // Registers a service answering the recognition interface, so the package manager resolves
        // a recognizer for the activity to use.
        shadowOf(app.packageManager).addServiceIfNotPresent(recognition)
        shadowOf(app.packageManager).addIntentFilterForService(recognition, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val activity = Robolectric.buildActivity(HandsFreeActivity::class.java).setup().get()
        // Local readers over the activity's views, so the assertions below stay one-liners.
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        fun click(id: Int) = activity.findViewById<ImageButton>(id).performClick()
        // A second controller on the playback service, through which the test reads and sets the
        // player state the screen reacts to.
        val player = connectController()
        // The clock showing HH:MM means the screen has bound and started its periodic updates.
        assertTrue(idleUntil { text(R.id.txtClock).matches(Regex("\\d\\d:\\d\\d")) })
        // The host plays whole songs in a burst: repeat-one keeps the commanded song current.
        player.repeatMode = Player.REPEAT_MODE_ONE
        // No speech model ships: the wake word cannot be heard, and the screen says so.
        assertTrue(idleUntil { text(R.id.txtModeHint) == "Voice unavailable" })

        // What follows a heard wake word: the platform recognizer takes the command.
        fun listen(): ShadowSpeechRecognizer {
            // Calls the activity's private startListening by reflection, which stands in for a
            // heard wake word, then takes the shadow of the recognizer it created.
            HandsFreeActivity::class.java.getDeclaredMethod("startListening").apply { isAccessible = true }.invoke(activity)
            return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        }
        fun say(vararg words: String) =
            listen().triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*words)) })
        // The recognizer's best guess comes first; the others are alternatives to it.
        say("Aura play the song Slow River", "aura play the song slow liver")
        // The first alternative wins: the title is matched from the best guess, not from "slow
        // liver".
        assertTrue(idleUntil { text(R.id.txtHandsFreeTrack) == "Slow River" && player.playWhenReady })
        // The queue holds every host track, not only the named song, so next and previous below
        // have neighbours to move to.
        assertEquals(5, player.mediaItemCount)
        say("pause")
        assertTrue(idleUntil { !player.playWhenReady })
        val bar = activity.findViewById<SeekBar>(R.id.handsFreeSeekBar)
        // The bar's max is the duration in ms: 212_000 ms is 3 min 32 s, shown as "3:32".
        assertTrue(idleUntil { bar.max == 212_000 })
        assertEquals("3:32", text(R.id.txtTotalTime))
        // A drag released at 1:00 seeks there, and the bar then keeps to the player.
        val drag = ReflectionHelpers.getField<SeekBar.OnSeekBarChangeListener>(bar, "mOnSeekBarChangeListener")
        drag.onStartTrackingTouch(bar)
        bar.progress = 60_000
        drag.onStopTrackingTouch(bar)
        // All three must agree: the player was sought, and the bar and the time label then follow
        // the player rather than the drag.
        assertTrue(idleUntil { player.currentPosition == 60_000L && bar.progress == 60_000 && text(R.id.txtCurrentTime) == "1:00" })
        say("next")
        assertTrue(idleUntil { text(R.id.txtHandsFreeTrack) == "Winter Signal" })
        say("previous")
        assertTrue(idleUntil { text(R.id.txtHandsFreeTrack) == "Slow River" })

        // A recognizer error with no match shows a hint instead of changing playback.
        listen().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertTrue(idleUntil { text(R.id.txtModeHint) == "No command heard" })
        say("play")
        assertTrue(idleUntil { player.isPlaying }) // the button toggles on isPlaying, so playback must have begun
        // A bare "play" resumes the current song and does not pick a new one.
        assertEquals("Slow River", text(R.id.txtHandsFreeTrack))

        click(R.id.btnPlayPause)
        assertTrue(idleUntil { !player.playWhenReady })
        click(R.id.btnNext)
        assertTrue(idleUntil { text(R.id.txtHandsFreeTrack) == "Winter Signal" })
        click(R.id.btnPrevious)
        assertTrue(idleUntil { text(R.id.txtHandsFreeTrack) == "Slow River" })
        click(R.id.btnSideFav)
        // The favourite goes to the current song, Slow River, which is ids[1].
        assertTrue(idleUntil { PlaylistPrefs.isFavorite(app, ids[1]) })
        click(R.id.btnShuffle)
        assertTrue(idleUntil { player.shuffleModeEnabled })
        // Starting from repeat-one, each press steps the cycle OFF, then ALL, then back to ONE.
        for (mode in listOf(Player.REPEAT_MODE_OFF, Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE)) {
            click(R.id.btnRepeat)
            assertTrue(idleUntil { player.repeatMode == mode })
        }
        // The last press toggles back, because the player was paused by the earlier press on this
        // button.
        click(R.id.btnPlayPause)
        assertTrue(idleUntil { player.playWhenReady })
    }
}
