/*
 * Starts one child coroutine per view model stream so that each collector runs concurrently under
 * the caller's scope, and all of them stop when that scope is cancelled.
 */
package com.evbevex.aura.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.observeViewModelScope(activity: MainActivity) {
    // Launch returns at once, so this function returns right after starting the collectors.
    launch { activity.collectLoadingState() }
    launch { activity.collectFilteredSongs() }
    launch { activity.collectCurrentSong() }
    launch { activity.collectPlayingState() }
    launch { activity.collectBrowsingMode() }
    launch { activity.collectAccentColor() }
    launch {
        // Never completes: browseItem is a StateFlow
        activity.viewModel.browseItem.collect { item ->
            activity.onBrowseItemChanged(item)
        }
    }
}
