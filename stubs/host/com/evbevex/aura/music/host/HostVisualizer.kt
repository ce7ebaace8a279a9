// Stand-in for a device's audio-effect service as far as the Visualizer asks it: Robolectric's own
// Visualizer shadow answers the capture-size range with null and the max capture rate with 0, where a
// device answers 128..1024 bytes and 20 Hz. This shadow gives those answers and leaves the rest of
// Robolectric's ShadowVisualizer (capture listener, data source, triggerDataCapture) as it is.
// Registered for the start and the tests in src/test/resources/robolectric.properties.
package com.evbevex.aura.music.host

import android.media.audiofx.Visualizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

@Implements(Visualizer::class)
class HostVisualizer : ShadowVisualizer() {
    /**
     * Both answers are fixed for every device and call, whereas the platform asks the device's
     * audio framework for them.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun getCaptureSizeRange() = intArrayOf(128, 1024)

        /** In milliHertz. */
        @JvmStatic
        @Implementation
        fun getMaxCaptureRate() = 20_000
    }
}
