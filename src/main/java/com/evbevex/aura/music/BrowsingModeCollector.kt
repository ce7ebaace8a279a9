/*
 * Passes each emitted browsing mode to the activity, so the tab styles follow the mode the view
 * model currently reports.
 */
package com.evbevex.aura.music

import com.evbevex.aura.music.ui.MusicViewModel
import kotlinx.coroutines.flow.FlowCollector

class BrowsingModeCollector(private val activity: MainActivity) : FlowCollector<MusicViewModel.BrowsingMode> {
    override suspend fun emit(value: MusicViewModel.BrowsingMode) {
        activity.updateTabStyles(value)
    }
}
