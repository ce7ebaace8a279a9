/*
 * Pushes each filtered song list into the adapter and the activity's fast-scroll list. It then
 * sets the empty-state message, tries to restore a session and updates fast-scroll visibility. The
 * list is stored before the visibility check runs.
 */
package com.evbevex.aura.music

import android.view.View
import com.evbevex.aura.music.data.Song
import kotlinx.coroutines.flow.FlowCollector

class SongListCollector(private val activity: MainActivity) : FlowCollector<List<Song>> {
    override suspend fun emit(value: List<Song>) {
        activity.songAdapter.submitList(value)
        activity.fastScrollSongs = value
        // Reads isLoading's current value, so an empty list that arrives mid-load shows no empty
        // message.
        activity.binding.txtEmptyState.visibility = if (value.isEmpty() && !activity.viewModel.isLoading.value) View.VISIBLE else View.GONE

        activity.tryRestoreSession()
        activity.updateFastScrollVisibility()
    }
}
