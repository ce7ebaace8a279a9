/*
 * Keeps a label showing the crossfade length in seconds, updated from the seek bar's progress on
 * every change, whether from the user or from code.
 */
package com.evbevex.aura.music

import android.widget.SeekBar
import android.widget.TextView

internal class CrossfadeSeekBarListener(
    private val crossfadeLabel: TextView,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        crossfadeLabel.text = activity.getString(R.string.crossfade_seconds, progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
