/*
 * Checks that EqualizerActivity's controls reach PlaybackService and its saved settings: band
 * sliders, built-in and custom presets, the enable, bass, virtualizer, loudness and amplify
 * controls, per-song levels, and JSON export and import. Each test calls open() first. It starts
 * the host, connects a second MediaController that plays the first song, then launches the screen
 * and waits until it shows that song's title. Most checks wait on EqualizerPrefs, because the
 * levels are saved by the service after the screen sends them.
 */
package com.evbevex.aura.music

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.media.audiofx.DynamicsProcessing
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import com.evbevex.aura.music.audio.AmplifyProcessor
import com.evbevex.aura.music.audio.EqualizerEngine
import com.evbevex.aura.music.databinding.ItemEqSliderBinding
import com.evbevex.aura.music.host.AuraHost
import com.evbevex.aura.music.playback.PlaybackService
import com.evbevex.aura.music.prefs.AppPrefs
import com.evbevex.aura.music.prefs.EqualizerPrefs
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EqualizerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by open(), which every test calls before using any of these lateinit fields.
     */
    private lateinit var service: PlaybackService
    private lateinit var player: MediaController
    /**
     * Media store ids of the host's tracks in the order of AuraHost.tracks, used both as media ids
     * and as per-song keys.
     */
    private lateinit var ids: List<Long>
    private lateinit var eq: EqualizerActivity

    @After
    fun tearDown() = AuraHost.tearDown()

    /** Host with the service; another client plays the first song; the screen opens and connects. */
    private fun open() {
        ids = AuraHost.setUp().map(ContentUris::parseId)
        service = AuraHost.playbackService
        player = connectController()
        play(0)
        eq = Robolectric.buildActivity(EqualizerActivity::class.java).setup().get()
        assertTrue(idleUntil { text(R.id.txtSongLink) == AuraHost.tracks[0].title })
    }

    private fun play(i: Int) {
        // Only the media id is given, and the wait looks for track i's title in the controller's
        // metadata. Its result is ignored, so a timeout surfaces in the caller's next check.
        player.setMediaItem(MediaItem.Builder().setMediaId(ids[i].toString()).build())
        idleUntil { player.currentMediaItem?.mediaMetadata?.title == AuraHost.tracks[i].title }
    }

    private fun <T : View> v(id: Int): T = eq.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun band(i: Int) = ItemEqSliderBinding.bind(v<ViewGroup>(R.id.containerBands).getChildAt(i))
    private fun saved() = EqualizerPrefs.get10BandLevels(app)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun touch(view: View, x: Float, y: Float) {
        // A down and an up at the same point with zero times act as a tap, which moves a seek bar
        // to the touched position.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }

    /** Touches a horizontal seek bar at [fraction] of its track. */
    private fun slide(id: Int, fraction: Float) {
        val s = v<SeekBar>(id)
        // x is the left padding plus fraction of the track: with width 200 and padding 10 on each
        // side, 0.5 gives 10 + 180 × 0.5 = 100; y is the vertical centre.
        touch(s, s.paddingLeft + (s.width - s.paddingLeft - s.paddingRight) * fraction, s.height / 2f)
    }

    private fun pickPreset(name: String) {
        v<View>(R.id.btnPresetSelector).performClick()
        val list = lastDialog().listView
        // Finds the row whose label equals name; first throws if the list has no such row.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == name }
        list.performItemClick(null, i, i.toLong())
        idle()
    }

    private fun savePreset(name: String): String? {
        v<View>(R.id.btnSavePreset).performClick()
        lastDialog().fillIn(name)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun slidersShowSavedLevelsAndABandMoveReachesTheService() {
        // The levels run -400, -300 up to 500, so band 0 reads -4.0 dB.
        val start = ShortArray(10) { (it * 100 - 400).toShort() }
        EqualizerPrefs.saveAll10BandLevels(app, start)
        open()
        assertEquals(10, v<ViewGroup>(R.id.containerBands).childCount)
        // Slider progress is the level plus 1200, so -400 shows as 800 and 0 as 1200.
        assertEquals(start.map { it + 1200 }, (0..9).map { band(it).seekBand.progress })
        assertEquals("-4.0 dB", band(0).txtGain.text.toString())
        assertEquals("16k", band(9).txtFreq.text.toString())

        // The top of the upright slider is +12 dB; the service keeps it and saves all ten levels.
        touch(band(2).seekBand, 10f, 0f)
        // The top of the slider is level 1200, shown as +12.0 dB: levels are in hundredths of a
        // dB.
        assertEquals("+12.0 dB", band(2).txtGain.text.toString())
        assertTrue(idleUntil { saved()[2] == 1200.toShort() })
        assertArrayEquals(start.copyOf().also { it[2] = 1200 }, saved())
    }

    @Test
    fun presetsApplyThroughTheServiceAndResetGoesFlat() {
        open()
        pickPreset("Rock")
        val rock = EqualizerEngine.PRESETS.getValue("Rock")
        assertEquals("Rock", text(R.id.btnPresetSelector))
        assertEquals(rock.map { it + 1200 }, (0..9).map { band(it).seekBand.progress })
        // The sliders change at once, while the saved levels follow through the service and so are
        // waited for.
        assertTrue(idleUntil { saved().contentEquals(rock) })

        // Reset brings every level to 0, names the preset Flat and puts band 0 back at 1200.
        v<View>(R.id.btnReset).performClick()
        assertTrue(idleUntil { saved().all { it == 0.toShort() } })
        assertEquals("Flat", text(R.id.btnPresetSelector))
        assertEquals(1200, band(0).seekBand.progress)
    }

    @Test
    fun customPresetsAreSavedByNameAppliedAndDeleted() {
        open()
        pickPreset("Jazz")
        // A blank name is refused with the name hint and a built-in name is refused too; neither
        // attempt stores anything.
        assertEquals(eq.getString(R.string.preset_name_hint), savePreset("  "))
        assertEquals(eq.getString(R.string.cannot_override_builtin), savePreset("Rock"))
        assertEquals(0, EqualizerPrefs.getCustomPresets(app).length())
        assertEquals(eq.getString(R.string.preset_saved), savePreset("Mine"))
        // The custom preset stores the Jazz levels under its name as a JSON array of ten ints.
        assertEquals(EqualizerEngine.PRESETS.getValue("Jazz").map { it.toInt() }, EqualizerPrefs.getCustomPresets(app).getJSONArray("Mine").let { a -> (0..9).map(a::getInt) })

        // The service finds the custom preset by name.
        v<View>(R.id.btnReset).performClick()
        assertTrue(idleUntil { saved().all { it == 0.toShort() } })
        pickPreset("Mine")
        assertTrue(idleUntil { saved().contentEquals(EqualizerEngine.PRESETS.getValue("Jazz")) })

        fun deleteCustom() {
            v<View>(R.id.btnPresetSelector).performClick()
            // The preset list's neutral button opens the list of custom presets to delete from.
            lastDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            idle()
        }
        deleteCustom()
        assertEquals("Mine", lastDialog().listView.adapter.getItem(0).toString())
        lastDialog().listView.performItemClick(null, 0, 0)
        idle()
        assertEquals(eq.getString(R.string.preset_deleted), ShadowToast.getTextOfLatestToast())
        assertFalse(EqualizerPrefs.getCustomPresets(app).has("Mine"))
        deleteCustom()
        assertEquals(eq.getString(R.string.no_custom_presets), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enableBassVirtualizerAndLoudnessReachTheService() {
        open()
        assertTrue(EqualizerPrefs.isEnabled(app))
        // The switch starts on; one click turns it off, and the service saves that.
        v<SwitchCompat>(R.id.switchEq).performClick()
        assertTrue(idleUntil { !EqualizerPrefs.isEnabled(app) })

        // Full bass gives 100% and 1000, half the virtualizer gives 50% and 500, and a quarter of
        // loudness gives +5.0 dB and 500, which also turns loudness on.
        slide(R.id.seekBassBoost, 1f)
        slide(R.id.seekVirtualizer, 0.5f)
        slide(R.id.seekLoudness, 0.25f)
        assertEquals("100%", text(R.id.txtBassValue))
        assertEquals("50%", text(R.id.txtVirtualizerValue))
        assertEquals("+5.0 dB", text(R.id.txtLoudnessValue))
        assertTrue(idleUntil { EqualizerPrefs.getLoudnessGain(app) == 500 })
        assertEquals(1000.toShort(), EqualizerPrefs.getBassBoost(app))
        assertEquals(500.toShort(), EqualizerPrefs.getVirtualizer(app))
        assertTrue(EqualizerPrefs.isLoudnessEnabled(app))
    }

    @Test
    fun amplifyIsSavedAndSentToTheService() {
        open()
        val amp = service.amplifyProcessor!!
        // Robolectric starts no service: each ACTION_SET_AMPLIFY start is handed to it here.
        fun deliver() = generateSequence { shadowOf(app).nextStartedService }.filter { it.action == PlaybackService.ACTION_SET_AMPLIFY }
            .toList().also { assertEquals(1, it.size) }.forEach { service.onStartCommand(it, 0, 1) }
        v<SwitchCompat>(R.id.switchAmplify).performClick()
        deliver()
        assertTrue(AppPrefs.isAmplifyEnabled(app))
        assertTrue(amp.isEnabled())
        // The effect on the player's session boosts its input by the base 20 dB, then by the extra too.
        fun boostDb() = (AmplifyProcessor::class.java.getDeclaredField("dynamicsProcessing").apply { isAccessible = true }.get(amp) as DynamicsProcessing).getInputGainByChannelIndex(1)
        // With no extra gain, the input gain on channel index 1 is the base 20 dB.
        assertEquals(20f, boostDb())

        // Half of the amplify track is 1000, shown as +10.0 dB; once delivered, the processor adds
        // it: 20 + 10 = 30 dB.
        slide(R.id.seekAmplifyGain, 0.5f)
        assertEquals("+10.0 dB", text(R.id.txtAmplifyValue))
        deliver()
        assertEquals(1000, AppPrefs.getAmplifyGain(app))
        assertEquals(1000, amp.extraGainMillibels)
        assertEquals(30f, boostDb())
    }

    @Test
    fun perSongLevelsAreAppliedByTheServiceWhenThatSongPlays() {
        open()
        pickPreset("Rock")
        val rock = EqualizerEngine.PRESETS.getValue("Rock")
        // Linking stores the levels current at that moment, the Rock preset, under the first
        // song's id.
        v<SwitchCompat>(R.id.switchPerSong).performClick()
        assertTrue(EqualizerPrefs.isSongLinked(app, ids[0]))
        assertArrayEquals(rock, EqualizerPrefs.getSongSetting(app, ids[0]))

        // The second song has no link, so the switch is off; reset then flattens the saved levels,
        // which the first song's link must override.
        play(1)
        assertTrue(idleUntil { text(R.id.txtSongLink) == AuraHost.tracks[1].title })
        assertFalse(v<SwitchCompat>(R.id.switchPerSong).isChecked)
        v<View>(R.id.btnReset).performClick()
        assertTrue(idleUntil { saved().all { it == 0.toShort() } })

        play(0)
        // Playing the first song again makes the service apply its linked Rock levels, and both
        // the sliders and the switch follow.
        assertTrue(idleUntil { saved().contentEquals(rock) && band(0).seekBand.progress == rock[0] + 1200 })
        assertTrue(v<SwitchCompat>(R.id.switchPerSong).isChecked)
    }

    @Test
    fun presetsExportAndImportAsJson() {
        // This custom preset exists before the screen opens, so the export has one to write.
        EqualizerPrefs.saveCustomPreset(app, "Mine", EqualizerEngine.PRESETS.getValue("Pop"))
        open()
        pickPreset("Dance")
        assertTrue(idleUntil { saved().contentEquals(EqualizerEngine.PRESETS.getValue("Dance")) })
        // A real file in Robolectric's temporary directory, so both pickers can be answered with a
        // file URI that export and import can open.
        val file = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("eq").toFile(), "presets.json")
        // Checks that the pending document request has the given action and answers it with uri.
        fun answerPicker(action: String, uri: Uri) {
            val request = shadowOf(eq).nextStartedActivityForResult.intent
            assertEquals(action, request.action)
            shadowOf(eq).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
            idle()
        }
        // Export and import are rows of the preset list, found by their string labels.
        pickPreset(eq.getString(R.string.export_backup))
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file))
        assertEquals(eq.getString(R.string.backup_exported), ShadowToast.getTextOfLatestToast())

        // Removing the custom preset and flattening the levels makes the import's effect visible.
        EqualizerPrefs.deleteCustomPreset(app, "Mine")
        v<View>(R.id.btnReset).performClick()
        assertTrue(idleUntil { saved().all { it == 0.toShort() } })
        pickPreset(eq.getString(R.string.import_backup))
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
        assertEquals(eq.getString(R.string.backup_imported), ShadowToast.getTextOfLatestToast())
        val dance = EqualizerEngine.PRESETS.getValue("Dance")
        // The import brought back the deleted custom preset with the Pop levels and put the Dance
        // levels that were current at export back on the sliders.
        assertArrayEquals(EqualizerEngine.PRESETS.getValue("Pop"), ShortArray(10) { EqualizerPrefs.getCustomPresets(app).getJSONArray("Mine").getInt(it).toShort() })
        assertEquals(dance[5] + 1200, band(5).seekBand.progress)
        // The service took the imported levels too: its next single-band change keeps them.
        touch(band(0).seekBand, 10f, 0f)
        assertTrue(idleUntil { saved()[0] == 1200.toShort() })
        assertArrayEquals(dance.copyOf().also { it[0] = 1200 }, saved())

        // A document that is not JSON is refused with the backup_invalid toast.
        File(file.parentFile, "bad.json").writeText("not json")
        pickPreset(eq.getString(R.string.import_backup))
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(File(file.parentFile, "bad.json")))
        assertEquals(eq.getString(R.string.backup_invalid), ShadowToast.getTextOfLatestToast())
    }
}
