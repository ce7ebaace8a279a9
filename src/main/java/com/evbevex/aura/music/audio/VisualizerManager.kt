package com.evbevex.aura.music.audio

import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Attaches an Android [Visualizer] to an audio session and streams
 * a fixed-bar FFT magnitude array (in `[0..1]`) to the provided callback.
 *
 * It publishes an array of length [numBars] on every capture tick.
 *
 * Caller is responsible for calling [release] when the visualizer is no longer needed.
 *
 * Threading: results are posted to the main thread before reporting back.
 */
class VisualizerManager(
    private val numBars: Int,
    private val onMagnitudes: (FloatArray) -> Unit,
) {
    private var visualizer: Visualizer? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Attach to the given audio session id. Passing 0 only releases the
     * current visualizer.
     */
    fun attach(audioSessionId: Int) {
        // Always releases first, so even the same session id gets a fresh Visualizer.
        release()
        if (audioSessionId == 0) return

        try {
            val captureSize = pickCaptureSize()
            val v = Visualizer(audioSessionId).apply {
                // Capture size can only be changed while disabled, so enabling is the last step.
                this.captureSize = captureSize
                setDataCaptureListener(
                    object : Visualizer.OnDataCaptureListener {
                        override fun onFftDataCapture(
                            viz: Visualizer?,
                            fft: ByteArray?,
                            samplingRate: Int,
                        ) {
                            if (fft == null) return
                            // Bars are built on the capture thread, and a new array is posted each
                            // tick. A post queued before release can still arrive after it.
                            val bars = fftToBars(fft, numBars)
                            mainHandler.post { onMagnitudes(bars) }
                        }
                        override fun onWaveFormDataCapture(
                            viz: Visualizer?,
                            bytes: ByteArray?,
                            samplingRate: Int,
                        ) = Unit
                    },
                    pickCaptureRate(),
                    /* waveform = */ false,
                    /* fft = */ true,
                )
                enabled = true
            }
            visualizer = v
        } catch (e: Exception) {
            Log.e(TAG, "Failed to attach Visualizer to session $audioSessionId", e)
            // No visualizer is kept, so release is a no-op and the callback never fires.
            visualizer = null
        }
    }

    fun release() {
        try {
            visualizer?.let {
                it.enabled = false
                it.release()
            }
        } catch (_: Exception) {
            // Already released / never enabled — fine.
        }
        visualizer = null
    }

    private fun pickCaptureSize(): Int {
        val range = Visualizer.getCaptureSizeRange()
        // 1024 is clamped into the device's supported capture-size range.
        return DESIRED_CAPTURE_SIZE.coerceIn(range[0], range[1])
    }

    /**
     * Rates are in milliHertz, so 30 Hz is capped at the device maximum.
     */
    private fun pickCaptureRate(): Int =
        minOf(DESIRED_CAPTURE_RATE_MILLIHZ, Visualizer.getMaxCaptureRate())

    /**
     * Down-samples a raw FFT byte array (real + imaginary interleaved) to
     * [bars] normalized magnitudes in `[0..1]`.
     *
     * The first bin is DC and we skip it; we log-bin the rest so low frequencies
     * don't dominate the visualization.
     */
    private fun fftToBars(fft: ByteArray, bars: Int): FloatArray {
        // A capture size of 1024 gives 512 bins. Byte 1 (the Nyquist real part) is never read.
        val bins = fft.size / 2
        val raw = FloatArray(bins)
        // bin 0 holds the real-only DC component.
        raw[0] = kotlin.math.abs(fft[0].toInt()).toFloat()
        for (i in 1 until bins) {
            val re = fft[2 * i].toFloat()
            val im = fft[2 * i + 1].toFloat()
            raw[i] = kotlin.math.hypot(re.toDouble(), im.toDouble()).toFloat()
        }
        val out = FloatArray(bars)
        // Log-spaced bins: bar k averages magnitudes from roughly [exp(k/N * ln(bins)), exp((k+1)/N * ln(bins)))
        val logMax = kotlin.math.ln(bins.toDouble())
        for (k in 0 until bars) {
            // With 512 bins and 32 bars, bars 0–3 all cover bin 1 alone, while bar 31 averages
            // roughly bins 421–511. Bin 0 (DC) is never used.
            val lo = kotlin.math.exp(k.toDouble() / bars * logMax).toInt().coerceIn(1, bins - 1)
            // Forcing hi above lo keeps every range non-empty, so the average never divides by
            // zero.
            val hi = kotlin.math.exp((k + 1).toDouble() / bars * logMax).toInt().coerceIn(lo + 1, bins)
            var sum = 0f
            for (i in lo until hi) sum += raw[i]
            val avg = sum / (hi - lo)
            // Scale byte magnitudes down and clamp to 0..1.
            out[k] = (avg / NORMALIZATION_DIVISOR).coerceIn(0f, 1f)
        }
        return out
    }

    companion object {
        private const val TAG = "VisualizerManager"
        private const val DESIRED_CAPTURE_SIZE = 1024
        private const val DESIRED_CAPTURE_RATE_MILLIHZ = 30_000  // 30 Hz
        private const val NORMALIZATION_DIVISOR = 90f
    }
}
