/*
 * Applies each playing-state change to four places: the play/pause button, the visualizer, the
 * disc rotation and the widget state. While playing, the button shows the pause icon; when
 * stopped, it shows the play icon.
 */
package com.evbevex.aura.music

import kotlinx.coroutines.flow.FlowCollector

class PlayingStateCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        activity.binding.btnPlayPause.setImageResource(if (value) R.drawable.ic_pause_circle else R.drawable.ic_play_circle)
        activity.binding.visualizerView.setPlaying(value)
        activity.updateDiscRotation(value)
        activity.updateWidgetState()
    }
}
