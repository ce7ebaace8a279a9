/*
 * Handles each current-song change in a fixed order: the adapter gets the song's id, or null when
 * there is no song, then the activity refreshes the disc display, the widget state and the
 * playback mode UI.
 */
package com.evbevex.aura.music

import com.evbevex.aura.music.data.Song
import kotlinx.coroutines.flow.FlowCollector

class CurrentSongCollector(private val activity: MainActivity) : FlowCollector<Song?> {
    override suspend fun emit(value: Song?) {
        activity.songAdapter.setCurrentSongId(value?.id)
        activity.updateDiscUi(value)
        activity.updateWidgetState()
        activity.updatePlaybackModeUi()
    }
}
