package com.evbevex.aura.music.audio

import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.Equalizer
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi

/**
 * Amplify boosts audio level beyond what the normal equalizer allows.
 *
 * How it works:
 *  - API 28+ : DynamicsProcessing input-gain combined with multi-band compression.
 *  - API < 28: fallback Equalizer that boosts the middle bands to 60% of the hardware maximum.
 */
class AmplifyProcessor(private var audioSessionId: Int) {

    private var dynamicsProcessing: DynamicsProcessing? = null
    private var equalizer: Equalizer? = null

    /** User-controlled extra amplification on top of base gain. */
    var extraGainMillibels: Int = 0
        set(value) {
            // Clamped to 0..BASE_GAIN_MB, so the total passed on is between BASE_GAIN_MB and twice
            // that. The value is pushed to the live effect at once. Without one, it is kept for
            // the next setup.
            field = value.coerceIn(0, BASE_GAIN_MB)
            applyInputGain()
        }

    private var enabled: Boolean = false

    fun setEnabled(on: Boolean) {
        enabled = on
        // Disabling tears the effects down rather than bypassing them, so turning it back on
        // rebuilds from scratch.
        if (on) setup() else release()
    }

    fun isEnabled(): Boolean = enabled

    fun reattach(sessionId: Int) {
        if (sessionId != audioSessionId) {
            audioSessionId = sessionId
            // Only rebuilds for a changed id and only while enabled. A disabled processor just
            // remembers the id for the next setEnabled(true).
            if (enabled) setup()
        }
    }

    fun release() {
        dynamicsProcessing?.release()
        equalizer?.release()
        dynamicsProcessing = null
        equalizer = null
    }

    private fun setup() {
        // Release first so repeated setup calls never leave two effects attached to the same
        // session.
        release()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setupDynamicsProcessing()
            } else {
                setupEqualizerFallback()
            }
        } catch (e: Exception) {
            // On failure the flag stays enabled with no effect attached. Later gain changes then
            // do nothing until the next setup.
            Log.e(TAG, "Failed to initialize amplify effects", e)
        }
    }

    private fun applyInputGain() {
        // The Equalizer fallback has no input gain, so gain changes below API 28 are ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val dp = dynamicsProcessing ?: return
        // With no extra gain this passes 2000 / 100 = 20 dB. At the cap it passes 4000 / 100 =
        // 40 dB.
        val totalGain = (BASE_GAIN_MB + extraGainMillibels) / 100f
        setInputGainAllChannelsTo(dp, totalGain)
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun setupDynamicsProcessing() {
        // Must match the two channels hard-coded in setInputGainAllChannelsTo.
        val channels = 2
        val config = DynamicsProcessing.Config.Builder(
            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, // variant
            channels,                                                 // channels
            false, 0,                                                 // no pre-EQ in each channel
            true, 3,                                                 // enable MBC with 3 bands per channel
            false, 0,                                                 // no post-EQ
            true                                                      // enable limiter
        ).build()

        val dp = DynamicsProcessing(0, audioSessionId, config)

        // Configure multi-band compressor:
        // - Low band (up to 200 Hz): moderate compression to keep bass tight
        // - Mid band (200-2000 Hz): fast attack, high ratio for vocal clarity
        // - High band (2000-10000 Hz): fast attack, gentle compression to keep peaks in check
        for (ch in 0 until channels) {
            // Low band
            dp.setMbcBandByChannelIndex(ch, 0, DynamicsProcessing.MbcBand(
                /* enable         */ true,
                /* cutoff         */ 200f,
                /* attack         */ 5f,    // ~5ms  fast  attack → instant hit
                /* release        */ 120f,  // ~120ms standard release
                /* ratio          */ 2f,     // gentle compression for natural bass
                /* threshold      */ -30f,   // engages at -30 dB
                /* knee           */ 5f,
                /* noise gate     */ -60f,
                /* expander ratio */ 1f,
                /* pre    gain    */ 0f,
                /* post   gain    */ 2f      // small post-boost for bass punch
            ))
            // Mid band
            dp.setMbcBandByChannelIndex(ch, 1, DynamicsProcessing.MbcBand(
                /* enable         */ true,
                /* cutoff         */ 2000f,
                /* attack         */ 5f,
                /* release        */ 100f,
                /* ratio          */ 3f,     // stronger compression for vocal presence
                /* threshold      */ -35f,
                /* knee           */ 5f,
                /* noise gate     */ -60f,
                /* expander ratio */ 1f,
                /* pre    gain    */ 0f,
                /* post   gain    */ 8f      // strong post-boost for loudness & punchiness
            ))
            // High band
            dp.setMbcBandByChannelIndex(ch, 2, DynamicsProcessing.MbcBand(
                /* enable         */ true,
                /* cutoff         */ 10000f,
                /* attack         */ 5f,
                /* release        */ 80f,
                /* ratio          */ 2f,
                /* threshold      */ -30f,
                /* knee           */ 5f,
                /* noise gate     */ -60f,
                /* expander ratio */ 1f,
                /* pre  gain      */ 0f,
                /* post gain      */ 5f      // boost highs for clarity and air
            ))
        }

        val totalGainDb = (BASE_GAIN_MB + extraGainMillibels) / 100f
        // Gain is set after the bands so the first audible output already carries the current
        // extra gain.
        setInputGainAllChannelsTo(dp, totalGainDb)

        dp.setEnabled(true)
        dynamicsProcessing = dp
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun setInputGainAllChannelsTo(dp: DynamicsProcessing, gainDb: Float) {
        // Assumes the two channels configured in setupDynamicsProcessing.
        for (ch in 0 until 2) {
            dp.setInputGainbyChannel(ch, gainDb)
        }
    }

    private fun setupEqualizerFallback() {
        val eq = Equalizer(0, audioSessionId).apply {
            setEnabled(true)
        }
        val numBands = eq.numberOfBands
        for (i in 0 until numBands) {
            // Upper end of the hardware range. 60% of it is always within range when positive, so
            // the clamp only guards the cast.
            val maxLevel = eq.bandLevelRange[1]
            // Boost by 60% of max for subtle amp
            val boostLevel = (maxLevel * 0.6f).toInt().coerceAtMost(maxLevel.toInt())
            // Inclusive middle third. With 5 bands, 5 / 3 = 1 and 10 / 3 = 3, so bands 1..3 are
            // boosted. Other bands keep whatever level they had.
            if (i in (numBands / 3)..(numBands * 2 / 3)) {
                // Focus boost on mid frequencies for vocals/instruments
                eq.setBandLevel(i.toShort(), boostLevel.toShort())
            }
        }
        equalizer = eq
    }

    companion object {
        /** Base boost and maximum extra boost (millibels). */
        private const val BASE_GAIN_MB = 2000
        private const val TAG = "AmplifyProcessor"
    }
}
