/*
 * Keeps one of each Android audio effect (Equalizer, BassBoost, Virtualizer, LoudnessEnhancer)
 * bound to a single player audio session and drives them from values stored in EqualizerPrefs.
 * attach builds the effects, applies the saved enable flags and strengths, then loads the ten UI
 * band levels and pushes them to the hardware through syncToHardware. Each setter updates the live
 * effect when it exists and writes the value back to prefs, so the next attach restores it.
 * Presets and per-song settings both end in apply10Bands, which replaces the shared uiLevels
 * array, saves it and resyncs the hardware.
 */
package com.evbevex.aura.music.audio

import android.content.Context
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.util.Log

import com.evbevex.aura.music.prefs.EqualizerPrefs

/**
 * Wraps Android's [Equalizer], [BassBoost], [Virtualizer] and [LoudnessEnhancer] audio-effect
 * classes. Must be attached to the player's audio session.
 * Settings are saved after every change.
 */
class EqualizerEngine(private val context: Context) {

    /**
     * Each effect stays null if its constructor threw, so every use goes through a null check.
     */
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    private var loudness: LoudnessEnhancer? = null
    /**
     * This is set before the effects are rebuilt, so even a failed attach counts as attached and a
     * repeat call with the same id returns early.
     */
    private var currentSessionId: Int = 0

    /**
     * 10 UI bands. Positive = boost, negative = cut.
     * Internally used and saved.
     */
    private var uiLevels = ShortArray(10) { 0 }

    /**
     * Attach to a player's audio session. Builds effects and applies saved levels.
     */
    fun attach(sessionId: Int) {
        // A session id of 0 is rejected here, so the effects are never built for it.
        if (sessionId == 0) return // Invalid
        if (currentSessionId == sessionId) return // Already attached to this session

        currentSessionId = sessionId
        release()

        try {
            // 1. Equalizer
            equalizer = try { Equalizer(0, sessionId).apply {
                // Equalizer, BassBoost and Virtualizer share the general enabled flag; only the
                // LoudnessEnhancer below reads its own flag.
                enabled = EqualizerPrefs.isEnabled(context)
            } } catch (e: Exception) {
                Log.e(TAG, "Failed to init Equalizer", e)
                null
            }

            // 2. Bass Boost
            bassBoost = try { BassBoost(0, sessionId).apply {
                enabled = EqualizerPrefs.isEnabled(context)
                setStrength(EqualizerPrefs.getBassBoost(context))
            } } catch (e: Exception) {
                Log.e(TAG, "Failed to init BassBoost", e)
                null
            }

            // 3. Virtualizer
            virtualizer = try { Virtualizer(0, sessionId).apply {
                enabled = EqualizerPrefs.isEnabled(context)
                setStrength(EqualizerPrefs.getVirtualizer(context))
            } } catch (e: Exception) {
                Log.e(TAG, "Failed to init Virtualizer", e)
                null
            }

            // 4. Loudness Enhancer (API 19+)
            loudness = try { 
                LoudnessEnhancer(sessionId).apply {
                    // Uses the separate loudness flag, which setLoudnessGain stores as gain > 0.
                    enabled = EqualizerPrefs.isLoudnessEnabled(context)
                    setTargetGain(EqualizerPrefs.getLoudnessGain(context))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to init LoudnessEnhancer", e)
                null
            }

            // Load saved 10-band levels from prefs
            uiLevels = EqualizerPrefs.get10BandLevels(context)
            // Does nothing if the Equalizer failed to build; the loaded levels stay in uiLevels
            // for later syncs.
            syncToHardware()

        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize audio effects general", e)
        }
    }

    /**
     * Apply a song-specific 10-band setting if one is saved.
     */
    fun applySongSettings(songId: Long) {
        val songBands = EqualizerPrefs.getSongSetting(context, songId)
        // Null means no song-specific setting, and the current levels stay as they are; otherwise
        // the song's bands also become the saved global levels.
        if (songBands != null) {
            apply10Bands(songBands)
        }
    }

    /**
     * Map 10 UI sliders directly to the hardware bands using linear interpolation.
     * Works with any number of hardware bands.
     */
    private fun syncToHardware() {
        val eq = equalizer ?: return
        val numBands = eq.numberOfBands.toInt()
        if (numBands == 0) return

        for (hw in 0 until numBands) {
            // Map hardware band to 10-band scale
            val pos = (hw.toFloat() / (numBands - 1).coerceAtLeast(1)) * 9f
            // The cap at 8 keeps i + 1 inside the array; the last band gives pos = 9, i = 8, frac
            // = 1, so it takes uiLevels[9] exactly. With one hardware band the divisor becomes 1
            // and pos is 0.
            val i = pos.toInt().coerceIn(0, 8)
            val frac = pos - i
            val mbCenter = uiLevels[i].toFloat() + (uiLevels[i + 1] - uiLevels[i]) * frac
            val mb = (mbCenter.toInt()).toShort()
            // A band that rejects its level is skipped, and the rest are still set.
            try {
                eq.setBandLevel(hw.toShort(), mb)
            } catch (_: Exception) { }
        }
    }

    // ── General Enabling ──────────────────────────────────────────────────────

    fun setEnabled(enabled: Boolean) {
        // Saved first, then applied to whichever effects exist, including the LoudnessEnhancer.
        EqualizerPrefs.setEnabled(context, enabled)
        equalizer?.enabled = enabled
        bassBoost?.enabled = enabled
        virtualizer?.enabled = enabled
        loudness?.enabled = enabled
    }

    // ── 10-Band control ───────────────────────────────────────────────────────

    /** Set one band (0..9) in millibels and save it. */
    fun set10BandLevel(band: Int, level: Short) {
        // Out-of-range bands are ignored; the full ten-level array is saved on each change.
        if (band !in 0..9) return
        uiLevels[band] = level
        EqualizerPrefs.saveAll10BandLevels(context, uiLevels)
        syncToHardware()
    }

    fun get10BandLevel(band: Int): Short {
        if (band !in 0..9) return 0
        return uiLevels[band]
    }

    /**
     * Returns a copy so callers cannot change uiLevels without going through the save-and-sync
     * path.
     */
    fun getAll10Bands(): ShortArray = uiLevels.copyOf()

    fun apply10Bands(levels: ShortArray) {
        if (levels.size != 10) return
        // Copies the input so later changes to the caller's array do not reach uiLevels.
        uiLevels = levels.copyOf()
        EqualizerPrefs.saveAll10BandLevels(context, uiLevels)
        syncToHardware()
    }

    /** Min and max band level supported by the hardware Equalizer engine (millibels). */
    fun getBandRange(): ShortArray {
        // Without an Equalizer this falls back to -1200..1200 mB, the same range the presets use.
        return equalizer?.bandLevelRange ?: shortArrayOf(-1200, 1200)
    }

    /** How many hardware bands the Equalizer has. */
    fun getNumHardwareBands(): Int = equalizer?.numberOfBands?.toInt() ?: 0

    // ── Effect Strengths ──────────────────────────────────────────────────────

    fun setBassBoost(strength: Short) {
        try {
            // The strength is saved only if setStrength does not throw; any exception is
            // swallowed.
            bassBoost?.setStrength(strength)
            EqualizerPrefs.setBassBoost(context, strength)
        } catch (_: Exception) {}
    }

    fun setVirtualizer(strength: Short) {
        val v = virtualizer
        try {
            // A positive strength switches the Virtualizer on if needed; zero or less sets
            // strength 0 but leaves its enabled state as it is. The raw value is saved in either
            // case.
            if (strength > 0) {
                if (v != null) {
                    if (!v.enabled) v.enabled = true
                    v.setStrength(strength)
                }
            } else {
                v?.setStrength(0)
            }
            EqualizerPrefs.setVirtualizer(context, strength)
        } catch (_: Exception) {}
    }

    fun setLoudnessGain(gainMb: Int) {
        try {
            val l = loudness
            if (l != null) {
                // Works like setVirtualizer: a positive gain enables the enhancer, otherwise the
                // target gain drops to 0. Both the gain and the enabled flag are saved even when
                // no enhancer exists.
                if (gainMb > 0) {
                    if (!l.enabled) l.enabled = true
                    l.setTargetGain(gainMb)
                } else {
                    l.setTargetGain(0)
                }
            }
            EqualizerPrefs.setLoudnessGain(context, gainMb)
            EqualizerPrefs.setLoudnessEnabled(context, gainMb > 0)
        } catch (_: Exception) {}
    }

    // ── Presets ──────────────────────────────────────────────────────────────
    fun applyPreset(presetName: String) {
        // Built-in names win over custom presets of the same name; an unknown name changes
        // nothing.
        val builtin = PRESETS[presetName]
        if (builtin != null) {
            apply10Bands(builtin)
            return
        }
        val customJson = EqualizerPrefs.getCustomPresets(context)
        if (customJson.has(presetName)) {
            val arr = customJson.getJSONArray(presetName)
            val levels = ShortArray(10)
            // A custom array shorter than ten leaves the remaining bands at 0, and entries past
            // the tenth are ignored.
            for (i in 0 until minOf(10, arr.length())) {
                levels[i] = arr.getInt(i).toShort()
            }
            apply10Bands(levels)
        }
    }

    /**
     * currentSessionId is not reset here, so a later attach with the same id returns before
     * rebuilding the effects.
     */
    fun release() {
        equalizer?.release()
        bassBoost?.release()
        virtualizer?.release()
        loudness?.release()
        equalizer = null
        bassBoost = null
        virtualizer = null
        loudness = null
    }

    companion object {
        /**
         * Lists the same 24 names that PRESETS uses as keys, in this order.
         */
        val PRESET_NAMES = listOf(
            "Flat", "Acoustic", "Bass Boost", "Bass Reducer", "Classical",
            "Dance", "Deep", "Devotional", "Electronic", "Hip-Hop",
            "Jazz", "Latin", "Loudness", "Lounge", "Piano",
            "Pop", "R&B", "Rock", "Small Speakers", "Spoken Word",
            "Treble Boost", "Treble Reducer", "Vocal Booster", "Vocal Remover"
        )

        /** levels expressed in millibels: values in range [-1200, 1200]. */
        val PRESETS = mapOf(
            "Flat"           to toLevels(floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)),
            "Acoustic"       to toLevels(floatArrayOf(4.5f, 3f, 0.5f, 2f, 2.5f, 2f, 3.5f, 3f, 3.5f, 2f)),
            "Bass Boost"     to toLevels(floatArrayOf(7f, 5.5f, 3.5f, 1.5f, 0f, 0f, 0f, 0f, 0f, 0f)),
            "Bass Reducer"   to toLevels(floatArrayOf(-6f, -4f, -2f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)),
            "Classical"      to toLevels(floatArrayOf(5f, 3.5f, 2f, 1f, -1f, -1f, 0f, 2f, 3.5f, 4.5f)),
            "Dance"          to toLevels(floatArrayOf(5f, 6f, 3.5f, 0f, 0f, -3f, -4f, -3f, 0f, 0f)),
            "Deep"           to toLevels(floatArrayOf(5f, 3.5f, 1.5f, 2f, 0f, -2.5f, -3f, -3.5f, -4f, -5f)),
            "Devotional"     to toLevels(floatArrayOf(-1f, -1f, 0f, 2f, 4f, 4f, 2f, 1f, 0f, -1f)),
            "Electronic"     to toLevels(floatArrayOf(5f, 4f, 1f, 0f, -3f, 2f, 0f, 2f, 5f, 5f)),
            "Hip-Hop"        to toLevels(floatArrayOf(5.5f, 4f, 1f, 3f, -1f, -1f, 1.5f, 0f, 2f, 3f)),
            "Jazz"           to toLevels(floatArrayOf(4f, 3f, 1f, 2.5f, -2f, -2f, 0f, 1.5f, 3f, 4f)),
            "Latin"          to toLevels(floatArrayOf(4.5f, 2.5f, 0f, 0f, -2f, -2f, -2f, 0f, 3f, 4.5f)),
            "Loudness"       to toLevels(floatArrayOf(6f, 4f, 0f, 0f, -2f, 0f, -1.5f, -5f, 5f, 1.5f)),
            "Lounge"         to toLevels(floatArrayOf(-3f, -2f, -1f, 1.5f, 3f, 2f, 0f, -1.5f, 2f, 1f)),
            "Piano"          to toLevels(floatArrayOf(3.5f, 2f, 0f, 2.5f, 4f, 3.5f, 3f, 4f, 3.5f, 4f)),
            "Pop"            to toLevels(floatArrayOf(-1.5f, 2f, 3.5f, 4.5f, 3f, 0f, -1f, -1f, -1.5f, -1.5f)),
            "R&B"            to toLevels(floatArrayOf(3f, 6.5f, 5f, 1f, -3f, -2f, 2f, 3f, 3.5f, 4f)),
            "Rock"           to toLevels(floatArrayOf(5f, 3.5f, -2f, -3.5f, -1.5f, 1.5f, 4f, 5f, 5f, 5f)),
            "Small Speakers" to toLevels(floatArrayOf(6f, 4f, 1.5f, 0f, -1.5f, 0f, 1f, 3f, 5f, 7f)),
            "Spoken Word"    to toLevels(floatArrayOf(-3f, 0f, 0f, 1.5f, 4.5f, 4.5f, 3.5f, 2f, 0f, -2f)),
            "Treble Boost"   to toLevels(floatArrayOf(0f, 0f, 0f, 0f, 0f, 1f, 3f, 5f, 7f, 8f)),
            "Treble Reducer" to toLevels(floatArrayOf(0f, 0f, 0f, 0f, 0f, -1f, -3f, -5f, -6.5f, -8f)),
            "Vocal Booster"  to toLevels(floatArrayOf(-2f, -3f, -3f, 1.5f, 4.5f, 4.5f, 3.5f, 1f, 0f, -2f)),
            "Vocal Remover"  to toLevels(floatArrayOf(5f, 4f, 2f, -4f, -5f, -5f, -4f, 2f, 4f, 5f))
        )

        // Converts dB values to millibels for the audio effects
        private fun toLevels(dbs: FloatArray): ShortArray {
            // Multiplies dB by 100 and truncates toward zero, so 4.5 dB becomes 450 mB and -6.5 dB
            // becomes -650 mB.
            return ShortArray(dbs.size) { (dbs[it] * 100f).toInt().toShort() }
        }

        private const val TAG = "EqualizerEngine"
    }
}
