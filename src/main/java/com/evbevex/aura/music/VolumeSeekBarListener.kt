/*
 * Turns user moves of a seek bar into the music stream volume, using the progress directly as the
 * volume index.
 */
package com.evbevex.aura.music

import android.media.AudioManager
import android.widget.SeekBar

internal class VolumeSeekBarListener(
    private val audioManager: AudioManager
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Flags 0 changes the volume without showing the system volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
