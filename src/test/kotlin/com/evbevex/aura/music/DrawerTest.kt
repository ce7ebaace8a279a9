/*
 * Drives MainActivity's side-drawer features end to end under Robolectric: settings that persist
 * across relaunches, backup export and import through document pickers, dynamic colour, the
 * visualizer, the sleep timer, and trial, paywall and ad gating. Each test calls AuraHost.setUp
 * before launching activities. tearDown resets AuraHost, the night mode, the MobileAds test
 * switches and the trial store, because all of them outlive a single test. Dialogs are driven by
 * helpers that walk a dialog's view tree and click views by their text. Started-service intents
 * are drained from the shadow application to check what the activity asked PlaybackService to do.
 */
package com.evbevex.aura.music

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.audiofx.Visualizer
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.edit
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evbevex.aura.music.ads.AdFrequencyManager
import com.evbevex.aura.music.audio.AudioSessionHolder
import com.evbevex.aura.music.audio.VisualizerManager
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.iap.TrialManager
import com.evbevex.aura.music.iap.dataStore
import com.evbevex.aura.music.lyrics.LyricsDownloadWorker
import com.evbevex.aura.music.playback.PlaybackService
import com.evbevex.aura.music.prefs.AppPrefs
import com.evbevex.aura.music.prefs.PlaystorePrefs
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVisualizer

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        AuraHost.tearDown()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        MobileAds.testFill = false
        MobileAds.testClosedEarly = false
        // The trial store lives as long as the process: back to a first start.
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its binding and
     * views are ready when it returns.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun Dialog.views(): List<View> {
        // Lists a view and then, recursively and in child order, every child of a ViewGroup; any
        // other view ends the recursion with just itself.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        // Starting from the window's decor view means the title, the custom content and the
        // buttons are all searched.
        return all(window!!.decorView)
    }

    private fun Dialog.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Clicks the first TextView whose whole text equals label, buttons included since Button
     * extends TextView; first throws NoSuchElementException when no view matches.
     */
    private fun Dialog.click(label: String) = views().filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()

    private fun Dialog.click(label: Int) = click(app.getString(label))

    /**
     * Answers the latest dialog's list by clicking row index, which is how single-choice and item
     * lists are picked.
     */
    private fun pick(index: Int) = lastDialog().listView.performItemClick(null, index, 0L)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Passes a condition that is never true, so idling only stops at the 1_000 limit; this lets
     * queued main-thread work finish before the next step.
     */
    private fun settle() = idleUntil(1_000) { false }

    /**
     * Drains every intent queued by startService on the shadow application; calling it only to
     * discard them limits later checks to intents sent afterwards.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun settingsSurviveRestart() {
        AuraHost.setUp()
        val first = launch()
        first.binding.btnSettingsSide.performClick()
        val settings = lastDialog()
        settings.click(R.string.theme)
        pick(2) // dark
        settings.click(R.string.amoled_black)
        settings.click(R.string.accent_color)
        pick(2)
        settings.click("Background")
        // Row 6 of the background list is expected to be the ocean blue gradient, which the next
        // assertion compares against bg_theme_ocean_blue.
        pick(6)
        // AMOLED black was switched on above, yet this activity shows the chosen gradient; the
        // relaunch below expects black.
        assertEquals(
            (ContextCompat.getDrawable(app, R.drawable.bg_theme_ocean_blue) as GradientDrawable).colors!!.toList(),
            (first.binding.mainContent.background as GradientDrawable).colors!!.toList(),
        )
        // Both rows are toggles, so each click flips the current value: gapless ends off and
        // replay gain ends on, as checked after the relaunch.
        settings.click(R.string.gapless_playback)
        settings.click(R.string.replay_gain)
        // The first two seek bars in tree order are taken as crossfade and gain; the destructuring
        // throws if the dialog holds fewer than two.
        val (crossfade, gain) = settings.views().filterIsInstance<SeekBar>()
        crossfade.progress = 5
        // The crossfade label changes as soon as the progress is set, before the dialog is
        // confirmed.
        assertTrue(app.getString(R.string.crossfade_seconds, 5) in settings.texts())
        gain.progress = 800
        settings.click(R.string.amplify)
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Discards the intents the first activity sent, so the single() below sees only what the
        // second launch sends.
        startedServices()

        val second = launch()
        // The dark theme picked in the first activity becomes the night mode of the new one.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, second.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertEquals(0xFF000000.toInt(), (second.binding.mainContent.background as ColorDrawable).color)
        // The accent tint is waited for rather than read once, because it is not yet set when
        // setup returns.
        assertTrue(idleUntil { second.binding.seekBar.progressTintList?.defaultColor == 0xFFBB86FC.toInt() })
        assertFalse(AppPrefs.isGaplessEnabled(app))
        assertTrue(AppPrefs.isReplayGainEnabled(app))
        assertEquals(5, AppPrefs.getCrossfadeDuration(app))
        // On start the new activity resends the saved amplify settings: exactly one such intent,
        // with the switch on and the gain of 800 from the seek bar.
        val amplify = startedServices().single { it.action == PlaybackService.ACTION_SET_AMPLIFY }
        assertTrue(amplify.getBooleanExtra(PlaybackService.EXTRA_AMPLIFY_ENABLED, false))
        assertEquals(800, amplify.getIntExtra(PlaybackService.EXTRA_AMPLIFY_GAIN, -1))
        // With AMOLED off the chosen background theme shows.
        second.binding.btnSettingsSide.performClick()
        lastDialog().click(R.string.amoled_black)
        assertTrue(second.binding.mainContent.background is GradientDrawable)
    }

    @Test
    fun backupRoundTrip() {
        // These values exist before the activity, so the export writes them; they are zeroed
        // afterwards so the import can be seen to bring them back.
        AppPrefs.setBackgroundTheme(app, 4)
        AppPrefs.setCrossfadeDuration(app, 7)
        PlaystorePrefs.createPlaylist(app, "Road")
        AuraHost.setUp()
        val activity = launch()
        val resolver = shadowOf(app.contentResolver)
        // Opens settings, presses button, checks that a document request with the given action was
        // made, and answers it with uri as if that document had been picked.
        fun choose(button: Int, action: String, uri: Uri) {
            activity.binding.btnSettingsSide.performClick()
            lastDialog().click(button)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(action, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            ShadowLooper.idleMainLooper()
        }
        val backup = Uri.parse("content://docs/backup.json")
        val notes = Uri.parse("content://docs/notes.txt")
        val saved = ByteArrayOutputStream()
        // The export writes into saved, whose bytes are later served as the backup document's
        // input stream for the import.
        resolver.registerOutputStream(backup, saved)
        choose(R.string.export_backup, Intent.ACTION_CREATE_DOCUMENT, backup)
        assertEquals(app.getString(R.string.backup_exported), toast())
        AppPrefs.setBackgroundTheme(app, 0)
        AppPrefs.setCrossfadeDuration(app, 0)
        activity.viewModel.deletePlaylist("Road")

        // A plain text document must be refused: the toast reports it as invalid and the
        // background theme stays at 0, so nothing from it was applied.
        resolver.registerInputStream(notes, ByteArrayInputStream("not a backup".toByteArray()))
        choose(R.string.import_backup, Intent.ACTION_OPEN_DOCUMENT, notes)
        assertEquals(app.getString(R.string.backup_invalid), toast())
        assertEquals(0, AppPrefs.getBackgroundTheme(app))

        resolver.registerInputStream(backup, ByteArrayInputStream(saved.toByteArray()))
        choose(R.string.import_backup, Intent.ACTION_OPEN_DOCUMENT, backup)
        assertEquals(app.getString(R.string.backup_imported), toast())
        assertEquals(4, AppPrefs.getBackgroundTheme(app))
        assertEquals(7, AppPrefs.getCrossfadeDuration(app))
        // The restored playlist shows at once, without a restart.
        activity.binding.btnTabPlaylists.performClick()
        assertEquals(listOf("Road"), lastDialog().labels)
    }

    @Test
    fun dynamicColourSwitchAppliesTheDynamicTheme() {
        ShadowBuild.setManufacturer("Google")
        AuraHost.setUp()
        // Reads colorSurface from the activity's theme, with 0 as the fallback, and recycles the
        // TypedArray afterwards.
        fun surface(a: MainActivity) = a.obtainStyledAttributes(intArrayOf(com.google.android.material.R.attr.colorSurface)).run { getColor(0, 0).also { recycle() } }
        val on = launch() // on by default
        on.binding.btnSettingsSide.performClick()
        lastDialog().click(R.string.dynamic_color)
        lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The first activity keeps the theme it was created with, so only a fresh launch after the
        // switch was turned off shows a different surface colour.
        assertNotEquals(surface(on), surface(launch()))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun visualizerDrawsTheCapturedSpectrumOfThePlayer() {
        AuraHost.setUp()
        val activity = launch()
        val b = activity.binding
        val player = connectController()
        assertTrue(idleUntil { b.recyclerSongs.childCount > 0 })
        b.btnPlaybackMode.performClick() // repeat all keeps it playing
        b.recyclerSongs.getChildAt(0).performClick()
        assertTrue(idleUntil { player.isPlaying })
        b.btnVisualizerToggleSide.performClick()
        // Waits for both the manager and a laid-out view, since the bitmap below is sized from the
        // view's width and height.
        assertTrue(idleUntil { activity.visualizerManager != null && b.visualizerView.width > 0 })
        // The visualizer follows the audio session of the ExoPlayer inside the playback service's
        // only media session.
        assertEquals((AuraHost.playbackService.sessions.single().player as ExoPlayer).audioSessionId, AudioSessionHolder.sessionId.value)
        // The Visualizer is a private field of VisualizerManager and is read by reflection so that
        // its shadow can be fed data.
        val visualizer = VisualizerManager::class.java.getDeclaredField("visualizer").apply { isAccessible = true }.get(activity.visualizerManager) as Visualizer
        assertTrue(visualizer.enabled)
        assertEquals(1024, visualizer.captureSize)

        // A frame loud in its upper half only: the first bar stays at the floor, the last one fills the view.
        shadowOf(visualizer).setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getFft(fft: ByteArray): Int {
                // Sets the bytes from the middle of the buffer to its end to 90 and leaves the
                // lower half at 0.
                fft.fill(90, fft.size / 2)
                return Visualizer.SUCCESS
            }
        })
        shadowOf(visualizer).triggerDataCapture()
        // Idling after the capture lets any work it posted run before the view is drawn.
        ShadowLooper.idleMainLooper()
        val view = b.visualizerView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Counts painted pixels in the column through the middle of bar, out of 32 equal bars: in
        // a 640 px view, bar 31 is sampled at x = 31.5 × 20 = 630.
        fun barHeight(bar: Int) = (0 until bitmap.height).count { bitmap.getPixel(((bar + 0.5f) * view.width / 32).toInt(), it) != 0 }
        assertTrue(barHeight(0) < view.height / 10)
        assertEquals(view.height, barHeight(31))
        player.release()
    }

    @Test
    fun sleepTimerFadesThenPauses() {
        AuraHost.setUp()
        val activity = launch()
        val audio = app.getSystemService(AudioManager::class.java)
        fun volume() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Volume starts at 10 so that the fade and the restore show up as plain numbers.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        activity.binding.btnTimerSide.performClick()
        pick(3) // custom
        val custom = lastDialog()
        val minutes = custom.views().filterIsInstance<EditText>().single()
        // An empty field and a non-number are both refused: the positive button leaves the dialog
        // open.
        for (refused in listOf("", "1x")) {
            minutes.setText(refused)
            custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(custom.isShowing)
        }
        minutes.setText("1")
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.timer_set, 1), toast())
        // Clears the queue so that only intents sent when the timer ends are examined below.
        startedServices()

        val looper = shadowOf(activity.mainLooper)
        // For the one-minute timer the volume is still 10 after 29 s and 5 at 45 s. By 62 s the
        // timer has ended, with the volume at 0 and a fade-out sent to the service.
        looper.idleFor(Duration.ofSeconds(29))
        assertEquals(10, volume())
        looper.idleFor(Duration.ofSeconds(16))
        assertEquals(5, volume())
        looper.idleFor(Duration.ofSeconds(17))
        assertEquals(app.getString(R.string.sleep_timer_finished), toast())
        assertTrue(startedServices().any { it.action == PlaybackService.ACTION_FADE_OUT })
        assertEquals(0, volume())
        // Two seconds after the end, the stream volume is back at its starting 10.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(10, volume())
    }

    @Test
    fun stopAfterCurrentTrackPausesAtItsEnd() {
        val (one, two) = AuraHost.tracks
        // The first track is cut to 20 s so its end falls within the 60_000 limit of the wait
        // below.
        AuraHost.setUp(listOf(one.copy(seconds = 20), two))
        val activity = launch()
        assertTrue(idleUntil { activity.binding.recyclerSongs.childCount == 2 })
        activity.binding.btnTimerSide.performClick()
        // Row 4 of the timer list is the stop-after-track choice, as the toast confirms.
        pick(4)
        assertEquals(app.getString(R.string.stopping_after_track), toast())
        settle()
        activity.binding.recyclerSongs.getChildAt(0).performClick()
        val player = connectController()
        // Paused in the next song, not ended at the end of the queue.
        assertTrue(idleUntil(60_000) { player.currentMediaItemIndex == 1 && !player.playWhenReady && player.playbackState != Player.STATE_ENDED })
        player.release()
    }

    @Test
    fun trialOpensFeaturesExpiryShowsPaywallAndRefusesAWrongKey() {
        AuraHost.setUp()
        val activity = launch()
        // During the trial, the equalizer and hands-free buttons open their screens directly
        // instead of a paywall.
        for ((button, screen) in listOf(activity.binding.btnEqualizer to EqualizerActivity::class, activity.binding.btnHandsFree to HandsFreeActivity::class)) {
            button.performClick()
            // The screen start does not happen within performClick, so it is waited for before
            // being taken.
            assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
        activity.binding.btnVisualizerToggleSide.performClick()
        assertTrue(idleUntil { activity.binding.visualizerView.visibility == View.VISIBLE && activity.visualizerManager != null })
        // Toggling again releases the manager, so it is null straight after the click.
        activity.binding.btnVisualizerToggleSide.performClick()
        assertNull(activity.visualizerManager)
        // Neither the premium button nor the banner shows during the trial.
        assertEquals(View.GONE, activity.binding.btnGetPremiumAd.visibility)
        assertEquals(View.GONE, activity.binding.bannerContainerDrawer.visibility)

        trialStartedDaysAgo(12) // the extension: ads unlock, the banner shows
        val extension = launch()
        assertTrue(idleUntil { extension.binding.bannerContainerDrawer.getChildAt(0) is AdView })
        assertEquals(View.VISIBLE, extension.binding.btnGetPremiumAd.visibility)
        // The premium button opens a dialog that counts the ads still needed, 5 at this point.
        extension.binding.btnGetPremiumAd.performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(lastDialog().texts().any { it.startsWith("Watch 5 more ads") })
        // The first watch loads an ad; that ad is closed before its reward, so a fresh one is watched to the end.
        MobileAds.testFill = true
        // Only the last of the three watches earns a reward, so the count drops by one, from 5 to
        // 4.
        for (earned in listOf(false, false, true)) {
            MobileAds.testClosedEarly = !earned
            lastDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            // After an ad closed early, the premium button is pressed again and a dialog is
            // expected before the next watch.
            if (!earned) extension.binding.btnGetPremiumAd.performClick()
            assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        }
        assertTrue(lastDialog().texts().any { it.startsWith("Watch 4 more ads") })
        lastDialog().dismiss()

        // At twenty days the trial is over, and the equalizer button now opens a paywall that
        // names the price and the Visualizer feature.
        trialStartedDaysAgo(20)
        extension.binding.btnEqualizer.performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val paywall = lastDialog()
        assertTrue(paywall.texts().any { "\$2.99" in it && "Visualizer" in it })
        // The app refuses this well-formed key: it shows Invalid license key, the trial stays
        // expired and no screen starts.
        paywall.views().filterIsInstance<EditText>().single().setText("AURA-1234-5678-9ABC-DEF0")
        paywall.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Invalid license key", toast())
        assertTrue(runBlocking { TrialManager(app).isExpired() })
        assertNull(shadowOf(extension).nextStartedActivity)
        // The neutral button opens TrialManager.PAYPAL_PAYMENT_URL.
        paywall.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(TrialManager.PAYPAL_PAYMENT_URL, shadowOf(extension).nextStartedActivity.data.toString())
    }

    @Test
    fun interstitialOnEveryFifthSkipOnlyWithoutPremiumAndWorkScheduledOnce() {
        // AdFrequencyManager keeps its counters in static fields that outlive a test, so both are
        // reset by reflection before skips are counted.
        AdFrequencyManager::class.java.getDeclaredField("skipCount").apply { isAccessible = true }.setInt(null, 0)
        AdFrequencyManager::class.java.getDeclaredField("lastInterstitialTime").apply { isAccessible = true }.setLong(null, 0L)
        MobileAds.testFill = true
        AuraHost.setUp()
        val trial = launch()
        settle()
        // Five skips during the trial still leave an interstitial allowed, so none was used up.
        repeat(5) { trial.binding.btnNext.performClick() }
        settle()
        assertTrue(AdFrequencyManager.canShowInterstitial())

        trialStartedDaysAgo(12)
        val extension = launch()
        settle()
        // In the extension, four next presses still leave one allowed; the fifth skip, made with
        // the previous button, uses it up.
        repeat(4) { extension.binding.btnNext.performClick() }
        settle()
        assertTrue(AdFrequencyManager.canShowInterstitial())
        extension.binding.btnPrevious.performClick()
        assertTrue(idleUntil { !AdFrequencyManager.canShowInterstitial() })

        // Two launches ran, yet the unique lyrics work holds exactly one enqueued entry, tagged
        // with the worker's class name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(LYRICS_DOWNLOAD_WORK).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        assertTrue(LyricsDownloadWorker::class.java.name in work.single().tags)
    }
}
